/*
 * Tree node that shows any user object with the file icon.
 */
package com.calsatro.d20.dm.res;

import com.calsatro.d20.LAF;

class FileTreeNode extends LAF.Tree.IconOverrideTreeNode {
	FileTreeNode(Object userObject) {
		super(userObject, LAF.Icons.loadFile());
	}
}
