/*
 * Reads a macro file line by line, once initialize has confirmed the path exists. Each line is
 * trimmed. Lines starting with "[" are category headers. Other non-blank lines are split on "]"
 * into macros, and each macro is split at its first space into a name and text.
 */
package com.calsatro.d20.common.chat.macro;

import com.lorbenix.common.logging.LoggingManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

public class MacroLoader {
	private File _file;
	private ChatMacroMonitor _monitor;
	
	
	public MacroLoader(){}
	
	
	public void initialize( String dir ) throws FileNotFoundException {
		this._file = new File( dir );
		if( !this._file.exists() )
			throw new FileNotFoundException( dir );
	}
	
	public void load() throws IOException {
		// load() before initialize() leaves the file null and throws IllegalStateException.
		if( null == this._file )
			throw new IllegalStateException("Aborted attempt to load() before initialize()");
		
		// FileReader decodes with the platform default charset.
		BufferedReader reader = new BufferedReader( new FileReader( this._file ) );
		try {
			String line;
			while( ( line = reader.readLine() ) != null )
				this.parseLine( line.trim() );
		} finally {
			// The reader is closed even when parsing throws.
			reader.close();
		}
	}
	
	private void parseLine( String line ) {
		if( line.startsWith( Legend.CATEGORY ) )
			this.parseCategory( line );
		else
			this.parseMacros( line );
	}
	
	private void parseCategory( String line ) {
		// A line of just "[" has no name after the marker and is skipped.
		if( line.equals( Legend.CATEGORY ) ) {
			LoggingManager.info( MacroLoader.class, "Ignoring blank category" );
			return;
		}
		
		String catName = line.substring( Legend.CATEGORY.length() );
	}
	
	private void parseMacros( String line ) {
		if( line.length() == 0 ) {
			LoggingManager.info( MacroLoader.class, "Ignoring blank line" );
			return;
		}
		
		// "hi hello there]bye see you" yields the tokens "hi hello there" and "bye see you"; the
		// first splits into name "hi" and text "hello there".
		StringTokenizer tok = new StringTokenizer( line, Legend.MACRO );
		while( tok.hasMoreTokens() ) {
			String macro = tok.nextToken().trim();
			
			int sepIndex = macro.indexOf( " " );
			// A token with no space, such as "wave", has no text and is skipped.
			if( -1 == sepIndex ) {
				LoggingManager.info( MacroLoader.class, "Ignoring macro " + macro + " because it has no text" );
				continue;
			}
			
			String name = macro.substring( 0, sepIndex );
			String act = macro.substring( sepIndex + 1 );
		}
	}
	
	public static class Legend {
		public static final String CATEGORY = "[";
		public static final String MACRO = "]";
	}
}
