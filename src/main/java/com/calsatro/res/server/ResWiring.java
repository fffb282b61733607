package com.calsatro.res.server;

import java.util.HashMap;

/**
 * The ID mappings of one import, by category: the IDs the imported entities had in the archive
 * and the IDs they were given here. Objects imported with them are rewired through it.
 */
public class ResWiring extends HashMap<String, CategoryImportEntities> {
	private static final long serialVersionUID = 1L;
}
