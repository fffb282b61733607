/*
 * Tree node for a ResFolder that uses the folder's own icon; its equality, hashing and displayed
 * name all come from the wrapped folder.
 */
package com.calsatro.d20.dm.res;

import com.calsatro.d20.LAF;

final class FolderTreeNode extends LAF.Tree.IconOverrideTreeNode {
	FolderTreeNode(ResFolder packageDir) {
		super(packageDir, packageDir.peekIcon());
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof FolderTreeNode)
			return getUserObject().equals(((FolderTreeNode) o).getUserObject());
		return false;
	}

	@Override
	public String peekName() {
		return ((ResFolder) getUserObject()).getName();
	}

	@Override
	public int hashCode() {
		return getUserObject().hashCode();
	}
}
