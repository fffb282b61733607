/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.calsatro.d20.dm.console.creature;

class CreateCreatureTask$0 {}
