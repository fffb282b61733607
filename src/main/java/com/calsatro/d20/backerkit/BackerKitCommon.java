/*
 * Shared base for the parser and the applicator: it sets up Log4J once on first construction and
 * resolves files inside a BackerKit directory under the working directory.
 */
package com.calsatro.d20.backerkit;

import com.calsatro.d20.D20;

import java.io.File;

abstract class BackerKitCommon {

	private static boolean initialized = false;

	protected BackerKitCommon() {
		if (!initialized) {
			D20.initLog4J();
			initialized = true;
		}
	}

	static File relativeFile(String child) {
		return new File("BackerKit",child);
	}
}
