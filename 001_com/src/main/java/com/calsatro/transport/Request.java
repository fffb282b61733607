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
	private Serializable statement;

	public Request(short requestNumber, RemoteStatement statement, boolean synchronous, boolean zipStatement, boolean zipResponse) throws LocalException {
		this.requestNumber = requestNumber;
		this.synchronous = synchronous;
		statementZipped = zipStatement;
		responseZipped = zipResponse;
		
		if( statementZipped ){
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

	public RemoteStatement getStatement() throws Exception {
		if( statementZipped )
			return (RemoteStatement) ObjectLibrary.decodeZippedObject((ChecksummedData)statement);
		
		return (RemoteStatement) statement;
	}


	public String toString() {
		String stmntString = statementZipped ? "Statement zipped" : statement.toString();
		
		return "Request (" + requestNumber + "): " + stmntString;
	}
}
