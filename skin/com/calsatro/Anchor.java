package com.calsatro;

/**
 * The skin's anchor. LAF.initLookAndFeel loads this class from res/skin.jar in a class loader of
 * its own and reads laf.xml and the images under images/ beside it through this class. The build
 * makes res/skin.jar from this folder; the class stays out of the program's own classes, or the
 * skin's resources would not be found beside it.
 */
public final class Anchor
{
	private Anchor()
	{
	}
}
