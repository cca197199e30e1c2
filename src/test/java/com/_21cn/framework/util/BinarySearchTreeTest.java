package com._21cn.framework.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BinarySearchTreeTest {

	private static class RecordingTree extends BinarySearchTree {
		final List<Object> visited = new ArrayList<Object>();

		@Override
		public void visit(TreeNode p) {
			visited.add(p.obj);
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
		RecordingTree t = tree(15, 4, 20, 1, 10, 16, 25, 31);
		t.BreadthFirstVisit();
		assertEquals("[15, 4, 20, 1, 10, 16, 25, 31]", t.visited.toString());
	}
}
