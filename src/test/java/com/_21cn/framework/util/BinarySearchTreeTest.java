/*
 * Runs the binary search tree's insert, search, delete and traversal methods on small integer
 * trees. The subclass overrides visit to record each node's value, so every traversal can be
 * checked as a list. take() returns that list and clears it, so each traversal in a test is
 * checked on its own. Deletion by merging and by copying must both keep the in-order order.
 */
package com._21cn.framework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BinarySearchTreeTest {

	/**
	 * Every traversal reports through visit, so recording p.obj here captures the visiting order.
	 */
	private static class RecordingTree extends BinarySearchTree {
		final List<Object> visited = new ArrayList<Object>();

		@Override
		public void visit(TreeNode p) {
			visited.add(p.obj);
		}

		/**
		 * Clearing after each read keeps the next traversal's output separate.
		 */
		String take() {
			String s = visited.toString();
			visited.clear();
			return s;
		}
	}

	private static RecordingTree tree(int... keys) {
		RecordingTree t = new RecordingTree();
		for (int k : keys)
			t.insert(k);
		return t;
	}

	@Test
	public void breadthFirstVisitGoesLevelByLevel() {
		// Keys are inserted so each level fills left to right, which makes level order match
		// insertion order.
		RecordingTree t = tree(15, 4, 20, 1, 10, 16, 25, 31);
		t.BreadthFirstVisit();
		assertEquals("[15, 4, 20, 1, 10, 16, 25, 31]", t.take());
	}

	@Test
	public void searchDeleteAndTraversals() {
		RecordingTree t = tree(10, 5, 3, 7, 15, 12);
		assertEquals(7, t.search(7).obj);
		t.iterativedInOrderVisit();
		assertEquals("[3, 5, 7, 10, 12, 15]", t.take());
		t.iterativedPreOrderVisit();
		assertEquals("[10, 5, 3, 7, 15, 12]", t.take());
		t.iterativedPostOrderVisit();
		assertEquals("[3, 7, 5, 12, 15, 10]", t.take());

		// After 5 and then 10 are removed, the in-order walk must still be sorted and hold only
		// the four keys left.
		t.deleteByMerging(5);
		t.deleteByCopying(10);
		assertNull(t.search(5));
		t.morrisInOrderVisit();
		assertEquals("[3, 7, 12, 15]", t.take());
	}

	@Test
	public void threadedInsertKeepsEveryNode() {
		// Built only through threadedInsert, so the threaded walk must reach all six keys in
		// sorted order.
		RecordingTree t = new RecordingTree();
		for (int k : new int[] { 10, 5, 3, 7, 15, 12 })
			t.threadedInsert(k);
		t.threadedInOrderVisit();
		assertEquals("[3, 5, 7, 10, 12, 15]", t.take());
	}
}
