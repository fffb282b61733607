/*
 * The four merge decisions. Each has a one-character abbreviation and an icon looked up by its
 * lowercased constant name, so Overwrite loads "overwrite".
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.LAF;

import javax.swing.Icon;

public enum MergeOp {
	
	Overwrite('>'),
	Ignore('X'),
	Merge('+'),
	Equals('=');
	
	public final char abbr;
	private static final MergeOp[] ALL = {MergeOp.Overwrite, MergeOp.Ignore, MergeOp.Merge, MergeOp.Equals};
	
	private MergeOp(char abbr) {
		this.abbr = abbr;
	}
	
	public String peekIconName() {
		return this.toString().toLowerCase();
	}
	
	public Icon peekIcon() {
		return LAF.Button.png(peekIconName()).getIcon();
	}
}
