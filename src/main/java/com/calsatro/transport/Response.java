package com.calsatro.transport;

import com.calsatro.transport2.common.exceptions.TransportException;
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
		private byte[] sealedException;

		public ExceptionResponse(short num, Exception exception) {
			super(num);
			this.exception = exception;
		}


		/**
		 * @param secure whether to seal the exception with the master secret (the answer to a
		 *        secure request)
		 */
		public ExceptionResponse(short num, Exception exception, boolean secure, int[] masterSecret) throws Exception {
			super(num);
			if (secure)
				sealedException = MasterSecretSeal.seal(exception, masterSecret, false);
			else
				this.exception = exception;
		}


		/**
		 * @return the exception, or null if it is sealed
		 */
		public Exception getExceptionObject() {
			return exception;
		}


		public Exception getExceptionObject(int[] masterSecret) throws Exception {
			if (sealedException != null)
				return (Exception) MasterSecretSeal.open(sealedException, masterSecret);
			return exception;
		}


		public String toString() {
			if (sealedException != null)
				return "Exception Response (req: " + getRequestNumber() + "): sealed";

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
		private boolean sealed;
		
		public ObjectResponse(short num, Serializable obj, boolean zip) throws Exception {
			this(num, obj, false, null, zip);
		}
		
		/**
		 * @param secure whether to seal the object with the master secret (the answer to a secure
		 *        request)
		 */
		public ObjectResponse(short num, Serializable obj, boolean secure, int[] masterSecret, boolean zip) throws Exception {
			super(num);
			zipped = zip;
			sealed = secure;
			if( secure )
				responseObject = MasterSecretSeal.seal(obj, masterSecret, zip);
			else if( zip )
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
			return getResponseObject(null);
		}


		/**
		 * @param masterSecret the connection's master secret, which opens a sealed object
		 */
		public Serializable getResponseObject(int[] masterSecret) throws Exception {
			if( sealed )
				return MasterSecretSeal.open((byte[])responseObject, masterSecret);

			if( zipped ){
				return ObjectLibrary.decodeZippedObject((ChecksummedData)responseObject);
			}
			
			return responseObject;
		}


		public String toString() {
			String obsString = sealed ? "Response Object sealed" : zipped ? "Response Object zipped" : String.valueOf(responseObject);
			
			return "Object Response (req: " + getRequestNumber() + "): " + obsString;
		}
	}
}
