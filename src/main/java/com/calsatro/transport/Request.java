/*
 * Carries one remote call: its request number, whether the caller waits, whether the answer should
 * be zipped, and the statement stored in one of three forms. The constructor seals the statement
 * when a master secret is given, otherwise zips it if asked, and otherwise keeps it as it is.
 * getStatement undoes the same choice, so the secure and statementZipped flags must match the
 * stored form.
 */
package com.calsatro.transport;

import com.calsatro.transport.exceptions.LocalException;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.util.ChecksummedData;

import java.io.Serializable;

/**
 * Shell class for a remote method invocation. The statement may be held in zipped form.
 */
public class Request implements Serializable {
	private short requestNumber;
	private boolean synchronous;
	private boolean statementZipped;
	private boolean responseZipped;
	private boolean secure;
	/**
	 * Holds a sealed form, a ChecksummedData, or the RemoteStatement itself, depending on secure
	 * and statementZipped.
	 */
	private Serializable statement;

	public Request(short requestNumber, RemoteStatement statement, boolean synchronous, boolean zipStatement, boolean zipResponse) throws LocalException {
		this(requestNumber, statement, synchronous, zipStatement, zipResponse, null);
	}


	/**
	 * @param masterSecret the connection's master secret, which seals the statement (a secure
	 *        request), or null to send the statement as it is
	 */
	public Request(short requestNumber, RemoteStatement statement, boolean synchronous, boolean zipStatement, boolean zipResponse, int[] masterSecret) throws LocalException {
		this.requestNumber = requestNumber;
		this.synchronous = synchronous;
		statementZipped = zipStatement;
		responseZipped = zipResponse;
		// Sealing takes precedence over zipping: when a secret is given, zipStatement is passed
		// into the seal call instead of being applied separately.
		secure = masterSecret != null;
		
		if( secure ){
			try {
				this.statement = MasterSecretSeal.seal(statement, masterSecret, statementZipped);
			}
			catch (Exception err) {
				// toString reads only the number and flags set above, so it can describe the
				// request before statement has been assigned.
				throw new LocalException("Error sealing request's statement: " + this.toString(), err);
			}
		}
		else if( statementZipped ){
			try {
				this.statement = ObjectLibrary.generateZippedObject(statement);
			}
			catch (Exception err) {
				throw new LocalException("Error zipping request's statement: " + this.toString(), err);
			}
		}
		else
			this.statement = statement;
	}


	public short getRequestNumber() {
		return requestNumber;
	}


	public boolean isSynchronous() {
		return synchronous;
	}
	
	public boolean isResponseZipped() {
		return responseZipped;
	}

	public boolean isSecure() {
		return secure;
	}

	public RemoteStatement getStatement() throws Exception {
		return getStatement(null);
	}

	/**
	 * @param masterSecret the connection's master secret, which opens a secure request's statement
	 */
	public RemoteStatement getStatement(int[] masterSecret) throws Exception {
		// The checks run in the same order as in the constructor; the one-argument getStatement
		// passes a null secret.
		if( secure )
			return (RemoteStatement) MasterSecretSeal.open((byte[])statement, masterSecret);
		
		if( statementZipped )
			return (RemoteStatement) ObjectLibrary.decodeZippedObject((ChecksummedData)statement);
		
		return (RemoteStatement) statement;
	}


	public String toString() {
		String stmntString = secure ? "Statement sealed" : statementZipped ? "Statement zipped" : String.valueOf(statement);
		
		return "Request (" + requestNumber + "): " + stmntString;
	}
}
