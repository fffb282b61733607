package com.calsatro.res.server;

import java.util.HashMap;

/**
 * The entities to export, by category.
 */
public class ResExportables extends HashMap<String, CategoryExportEntities> {
	private static final long serialVersionUID = 1L;
}
