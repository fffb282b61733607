package com.calsatro.transport;

import com.calsatro.transport.exceptions.TransportException;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.util.ChecksummedData;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

/**
 * Class to pass object responses. The object paramter isn't set unless the object (as definied by the class descibed within the RMI, the
 * return type) really is returned from the RMI call.
 */
public class Response implements Serializable {
	private short requestNumber;

	public Response(short num) {
		requestNumber = num;
	}


	public short getRequestNumber() {
		return requestNumber;
	}


	public String toString() {
		return "Void Response (req: " + requestNumber + ")";
	}



	/**
	 * Used when an exception is thrown on the server end of the transport.
	 */
	public static class ExceptionResponse extends Response {
		private Exception exception;

		public ExceptionResponse(short num, Exception exception) {
			super(num);
			this.exception = exception;
		}


		public Exception getExceptionObject() {
			return exception;
		}


		public String toString() {
			Throwable cause;

			if (exception instanceof TransportException) {
				cause = exception;
			}
			else {
				cause = ((InvocationTargetException) exception).getCause();
			}

			String msg = cause.getClass().getName() + ": " + cause.getMessage();
			return "Exception Response (req: " + getRequestNumber() + "): " + msg;
		}
	}



	/**
	 * Can contain any valid Serializable object, often times, an ArrayList or array of any number of other objects.
	 */
	public static class ObjectResponse extends Response {
		private Serializable responseObject;
		private boolean zipped;
		
		public ObjectResponse(short num, Serializable obj, boolean zip) throws Exception {
			super(num);
			zipped = zip;
			if( zip )
				responseObject = ObjectLibrary.generateZippedObject(obj);
			else
				responseObject = obj;
		}
		
		public ObjectResponse(short num, Serializable obj) {
			super(num);
			zipped = false;
			responseObject = obj;
		}


		public Serializable getResponseObject() throws Exception {
			if( zipped ){
				return ObjectLibrary.decodeZippedObject((ChecksummedData)responseObject);
			}
			
			return responseObject;
		}


		public String toString() {
			String obsString = zipped ? "Response Object zipped" : String.valueOf(responseObject);
			
			return "Object Response (req: " + getRequestNumber() + "): " + obsString;
		}
	}
}
