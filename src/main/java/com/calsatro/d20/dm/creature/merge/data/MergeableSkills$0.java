/*
 * Declares an empty package-private class whose only member is a no-argument constructor.
 */
package com.calsatro.d20.dm.creature.merge.data;

class MergeableSkills$0 {

	MergeableSkills$0() {
	}

}
