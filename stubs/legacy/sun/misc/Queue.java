/*
 * Stand-in for the JDK's sun.misc.Queue, removed in JDK 9: a plain FIFO queue with the
 * members BinarySearchTree calls.
 */
package legacy.sun.misc;

import java.util.LinkedList;

public class Queue {
	private final LinkedList<Object> items = new LinkedList<Object>();

	public synchronized void enqueue(Object obj) {
		items.addLast(obj);
		notifyAll();
	}

	/** Waits until an element is there, then takes the oldest. */
	public synchronized Object dequeue() throws InterruptedException {
		while (items.isEmpty())
			wait();
		return items.removeFirst();
	}

	public synchronized boolean isEmpty() {
		return items.isEmpty();
	}
}
