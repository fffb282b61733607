/*
 * Mutable key pairing a category string with a short ID, with value equality, hashing and a
 * "category:id" text form; the no-argument constructor gives a null category and ID -1.
 */
package com.calsatro.res;

public class CategoryIDKey {
	public static final String UNKNOWN_CATEGORY = null;
	public static final short UNKNOWN_ID = -1;

	private String _category;
	private short _id;

	public CategoryIDKey() {
		_category = UNKNOWN_CATEGORY;
		_id = UNKNOWN_ID;
	}

	public CategoryIDKey(String category, short id) {
		_category = category;
		_id = id;
	}

	public String getCategory() {
		return _category;
	}

	public void setCategory(String category) {
		_category = category;
	}

	public short getID() {
		return _id;
	}

	public void setID(short sequenceID) {
		_id = sequenceID;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof CategoryIDKey)) {
			return false;
		}
		CategoryIDKey id = (CategoryIDKey) obj;
		// Categories compare case-sensitively, and two null categories are equal.
		return (this._id == id._id)
				&& (this._category == null ? id._category == null : this._category.equals(id._category));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + _id;
		// Lower-casing keeps hashes consistent with equals, since equal strings lower-case alike;
		// keys that differ only in case hash the same but are unequal.
		result = prime * result + ((_category == null) ? 0 : _category.toLowerCase().hashCode());
		return result;
	}

	@Override
	public String toString() {
		// Example: category "maps" with ID 7 gives "maps:7"; the default key gives "null:-1".
		return (_category + ":" + Short.toString(_id));
	}
}
