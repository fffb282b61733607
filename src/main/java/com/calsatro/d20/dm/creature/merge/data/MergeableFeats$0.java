/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.calsatro.d20.dm.creature.merge.data;

class MergeableFeats$0 {
}
