/*
 * Holds the outcome of one HTTP exchange: the status code and message, the headers sent and
 * received, and the body bytes, which are attached after construction through setRawDataResponse.
 * The constructor swaps null header tables for empty ones, so every lookup and formatter can
 * iterate without null checks. The three toString variants build CRLF-separated sections from the
 * shared appendStatusAndCode and appendHeaders helpers. The lookup helpers scan either header
 * table in order, using HTTPHeader.matchesName to decide which entries match.
 */
package com.calsatro.common.util.net;

import java.io.Serializable;
import java.util.Arrays;

import javolution.util.FastTable;

public class HTTPResponse implements Serializable {

	public static String HTTP_ERROR_KEY = "com.calsatro.HTTPErrorKey";
	
	private int _code ;
	private String _responseMsg ; 
	private byte[] _dataResponse ;
	
	private FastTable<HTTPHeader> _headersSentWithRequest ;
	private FastTable<HTTPHeader> _headersReceivedWithResponse ;
	
	/**
	 * Protected, so instances come from this package or from subclasses. The body starts as null,
	 * so convertDataResponseToString yields "" until setRawDataResponse is called.
	 */
	protected  HTTPResponse(final int code, String responseMsg, FastTable <HTTPHeader> requestHeaders, FastTable <HTTPHeader> responseHeaders ) {
		_code = code ;
		_responseMsg =  responseMsg;
		_headersSentWithRequest =  requestHeaders != null? requestHeaders : new FastTable<HTTPHeader>(); 
		_headersReceivedWithResponse = responseHeaders != null? responseHeaders :  new FastTable<HTTPHeader>();
		_dataResponse  = null ;
	}

	private StringBuilder appendStatusAndCode(StringBuilder buf) {
		buf.append("Response code: ").append(_code);
		return buf.append(", Response msg: ").append(_responseMsg) ;
	}
	
	/**
	 * Puts CRLF between headers but not after the last one, so two headers give "A\r\nB" and an
	 * empty table appends nothing.
	 */
	protected static StringBuilder appendHeaders(StringBuilder buf, FastTable<HTTPHeader> headers) {
		HTTPHeader header ; 
		int n = headers.size();
		for( int i = 0 ; i < n ; i ++ ) {
			 header = headers.get(i);
			header.appendTo(buf) ;
			if( i < n - 1 )
				buf.append("\r\n");
		}
		return buf ;
	}
	
	public String toString_All() {
		
		String responseAsStr = convertDataResponseToString() ;
		// A capacity hint of about 80 characters per header plus section-title overhead, so three
		// headers give 270; the StringBuilder still grows if the text runs longer.
		int reqSizeEst =  _headersSentWithRequest == null? 0 : _headersSentWithRequest.size() * 80 + 30 ; 
		int resSizeEst =  _headersReceivedWithResponse == null? 0 : _headersReceivedWithResponse.size() * 80 + 35 ; 
		
		StringBuilder buf = new StringBuilder(64 + reqSizeEst + resSizeEst + responseAsStr.length() + _responseMsg.length() );
		
		appendStatusAndCode(buf);
		buf.append( "\r\n" + "===Request Headers Sent===" + "\r\n");
		appendHeaders(buf, _headersSentWithRequest);
		buf.append( "\r\n" + "===Response Headers Received===" + "\r\n");
		appendHeaders(buf, _headersReceivedWithResponse );
		
		buf.append( "\r\n" + "===Data Response===" + "\r\n").append( responseAsStr);
		return buf.toString() ;
		
	}

	public String toString_StatusAndHeaders() {
		
		int reqSizeEst =  _headersSentWithRequest == null? 0 : _headersSentWithRequest.size() * 80 + 30 ; 
		int resSizeEst =  _headersReceivedWithResponse == null? 0 : _headersReceivedWithResponse.size() * 80 + 35 ; 
		
		StringBuilder buf = new StringBuilder(44 + reqSizeEst + resSizeEst + _responseMsg.length() );
		appendStatusAndCode(buf);
		buf.append( "\r\n" + "===Request Headers Sent===" + "\r\n");
		appendHeaders(buf, _headersSentWithRequest);
		buf.append( "\r\n" + "===Response Headers Received===" + "\r\n");
		appendHeaders(buf, _headersReceivedWithResponse );
		
		return buf.toString() ;
		
	}
	
	@Override
	public String toString () {
		String responseAsStr = convertDataResponseToString() ;
		StringBuilder buf = new StringBuilder(  44 + responseAsStr.length() + _responseMsg.length() );
		appendStatusAndCode(buf);
		
		buf.append( "\r\n" + "===Data Response===" + "\r\n").append( responseAsStr);
		return buf.toString() ;
	}
	
	public int getResponseCode () {
		return _code ;
	}
	
	public String convertDataResponseToString (){
		// new String(byte[]) decodes the body with the platform default charset.
		return  _dataResponse == null? "" : new String ( _dataResponse );  
	}
	
	public byte[] getRawDataResponse() {
		return _dataResponse;
	}
	
	public String getResponseMsg() {
		return _responseMsg;
	}
	
	public FastTable<HTTPHeader> getRequestHeaders() {
		return _headersSentWithRequest;
	}
	
	public FastTable<HTTPHeader> getResponseHeaders() {
		return _headersReceivedWithResponse;
	}
	
	/**
	 * Collects the value of every matching header in table order, and returns an empty table
	 * rather than null when nothing matches.
	 */
	private static FastTable <String>  getHeaderValues(String name, FastTable<HTTPHeader> headers ) {
		FastTable <String> values = new FastTable<String>();
		HTTPHeader header ; 
		int n = headers.size();
		for( int i = 0 ; i < n ; i ++ ) {
			 header = headers.get(i);
			if( header.matchesName(name) )
				values.add( header.getValue() );
		}
		return values ;
	}
	
	public FastTable <String> getResponseHeaderValues(String name) {
		return getHeaderValues(name, _headersReceivedWithResponse) ;
	}
	
	public FastTable <String> getRequestHeaderValues(String name) {
		return getHeaderValues(name, _headersSentWithRequest) ;
	}
	
	
	/**
	 * Returns only the first matching header's value, or null when none match; headers repeated
	 * under one name need getHeaderValues.
	 */
	private static String getHeader(String name, FastTable<HTTPHeader> headers) {
		HTTPHeader header ; 
		int n = headers.size();
		for( int i = 0 ; i < n ; i ++ ) {
			 header = headers.get(i);
			if( header.matchesName(name) )
				return header.getValue();
		}
		return null ;
	}
	
	public String getResponseHeader(String name) {
		return  getHeader(name, _headersReceivedWithResponse);  
	}
	
	public String getRequestHeader(String name) {
		return  getHeader(name, _headersSentWithRequest);  
	}
	

	/**
	 * Stops scanning at the first match.
	 */
	private static boolean containsHeaderName(String name, FastTable<HTTPHeader> headers) {
		HTTPHeader header ; 
		int n = headers.size();
		for( int i = 0 ; i < n ; i ++ ) {
			 header = headers.get(i);
			if( header.matchesName(name) )
				return true;
		}
		return false ;
	}
	
	public boolean containsResponseHeaderName(String name) {
		return containsHeaderName(name, _headersReceivedWithResponse);  
	}
	
	public boolean containsRequestHeaderName(String name) {
		return containsHeaderName(name, _headersSentWithRequest);  
	}
	
	/**
	 * Stores the given array reference, and getRawDataResponse hands back that same reference.
	 */
	public void setRawDataResponse(byte[] data) {
		this._dataResponse = data ;
	}
	
	/**
	 * Compares the body byte for byte, with or without a trailing CRLF, so "OK" matches a body of
	 * "OK" or "OK\r\n". A null body never matches, because code.getBytes() returns a non-null
	 * array. Both strings are encoded with the platform default charset.
	 */
	public boolean doesResponseEqual(String code){
		String codeWithCRLF = code + "\r\n" ;
		return  Arrays.equals(codeWithCRLF.getBytes(), _dataResponse) ||  Arrays.equals(code.getBytes(), _dataResponse) ;
	}

	/**
	 * Accepts 200 through 299 inclusive, so 204 gives true and 300 gives false.
	 */
	public boolean hasSuccessfulCode() {
		return _code > 199 && _code < 300 ;
	} 

}
