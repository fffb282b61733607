/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.calsatro.d20.dm.dlc;

class DownloadedContentGump$0 {}
