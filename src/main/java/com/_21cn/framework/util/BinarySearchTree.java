/*
 * Binary search tree over Comparable keys with plain and threaded insertion, two deletion
 * strategies, lookup, and breadth-first, recursive, stack-based, threaded and Morris traversals.
 * Every traversal hands each node to visit, which prints its key. Plain insert sends equal keys
 * left. threadedInsert sends them right and uses a node's successor flag to mark its right link as
 * a thread to its in-order successor, which threadedInOrderVisit relies on. balance builds a tree
 * by inserting midpoints recursively, and main builds a sample tree and prints it level by level.
 */
package com._21cn.framework.util;

import java.util.Stack;

import legacy.sun.misc.Queue;

public class BinarySearchTree {

	/**
	 * Node holding a key and two links; when successor is true, right points to the in-order
	 * successor rather than to a right child.
	 */
	protected class TreeNode {

		protected Comparable obj;

		/**
		 * Set only by threadedInsert, which also moves it from a parent to a new right child that
		 * takes over the thread.
		 */
		protected boolean successor = false;

		protected TreeNode left, right;

		public TreeNode() {
			this(null, null, null);
		}

		public TreeNode(Comparable obj) {
			this(obj, null, null);
		}

		public TreeNode(Comparable obj, TreeNode l, TreeNode r) {
            this.obj = obj;
			left = l;
			right = r;
		}

	}

	protected TreeNode root;

	public BinarySearchTree() {
		root = null;
	}

	public BinarySearchTree(TreeNode root) {
		this.root = root;
	}

	/**
	 * Prints the key followed by a space on its own line; every traversal reports nodes through
	 * here.
	 */
	public void visit(TreeNode p) {
		System.out.println(p.obj + " ");
	}

	/**
	 * 在二叉排序树中检索关键字
	 * 
	 * @param p
	 *            二叉排序树的根节点，当前检索的子树
	 * @param obj
	 *            关键字，检索码
	 * @return 检索到的节点，如果返回null，表示检索失败
	 */
	public TreeNode search(TreeNode p, Comparable obj) {
		// equals decides a hit and compareTo picks a side, with larger keys going right, so obj
		// must not be null and both methods must agree on equal keys.
		while (p != null) {
			if (obj.equals(p.obj))
				return p;
			else if (obj.compareTo(p.obj) > 0)
				p = p.right;
			else
				p = p.left;
		}
		// Reached when the walk steps past a leaf without a match.
		return null;
	}

	public TreeNode search(Comparable obj) {
		// On an empty tree root is null, so the loop never runs and null comes back.
		return search(root, obj);
	}

	public void BreadthFirstVisit() {
		// 逐层访问二叉树
		TreeNode p = root;
		// The FIFO queue gives level order: each dequeued node enqueues its left child, then its
		// right.
		Queue queue = new Queue();
		if (p != null){
			queue.enqueue(p);
			while (!queue.isEmpty()) {
                try {
                    p = (TreeNode) queue.dequeue();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                visit(p);
				if (p.left != null)
					queue.enqueue(p.left);
				if (p.right != null)
					queue.enqueue(p.right);
			}
		}
	}

	/**
	 * The recursive traversals take a subtree root; pass root to cover the whole tree, while null
	 * does nothing.
	 */
	protected void preOrderVisit(TreeNode p) {
		if (p != null) {
			visit(p);
			preOrderVisit(p.left);
			preOrderVisit(p.right);
		}
	}

	protected void inOrderVisit(TreeNode p) {
		if (p != null) {
			inOrderVisit(p.left);
			visit(p);
			inOrderVisit(p.right);
		}
	}

	protected void postOrderVisit(TreeNode p) {
		if (p != null) {
			postOrderVisit(p.left);
			postOrderVisit(p.right);
			visit(p);
		}
	}

	public void iterativedPreOrderVisit() {
		TreeNode p = root;
		if (p == null)
			return;
        // The right child is pushed before the left so the left subtree is popped and visited
        // first.
        Stack travStack = new Stack();
		travStack.push(p);
		while (!travStack.isEmpty()) {
			p = (TreeNode) travStack.pop();
			visit(p);
			if (p.right != null)
				travStack.push(p.right);
			if (p.left != null)
				travStack.push(p.left);
		}
	}

	public void iterativedPostOrderVisit() {
		// visited is the last node printed; a node is printed only once its right child is null or
		// equals visited, meaning its right subtree is finished.
		TreeNode p = root, visited = null;
        Stack travStack = new Stack();
		while (p != null) {
			// Stack the path down the left spine and stop at the leftmost node.
			while (p.left != null) {
				travStack.push(p);
				p = p.left;
			}
			while (p != null && (p.right == null || p.right == visited)) {
				visit(p);
				visited = p;
				if (travStack.isEmpty())
					return;
				p = (TreeNode) travStack.pop();
			}
			// p still has an unfinished right subtree, so it stays on the stack while the walk
			// descends right.
			travStack.push(p);
			p = p.right;
		}
	}

	public void iterativedInOrderVisit() {
		TreeNode p = root;
        Stack travStack = new Stack();
		while (p != null) {
			// While descending left, each node's right child is pushed beneath the node itself, so
			// popping a node that has a right child leaves that child on top.
			while (p != null) {
				if (p.right != null)
					travStack.push(p.right);
				travStack.push(p);
				p = p.left;
			}

			p = (TreeNode) travStack.pop();
			// Nodes without a right child are visited as they pop, climbing back up the left
			// spine.
			while (!travStack.isEmpty() && p.right == null) {
				visit(p);
				p = (TreeNode) travStack.pop();
			}
			// This node has a right child or is the last on the stack; after it is visited, its
			// right child pops and becomes the next subtree root.
			visit(p);
			if (!travStack.isEmpty())
				p = (TreeNode) travStack.pop();
			else
				p = null;
		}
	}

	/**
	 * Expects links made by threadedInsert: from the leftmost node, a thread leads straight to the
	 * next node, while a real right child means descending to that child's leftmost node.
	 */
	public void threadedInOrderVisit() {
		TreeNode p = root, prev = null;
		if (p == null)
			return;
		while (p.left != null) {
			p = p.left;
		}
		while (p != null) {
			visit(p);
			prev = p;
			p = p.right;
			if (p != null) {
				if (!prev.successor) {
					while (p.left != null)
						p = p.left;
				}
			}
		}
	}

	/**
	 * Descends as a plain insert does but stops at a node whose right link is a thread, since that
	 * link leads upward; equal keys go right.
	 */
	public void threadedInsert(Comparable obj) {
        TreeNode newNode = new TreeNode(obj);
		TreeNode p = null;
		if (root == null) {
			root = newNode;
			return;
		} else
			p = root;
		TreeNode prev = null;
		while (p != null) {
			prev = p;
			if (obj.compareTo(p.obj) < 0)
				p = p.left;
			else {
				if (p.successor)
					break;
				p = p.right;
			}
		}
		// A new left child threads its right link to its parent, which is its in-order successor.
		if (obj.compareTo(prev.obj) < 0) {
			prev.left = newNode;
			newNode.successor = true;
			newNode.right = prev;
		} else {
			// The new node sits between prev and prev's threaded successor, so it takes over the
			// thread and prev's right becomes a real child.
			if (prev.successor) {
				newNode.successor = true;
				prev.successor = false;
				newNode.right = prev.right;
				prev.right = newNode;
			} else
				prev.right = newNode;
		}
	}

	/**
	 * In-order without a stack: before entering a left subtree, that subtree's rightmost node gets
	 * a temporary right link back to p; meeting the link again means the left side is done, so p
	 * is visited and the link removed, restoring the tree.
	 */
	public void morrisInOrderVisit() {
		TreeNode p = root, temp;
		while (p != null) {
			if (p.left == null) {
				visit(p);
				p = p.right;
			} else {
				temp = p.left;
				while (temp.right != null && temp.right != p)
					temp = temp.right;
				if (temp.right == null) {
					temp.right = p;
					p = p.left;
				} else {
					visit(p);
					temp.right = null;
					p = p.right;
				}
			}
		}
	}

	/**
	 * 在二叉排序树中插入关键字
	 * 
	 * @param obj
	 *            关键字，检索码
	 */
	public void insert(Comparable obj) {
		// Walks to the last node on the search path; keys greater than a node go right and equal
		// or smaller keys go left, so duplicates are kept.
		TreeNode p = root;
		TreeNode prev = null;
		while (p != null) {
			prev = p;
			if (p.obj.compareTo(obj) < 0)
				p = p.right;
			else
				p = p.left;
		}

		// An empty tree takes the new node as root; otherwise prev is the parent, and the same
		// comparison picks its side.
		if (root == null)
			root = new TreeNode(obj);
		else if (prev.obj.compareTo(obj) < 0)
			prev.right = new TreeNode(obj);
		else
			prev.left = new TreeNode(obj);
	}

	public void deleteByMerging(Comparable obj) {
		// prev follows p as its parent so the link to p can be redirected.
		TreeNode p = root, prev = null, node, temp;
		while (p != null && !p.obj.equals(obj)) {
			prev = p;
			if (p.obj.compareTo(obj) < 0)
				p = p.right;
			else
				p = p.left;
		}
		node = p;
		if (p != null && p.obj.equals(obj)) {
			if (node.right == null)
				node = node.left;
			else if (node.left == null)
				node = node.right;
			else {
				// Two children: the rightmost node of the left subtree adopts the right subtree,
				// and the left subtree takes the deleted node's place. In the sample tree from
				// main, deleting 20 hangs 25 under 16 and makes 4 the root.
				temp = node.left;
				while (temp.right != null)
					temp = temp.right;
				temp.right = node.right;
				node = node.left;
			}
			// Redirect whichever link pointed at p: root, or the parent's matching side.
			if (p == root)
				root = node;
			else if (prev.left == p)
				prev.left = node;
			else
				prev.right = node;
		} else if (root != null)
			System.out.println("object " + obj + " is not in the tree");
		else
			System.out.println("the tree is empty");
	}

	public void deleteByCopying(Comparable obj) {
		TreeNode p = root, prev = null, node, temp, previous;
		while (p != null && !p.obj.equals(obj)) {
			prev = p;
			if (p.obj.compareTo(obj) < 0)
				p = p.right;
			else
				p = p.left;
		}

		node = p;
		if (p != null && p.obj.equals(obj)) {
			if (node.right == null)
				node = node.left;
			else if (node.left == null)
				node = node.right;
			else {
				// Two children: copy the in-order predecessor's key into this node, then unlink
				// the predecessor by giving its parent the predecessor's left subtree; previous ==
				// node means the predecessor is the node's own left child.
				temp = node.left;
				previous = node;
				while (temp.right != null) {
					previous = temp;
					temp = temp.right;
				}
				node.obj = temp.obj;
				if (previous == node)
					previous.left = temp.left;
				else
					previous.right = temp.left;
			}
			// In the two-children case node still equals p, so this relink leaves the link as it
			// was.
			if (p == root)
				root = node;
			else if (prev.left == p)
				prev.left = node;
			else
				prev.right = node;
		} else if (root != null)
			System.out.println("object " + obj + " is not in the tree");
		else
			System.out.println("the tree is empty");
	}

	
	
	/**
	 * Inserts the middle element and then recurses on each half, so with data sorted ascending
	 * every subtree root is a median and the tree stays balanced; first > last ends the recursion.
	 */
	public void balance(Comparable[] data, int first, int last) {
		// 输入的参数data为数组，first数组第一个元素的索引，last数组
		// 中最后一个元素的索引
		if (first <= last) {
			// Rounds down, so an even-sized range takes its lower middle: indices 0..7 insert
			// index 3 first, then 1, 0 and 2, then 5.
			int middle = (first + last) / 2;
			insert(data[middle]);
			balance(data, first, middle - 1);
			balance(data, middle + 1, last);
		}
	}

	public static void main(String[] args) {
		System.out.print("sss");
		BinarySearchTree tree = new BinarySearchTree();
		Integer[] data = { new Integer(15), new Integer(4), new Integer(1),
				new Integer(20), new Integer(16), new Integer(25),
				new Integer(10), new Integer(31) };
		// Insertion order is 20, 4, 15, 1, 25, 16, 10, 31, so the level-order output is 20, 4, 25,
		// 1, 15, 31, 10, 16, with the first line reading sss20 because of the print above.
		tree.balance(data, 0, data.length - 1);
		tree.BreadthFirstVisit();
	}
}
