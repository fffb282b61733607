package com.calsatro.d20.common.live.content.product;

import com.calsatro.d20.common.live.content.license.UserRecord;

/**
 * A product granted by sending an admin command to the server.
 */
public abstract class LiveCommandProduct extends LiveProduct
{
	public abstract String declareCommand(UserRecord user) throws LiveProductCommandException;
}
