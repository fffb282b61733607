package com.evrenix.common.util;

import com.evrenix.common.FileCommon;
import com.evrenix.common.ObjectCommon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * A simple implementation for managing a Zip Archive.<br/><br/>
 * 
 * Design decisions in place:
 * <ul>
 * 		<li>Streams are only allowed one at a time, 
 * 			regardless if they're reading the same File or different Files</li>
 * 		<li>Writing to a directory path is allowed, by using 
 * 			outputStreamFor() you are removing the existing directory entry
 * 			(if there is one) and substituting the file.</li>
 * </ul>
 */
public class Zipper 
{
	// Public statics (for readability)
	public static final boolean COMPRESSED   = true;
	public static final boolean UNCOMPRESSED = false;
	public static final boolean APPEND       = true;
	public static final boolean OVERWRITE    = false;
	
	/**
	 * Compression level should be between 0 - 9.
	 * 0 = no compression, 9 = maximum compression.
	 */
	private static final int COMPRESSION_LEVEL = 9; 

	// Source File
	private File _sourceFile = null;
	
	// Temporary destination File
	private DelayedOutputStream _destDelayedOutputStream = null;
	
	// Actual common zip archive streams
	private ZipFile _sourceZipFile = null;
	private ZipOutputStream _destZipOutputStream = null;
	
	// Compression method used for new entries
	private int _compression = ZipEntry.DEFLATED;
	
	private boolean _closed = false;
	private boolean _modified = false;
	
	private final SimpleMutex _lock = new SimpleMutex();
	
	// Entries of the archive, keyed by their path
	private Map<String,ZipEntry> _entries = new HashMap<String,ZipEntry>();
	
	/**
	 * Create a new Zip Archive Manager.  If the <i>archiveFile</i> does not 
	 * exist the archive is treated as new.<br/><br/>
	 * 
	 * When closing an un-modified archive the temporary file is 
	 * deleted and the original file is un-altered.<br/><br/>
	 * 
	 * Upon Exception the close() call will be destructive.
	 * 
	 * @param archiveFile file to archive
	 * @param compress whether new entries are compressed
	 * @throws IOException
	 */
	public Zipper(File archiveFile, boolean compress) throws IOException
	{
		_sourceFile = archiveFile;
		
		try 
		{
			// Kept open until close() or revert(), since reads, appends and the final copy all
			// come from it.
			_sourceZipFile = new ZipFile(archiveFile);
			Enumeration<? extends ZipEntry> e = _sourceZipFile.entries();
			while ( e.hasMoreElements() )
			{
				ZipEntry current = e.nextElement();
				_entries.put( current.getName(), current );
			}
			
		} catch (Exception e) {
			_sourceZipFile = null;
		}
		
		// Temporary file the new archive is written to
		_destDelayedOutputStream = new DelayedOutputStream( _sourceFile.getName(), ".tmp" );
		
		_destZipOutputStream = 
			new ZipOutputStream( 
				new FastBufferedOutputStream( 
					_destDelayedOutputStream));
		
		// The level only affects deflated entries.
		_destZipOutputStream.setLevel( COMPRESSION_LEVEL );
		
		// Kept for new entries, since outputStreamFor gives each entry its own method.
		_compression = ( compress ? ZipEntry.DEFLATED : ZipEntry.STORED );
		_destZipOutputStream.setMethod( ( compress ? ZipEntry.DEFLATED : ZipEntry.STORED ) );
	}
	
	/**
	 * Opens archive with default settings:
	 * <ul>
	 * 	<li>Archived Files {@link Zipper#COMPRESSED}</li>
	 * </ul>
	 * 
	 * @param archiveFile
	 * @throws IOException
	 */
	public Zipper(File archiveFile) throws IOException
	{
		this( archiveFile, COMPRESSED );
	}

	/**
	 * Returns TRUE if a file exists in the zip archive that matches 
	 * <i>archiveFilePath</i>.
	 * 
	 * @param archiveFilePath file path in archive to check for existence
	 * 
	 * @return true if exists, else false
	 * 
	 * @throws ZipException encapsulates InterruptedException 
	 */
	public boolean entryExists(String archiveFilePath) throws ZipException
	{	
		acquireLock();
		try
		{
			ZipEntry entry = _entries.get( archiveFilePath );
			return ( entry != null );
		}
		finally
		{
			_lock.release();
		}
	}
	
	/**
	 * Returns an array of file paths located in the zip archive.
	 * 
	 * @return array of file paths located in the zip archive
	 * 
	 * @throws ZipException encapsulates InterruptedException
	 */
	public String[] getCurrentEntries() throws ZipException
	{
		acquireLock();
		try
		{
			ArrayList<String> entryKeys = new ArrayList<String>( _entries.size() );
			
			for(String key : _entries.keySet()) 
			{
				// We're not interested in directory entries ...
				if ( !key.endsWith("/") ) {
					entryKeys.add(key);
				}
			}
			
			return entryKeys.toArray( new String[0] );
		}
		finally
		{
			_lock.release();
		}
	}
	
	/**
	 * Returns the java.util.ZipEntry object for the file 
	 * <i>archiveFilePath</i> located in the zip archive.
	 * 
	 * @param archiveFilePath of entry to look up
	 * 
	 * @return corresponding ZipEntry object if <i>archiveFilePath</i> exists
	 * 
	 * @throws ZipException encapsulates InterruptedException, if file not found throws exception.
	 */
	public ZipEntry getZipEntry( String archiveFilePath ) throws ZipException
	{
		acquireLock();
		try
		{
			ZipEntry entry = _entries.get( archiveFilePath );
			if ( entry == null) {
				throw new ZipException("Archive does not contain specified File Path: " + archiveFilePath);
			}
			return entry;
		}
		finally
		{
			_lock.release();
		}
	}
	
	/**
	 * Let the GC do its work.
	 */
	private final void clean()
	{
		_entries = null;
		_sourceZipFile = null;
		_destZipOutputStream = null;
		_sourceFile = null;
		_destDelayedOutputStream = null;
	}
	
	/**
	 * Removes the file identified by <i>archiveFilePath</i> if it exists.
	 * 
	 * @param archiveFilePath to be removed
	 * 
	 * @return true if the file was removed, else false
	 * 
	 * @throws java.util.zip.ZipException
	 * @throws java.io.IOException
	 */
	public boolean removeFile(String archiveFilePath) throws IOException
	{
		acquireLock();
		try
		{
			// If _closed throw RuntimeException up stack
			if ( _closed ) {
				throw new RuntimeException("Tried to modify a closed Archive");
			}
			
			// A name that is not present leaves the archive unmodified.
			boolean found = ( _entries.remove(archiveFilePath) != null );
			
			if ( found ) {
				_modified = true;
			}
			return found;
			
		}
		finally
		{
			_lock.release();
		}	
	}
	
	/**
	 * Returns an output stream for the specified file <i>archiveFilePath</i>.<br/><br/>
	 * 
	 * If the file did not exist or the <i>archiveFilePath</i> matched a directory
	 * then this call may throw an error if it cannot establish a ZipEntry. The 
	 * compression value should reflect the compression setting of the archive.<br/><br/>
	 * 
	 * A side effect of implementing {@link Zipper#outputStreamFor(String)}
	 * is that you may only have one stream open at one time.  Another
	 * side effect is that any un-closed streams may cause deadlock.<br/><br/>
	 * 
	 * @param archiveFilePath of entry to commit data to
	 * 
	 * @return OutputStream such that any data written to will be written to 
	 * the archive file
	 * 
	 * @throws ZipException encapsulates InterruptedException
	 * @throws java.io.IOException if an error occurs creating the output stream
	 * @throws RuntimeException if this archive had been closed.
	 */
	public OutputStream outputStreamFor(String archiveFilePath, boolean appending) throws ZipException, IOException
	{
		try
		{
			// The lock taken here stays held after this method returns. Only close() on the
			// returned stream releases it, and SimpleMutex requires that close to run on the same
			// thread; every other thread blocks in Zipper calls until then.
			_lock.acquire();
			// If closed throw runtime exception up stack
			if ( _closed ) {
				_lock.release();
				throw new RuntimeException("Tried to modify a closed Archive");
			}
			
			// We've modified this Zipper.
			_modified = true;
			
			// _entries keeps only entries still to be taken from the source archive on close.
			// Removing this one stops its old data being copied over the new data, and entryExists
			// and inputStreamFor no longer see it.
			ZipEntry found = _entries.remove(archiveFilePath);
			ZipEntry entry = new ZipEntry(archiveFilePath);
			
			// A replaced entry keeps its previous method; a new one uses the archive's setting.
			entry.setMethod( found != null ?
					found.getMethod() : _compression );
			
			entry.setComment( entry.getMethod() == ZipEntry.DEFLATED ? 
					"compressed" : "uncompressed" );
			
			OutputStream out = new ArchiveOutputStream(entry);
			
			// Old contents go through out, so they count toward the CRC and size of a stored
			// entry.
			if ( found != null && appending ) {
				copyEntryToStream(entry,out);
			}
			
			// return an unsynchronized simplified ArchiveOutputStream
			// synchronization must take place through the Zipper.
			return out;
		}
		catch (IOException e)
		{
			_lock.release();
			throw e;
		}
		catch (InterruptedException ie)
		{
			throw new ZipException(ie.getMessage());
		}
	}
	
	/**
	 * Returns an output stream for the specified file <i>archiveFilePath</i>.<br/><br/>
	 * 
	 * If the file did not exist or the <i>archiveFilePath</i> matched a directory
	 * then this call may throw an error if it cannot establish a ZipEntry. The 
	 * compression value should reflect the compression setting of the archive.<br/><br/>
	 * 
	 * A side effect of implementing {@link Zipper#outputStreamFor(String)}
	 * is that you may only have one stream open at one time.  Another
	 * side effect is that any un-closed streams may cause deadlock.<br/><br/>
	 * 
	 * Also, the file will be overwritten (not appended).<br/><br/>
	 * 
	 * @param archiveFilePath of entry to commit data to
	 * 
	 * @return OutputStream such that any data written to will be written to 
	 * the archive file
	 * 
	 * @throws ZipException encapsulates InterruptedException
	 * @throws java.io.IOException if an error occurs creating the output stream
	 * @throws RuntimeException if this archive had been closed.
	 */
	public OutputStream outputStreamFor(String archiveFilePath) throws IOException
	{
		return outputStreamFor( archiveFilePath, OVERWRITE );
	}

	private void copyEntryToStream( ZipEntry entry, OutputStream out )
		throws IOException
	{
		InputStream in = _sourceZipFile.getInputStream( entry );
		
		try {
			ObjectCommon.pipeStreams(in, out, 4096, false);
		}
		finally 
		{
			if ( in != null ) {
				in.close();
			}
		}
	}
	
	/**
	 * Takes the archive lock. An interrupted wait is reported as a ZipException, and no lock is
	 * then held.
	 */
	private void acquireLock() throws ZipException
	{
		try
		{
			_lock.acquire();
		}
		catch (InterruptedException ie)
		{
			throw new ZipException(ie.getMessage());
		}
	}

	private void writeAccomplished()
	{
		_lock.release();
	}

	/**
	 * Returns an input stream for reading the specified file <i>archiveFilePath</i>.<br/><br/>
	 * 
	 * A side effect of implementing {@link Zipper#inputStreamFor(String)}
	 * is that you may only ever have one stream open at a time.  Another
	 * side effect is that any un-closed InputStreams may cause deadlock.<br/><br/>
	 * 
	 * @param archiveFilePath of the entry to read
	 * 
	 * @return InputStream for the entry to read
	 * 
	 * @throws RuntimeException if this archive has already been closed.
	 * @throws ZipException if the entry does not exist, or encapsulates InterruptedException
	 * @throws java.io.IOException if an error occurs creating the input stream
	 * 
	 */
	public InputStream inputStreamFor(String archiveFilePath) throws ZipException, IOException
	{
		try
		{
			// As in outputStreamFor, the lock outlives this call and is released by close() on the
			// returned stream, from the same thread.
			_lock.acquire();
			if ( _closed ) {
				_lock.release();
				throw new RuntimeException("Tried to modify a closed Archive");
			}
			
			ZipEntry current = _entries.get(archiveFilePath);
			
			if ( current == null ) {
				// ZipException is an IOException, so the catch below releases the lock before this
				// reaches the caller.
				throw new ZipException( archiveFilePath + " does not exist");
			}
			
			InputStream in = _sourceZipFile.getInputStream(current);
			return new ArchiveInputStream( in );
		}
		catch (IOException e)
		{
			_lock.release();
			throw e;
		}
		catch (InterruptedException ie)
		{
			throw new ZipException(ie.getMessage());
		}
	}
	
	private void readAccomplished()
	{
		_lock.release();
	}
	
	/**
	 * Closes the archive, merges any remaining items from the original
	 * archived file if this archive has been modified.  The underlying
	 * temporary file is either renamed over the source file (if modified)
	 * or deleted.<br>
	 * 
	 * Upon exception method will delete the tmp file (if it exists) and clear
	 * the underlying stream ... any InputOutputStream will be rendered un-
	 * usable.
	 * 
	 * @throws ZipException
	 * @throws IOException
	 */	
	public void close() throws ZipException, IOException
	{	
		acquireLock();
		try
		{
			if ( !_closed )
			{
				if ( _sourceZipFile != null )
				{
					try {
						// Must run before the source ZipFile is closed, since copying reads from
						// it. Removed or rewritten entries are no longer in _entries, so they are
						// not copied.
						if ( _modified )
							copyRemainingFilesFromSourceToDestination();
					}
					finally {
						_sourceZipFile.close();
					}
				}
				
				if ( _modified )
				{
					// Closing the zip stream writes the central directory and closes the buffered
					// and delayed streams beneath it. renameTemporaryTo throws unless the delayed
					// stream is closed.
					_destZipOutputStream.close();
					_destDelayedOutputStream.renameTemporaryTo( _sourceFile );
				}
				else
				{
					// When unmodified, only the delayed stream is closed. Closing the zip stream
					// would write the archive's closing record, and that first write would create
					// the temporary file; skipping it means no file is ever created.
					_destDelayedOutputStream.close();
					_destDelayedOutputStream.deleteTemporaryFile();
				}		
			}
			// Also reached when already closed, so a second close() does nothing more.
			_closed = true;
			clean();
		}
		catch (IOException e)
		{
			// Destructive measures
			_destDelayedOutputStream.close();
			_destDelayedOutputStream.deleteTemporaryFile();
			_closed = true;
			clean();
			throw e;
		}
		finally
		{
			_lock.release();
		}
	}
	
	/**
	 * When a archive is modified remaining entries from the
	 * original file must be retrieved.
	 * 
	 * @throws java.io.IOException
	 */
	private void copyRemainingFilesFromSourceToDestination() throws IOException
	{	
		Iterator<ZipEntry> iter = _entries.values().iterator();
		while( iter.hasNext() )
		{
			ZipEntry current = iter.next();
			// Removing as it goes leaves _entries empty once all entries are copied.
			iter.remove();
			
			// Method, size and CRC are copied because a stored entry needs size and CRC before its
			// header is written.
			ZipEntry entry = new ZipEntry( current.getName() );
			entry.setMethod( current.getMethod() );
			entry.setSize( current.getSize() );
			entry.setCrc( current.getCrc() );
			entry.setComment( current.getComment() );
			_destZipOutputStream.putNextEntry(entry);
			copyEntryToStream(entry, _destZipOutputStream);
		}
	}
	
	/**
	 * Causes this archive to be 'reverted' to the way it was before it was loaded.<br/><br/>
	 * 
	 * After a successful revert() all changes made since the archive was
	 * loaded are discarded, and the underlying temporary file is deleted.
	 * 
	 * @throws ZipException encapsulates InterruptedException
	 * @throws IOException
	 */
	public void revert() throws ZipException, IOException
	{
		acquireLock();
		try
		{
			if ( _closed ) {
				// The finally block still releases the lock on this early return.
				return;
			}
			
			if ( _sourceZipFile != null ) {
				_sourceZipFile.close();
			}
			if ( _modified )
			{
				// Close the output stream so the GC acts faster ...
				_destZipOutputStream.close();
			}
			else
			{
				// Close the output stream so the GC acts faster ...
				_destDelayedOutputStream.close();
			}
			// Deletion needs the delayed stream closed; both branches above close it.
			_destDelayedOutputStream.deleteTemporaryFile();
			_closed = true;
			clean();
		}
		finally
		{
			_lock.release();
		}
	}
	
	/**
	 * A simple wrapping class to make closing Zipper streams easier.
	 */
	private class ArchiveInputStream extends InputStream
	{
		private final InputStream _wrapped;
		
		public ArchiveInputStream(InputStream wrapped) 
		{
			_wrapped = wrapped;
		}
		
		public int available() throws IOException 
		{
			return _wrapped.available();
		}
		public void reset() throws IOException 
		{
			_wrapped.reset();
		}
		public long skip(long n) throws IOException 
		{
			return _wrapped.skip(n);
		}
		public int read() throws IOException 
		{
			return _wrapped.read();
		}
		public int read(byte[] b) throws IOException 
		{
			return _wrapped.read(b);
		}
		public void mark(int limit) 
		{
			_wrapped.mark(limit);
		}
		public boolean markSupported() 
		{
			return _wrapped.markSupported();
		}
		public int read(byte[] b, int o, int l) throws IOException 
		{
			return _wrapped.read(b, o, l);
		}
		public void close() throws IOException
		{
			_wrapped.close();
			// Releases the lock taken in inputStreamFor; an input stream that is never closed
			// holds it for good.
			readAccomplished();
		}
	}
	
	/**
	 * A OutputStream for writing to the archive, calls to close()
	 * will write the ZipEntry to disk and then ask the host archive
	 * to release <i>this.</i>
	 */
	private class ArchiveOutputStream extends OutputStream
	{
		private final ZipEntry _entry;
		private final CRC32 _crc = new CRC32();
		
		private OutputStream _out;
		private DelayedOutputStream _stream;
		
		public ArchiveOutputStream( ZipEntry entry ) throws IOException
		{
			_entry = entry;
			// Make absolute certain of what we're willing to write
			//  into the output stream.
			_destZipOutputStream.setMethod( entry.getMethod() ); 
			
			// If we should compress the file we can write directly
			//  into the archive stream
			if ( entry.getMethod() == ZipEntry.DEFLATED )
			{
				_destZipOutputStream.putNextEntry( entry );
				_out = _destZipOutputStream;
			}
			else
			{
				// Can't set crc and size yet
				_stream = new DelayedOutputStream( "TempArchive",".tmp" );
				_out = new FastBufferedOutputStream( _stream );
			}
		}

		// Intentionally does nothing
		public void flush(){}
		
		public void write(int b) throws IOException
		{
			// CRC32.update(int) uses the low eight bits. The inherited array writes call this
			// method once per byte, so every byte is counted.
			_crc.update(b);
			_out.write(b);
		}

		// Writes the entry into the archive and releases the archive lock
		public void close() throws IOException 
		{
			try {
			if ( _entry.getMethod() != ZipEntry.DEFLATED ) 
			{
				// This cast is safe (as far as we're concerned)
				FastBufferedOutputStream fastBufferStream = 
					(FastBufferedOutputStream) _out;
				
				// Stored entries need their crc and size before the
				//  entry header can be written.
				_entry.setCrc( _crc.getValue() );
				_entry.setSize( fastBufferStream.getBytesWritten() );
				_destZipOutputStream.putNextEntry(_entry);
				
				// True means the whole entry fit in the buffer and was written out. False means it
				// spilled to the temporary file and must be copied from there.
				if ( !fastBufferStream.exportBufferAndClose(_destZipOutputStream) )
				{
					// The buffer was flushed to the temporary file,
					// so the data is copied from there.
					InputStream in = null;
					try {
						in = new FileInputStream( _stream.getTemporaryFile() );
						ObjectCommon.pipeStreams(in, _destZipOutputStream, 4096, false);
					}
					finally 
					{
						if ( in != null ) {
							in.close();
						}
					}
				}
			}
			
			// For deflated entries this finishes the compressed data and writes its sizes and CRC.
			_destZipOutputStream.closeEntry();	
			
			}
			finally {
				// Releases the lock taken in outputStreamFor.
				writeAccomplished();
				if ( _stream != null ) {
					_stream.close();
					_stream.deleteTemporaryFile();
				}
			}
		}
	}
	
	/**
	 * Allows multiple threads to request and release a re-entrant lock.
	 */
	private class SimpleMutex
	{
		private Thread _owner = null;
		private int _lockCount = 0;
		
		/**
		 * A thread calling this function will acquire the
		 * mutex and block all other threads from doing so.
		 * If the mutex has already been acquired by <i>this</i>
		 * thread the lock count is increased; the mutex is re-entrant.<br/><br/>
		 * 
		 * There is no timeout for acquiring a lock on this Object, to avoid
		 * deadlock the sequence of taking a new Lock after having one 
		 * should always be the same. ( return f(a,b) is not same as f(b,a) ).
		 * 
		 */
		private synchronized void acquire() throws InterruptedException 
		{
			while ( !acquireWithoutBlocking() ) {
				// Long.MAX_VALUE makes the wait effectively unbounded. The loop rechecks because
				// another thread may take the mutex first or the wait may end spuriously.
				this.wait(Long.MAX_VALUE);
			}
		}
		
		private synchronized boolean acquireWithoutBlocking()
		{
			if ( _owner == null )
			{
				_owner = Thread.currentThread();
				_lockCount = 1;
				return true;
			}
			else if (_owner == Thread.currentThread() )
			{
				_lockCount++;
				return true;
			}
			return false;
		}
		
		/**
		 * A synchronized call that releases the mutex allowing other 
		 * threads to acquire the mutex.  If the thread calling release()
		 * is not the thread that has acquired the lock a runtime exception
		 * is thrown.
		 * 
		 * @throws RuntimeException
		 */
		public synchronized void release()
		{
			if ( _owner != Thread.currentThread() ) {
				throw new RuntimeException("Thread calling release() does not own Mutex");
			}	
			// Only the outermost release frees the mutex. One notify is enough since only one
			// waiter can take it.
			if ( --_lockCount <= 0 )
			{
				_owner = null;
				notify();
			}
		}
	}
	
	/**
	 * The delayed output stream will not access the underlying file
	 * until calling <i>this</i>.write().  Therefore a delayed output
	 * stream that is never written to will never create the underlying 
	 * file.
	 */
	private class DelayedOutputStream extends OutputStream
	{
		// Always overwrite
		private final boolean _append = false;
		
		private String _fileName = null;
		private String _extension = null;
		private boolean _temporary = false;
		private File _file = null;
		private boolean _closed = false;
		private FileOutputStream _out = null;
			
		private DelayedOutputStream( String root, String extension )
		{
			_temporary = true;
			_fileName = root;
			_extension = extension;
		}
		
		
		public void write(int b) throws IOException
		{
			openFile();
			_out.write(b);
		}

		public void write(byte[] bytes, int offset, int length) throws IOException
		{
			openFile();
			_out.write(bytes, offset, length);
		}

		public void write(byte[] bytes) throws IOException
		{
			openFile();
			_out.write(bytes, 0, bytes.length);
		}

		public void close() throws IOException
		{
			if ( !_closed )
			{
				_closed = true;
				if ( _out != null ) {
					_out.close();
				}
				
				_fileName = null;
				_extension = null;
				_out = null;
				// A temporary stream keeps its File after close so it can still be renamed or
				// deleted.
				if ( !_temporary ) {
					_file = null;
				}
			}
		}

		public void flush() throws IOException
		{
			// Opens the file even if nothing was written, so a flush alone creates it.
			openFile();
			_out.flush();
		}
		
		public File getTemporaryFile() throws IOException
		{
			if ( _temporary ) {
				return _file;
			}
			return null;
		}
		
		public boolean deleteTemporaryFile()
		{
			if (!_closed) {
				throw new IllegalStateException("Stream must be closed before underlying File can be deleted");
			}
			boolean exists = (_temporary && _file != null);
			if ( exists )
			{
				try {
					FileCommon.deleteOrThrow(_file);
				}
				catch (IOException ex) {
					return false;
				}
			}
			return exists;
		}
		
		public void renameTemporaryTo(File newFile) throws IOException
		{
			if (!_closed) {
				throw new IllegalStateException("Stream must be closed before underlying File can be renamed");
			}
			boolean exists = (_temporary && _file != null);
			if ( exists )
			{
                FileCommon.renameOrThrow(_file, newFile);
			}
		}
		
		private void openFile() throws IOException
		{
			if (_closed) {
				throw new IOException("Tried to access closed DelayedOutputStream");
			}
			if ( _out == null  )
			{
				if ( _temporary )
				{
					String tmpPrefix = _fileName;
					
					// Workaround for prefix.length() must be >= 3
	                if ( tmpPrefix.length() < 3 ) {
	                    tmpPrefix = "pad" + tmpPrefix;
	                }
					
					// Created beside the source file, since the new archive is renamed over it and a
					// rename cannot move a file to another file system.
					_file = File.createTempFile( tmpPrefix, _extension, _sourceFile.getAbsoluteFile().getParentFile() );
					
					// Clearing _fileName makes the branch below open _file.
					_fileName = null;
					_extension = null;
				}
				if ( _fileName != null ) {
					_out = new FileOutputStream(_fileName, _append);
				}
				else if ( _file != null ) {
					_out = new FileOutputStream(_file);
				}
			}
		}
		
	}
	
	/**
	 * A buffered output stream that counts the bytes written and, if its
	 * buffer was never flushed, can export the buffer directly to another
	 * stream instead of the wrapped one.
	 */
	private class FastBufferedOutputStream extends FilterOutputStream
	{
		private byte[] _buffer;
		private int _current = 0;
		private boolean _flushed = false;
		private int _bytesWritten = 0;
				
		private FastBufferedOutputStream(OutputStream out)
		{
			this(out, 4096); 
		}
		
		private FastBufferedOutputStream(OutputStream out, int size)
		{	 
			super(out);
			_buffer = new byte[ size ];
		}
		
		public void close() throws IOException
		{
			// _current is reset before super.close(), whose own flush() then finds nothing to
			// write and never touches the dropped buffer.
			flush();
			_buffer = null;
			_current = 0;
			super.close();
		}

		public void flush() throws IOException
		{
			if ( _current > 0 )
			{
				out.write(_buffer,0,_current);
				out.flush();
				_current = 0;
				_flushed = true;
			}
		}

		public void write(int b) throws IOException
		{
			if ( _current >= _buffer.length ) {
				flush();
			}
			_buffer[_current++] = (byte) b;
			_bytesWritten++;
		}
			
		public void write(byte[] bytes, int offset, int length) throws IOException
		{
			// Goes byte by byte through write(int) so the count and the buffer limit hold for
			// array writes too.
			while ( --length >= 0 ) {
				write( bytes[ offset++ ] );
			}
		}
		
		public int getBytesWritten()
		{
			return _bytesWritten;
		}
		
		public boolean exportBufferAndClose( OutputStream destination ) throws IOException
		{
			// Only a buffer never flushed holds the whole entry; after a flush part of it is
			// already in the wrapped stream.
			if ( !_flushed ) 
			{
				destination.write( _buffer, 0, _current );
				_current = 0;
			}
			// After the export _current is 0, so close() writes nothing more into the wrapped
			// stream, which has then received no bytes at all.
			close();
			return !_flushed;
		}
	}

}
