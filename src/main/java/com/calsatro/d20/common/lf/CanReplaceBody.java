package com.calsatro.d20.common.lf;

/**
 * A view whose body can be swapped for other content and put back.
 */
public interface CanReplaceBody {

	void substituteBody(BodyReplacer replacer);

	void restoreBody();
}
