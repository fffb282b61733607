/*
 * Holds a client identifier in zipped, checksummed form for sending, and getClientID unzips it
 * again. The request number is set separately and appears in toString.
 */
package com.calsatro.transport;

import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.util.ChecksummedData;

import java.io.IOException;
import java.io.Serializable;

/**
 * ClientID, held in zipped form.
 */

public class ClientIdentification implements Serializable {
	private static final long serialVersionUID = 8364619936625809384L;
	
	private short requestNumber;
	private ChecksummedData clientIdData;


	public ClientIdentification(Serializable clientId) throws IOException {
		try {
			clientIdData = ObjectLibrary.generateZippedObject(clientId);
		}
		catch(IOException err) {
			// An IOException passes through unchanged; any other zipping failure is turned into an
			// IOException naming the id and the message.
			throw err;
		}
		catch (Exception err) {
			throw new IOException("Unable to zip clientID: " + clientId.toString() + ", msg: " + err.getMessage());
		}
	}

	public Serializable getClientID() throws Exception {
		return ObjectLibrary.decodeZippedObject(clientIdData);
	}


	public String toString() {
		return "ClientIdentification (req #" + requestNumber + ")";
	}
	
	public short getRequestNumber() {
		return requestNumber;
	}
	
	public void setRequestNumber(short requestNumber) {
		this.requestNumber = requestNumber;
	}
}
