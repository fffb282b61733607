package com.calsatro.d20.common.live.content.product;

import com.calsatro.d20.common.live.content.license.UserRecord;
import com.calsatro.d20server.communications.interfaces.DLCCreatorServices;

/**
 * A product granted through the content creator services, such as marketplace content.
 */
public abstract class LiveCreatorProduct extends LiveProduct
{
	public abstract void fulfill(DLCCreatorServices creator, UserRecord user) throws LiveProductCommandException;
}
