/*
 * Keeps a tree of path segments under the given root node: addElement splits a slash-separated
 * path and passes the segments to the root along with the root's incrementalPath. getCommonRoot
 * walks down first children until it reaches a node with leafs, and caches that node. printTree
 * prints the tree from that node at depth 0.
 */
package com.solvelio.vk.player.model;

public class DirTree {
	DirNode root;
	DirNode commonRoot;

	public DirTree(DirNode root) {
		this.root = root;
		this.commonRoot = null;
	}

	public void addElement(String elementValue) {
		String[] list = elementValue.split("/");
		DirNode root = this.root;
		this.root.addElement(root.incrementalPath, list);
	}

	public void printTree() {
		this.getCommonRoot();
		this.commonRoot.printNode(0);
	}

	public DirNode getCommonRoot() {
		if(this.commonRoot != null) {
			return this.commonRoot;
		} else {
			// If the root has no children, the root itself becomes the common root and the loop is
			// skipped.
			DirNode temp = this.root;
			if(temp.childs.size() > 0) {
				while(temp.leafs.size() <= 0) {
					temp = temp.childs.get(0);
				}
			}
			this.commonRoot = temp;
			return this.commonRoot;
		}
	}

}
