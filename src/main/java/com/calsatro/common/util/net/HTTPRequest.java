/*
 * Holds everything needed to issue one HTTP or HTTPS request: method, URL, headers, timeout, a
 * cancellation handle, at most one upload source and at most one response destination. Static
 * factories create a request, copy the process-wide defaults under the class lock, then apply
 * fluent setters that each return this. The static helpers flatten header maps and form-encode
 * key/value pairs. buildHttpRequest validates the settings, fills the caller's isHTTPS flag and
 * turns the request into an Apache HttpClient request object. The protected hooks let code in this
 * package or subclasses store shared request state, start the timeout clock and poll for
 * cancellation or timeout, while invoke passes the whole exchange to HTTPHandler.
 */
package com.calsatro.common.util.net;

import com.calsatro.common.control.event.ProgressListener;
import com.lorbenix.common.exception.InvalidStateException;
import com.calsatro.common.util.Stoppable;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javolution.util.FastTable;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * <p>A data class for the purposes of storing the intended components of an HTTP/s
 * request.</p>
 *
 * <p>Some defaults Enable SSL Trust Management and Enable Cookie Management are
 * defined and statically adjustable. These apply to all new HTTPRequest
 * objects constructed after such settings are modified.</p>
 */
public class HTTPRequest
{
	public static final String DEFAULT_POST_DATA_CONTENT_TYPE="application/x-www-form-urlencoded";
	
	public static final String DEFAULT_BINARY_DATA_CONTENT_TYPE="application/octet-stream";
	
	public static final long INITIAL_DEFAULT_TIMEOUT=30L*1000L;//thirty seconds
	
	public static final boolean INITIAL_DEFAULT_SSL_TRUST_MANAGEMENT_ENABLED=true;
	
	public static final boolean INITIAL_DEFAULT_COOKIE_MANAGEMENT_ENABLED=true;
    
    /**
     * Mutable holder for the process-wide defaults; every read and write goes through a static
     * synchronized method or a synchronized(HTTPRequest.class) block, so all of them use the same
     * class lock.
     */
    private static class Defaults
    {
        private Defaults(long timeout, boolean trustMgmt, boolean cookieMgmt)
        {
            set(timeout, trustMgmt, cookieMgmt);
        }

        private void set(long timeout, boolean trustMgmt, boolean cookieMgmt)
        {
            this.timeoutMillis=timeout;
            this.enableTrustMgmt=trustMgmt;
            this.enableCookieMgmt=cookieMgmt;
        }
        
        private long timeoutMillis;
        private boolean enableTrustMgmt;
        private boolean enableCookieMgmt;
    }
    
    /**
     * Starts at 30000 ms with trust and cookie management on; setDefaults changes only requests
     * built afterwards, because each constructor copies the values once.
     */
    private static final Defaults _defaults=new Defaults(INITIAL_DEFAULT_TIMEOUT, INITIAL_DEFAULT_SSL_TRUST_MANAGEMENT_ENABLED, INITIAL_DEFAULT_COOKIE_MANAGEMENT_ENABLED);
    
    /**
     * Holds the class lock, like the block in initDefaults, so a request under construction sees
     * either all old or all new values.
     */
    public synchronized static void setDefaults(long timeoutMillis, boolean enableTrustMgmt, boolean enableCookieMgmt)
    {
        _defaults.set(timeoutMillis, enableTrustMgmt, enableCookieMgmt);
    }
    
    public synchronized static long getDefaultTimeoutMillis()
    {
        return _defaults.timeoutMillis;
    }
    
    public synchronized static boolean getDefaultEnableTrustManagement()
    {
        return _defaults.enableTrustMgmt;
    }
    
    public synchronized static boolean getDefaultEnableCookieManagement()
    {
        return _defaults.enableCookieMgmt;
    }
	
	/**
	 * Interned so methods can be compared with ==, as validate and buildHttpRequest do; setMethod
	 * interns its argument for the same reason.
	 */
	public static final String METHOD_GET="GET".intern();
	public static final String METHOD_POST="POST".intern();
	public static final String METHOD_PUT="PUT".intern();
	public static final String METHOD_DELETE="DELETE".intern();
	
	public static final String SSL_CONTEXT_TYPE="TLS";
	
	public static final String FILE_KEY="file";
	
	public static final String MD5_KEY="md5";
	
	public static final String ID_KEY="id";

	public static final String MANAGER_KEY="manager";
	
	private String _method;
	
	private URL _url;
	
	/**
	 * Never null: initDefaults and setHeaders always install a table, and a FastTable passed to
	 * setHeaders is kept by reference, so addHeader then also appends to the caller's list.
	 */
	private FastTable<HTTPHeader> _headers;
	
	private long _timeoutMillis;
	
	private Stoppable _stopper;
	
	private byte[] _dataToUpload;
	
	// A Serializable object to assist in uploading an object
	private Serializable _objToUpload;

	private File _fileToUpload;
	
	private InputStream _streamToUpload;

	/**
	 * Starts at -1 from initDefaults; this class only stores the value and returns it.
	 */
	private int _numBytesToUpload;

	private boolean _closeInputStreamWhenDone;

	private DirectHTTPUploader _directUpload;

	private String _contentType;

	private File _fileToWrite;
	
	private OutputStream _streamToWriteTo;
	
	/**
	 * validate forces this to true whenever no output stream is set, so the caller's value
	 * survives only with a stream destination.
	 */
	private boolean _closeOutputStreamWhenDone;
	
	private ProgressListener _listener;
	
	private boolean _useInMemoryPersistentCookieHandler;

	private boolean _enableTrustManager;
	
	/**
	 * When this object was created, this value starts out as -1L
	 * until timeout is set (see method markTimeoutEnd)
	 */
	private volatile long _timeoutTimeStamp;
	
	/**
	 * Empty until setState stores a RequestState; the protected queries read it atomically and
	 * fall back to null or false while it is empty.
	 */
	private AtomicReference<HTTPHandler.RequestState> _state;
    
    /**
     * Convenience for validating an input URL for purposes of HTTP/S communication.
     * The URL must be non-null, convertible to a URI and have an authority.
     * If isHTTPS is non-null, its first element is set to whether the protocol is https.
     * @return Returns the URI form of the URL.
     * @throws InvalidStateException if the URL is null, has bad URI syntax or
     * has no authority.
     */
    public static URI validateURL(URL url, boolean[] isHTTPS)
    throws InvalidStateException
    {
        if(url==null)
            throw new InvalidStateException("URL is null.");
        
        URI uri=null;
        try
        {
            // toURI applies stricter syntax than URL, so for example a space in the path fails
            // here and is rethrown as InvalidStateException.
            uri=url.toURI();
        }
        catch (Exception ex)
        {
            throw new InvalidStateException("URL ("+url.toString()+") is malformed. Bad URI Syntax.", ex);
        }
        
        // A URL such as file:/tmp/x has no host part and is refused here.
        if(uri.getAuthority()==null)
            throw new InvalidStateException("URL ("+url.toString()+") is malformed. null authority.");

        // The array is an out-parameter and needs at least one element; the protocol test ignores
        // case, so HTTPS also counts.
        if(isHTTPS!=null)
            isHTTPS[0]=url.getProtocol().equalsIgnoreCase("https");
        
        return uri;
    }
	
	public static FastTable<HTTPHeader> convertSimpleHeaderMapToHeaderList(Map<String, String> headerMap)
	{
		FastTable<HTTPHeader> headerList=new FastTable<HTTPHeader>();

		// One header per entry, in the map's iteration order; values, null included, pass through
		// unchanged, and a null map throws NullPointerException.
		Iterator<Map.Entry<String, String>> entryIter=headerMap.entrySet().iterator();
		while(entryIter.hasNext())
		{
			Map.Entry<String, String> entry=entryIter.next();		
			
			String name=entry.getKey();
			
			//Accept null name references, translating them to "" (empty String);
			if(name==null)
				name="";
			
			headerList.add(new HTTPHeader(name, entry.getValue()));
		}
		return headerList;
	}
	
	/**
	 * Convert a Map of String --> List<String> into a flat list of
	 * HTTPHeader objects
	 */
	public static FastTable<HTTPHeader> convertNestedHeaderMapToHeaderList(Map<String, List<String>> headerMap)
	{
		FastTable<HTTPHeader> headerList=new FastTable<HTTPHeader>();

		for(Map.Entry<String, List<String>> entry:headerMap.entrySet())
		{
			String name=entry.getKey();
			
			//Accept null name references, translating them to "" (empty String);
			if(name==null)
				name="";
			
			// Each listed value becomes its own header under the same name, so {"Accept": ["a",
			// "b"]} yields two Accept headers, while an empty list yields none for that key.
			for(String entryValue:entry.getValue())
				headerList.add(new HTTPHeader(name, entryValue));
		}
		return headerList;
	}
	
	public static byte[] buildPostData(Map<String, String> postDataMap)
	{
		// Encoding is done by buildPostDataAsString; an empty map yields an empty array.
		String dataStr=buildPostDataAsString(postDataMap);
		return dataStr.getBytes();
	}
	
	public static String buildPostDataAsString(Map<String, String> postDataMap)
	{
		try
		{
			// Capacity guesses 16 characters per pair and the builder grows if needed; an empty
			// map returns an empty string.
			StringBuilder buf=new StringBuilder(postDataMap.size()*16);
		
			Iterator<Map.Entry<String, String>> iter=postDataMap.entrySet().iterator();
			while(iter.hasNext())
			{
				Map.Entry<String, String> entry=iter.next();
			
				String key = entry.getKey();
				String value = entry.getValue();
			
				// Key and value are encoded separately so reserved characters cannot merge pairs:
				// {"a b": "c&d"} becomes a+b=c%26d. A null key or value makes URLEncoder throw
				// NullPointerException.
				String encodedKey=URLEncoder.encode(key, "UTF-8");
				String encodedValue=URLEncoder.encode(value, "UTF-8");
			
				buf.append(encodedKey).append('=').append(encodedValue);
			
				// The separator goes in only when another entry follows, so there is no trailing
				// '&'.
				if(iter.hasNext())
					buf.append('&');
			}
			return buf.toString();
		
		}
		catch(UnsupportedEncodingException ex)
		{
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// and is rethrown unchecked.
			throw new RuntimeException("Could not encode Post data: "+ex.getMessage(), ex);
		}
	}
	
	/**
	 * Private, so instances come only from the static factories, which always pass an interned
	 * method constant.
	 */
	private HTTPRequest(String method, String url)
	{
		initDefaults(method, url);
	}
	
	private void initDefaults(String method, String url)
	{
		_method=method;
		_headers=new FastTable<HTTPHeader>();
		_stopper=new Stoppable();  //just a stub, not actually cancelled
		_dataToUpload=null;
		_objToUpload=null;
		_fileToUpload=null;
		_streamToUpload=null;
		_numBytesToUpload=-1;
		_closeInputStreamWhenDone=false;
		_directUpload=null;
		// The form content type applies even without a payload; the upload setters replace it.
		_contentType=DEFAULT_POST_DATA_CONTENT_TYPE;
		_fileToWrite=null;
		_streamToWriteTo=null;
		_closeOutputStreamWhenDone=false;
		_listener=null;
		
        // Read under the same lock setDefaults holds, so all three values come from one
        // setDefaults call.
        synchronized(HTTPRequest.class)
        {
            _timeoutMillis=_defaults.timeoutMillis;
            _useInMemoryPersistentCookieHandler=_defaults.enableCookieMgmt;
            _enableTrustManager=_defaults.enableTrustMgmt;
        }
        
		_timeoutTimeStamp=-1L;
		_state=new AtomicReference<HTTPHandler.RequestState>();
		// Runs last and may throw InvalidStateException for a malformed URL, which fails
		// construction; a null URL is accepted here and rejected later by validate.
		setURL(url);
	}
	
	public HTTPRequest setURL(String url)
	{
		try
		{
			// new URL checks only the protocol and basic form; the stricter URI checks wait until
			// validateURL.
			_url=url==null ? null : new URL(url);
			return this;
		}
		catch(Exception ex)
		{
			// Clears the URL before rethrowing, so a failed call on an existing request keeps no
			// old address.
			_url=null;
			throw new InvalidStateException("Malformed URL: "+url, ex);
		}
	}
    
	public HTTPRequest setMethod(String method)
	{
		// Interning lets buildHttpRequest compare with ==, so a lower-case "get" still fails there
		// as unsupported; a null method throws NullPointerException here.
		_method=method.intern();
		return this;
	}
	
	public HTTPRequest setTimeoutMillis(long timeoutMillis)
	{
		// Takes effect at the next markTimeoutEnd, which adds it to the current time; a deadline
		// already set is not moved.
		_timeoutMillis=timeoutMillis;
		return this;
	}
	
	public HTTPRequest setStopper(Stoppable stopper)
	{
		// A fresh Stoppable keeps _stopper non-null, so passing null removes any outside
		// cancellation source instead of storing null.
		_stopper=stopper==null ? new Stoppable() : stopper;
		return this;
	}
	
	public HTTPRequest setHeaders(List<HTTPHeader> headers)
	{
		if(headers == null)
		{
			_headers=new FastTable<HTTPHeader>();
		}
		else
		{
		    //If the list of headers is already a fast-table, use it directly
		    //If not, copy the values to a new fast-table
			_headers=headers instanceof FastTable ?
			        (FastTable<HTTPHeader>) headers :
			        new FastTable<HTTPHeader>(headers);
		}
		
		return this;
	}
	
	/**
	 * Each of the five upload setters clears the other four sources, so only the most recent
	 * choice is kept.
	 */
	public HTTPRequest setDataToUpload(byte[] data)
	{
		_dataToUpload=data;
		_fileToUpload=null;
        _objToUpload=null;
		_streamToUpload=null;
		_directUpload=null;
		
		// Resets the content type, so a custom setContentType must come after choosing the source;
		// raw bytes default to the form type.
		return setContentType(DEFAULT_POST_DATA_CONTENT_TYPE);
	}
	
    public HTTPRequest setFileToUpload(File file)
    {
        _dataToUpload=null;
        _fileToUpload=file;
        _objToUpload=null;
        _streamToUpload=null;
        _directUpload=null;

        // Files, objects and streams default to the generic binary type.
        return setContentType(DEFAULT_BINARY_DATA_CONTENT_TYPE);
    }

    public HTTPRequest setObjectToUpload(Serializable obj)
    {
        _dataToUpload=null;
        _fileToUpload=null;
        _objToUpload=obj;
        _streamToUpload=null;
        _directUpload=null;

        return setContentType(DEFAULT_BINARY_DATA_CONTENT_TYPE);
    }

	public HTTPRequest setStreamToUpload(InputStream stream)
	{
		_dataToUpload=null;
        _fileToUpload=null;
        _objToUpload=null;
		_streamToUpload=stream;
		_directUpload=null;

		return setContentType(DEFAULT_BINARY_DATA_CONTENT_TYPE);
	}
	
	/**
	 * Use the given DirectHTTPUploader object to perform a direct, streaming upload of data
	 * to the host.
	 */
	public HTTPRequest setDirectUploader(DirectHTTPUploader uploader)
	{
		_dataToUpload=null;
        _fileToUpload=null;
        _objToUpload=null;
		_streamToUpload=null;
		_directUpload=uploader;

		// Unlike the other upload setters, this one leaves the content type as it was.
		return this;
	}
	
	public HTTPRequest setContentType(String contentType)
	{
		_contentType=contentType;
		
		return this;
	}
	
	public HTTPRequest setNumBytesToUpload(int numBytes)
	{
		_numBytesToUpload=numBytes;
		return this;
	}
	
	public HTTPRequest setFileToWrite(File file)
	{
		// The two response destinations clear each other, so only the last one set is kept.
		_fileToWrite=file;
		_streamToWriteTo=null;
		return this;
	}
	
	public HTTPRequest setStreamToWriteTo(OutputStream stream)
	{
		_fileToWrite=null;
		_streamToWriteTo=stream;
		return this;
	}
	
	public HTTPRequest setProgressListener(ProgressListener listener)
	{
		_listener=listener;
		return this;
	}
	
	public HTTPRequest setCloseInputStreamWhenDone(boolean close)
	{
		_closeInputStreamWhenDone=close;
		return this;
	}
	
	public HTTPRequest setCloseOutputStreamWhenDone(boolean close)
	{
		_closeOutputStreamWhenDone=close;
		return this;
	}
	
	public HTTPRequest setEnableSSLTrustManager(boolean enable)
	{
		_enableTrustManager=enable;
		return this;
	}
	
	public HTTPRequest setUseInMemoryPersistentCookieHandler(boolean use)
	{
		_useInMemoryPersistentCookieHandler=use;
		return this;
	}
	
	
	public URL getURL()
	{
		return _url;
	}
	
	public String getMethod()
	{
		return _method;
	}
	
	public long getTimeoutMillis()
	{
		return _timeoutMillis;
	}
	
	public Stoppable getStopper()
	{
		return _stopper;
	}
	
	/**
	 * Returns the headers that will be supplied with this request.
	 * The list will not be null.
	 */
	public FastTable<HTTPHeader> getHeaders()
	{
		return _headers;
	}
	
	public byte[] getDataToUpload()
	{
		return _dataToUpload;
	}

	public File getFileToUpload()
	{
		return _fileToUpload;
	}

	public Serializable getObjectToUpload()
	{
		return _objToUpload;
	}

	public InputStream getStreamToUpload()
	{
		return _streamToUpload;
	}
	
	public DirectHTTPUploader getDirectUploader()
	{
		return _directUpload;
	}
	
	public String getContentType()
	{
		return _contentType;
	}
	
	public int getNumBytesToUpload()
	{
		return _numBytesToUpload;
	}
	
	public File getFileToWrite()
	{
		return _fileToWrite;
	}
	
	public OutputStream getStreamToWriteTo()
	{
		return _streamToWriteTo;
	}
	
	public ProgressListener getProgressListener()
	{
		return _listener;
	}
	
	public boolean closeInputStreamWhenDone()
	{
		return _closeInputStreamWhenDone;
	}
	
	public boolean closeOutputStreamWhenDone()
	{
		return _closeOutputStreamWhenDone;
	}

	public boolean isSSLTrustManagerEnabled()
	{
		return _enableTrustManager;
	}
	
	public boolean isInMemoryPersistentCookieHandlerEnabled()
	{
		return _useInMemoryPersistentCookieHandler;
	}
	
	
	/**
	 * Protected, so only this package or subclasses can install the state that the queries below
	 * read.
	 */
	protected final void setState(HTTPHandler.RequestState state)
	{
		_state.set(state);
	}
	
	protected final Object getRequestCompleteSignalNotifier()
	{
		HTTPHandler.RequestState state=_state.get();
		// A null state means none was installed yet, so there is no notifier.
		if(state!=null)
			return state.getRequestCompleteSignalNotifier();
		else return null;
	}
	
	protected final boolean isRequestComplete()
	{
		HTTPHandler.RequestState state=_state.get();
		if(state!=null)
			return state.isRequestComplete();
		else return false;
	}
	
	protected final HTTPResponse getHTTPResponse()
	{
		HTTPHandler.RequestState state=_state.get();
		if(state!=null)
			return state.getHTTPResponse();
		else return null;
	}
	
	protected final boolean isFullyCompleted()
	{
		HTTPHandler.RequestState state=_state.get();
		if(state!=null)
			return state.isFullyCompleted();
		else return false;
	}
	
	/**
	 * Tests whether this HTTPRequest requests an upload of data.
	 */
	protected boolean hasUploadPayload()
	{
		// True when any of the five sources is set; validate uses it to limit uploads to POST and
		// PUT.
		return  _directUpload!=null ||
				_dataToUpload!=null || 
				_fileToUpload!=null ||
                _objToUpload!=null ||
				_streamToUpload!=null;
	}
	
	private StringBuilder toBuf()
	{
		String urlStr=_url==null ? null : _url.toString();
		int size = 19 + (_method == null ? 16 : _method.length())+(urlStr==null ? 13: urlStr.length());
		StringBuilder buf=new StringBuilder(size);
		
		buf.append("HTTP ").append(_method==null ? "<Unknown Method>" : _method).append(" Request for: ").append(_url==null ? "<Unknown URL>" : _url.toString());
		
		return buf;
	}
	
	public String toString_All()
	{
		StringBuilder buf=toBuf();
		
		buf.append("\r\n===Request Headers===\r\n");
		// Header formatting is shared with responses through HTTPResponse.appendHeaders.
		HTTPResponse.appendHeaders(buf, _headers);
		
		return buf.toString();
	}
	
	public String toString()
	{
		StringBuilder buf=toBuf();
		return buf.toString();
	}
	
	public void addHeader(String name, String value)
	{
		addHeader(new HTTPHeader(name, value));
	}
	
	public void addHeader(HTTPHeader header)
	{
		// Appends without checking duplicates, so adding a name twice sends two headers.
		_headers.add(header);
	}
	
	private URI validate(boolean[] isHTTPS)
	throws InvalidStateException
	{
		// Checks run in order: URL, method, payload method and count, then response destination;
		// the first failure throws InvalidStateException, and isHTTPS is already filled once the
		// URL passes.
		URI uri=validateURL(_url, isHTTPS);
		
		if(_method==null)
			throw new InvalidStateException("HTTP method is null. Invalid HTTPRequest: "+toString());
		
		if(hasUploadPayload())
		{
			// Identity comparison works because _method always holds an interned string; a payload
			// on GET or DELETE is refused.
			if(!(	_method==METHOD_POST ||
					_method==METHOD_PUT
					))
				throw new InvalidStateException("Cannot specify upload data with chosen HTTP method. Invalid HTTPRequest: "+toString());
			
			int count=0;
			count+= _dataToUpload!=null ? 1 : 0;
			count+= _fileToUpload!=null ? 1 : 0;
			count+=_objToUpload!=null ? 1 : 0;
			count+= _streamToUpload!=null ? 1 : 0;
			count+= _directUpload!=null ? 1 : 0;
			
			if(count>1)
				throw new InvalidStateException("Cannot specify more than one type of data to upload with HTTP request. Invalid HTTPRequest: "+toString());
		}
		
		boolean writingToFile=getFileToWrite()!=null;
		boolean writingToStream=getStreamToWriteTo()!=null;
		
		if(writingToFile && writingToStream)
			throw new InvalidStateException("Cannot specify more than one destination for HTTP response. Invalid HTTPRequest: "+toString());
		
		// With a file destination or none, the close flag is forced on; only a caller-supplied
		// stream keeps the caller's setting.
		if(!writingToStream)
			this.setCloseOutputStreamWhenDone(true);
		
		return uri;
	}
	
	protected void markTimeoutEnd()
	{
		// Starts the timeout clock: with a 30000 ms timeout marked at time 1000, the deadline
		// becomes 31000. Calling it again restarts the clock.
		_timeoutTimeStamp=System.currentTimeMillis()+_timeoutMillis;
	}
	
	public long timeRemaingBeforeTimeout()
	{
		// Before markTimeoutEnd the clock has not started, so no limit is reported.
		if(_timeoutTimeStamp<0L)
			return Long.MAX_VALUE;
		else
		{
			long timeLeft=_timeoutTimeStamp-System.currentTimeMillis();
			// Clamped so a passed deadline reports 0 rather than a negative value; at time 40000
			// with deadline 31000 this returns 0.
			timeLeft=Math.max(0L, timeLeft);
			return timeLeft;
		}
	}
	
	private void throwIfTimedOut()
	throws CommunicationException
	{
		long timeNow=System.currentTimeMillis();
		// Needs markTimeoutEnd to have run first: while the stamp is still -1, any current time
		// exceeds it and this throws.
		if(timeNow>_timeoutTimeStamp)
			throw new CommunicationException("Timed-out on reading from URL: "+_url.toString());
	}
	
	protected void checkCanceledOrTimedOut()
	throws Stoppable.DeathSignaledException, CommunicationException
	{
		// Cancellation is checked first, so a stopped request reports DeathSignaledException even
		// when it has also timed out.
		if(_stopper!=null && !_stopper.stillAlive())
			throw new Stoppable.DeathSignaledException();
		
		throwIfTimedOut();
	}
	
	protected HttpUriRequest buildHttpRequest(boolean[] isHTTPS)
	{
		// validate runs first, so an invalid request throws before any HttpClient object is built,
		// and the caller's isHTTPS is filled.
		URI uri=validate(isHTTPS);
		
		// Branches compare by reference, which works because every stored method is interned; only
		// GET, POST, PUT and DELETE map to request objects, and anything else, such as HEAD, is
		// refused.
		if(_method==METHOD_GET)
			return new HttpGet(uri);
		else
		if(_method==METHOD_POST)
			return new HttpPost(uri);
		else
		if(_method==METHOD_PUT)
			return new HttpPut(uri);
		else
		if(_method==METHOD_DELETE)
			return new HttpDelete(uri);
		else
			throw new InvalidStateException("Unsupported HTTP method: "+_method);
	}
	
	/**
	 * Base GET factory; the overloads add headers, a response file, or a response stream with its
	 * close flag.
	 */
	public static HTTPRequest newGetRequest(String url)
	{
		return new HTTPRequest(	METHOD_GET,
								url);
	}
	
	public static HTTPRequest newGetRequest(String url, List<HTTPHeader> extraHeaders)
	{
		return newGetRequest(url).setHeaders(extraHeaders);
	}
	
	public static HTTPRequest newGetRequest(String url, File streamResponseToFile)
	{
		return newGetRequest(url).setFileToWrite(streamResponseToFile);
	}
	
	public static HTTPRequest newGetRequest(String url, File streamResponseToFile, List<HTTPHeader> extraHeaders)
	{
		return newGetRequest(url, extraHeaders).setFileToWrite(streamResponseToFile);
	}
	
	public static HTTPRequest newGetRequest(String url, OutputStream streamResponseToStream, boolean closeStreamWhenDone)
	{
		return newGetRequest(url).setStreamToWriteTo(streamResponseToStream).setCloseOutputStreamWhenDone(closeStreamWhenDone);
	}

	public static HTTPRequest newGetRequest(String url, OutputStream streamResponseToStream, boolean closeStreamWhenDone, List<HTTPHeader> extraHeaders)
	{
		return newGetRequest(url, extraHeaders).setHeaders(extraHeaders).setStreamToWriteTo(streamResponseToStream).setCloseOutputStreamWhenDone(closeStreamWhenDone);
	}
	
	
	/**
	 * A POST with no payload is still valid; the content type stays at the form default.
	 */
	public static HTTPRequest newPostRequest(String url, List<HTTPHeader> extraHeaders)
	{
		return new HTTPRequest(	METHOD_POST,
								url).setHeaders(extraHeaders);
	}
	
	public static HTTPRequest newPostRequest(String url)
	{
		return new HTTPRequest( METHOD_POST,
								url);
	}
	
	/**
	 * Byte payloads get the form content type from setDataToUpload, which matches what
	 * buildPostData produces.
	 */
	public static HTTPRequest newPostRequest(String url, byte[] dataToPost)
	{
		return new HTTPRequest( METHOD_POST,
								url).setDataToUpload(dataToPost);
	}
	
	public static HTTPRequest newPostRequest(String url, byte[] dataToPost, List<HTTPHeader> extraHeaders)
	{
		return newPostRequest(url, dataToPost).setHeaders(extraHeaders);
	}
	
	public static HTTPRequest newPostRequest(String url, File fileToPost, List<HTTPHeader> extraHeaders)
	{
		// The source is set before the headers, and setHeaders does not touch the content type, so
		// the octet-stream default remains.
		return new HTTPRequest( METHOD_POST,
								url).setFileToUpload(fileToPost).setHeaders(extraHeaders);
	}
	
    public static HTTPRequest newPostRequest(String url, Serializable objToPost, List<HTTPHeader> extraHeaders)
    {
        return new HTTPRequest( METHOD_POST,
                                url).setObjectToUpload(objToPost).setHeaders(extraHeaders);
    }
    
	public static HTTPRequest newPostRequest(String url, InputStream streamToPost, boolean closeStreamWhenDone)
	{
		return new HTTPRequest( METHOD_POST,
								url).setStreamToUpload(streamToPost).setCloseInputStreamWhenDone(closeStreamWhenDone);
	}
	
	public static HTTPRequest newPostRequest(String url, InputStream streamToPost, boolean closeStreamWhenDone, int numBytesToStream)
	{
		// The byte count is only stored; this class does not compare it with what the stream
		// holds.
		return newPostRequest(url, streamToPost, closeStreamWhenDone).setNumBytesToUpload(numBytesToStream);
	}
	
	public static HTTPRequest newPostRequest(String url, InputStream streamToPost, boolean closeInputStreamWhenDone, OutputStream streamToWriteResponse, boolean closeOutputStreamWhenDone)
	{
		return newPostRequest(url, streamToPost, closeInputStreamWhenDone).setStreamToWriteTo(streamToWriteResponse).setCloseOutputStreamWhenDone(closeOutputStreamWhenDone);
	}
	
	public static HTTPRequest newPostRequest(String url, DirectHTTPUploader directWriter)
	{
		// A direct uploader leaves the content type at the form default from initDefaults.
		return new HTTPRequest(	METHOD_POST,
								url).setDirectUploader(directWriter);
	}
	
	public static HTTPRequest newPostRequest(String url, DirectHTTPUploader directWriter, OutputStream streamToWriteResponse, boolean closeOutputStreamWhenDone)
	{
		return newPostRequest(url, directWriter).setStreamToWriteTo(streamToWriteResponse).setCloseOutputStreamWhenDone(closeOutputStreamWhenDone);
	}
	
	/**
	 * Create and return a new HTTPRequest using the "PUT" method to transmit the data
	 * in the indicated File to the supplied URL.
	 */
	public static HTTPRequest newPutRequest(String url, File fileToPut)
	{
		// validate accepts the same payload kinds for PUT as for POST.
		return new HTTPRequest(METHOD_PUT, url)
		.setFileToUpload(fileToPut);
	}
	
	public static HTTPRequest newPutRequest(String url, File fileToPut, List<HTTPHeader> extraHeaders)
	{
		return new HTTPRequest(METHOD_PUT, url)
		.setFileToUpload(fileToPut)
		.setHeaders(extraHeaders);
	}
	
    public static HTTPRequest newPutRequest(String url, Serializable objToPut, List<HTTPHeader> extraHeaders)
    {
        return new HTTPRequest(METHOD_PUT, url)
        .setObjectToUpload(objToPut)
        .setHeaders(extraHeaders);
    }
    
	/**
	 * Create and return a new HTTPRequest using the "PUT" method to transmit the data
	 * in the indicated InputStream to the supplied URL.
	 */
	public static HTTPRequest newPutRequest(String url, InputStream streamToPut, boolean closeStreamWhenDone)
	{
		return new HTTPRequest(METHOD_PUT, url)
		.setStreamToUpload(streamToPut)
		.setCloseInputStreamWhenDone(closeStreamWhenDone);
	}
	
	public static HTTPRequest newPutRequest(String url, InputStream streamToPut, boolean closeStreamWhenDone, int numBytesToStream)
	{
		return newPutRequest(url, streamToPut, closeStreamWhenDone).setNumBytesToUpload(numBytesToStream);
	}

	public static HTTPRequest newDeleteRequest(String url)
	{
	    // Any payload set later on a DELETE makes validate refuse the request.
	    return new HTTPRequest(METHOD_DELETE, url);
	}
	
	public static HTTPRequest newDeleteRequest(String url, List<HTTPHeader> extraHeaders)
	{
	    HTTPRequest req = newDeleteRequest(url);
	    // A null list installs an empty table.
	    req.setHeaders(extraHeaders);
	    return req;
	}
	
	public HTTPResponse invoke()
	throws CommunicationException, Stoppable.DeathSignaledException
	{
		// The whole exchange is delegated to HTTPHandler.invokeHTTPRequest, and its exceptions
		// propagate unchanged.
		return HTTPHandler.invokeHTTPRequest(this);
	}
}
