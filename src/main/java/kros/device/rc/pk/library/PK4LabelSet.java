/*
 * Bounded FIFO of the last five labels; adding a sixth evicts the oldest, duplicates are allowed
 * and contains scans linearly.
 */
package kros.device.rc.pk.library;

import java.util.LinkedList;
import java.util.Queue;

public class PK4LabelSet {
	private final int limit = 5;
	private final Queue<Long> queue = new LinkedList<Long>();

	public boolean contains(long label) {
		return queue.contains(label);
	}
	
	public void add(long label) {
		queue.add(label);
		if (queue.size() > limit) {
			queue.poll();
		}
	}

	public void clear() {
		queue.clear();
	}	
}
