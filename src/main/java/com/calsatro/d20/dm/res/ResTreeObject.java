/*
 * Represents a named item in a resource tree that can be flagged as deleted without being removed.
 * Subclasses supply the display label through peekBaseName, and toString marks flagged items.
 * Equality and hashing are based only on the name and the runtime class, with names compared
 * ignoring case.
 */
package com.calsatro.d20.dm.res;

import com.calsatro.common.ObjectLibrary;

abstract class ResTreeObject {
	private String name;

	private boolean deleted;

	ResTreeObject(String name) {
		this.name = name;
		this.deleted = false;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Writes the same flag as setMarkedDeleted.
	 */
	public void setDeleted(boolean should) {
		this.deleted = should;
	}

	public boolean isMarkedDeleted() {
		return this.deleted;
	}
	
	public void setMarkedDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	
	protected abstract String peekBaseName();

	@Override
	public final String toString() {
		// Uses the subclass label rather than name, so the shown text can differ from the name
		// used for equality.
		StringBuilder sb = new StringBuilder(peekBaseName());
		if (this.deleted)
			sb.append(" [deleted]");
		return sb.toString();
	}

	@Override
	public boolean equals(Object objOther) {
		// Only instances of exactly the same runtime class can be equal, so the cast is reached
		// only after the class check passes.
		return this.getClass().equals(objOther.getClass())
				&& name.equalsIgnoreCase(((ResTreeObject) objOther).name);
	}

	@Override
	public int hashCode() {
		return ObjectLibrary.hashIgnoreCase(name);
	}
}
