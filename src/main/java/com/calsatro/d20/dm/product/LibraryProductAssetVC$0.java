/*
 * Declares an empty package-private class that nothing in this package refers to.
 */
package com.calsatro.d20.dm.product;

class LibraryProductAssetVC$0
{}
