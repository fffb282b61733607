package com.calsatro.d20.common.live.content.product;

import com.calsatro.d20.common.live.content.license.UserRecord;
import com.lorbenix.common.control.exception.UserVisibleException;

/**
 * A product could not be granted to a user; the message names the user.
 */
public class LiveProductCommandException extends UserVisibleException
{
	public LiveProductCommandException(final UserRecord user, final String message)
	{
		super(user.getUsername() + ": " + message);
	}
}
