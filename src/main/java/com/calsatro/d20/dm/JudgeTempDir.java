/*
 * Creates and removes numbered temporary folders under judge/temp, a path relative to the working
 * directory. cleanTempDirs deletes the whole temp tree and logs rather than throws on failure.
 * createTempDir2 and createTempDir each make a new folder. They differ in naming, in how a name is
 * claimed and in the exception they throw.
 */
package com.calsatro.d20.dm;

import com.calsatro.lf.SwingSafe;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class JudgeTempDir {
	private static AtomicInteger counter = new AtomicInteger(0);

	private JudgeTempDir(){}
	
	private static File tempParentDir(){
		return new File("judge","temp"); 
	}
	
	public static void cleanTempDirs(){
		File parentDir = tempParentDir();
		if( parentDir.exists() ){
			LoggingManager.info(JudgeTempDir.class, "Deleting temp parent dir");
			try {
				FileLibrary.deleteEntireTreeOrThrow(parentDir);
			} catch (IOException e) {
				LoggingManager.warn(JudgeTempDir.class, "Failed to delete temp parent dir", e);
			}
		}
	}

	public static File createTempDir2()  throws UserVisibleException{
		// Throws when called on the event thread, before touching the file system.
		SwingSafe.throwIfEventThread();
		try {
			File tempParentDir = tempParentDir();
			File touchFile = new File(tempParentDir, "touch");
			// ensurePathExists on a file inside judge/temp is used to have that folder present
			// before mkdir, which creates only the last path element.
			FileLibrary.ensurePathExists(touchFile);
			
			File out = null;
			
			synchronized (counter) {
				// Each call gets a window of 100 numbers offset by 1270: the first call tries
				// tizz2270 to tizz2369, the second tizz2271 to tizz2370. mkdir returns true only
				// when it creates the folder, so existing folders are skipped.
				int count = counter.incrementAndGet(), base = count+999, top=100+base;
				for(int ii=base; ii<top;++ii){
					File tryThis = new File(tempParentDir, "tizz"+(ii+1270));
					if( tryThis.mkdir() ) {
						out = tryThis;
						break;
					}
				}
			}
			
			if( null != out )
				return out;
			
		} catch (Exception e) {
			throw new UserVisibleException("Failed to create temp dir", e);
		}
		throw new UserVisibleException("Gave up creating temp dir");
	}
	
	public static File createTempDir() throws IOException {
		String prefix = "tiz";
		
		// try 100 times
		for(int ii=0; ii<100; ++ii){
			File preferred = new File(tempParentDir(), prefix+ii);
			// Takes the first of tiz0 to tiz99 that does not exist and creates it through its
			// touch file. A creation error moves on to the next number.
			if( !preferred.exists() ){
				try {
					File touchFile = new File(preferred, "touch");
					FileLibrary.ensurePathExists(touchFile);
					
					return preferred;
				} catch (Exception e) {
					LoggingManager.warn(JudgeTempDir.class, "Failed to create temp dir: "+preferred, e);
					continue;
				}
			}
		}
		
		throw new IOException("Failed to create temp dir");
	}
}
