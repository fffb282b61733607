package com.calsatro.d20.common.live.market;

import com.calsatro.d20server.communications.messages.ProductMetaData;

/**
 * Which marketplace products the user already owns.
 */
interface Ownership
{
	boolean isOwned(ProductMetaData product);
}
