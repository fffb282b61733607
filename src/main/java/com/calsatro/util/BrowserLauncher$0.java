/*
 * Declares an empty package-private class with no members.
 */
package com.calsatro.util;

class BrowserLauncher$0
{
}
