/*
 * Bounded FIFO of recent markers with a limit set at construction; with limit 10, the eleventh add
 * evicts the first. PK4Device synchronizes on it externally.
 */
package kros.device.rc.pk.library;

import java.util.LinkedList;
import java.util.Queue;

public class PK4MarkerSet {

    private final int limit;
    private final Queue<Integer> queue = new LinkedList<Integer>();

    public PK4MarkerSet(int limit) {
        this.limit = limit;
    }

    public boolean contains(int marker) {
        return queue.contains(marker);
    }

    public void add(int marker) {
        queue.add(marker);
        if (queue.size() > limit) {
            queue.poll();
        }
    }

    public void clear() {
        queue.clear();
    }
}
