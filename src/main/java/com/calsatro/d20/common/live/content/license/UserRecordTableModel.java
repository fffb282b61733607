/*
 * Table model for the user chooser, with the columns username, email and user ID, backed by a list
 * that starts empty and is filled by MultipleMatchingRecordsWRP.
 */
package com.calsatro.d20.common.live.content.license;

import com.calsatro.lf.table.AbstractTableModelBackedByList;

import java.util.ArrayList;

final class UserRecordTableModel extends AbstractTableModelBackedByList<UserRecord> {

	static final String[] COLUMNS = { "Username", "Email", "User ID" };



	UserRecordTableModel() {
		super();
		assignList(new ArrayList<UserRecord>());
	}

	@Override
	public Object resolveValue(final UserRecord record, final int modelCol) {
		switch (modelCol) {
		case 0:
			return record._username;
		case 1:
			return record._email;
		case 2:
			return record._userID;
		// Any column index outside 0 to 2 shows null.
		default:
			return null;
		}
	}

	@Override
	public String[] declareColumns() {
		return COLUMNS;
	}

}
