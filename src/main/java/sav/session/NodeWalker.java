/*
 * Lists the occupied child slots of the right Flags node as RecordNode entries and hands them out
 * one per nextNode call. Before each step, commit checks the memory guard and, past its limit,
 * calls setRange on right from its low to the current label (both masked to five bits),
 * invalidates left, runs the listener and collects garbage.
 */
package sav.session;

import java.io.IOException;
import java.util.NoSuchElementException;

import sav.outfit.Long1;

class NodeWalker {
	Flags left, right;
	RecordNode cursor;	
	Action listener;
	RecordNode head;
	Long1 guard;

	NodeWalker() {
		super();
		guard = MemoryGuard.snapshotUsage();
		head = new RecordNode();
		cursor = head;
	}

	NodeWalker(Flags node, int minCode) {
		this();
		right = node;
		// No fill happens when minCode is below node.low.
		if (minCode >= node.low) {
			fill(minCode);
		}
	}

	NodeWalker(Flags node1, Flags node2,
		int minCode) {
		this();
		boolean flag = Flags.flag;
		// When node1 has fewer children, Flags.flag decides which node becomes right; otherwise
		// right is node2.
		if (node1.childCount < node2.childCount) {
			if (flag) {
				left = node1;
				right = node2;
			}
			else {
				right = node1;
				left = node2;
			}
		}
		else {
			left = node1;
			right = node2;
		}
		if (minCode >= node1.low && minCode >= node2.low) {
			fill(minCode);
		}
	}

	void fill(int minCode) {
		int from, to;
		boolean flag = Flags.flag;
		if (right.childCount == 1) {
			head.next = new RecordNode(right.firstChild);
			cursor = head;
			return;
		}
		else if (right.shift!=0) {
			// Shifted nodes index slots by the low five bits, e.g. low 35, high 40 and minCode 38
			// give from 3 and to 6.
			from = right.low & 31;
			if (right.high <= minCode) {
				to = right.high & 31;
				if (flag) {
					to = minCode & 31;
				}
			} else {
				to = minCode & 31;
			}
		}
		else {
			from = right.low;
			to = right.high;
		}
		for (int code = from; ; code++) {
			if (code > to) break;
			if (right.slots[code]!=null) {
				cursor.next = new RecordNode(right.slots[code]);
				cursor = cursor.next;
			}
		}
		cursor = head;
	}
	
	boolean hasNext() {
		if (cursor.next!=null) {
			return true;
		}
		return false;
	}

	void commit(Long1 guard) throws IOException {
		if (cursor.value != null && MemoryGuard.exceedsLimit(guard)) {
			int from = right.low & 31;
			int to = cursor.value.label & 31;
			right.setRange(from, to);
			if (left != null) {
				left.invalidate();
			}
			if (listener!=null) {
				listener.run();
			}
			MemoryGuard.collectGarbage(guard);
		}
	}

	Object nextObject() {
		Flags node = null;
		try {
			node = nextNode();
		} catch (IOException ex) {
			// An IOException from commit resurfaces unchecked.
			throw new java.io.UncheckedIOException(ex);
		}
		return node;
	}

	void reset() {
		head.next = null;
		cursor = head;
	}

	Flags nextNode() throws IOException {
		if (cursor.next==null) {
			throw new NoSuchElementException();
		}
		else {
			// commit runs before the cursor moves, so it sees the previously returned node and the
			// range ends at that node's label.
			commit(guard);
			cursor = cursor.next;
			return cursor.value;
		}
	}
	
	void setListener(Action listener) {
		this.listener = listener;
	}
	
	Action passThrough(Action listener) {
		return listener;
	}

}
