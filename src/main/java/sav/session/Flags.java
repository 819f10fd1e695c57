/*
 * Each node keeps its member flag in own. kid, attach and recount keep the slot table, the
 * low/high code range and childCount consistent, and edits made through putChild, removeChild,
 * mark and clearMark call touch so cached totals reset up the parent chain. Reads go through
 * ensure, which decodes the stored trie when childCount is negative. The set operations build
 * sweep or merge helper objects on this node and return one of their result fields. On the root,
 * serialize encodes the whole trie into data pages followed by a header page, and load and reload
 * read it back.
 */
package sav.session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import sav.outfit.DataList;
import sav.outfit.Int1;

/**
 * The code's own predicates (never set, so they stay false) and the node of the persistent name
 * trie. A node is a trie node (shift 1: slots[code&31] holds the children with codes 33..63 and
 * slots[0] the data partition, code 32) or a data partition (shift 0: slots[code] holds the
 * children with codes 0..31). The whole trie is kept in memory; a named store is written as one
 * encoding into its pages, the header page last, and decoded on load.
 */
class Flags {
	static boolean active, enabled, state, flag, on, flipped, debug, alternate, altFlow;

	// the child table of a node without children; a table grows to its highest index on demand
	static final Flags[] NONE = new Flags[0];

	PageStore store;
	Flags parent;
	/**
	 * Code under the parent, or -1 while unattached.
	 */
	int label = -1;
	/**
	 * This node is a member.
	 */
	boolean own;
	Flags[] slots = NONE;
	/**
	 * low and high are the smallest and largest child codes (64 and -1 when there are none). shift
	 * picks the trie-node or partition layout.
	 */
	int low = 64, high = -1, shift = 1;
	/**
	 * childCount counts own as one extra child. A negative value means the node is still to be
	 * decoded from page.
	 */
	int childCount, count;
	Flags firstChild;
	int level;
	int firstKey, lastKey = 63;
	/**
	 * Cached countWithin(56); 0 means stale.
	 */
	long stamp;
	/**
	 * Cached member count of the subtree; -1 means stale.
	 */
	long total = -1;
	int slot = -1;
	/**
	 * cache mirrors slots. When it is null, ensure clears the content.
	 */
	Object context, cache = slots, index;
	/**
	 * Header bytes. dataStart, dataPages and dataLength describe the data pages last written or
	 * read.
	 */
	byte[] page;
	int size, offset, address = -1;
	int dataStart, dataPages, dataLength;
	boolean decoded;
	boolean dirty, temporary, building;
	Object[] values;

	Flags() {
	}

	Flags(PageStore store) {
		this.store = store;
	}

	Flags(PageStore store, int firstKey) {
		this.store = store;
		this.firstKey = firstKey;
	}

	// ---- structure ----

	void ensure() throws IOException {
		// A negative childCount marks a pending decode from the header in page.
		if (childCount < 0) {
			load();
		} else if (cache == null) {
			clearContent();
		}
	}

	void clearContent() {
		// Only children still pointing back here are unlinked, so a child already attached
		// elsewhere keeps its new parent.
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null && slots[i].parent == this) {
				slots[i].parent = null;
			}
		}
		slots = NONE;
		cache = slots;
		own = false;
		recount();
		total = -1;
		stamp = 0;
	}

	void recount() {
		int n = 0;
		low = 64;
		high = -1;
		firstChild = null;
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null) {
				// In a trie node index i stands for code 32+i, so the partition at index 0 reports
				// code 32. With slots[0] and slots[5] set, low is 32 and high is 37.
				int code = shift == 0 ? i : 32 + i;
				if (n == 0) {
					firstChild = slots[i];
					low = code;
				}
				high = code;
				n++;
			}
		}
		childCount = n + (own ? 1 : 0);
		count = childCount;
	}

	// this node and its ancestors changed
	void touch() {
		// Clears the cached totals of every ancestor, because their counts include this subtree.
		for (Flags n = this; n != null; n = n.parent) {
			n.total = -1;
			n.stamp = 0;
			n.dirty = true;
		}
	}

	// raw child with code c; code 32 is the data partition
	Flags kid(int c) {
		if (c < 0 || c > 63) {
			return null;
		}
		// Example: in a trie node, code 5 is found at slots[0].slots[5], code 37 at slots[5] and
		// code 32 at slots[0].
		if (shift == 0) {
			return c < slots.length ? slots[c] : null;
		}
		if (c < 32) {
			Flags p = slots.length > 0 ? slots[0] : null;
			return p == null || c >= p.slots.length ? null : p.slots[c];
		}
		return (c & 31) < slots.length ? slots[c & 31] : null;
	}

	// the trie node above, passing over a partition
	Flags up() {
		// A node whose parent is a partition reports the trie node above it, whose code space
		// covers the codes it holds.
		Flags p = parent;
		if (p != null && p.shift == 0) {
			p = p.parent;
		}
		return p;
	}

	// the child with the smallest code above after and not above lv
	Flags nextKid(int after, int lv) {
		for (int c = after + 1; c <= lv && c <= 63; c++) {
			// Code 32 is skipped because the partition is not a name element; codes 0 to 31 are
			// reached through it by kid.
			if (c != 32) {
				Flags k = kid(c);
				if (k != null) {
					return k;
				}
			}
		}
		return null;
	}

	// the child with the largest code below before and not above lv
	Flags prevKid(int before, int lv) {
		// Scanning starts at the smallest of before-1, lv and 63.
		for (int c = Math.min(before - 1, Math.min(lv, 63)); c >= 0; c--) {
			if (c != 32) {
				Flags k = kid(c);
				if (k != null) {
					return k;
				}
			}
		}
		return null;
	}

	/**
	 * attach does not call touch, so callers that change content must call it themselves.
	 */
	void attach(int k, Flags c) {
		c.parent = this;
		c.label = k;
		c.store = store;
		int i = shift == 0 ? k : k & 31;
		// The table grows to exactly index+1. Attaching code 37 to an empty trie node gives a
		// table of length 6.
		if (i >= slots.length) {
			Flags[] table = new Flags[i + 1];
			System.arraycopy(slots, 0, table, 0, slots.length);
			slots = table;
			cache = slots;
		}
		slots[i] = c;
		recount();
	}

	// the form a node takes as the data partition of another
	Flags asPartition() {
		// There are three cases: a partition is returned as it is, a trie node hands over its own
		// partition, and an empty trie node turns into a partition. Otherwise the result is null.
		if (shift == 0) {
			return this;
		}
		Flags p = kid(32);
		if (p != null) {
			slots[0] = null;
			recount();
			p.parent = null;
			return p;
		}
		if (childCount == 0) {
			shift = 0;
			recount();
			return this;
		}
		return null;
	}

	Flags child(int k) throws IOException {
		ensure();
		return kid(k);
	}

	boolean hasChild(int k) throws IOException {
		return child(k) != null;
	}

	void putChild(int k, Flags c) throws IOException {
		ensure();
		if (c == null) {
			removeChild(k);
			return;
		}
		// Codes below 32 on a trie node go into the partition, which is created at code 32 when
		// missing.
		if (shift != 0 && k < 32) {
			Flags p = kid(32);
			if (p == null) {
				p = new Flags(store);
				p.shift = 0;
				attach(32, p);
			}
			p.putChild(k, c);
			return;
		}
		if (k == 32) {
			c = c.asPartition();
			// A node with children but no partition cannot serve as one, so the existing partition
			// is dropped instead.
			if (c == null) {
				removeChild(32);
				return;
			}
		}
		// Codes outside the node's layout are ignored silently.
		if (k < 0 || k > 63 || (shift == 0 && k > 31)) {
			return;
		}
		attach(k, c);
		touch();
	}

	boolean removeChild(int k) throws IOException {
		ensure();
		if (k < 0 || k > 63) {
			return false;
		}
		if (shift != 0 && k < 32) {
			Flags p = kid(32);
			if (p == null) {
				return false;
			}
			boolean removed = p.removeChild(k);
			// A partition left without children is unlinked, so the trie node shows no empty
			// code-32 entry.
			if (p.childCount == 0) {
				slots[0] = null;
				p.parent = null;
				recount();
				touch();
			}
			return removed;
		}
		if (shift == 0 && k > 31) {
			return false;
		}
		int i = shift == 0 ? k : k & 31;
		Flags c = i < slots.length ? slots[i] : null;
		if (c == null) {
			return false;
		}
		slots[i] = null;
		if (c.parent == this) {
			c.parent = null;
		}
		recount();
		touch();
		return true;
	}

	// unlinks this and every ancestor it empties, up to stop
	void pruneUp(Flags stop) throws IOException {
		Flags n = this;
		// The climb stops at stop, at the root, or at the first node that still has a child or is
		// a member, since childCount includes own.
		while (n != stop && n.childCount == 0 && n.parent != null) {
			Flags p = n.parent;
			p.removeChild(n.label);
			n = p;
		}
	}

	long count() throws IOException {
		ensure();
		// The result is cached in total until touch resets it. A partition's children are counted
		// through its slots.
		if (total < 0) {
			long t = own ? 1 : 0;
			for (int i = 0; i < slots.length; i++) {
				if (slots[i] != null) {
					t += slots[i].count();
				}
			}
			total = t;
		}
		return total;
	}

	// members reached through codes up to 56, cached until the next change
	long stamp() throws IOException {
		if (stamp == 0) {
			stamp = countWithin(56);
		}
		return stamp;
	}

	long countWithin(int lv) throws IOException {
		ensure();
		long t = own ? 1 : 0;
		for (int i = 0; i < slots.length; i++) {
			// In a trie node, slot i has code 32+i, so slots above lv are skipped. With lv 56,
			// indexes 0 to 24 are kept. Partition slots are always included.
			if (slots[i] != null && (shift == 0 || 32 + i <= lv)) {
				t += slots[i].countWithin(lv);
			}
		}
		return t;
	}

	void update() throws IOException {
		ensure();
		recount();
		touch();
	}

	// finishes a built or grafted node: empty entries go, counts and range are redone
	void release() throws IOException {
		ensure();
		// Children that have no members or children are unlinked before the counts are redone.
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null && slots[i].childCount == 0) {
				slots[i].parent = null;
				slots[i] = null;
			}
		}
		recount();
		touch();
		building = false;
	}

	boolean compatible(Flags other) {
		return other != null;
	}

	// 0 the same node, >0 other lies in this subtree or store, <0 unrelated
	int compareNodes(Flags other) {
		if (other == this) {
			return 0;
		}
		for (Flags n = other.parent; n != null; n = n.parent) {
			if (n == this) {
				return 1;
			}
		}
		// Sharing a store counts as related even without ancestry.
		if (other.store != null && other.store == store) {
			return 1;
		}
		return -1;
	}

	/**
	 * ensure's IOException is rethrown unchecked because this method declares none. The copy is
	 * deep and marked dirty.
	 */
	Object copy(Flags parent) {
		try {
			ensure();
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
		Flags c = new Flags(store);
		c.own = own;
		c.shift = shift;
		c.label = label;
		c.parent = parent;
		c.context = context;
		c.slots = new Flags[slots.length];
		c.cache = c.slots;
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null) {
				c.slots[i] = (Flags) slots[i].copy(c);
			}
		}
		c.recount();
		c.dirty = true;
		return c;
	}

	// the codes from ancestor down to this node
	ValueChain toValue(Flags ancestor) {
		ValueChain head = new ValueChain();
		for (Flags n = this; n != null && n != ancestor; n = n.parent) {
			// The partition's label 32 and the label -1 of an unattached node are not name codes.
			if (n.label < 0 || n.label == 32) {
				continue;
			}
			ValueChain v = new ValueChain(n.label);
			// Each code is put right after the head while climbing, so the chain reads from the
			// ancestor downward.
			v.next = head.next;
			head.next = v;
		}
		return head;
	}

	// removes the nodes along path that have become empty, from the bottom up
	void prune(ValueChain path) throws IOException {
		Vector nodes = new Vector();
		Flags n = this;
		for (ValueChain r = path.next; r != null; r = r.next) {
			n = n.child(r.value);
			if (n == null) {
				break;
			}
			nodes.add(n);
		}
		// Pruning runs from the deepest node upward, so emptied parents are seen after their
		// children go.
		for (int i = nodes.size() - 1; i >= 0; i--) {
			((Flags) nodes.get(i)).pruneUp(this);
		}
	}

	void link(Flags target) throws IOException {
		ensure();
		target.ensure();
	}

	// digit levels under a 37 node (every number under it has as many, with leading zeros); for
	// another node one more than those of its 37 child, the length Zdd.getMatchAt pads a number to
	int height() throws IOException {
		ensure();
		if (label != 37) {
			Flags numbers = kid(37);
			return numbers == null ? 0 : 1 + numbers.height();
		}
		int h = 0;
		// Digits are counted by following the smallest child of code 31 or below at each level. A
		// 37 node over 0 over 4 gives 2.
		for (Flags n = nextKid(-1, 31); n != null; n = n.nextKid(-1, 31)) {
			h++;
		}
		return h;
	}

	Flags descend(int n) throws IOException {
		Flags x = this;
		for (int i = 0; i < n && x != null; i++) {
			x = x.child(0);
		}
		return x;
	}

	Flags split(int n) throws IOException {
		Flags x = this;
		for (int i = 0; i < n; i++) {
			Flags c = x.child(0);
			if (c == null) {
				c = new Flags(store);
				x.putChild(0, c);
			}
			x = c;
		}
		return x;
	}

	// pushes the content n levels down under 0 children
	void grow(int n) throws IOException {
		ensure();
		for (int i = 0; i < n; i++) {
			// Each round moves the whole content into a fresh node and attaches it under code 0,
			// which on a trie node lands in the partition. n=2 leaves the content two 0 levels
			// down.
			Flags moved = new Flags(store);
			moved.slots = slots;
			moved.cache = moved.slots;
			moved.shift = shift;
			moved.own = own;
			for (int j = 0; j < slots.length; j++) {
				if (slots[j] != null) {
					slots[j].parent = moved;
				}
			}
			moved.recount();
			slots = NONE;
			cache = slots;
			own = false;
			recount();
			putChild(0, moved);
		}
	}

	void shrink(int k) {
	}

	// ---- membership ----

	boolean mark() throws IOException {
		ensure();
		// Returns true only when membership changed, so sweeps can OR the results.
		if (own) {
			return false;
		}
		own = true;
		recount();
		touch();
		return true;
	}

	boolean clearMark() throws IOException {
		ensure();
		if (!own) {
			return false;
		}
		own = false;
		recount();
		touch();
		return true;
	}

	boolean isMarked() throws IOException {
		ensure();
		return own;
	}

	// the rule of Zdd.isSelected for this node
	boolean inRange(int level, int offset, int flags) throws IOException {
		ensure();
		if (!own) {
			return false;
		}
		// With level 45 or offset -1, any member passes. Otherwise a member with a child 56 passes
		// only at offset 0, and any other member needs bit 0x40 in flags.
		if (level != 45 && offset != -1) {
			if (kid(56) != null) {
				return offset == 0;
			}
			return (flags & 0x40) != 0;
		}
		return true;
	}

	boolean covers(int level, int offset) throws IOException {
		// 64 is 0x40, so covers passes every member that has no child 56.
		return inRange(level, offset, 64);
	}

	boolean matches(Flags right, int mode, int depth, int limit) throws IOException {
		return right.inRange(mode, depth, limit);
	}

	boolean overlapWith(Flags second, int width, int leftLevel, int rightLevel, int leftMask, int rightMask)
			throws IOException {
		return inRange(width, leftLevel, leftMask) && second.inRange(width, rightLevel, rightMask);
	}

	boolean hasType(int type) throws IOException {
		ensure();
		return own;
	}

	// a member of kind level is below
	boolean containsLevel(int level) throws IOException {
		Flags k = child(level);
		return k != null && k.count() != 0;
	}

	// this node is a member under the level and offset
	boolean containsLevel(int level, int mode) throws IOException {
		ensure();
		// In mode 1, members with a child 56 are excluded.
		return own && (mode != 1 || kid(56) == null);
	}

	boolean isFinal(int level) throws IOException {
		ensure();
		return nextKid(-1, level) != null;
	}

	boolean isLeaf() throws IOException {
		ensure();
		return own;
	}

	boolean isBranch() throws IOException {
		ensure();
		Flags first = nextKid(-1, 63);
		// True when at least two children are shown.
		return first != null && nextKid(first.label, 63) != null;
	}

	boolean hasSublevel(int level) throws IOException {
		return child(level) != null;
	}

	boolean hasNext() throws IOException {
		ensure();
		// Looks for a child with a code from 38 to 63.
		return nextKid(37, 63) != null;
	}

	boolean hasPrev() throws IOException {
		ensure();
		// Looks for a child with a code from 0 to 37 other than 32.
		return nextKid(-1, 37) != null;
	}

	// after edits: unlinks emptied entries here and this node up the parents when it is empty
	void markDone() throws IOException {
		ensure();
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null && slots[i].childCount == 0) {
				slots[i].parent = null;
				slots[i] = null;
			}
		}
		recount();
		touch();
		// The node itself is then unlinked when it became empty.
		pruneUp(null);
	}

	void detach() throws IOException {
		ensure();
		clearContent();
		touch();
	}

	boolean clearAll() throws IOException {
		ensure();
		if (childCount == 0) {
			return false;
		}
		detach();
		return true;
	}

	boolean clearLevel(int level) throws IOException {
		return removeChild(level);
	}

	boolean retain(int level) {
		return false;
	}

	boolean addAt(int level, ValueChain path, Flags top, int depth, int flags, int offset) throws IOException {
		Flags c = child(level);
		if (c == null) {
			c = new Flags(store);
			putChild(level, c);
		}
		// The path is created under the level child, then marked or filled from top. pruneUp
		// removes nodes left empty when nothing was added.
		Flags target = c.createChild(path);
		boolean changed;
		if (top == null) {
			changed = target.mark();
		} else {
			changed = target.put(top, depth, flags, offset);
		}
		target.pruneUp(this);
		return changed;
	}

	boolean removeAt(int level, ValueChain path, Flags top, int depth, int flags, int offset) throws IOException {
		Flags c = child(level);
		if (c == null) {
			return false;
		}
		// Nothing is created here: a missing path means nothing to remove.
		Flags target = c.child(path);
		if (target == null) {
			return false;
		}
		boolean changed;
		if (top == null) {
			changed = target.clearMark();
		} else {
			changed = new SweepClear(target, top, depth, flags, offset).cleared;
		}
		target.pruneUp(this);
		return changed;
	}

	// child level keeps only what the rule selects at path
	boolean restrict(int level, ValueChain path, Flags top, int depth, int flags, int offset) throws IOException {
		Flags c = child(level);
		if (c == null) {
			return false;
		}
		// The count before selection is compared with the kept count to report a change.
		long before = c.count();
		Flags kept = c.select(path, top, depth, 64, flags, 0, offset, false, false);
		if (kept == null || kept.count() == 0) {
			removeChild(level);
			return before != 0;
		}
		if (path.next == null) {
			putChild(level, kept);
		} else {
			// With a non-empty path, kept is placed at the path's end inside a fresh subtree, so
			// everything outside the path is dropped.
			Flags fresh = new Flags(store);
			Flags at = fresh.createChild(path);
			at.parent.putChild(at.label, kept);
			putChild(level, fresh);
		}
		return before != kept.count();
	}

	boolean matches(ValueChain path, Flags top, int level, int ownFlags, int otherFlags, int otherOffset)
			throws IOException {
		Flags n = child(path);
		if (n == null) {
			return false;
		}
		return new SweepFlag(n, top, level, ownFlags, otherFlags, otherOffset).hit;
	}

	Flags select(ValueChain path, Flags top, int level, int ownFlags, int otherFlags, int ownOffset,
			int otherOffset, boolean leftExclusive, boolean rightExclusive) throws IOException {
		Flags n = child(path);
		if (n == null) {
			return null;
		}
		return new Merger(n, top, level, ownFlags, otherFlags, ownOffset, otherOffset, leftExclusive,
				rightExclusive).result;
	}

	// ---- cursor navigation ----

	Flags child(ValueChain path) throws IOException {
		return follow(path, 63, false);
	}

	Flags createChild(ValueChain path) throws IOException {
		return follow(path, 63, true);
	}

	// follows path (no code above level), creating missing nodes when create is set; the digits
	// after a 37 are aligned to the height of the 37 node: missing leading zeros are added, and a
	// longer number makes a new node grow, or is absent from an existing one
	Flags follow(ValueChain path, int level, boolean create) throws IOException {
		Flags n = this;
		for (ValueChain r = path.next; r != null; r = r.next) {
			// A code above level ends the walk with null.
			if (r.value > level) {
				return null;
			}
			n = n.step(r.value, create);
			if (n == null) {
				return null;
			}
			if (r.value == 37) {
				int digits = 0;
				for (ValueChain d = r.next; d != null && d.value <= 31; d = d.next) {
					digits++;
				}
				// Example: an existing 37 node of height 3 and the path 37,5 give digits=1. The
				// loop below then steps through 0 twice before 5, so the path becomes 37,0,0,5.
				int h = n.height();
				if (digits > h && h > 0) {
					if (create) {
						n.grow(digits - h);
					} else {
						// When only looking up, a number longer than h can match only if its extra
						// leading digits are 0. With h=2, the digits 0,0,7 lose one 0; 1,0,7 gives
						// null.
						for (; digits > h; digits--) {
							if (r.next.value != 0) {
								return null;
							}
							r = r.next;
						}
					}
				}
				// digits>0 keeps a bare 37 from being padded.
				for (; digits > 0 && digits < h; digits++) {
					n = n.step(0, create);
					if (n == null) {
						return null;
					}
				}
			}
		}
		return n;
	}

	Flags step(int code, boolean create) throws IOException {
		Flags k = child(code);
		if (k == null && create) {
			k = new Flags(store);
			putChild(code, k);
		}
		return k;
	}

	// the node of a full name that crosses no code above level
	Flags childAt(ValueChain name, int level) throws IOException {
		return follow(name, level, false);
	}

	// unlinks the node at path and the ancestors it empties, up to this
	boolean removeChild(ValueChain path) throws IOException {
		Flags n = child(path);
		if (n == null || n == this || n.parent == null) {
			return false;
		}
		Flags p = n.parent;
		p.removeChild(n.label);
		p.pruneUp(this);
		return true;
	}

	static Flags firstBelow(Flags n, int level, int mode) throws IOException {
		n.ensure();
		// Pre-order search with the smallest code first. Children above level are not entered.
		for (Flags k = n.nextKid(-1, level); k != null; k = n.nextKid(k.label, level)) {
			if (k.containsLevel(level, mode)) {
				return k;
			}
			Flags r = firstBelow(k, level, mode);
			if (r != null) {
				return r;
			}
		}
		return null;
	}

	static Flags lastWithin(Flags n, int level, int mode) throws IOException {
		n.ensure();
		// Reverse pre-order: the last descendants come before the node itself.
		for (Flags k = n.prevKid(64, level); k != null; k = n.prevKid(k.label, level)) {
			Flags r = lastWithin(k, level, mode);
			if (r != null) {
				return r;
			}
		}
		return n.containsLevel(level, mode) ? n : null;
	}

	// the first member after child code after of n in pre-order, not leaving top
	static Flags nextFrom(Flags n, int after, int level, int mode, Flags top) throws IOException {
		while (true) {
			n.ensure();
			for (Flags k = n.nextKid(after, level); k != null; k = n.nextKid(k.label, level)) {
				if (k.containsLevel(level, mode)) {
					return k;
				}
				Flags r = firstBelow(k, level, mode);
				if (r != null) {
					return r;
				}
			}
			Flags p = n.up();
			if (n == top || p == null) {
				return null;
			}
			// Resuming at the parent after this node's label visits only later siblings. up skips
			// partitions, whose children carry codes the trie node's nextKid also uses.
			after = n.label;
			n = p;
		}
	}

	// the last member before child code before of n in pre-order, not leaving top
	static Flags prevFrom(Flags n, int before, int level, int mode, Flags top) throws IOException {
		while (true) {
			n.ensure();
			for (Flags k = n.prevKid(before, level); k != null; k = n.prevKid(k.label, level)) {
				Flags r = lastWithin(k, level, mode);
				if (r != null) {
					return r;
				}
			}
			if (n.containsLevel(level, mode)) {
				return n;
			}
			Flags p = n.up();
			if (n == top || p == null) {
				return null;
			}
			before = n.label;
			n = p;
		}
	}

	Flags getAt(int level, int mode, Flags top) throws IOException {
		return nextFrom(this, -1, level, mode, top);
	}

	Flags getAtWith(int level, int mode, Flags top, ValueChain rest) throws IOException {
		Flags n = this;
		ValueChain r = rest.next;
		while (r != null) {
			// Code 32 is never followed because the partition is not part of a name.
			Flags k = r.value == 32 ? null : n.child(r.value);
			if (k == null) {
				break;
			}
			n = k;
			r = r.next;
		}
		// When the whole rest path exists, the search starts at its end node. Otherwise it resumes
		// after the first missing code at the deepest node reached.
		if (r == null) {
			return n.getAt(level, mode, top);
		}
		return nextFrom(n, r.value, level, mode, top);
	}

	Flags getPrev(int level, int mode, Flags top) throws IOException {
		Flags p = up();
		// The search runs from the parent, before this node's label.
		if (this == top || p == null) {
			return null;
		}
		return prevFrom(p, label, level, mode, top);
	}

	Flags getPrevWith(int level, int mode, Flags top, ValueChain rest) throws IOException {
		Flags n = this;
		ValueChain r = rest.next;
		while (r != null) {
			Flags k = r.value == 32 ? null : n.child(r.value);
			if (k == null) {
				break;
			}
			n = k;
			r = r.next;
		}
		if (r == null) {
			return n.getPrev(level, mode, top);
		}
		return prevFrom(n, r.value, level, mode, top);
	}

	Flags firstAt(int level, int mode) throws IOException {
		if (containsLevel(level, mode)) {
			return this;
		}
		return firstBelow(this, level, mode);
	}

	Flags lastAt(int level) throws IOException {
		return lastWithin(this, level, 0);
	}

	// the end of the single path from this node: a member, a branch or a leaf (within level)
	Flags findLevel(int level) throws IOException {
		Flags n = this;
		while (true) {
			n.ensure();
			// Stops at a member, a node with no child within level, or a node with two or more.
			if (n.own) {
				return n;
			}
			Flags k = n.nextKid(-1, level);
			if (k == null || n.nextKid(k.label, level) != null) {
				return n;
			}
			n = k;
		}
	}

	Flags last() throws IOException {
		return lastWithin(this, 63, 0);
	}

	// every member at and below the node the pattern leads to (from its element pos on)
	void toValueList(ValueChain pattern, Vector found, int pos) throws IOException {
		ValueChain r = pattern;
		for (int i = 0; i < pos && r.next != null; i++) {
			r = r.next;
		}
		Flags n = child(r);
		if (n != null) {
			collectMembers(n, found);
		}
	}

	static void collectMembers(Flags n, Vector found) throws IOException {
		n.ensure();
		if (n.own) {
			found.add(n);
		}
		for (Flags k = n.nextKid(-1, 63); k != null; k = n.nextKid(k.label, 63)) {
			collectMembers(k, found);
		}
	}

	// the character a code stands for after the kind code above it (CompoundName.renderTree)
	char charOf(Flags n, int code) {
		int kind = 39;
		// The kind comes from the nearest ancestor, or the node itself, whose label is above 31
		// and is not 32. It is 39 when there is none.
		for (Flags a = n.up(); a != null; a = a.up()) {
			if (a.label > 31 && a.label != 32) {
				kind = a.label;
				break;
			}
		}
		if (n.label > 31 && n.label != 32) {
			kind = n.label;
		}
		switch (kind) {
		case 35:
			return (char) (32 | code);
		case 38:
			return (char) (64 | code);
		case 40:
			return (char) (1040 + code);
		case 41:
			return (char) (1072 + code);
		default:
			// Default kind example: code 1 gives 96|1 = 97, which is 'a'.
			return (char) (96 | code);
		}
	}

	int codeOf(char c) {
		// Inverse of charOf: chars in the two ranges from 1040 have their base subtracted, and any
		// other char keeps its low five bits, so 'a' (97) gives 1.
		if (c >= 1072) {
			return c - 1072;
		}
		if (c >= 1040) {
			return c - 1040;
		}
		return c & 31;
	}

	char currentChar() throws IOException {
		ensure();
		Flags k = nextKid(-1, 31);
		return k == null ? '\0' : charOf(this, k.label);
	}

	char charAt(char base) throws IOException {
		ensure();
		// The next child after base's code, within codes 0 to 31.
		Flags k = nextKid(codeOf(base), 31);
		return k == null ? '\0' : charOf(this, k.label);
	}

	char lastChar() throws IOException {
		ensure();
		// The largest child code below 32.
		Flags k = prevKid(32, 31);
		return k == null ? '\0' : charOf(this, k.label);
	}

	void print() throws IOException {
		print(0);
	}

	void print(int indent) throws IOException {
		ensure();
		for (Flags k = nextKid(-1, 63); k != null; k = nextKid(k.label, 63)) {
			StringBuffer line = new StringBuffer();
			for (int i = 0; i < indent; i++) {
				line.append(' ');
			}
			line.append(k.label);
			if (k.isMarked()) {
				line.append('*');
			}
			System.out.println(line);
			k.print(indent + 1);
		}
	}

	// ---- set operations (TreeSlice entries) ----

	Flags slice(int level, int offset) throws IOException {
		return new Merger(this, this, level, 64, 64, offset, offset, false, false).result;
	}

	Flags unionSpan(Flags other, int level, int ownFlags, int otherFlags, int ownOffset, int otherOffset,
			boolean leftSuppressed, boolean rightSuppressed) throws IOException {
		return new Merger(this, other, level, ownFlags, otherFlags, ownOffset, otherOffset, leftSuppressed,
				rightSuppressed).result;
	}

	boolean hasRange(Flags other, int level, int ownFlags, int otherFlags, int otherOffset) throws IOException {
		return new SweepFlag(this, other, level, ownFlags, otherFlags, otherOffset).hit;
	}

	boolean updateFlag(boolean value) throws IOException {
		return new SweepLimited(value, this).changed;
	}

	boolean updateFlagSpan(boolean value, Flags other, int level, int otherFlags) throws IOException {
		return new SweepLimited(value, this, other, level, otherFlags).changed;
	}

	boolean clearRange(int level, int offset) throws IOException {
		return new SweepClear(this, level, offset).cleared;
	}

	boolean clearSpan(Flags other, int level, int otherFlags, int otherOffset) throws IOException {
		return new SweepClear(this, other, level, otherFlags, otherOffset).cleared;
	}

	// copies the members of source that pass (level, flags, offset) into this node
	boolean put(Flags source, int level, int flags, int offset) throws IOException {
		return new RuleMatcher(this, source, level, flags, offset).matched;
	}

	boolean putFlagged(Flags source, int level, int flags, int offset, boolean lazy) throws IOException {
		return new RuleMatcher(this, source, level, flags, offset, lazy).matched;
	}

	// adds the members of other and, under each, the sub-levels the list selects
	boolean applyList(Flags other, int level, int offset, DataList list) throws IOException {
		boolean changed = put(other, level, 64, offset);
		changed |= insertListSpan(other, level, 64, offset, list);
		return changed;
	}

	Flags sliceList(int level, int offset, DataList list) throws IOException {
		Flags scratch = new SweepLookup(this, level, offset, list).scratch;
		return scratch.count() == 0 ? null : scratch;
	}

	Flags sliceListSpan(Flags other, int level, int otherFlags, int otherOffset, DataList list) throws IOException {
		Flags scratch = new SweepLookup(this, other, level, otherFlags, otherOffset, list).scratch;
		return scratch.count() == 0 ? null : scratch;
	}

	DataList collectList(int level, int offset, DataList list) throws IOException {
		return new SweepBuffer(this, level, offset, list).collected;
	}

	DataList collectListSpan(Flags other, int level, int otherFlags, int otherOffset, DataList list)
			throws IOException {
		return new SweepBuffer(this, other, level, otherFlags, otherOffset, list).collected;
	}

	boolean containsList(int level, int offset, DataList list) throws IOException {
		return new SweepClip(this, level, offset, list).contained;
	}

	boolean containsListSpan(Flags other, int level, int otherFlags, int otherOffset, DataList list)
			throws IOException {
		return new SweepClip(this, other, level, otherFlags, otherOffset, list).contained;
	}

	boolean insertList(int level, int offset, DataList list) throws IOException {
		return new SweepShade(this, level, offset, list).changed;
	}

	boolean insertListSpan(Flags other, int level, int otherFlags, int otherOffset, DataList list)
			throws IOException {
		return new SweepShade(this, other, level, otherFlags, otherOffset, list).changed;
	}

	boolean removeList(int level, int offset, DataList list) throws IOException {
		return new SweepFilter(this, level, offset, list, true).changed;
	}

	boolean removeListSpan(Flags other, int level, int otherFlags, int otherOffset, DataList list)
			throws IOException {
		return new SweepFilter(this, other, level, otherFlags, otherOffset, list, true).changed;
	}

	boolean replaceList(int level, int offset, DataList list) throws IOException {
		return new SweepFilter(this, level, offset, list).changed;
	}

	boolean replaceListSpan(Flags other, int level, int otherFlags, int otherOffset, DataList list)
			throws IOException {
		return new SweepFilter(this, other, level, otherFlags, otherOffset, list).changed;
	}

	Flags extractList(int level, int offset, DataList list) throws IOException {
		return new SweepRetain(this, level, offset, list).result;
	}

	Flags extractListSpan(Flags other, int level, int otherFlags, int otherOffset, DataList list)
			throws IOException {
		return new SweepRetain(this, other, level, otherFlags, otherOffset, list).result;
	}

	long sizeOf(int level, int offset) throws IOException {
		return new SweepSize(this, level, offset).size;
	}

	long sizeOfSpan(Flags other, int level, int otherFlags, int otherOffset) throws IOException {
		return new SweepSize(this, other, level, otherFlags, otherOffset).size;
	}

	// ---- memory: the trie stays decoded, so nothing is dropped ----

	void compact() {
	}

	void invalidate() {
	}

	void setRange(int from, int to) {
	}

	void prepare() {
	}

	// ---- store life cycle (called on the root) ----

	void encode(ByteArrayOutputStream out) {
		// The tag byte carries OWN and VECTOR. Each child code is followed by that child's
		// encoding, and the list ends with PN.BYTE. nextKid skips 32, so partitions are never
		// written.
		boolean any = nextKid(-1, 63) != null;
		out.write((own ? PN.OWN : 0) | (any ? PN.VECTOR : 0));
		if (any) {
			for (Flags k = nextKid(-1, 63); k != null; k = nextKid(k.label, 63)) {
				out.write(k.label);
				k.encode(out);
			}
			out.write(PN.BYTE);
		}
	}

	void decode(byte[] data, Int1 pos) throws IOException {
		int tag = data[pos.value++] & PN.BYTE;
		own = (tag & PN.OWN) != 0;
		recount();
		if ((tag & PN.VECTOR) != 0) {
			while (true) {
				int code = data[pos.value++] & PN.BYTE;
				if (code == PN.BYTE) {
					break;
				}
				Flags k = new Flags(store);
				k.decode(data, pos);
				// putChild sends codes below 32 into a partition again, so decoding rebuilds the
				// two-level layout.
				putChild(code, k);
			}
		}
		dirty = false;
	}

	// decodes the whole trie from the header read into page
	void load() throws IOException {
		clearContent();
		dataStart = 0;
		dataPages = 0;
		dataLength = 0;
		decoded = true;
		if (page == null || store == null || store.file.randomFile == null) {
			dirty = false;
			return;
		}
		Int1 value = new Int1(0);
		int pos = PN.readSize(page, 0, value);
		// A recorded size below 8 means nothing was stored, and the trie stays empty.
		if (value.value < 8) {
			dirty = false;
			return;
		}
		pos = PN.readAddress(page, pos, value);
		int length = value.value;
		PN.readAddress(page, pos, value);
		int first = value.value;
		byte[] data = new byte[length];
		int done = 0;
		// The data lies in consecutive pages from first. The last page is copied only up to
		// length.
		for (int p = first; done < length; p++) {
			byte[] block = store.file.readPage(p);
			int n = Math.min(PN.blockLength, length - done);
			System.arraycopy(block, 0, data, done, n);
			done += n;
		}
		if (length > 0) {
			decode(data, new Int1(0));
		}
		dataStart = first;
		// Rounds the page count up, as serialize does.
		dataPages = (length + PN.blockLength - 1) >> PN.shiftAddress;
		dataLength = length;
		clearDirty();
	}

	void clearDirty() {
		dirty = false;
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null) {
				slots[i].clearDirty();
			}
		}
	}

	// writes the whole trie into fresh pages, then the header into page 0
	void serialize() throws IOException {
		PageFile file = store.file;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		encode(out);
		byte[] data = out.toByteArray();
		int pages = (data.length + PN.blockLength - 1) >> PN.shiftAddress;
		// New data goes after the pages last used unless those pages started beyond the new page
		// count, in which case it goes from page 1. Example: old data at 1..3 with 2 new pages
		// starts at 4, and the next write goes back to 1.
		int start = dataStart > pages ? 1 : Math.max(1, dataStart + dataPages);
		for (int i = 0; i < pages; i++) {
			byte[] block = new byte[PN.blockLength];
			int n = Math.min(PN.blockLength, data.length - (i << PN.shiftAddress));
			System.arraycopy(data, i << PN.shiftAddress, block, 0, n);
			file.writePage(start + i, block);
		}
		byte[] header = new byte[PN.blockLength];
		int pos = PN.writeSize(8, header, 0);
		int headerStart = pos;
		pos = PN.writeAddress(data.length, header, pos);
		PN.writeAddress(start, header, pos);
		// The header is written after the data, so it names pages that are already filled.
		file.writePage(0, header);
		// Only a write from page 1 truncates, dropping the pages after the new data.
		if (start == 1) {
			file.truncatePages(1 + pages);
		}
		page = header;
		size = 8;
		offset = headerStart;
		dataStart = start;
		dataPages = pages;
		dataLength = data.length;
		clearDirty();
	}

	boolean write() throws IOException {
		// Nothing is written for a pending decode, an unchanged trie, a temporary, read-only or
		// closed file, or a node with no store.
		if (childCount < 0 || !dirty || store == null || store.file.temporary || !store.file.writable
				|| store.file.randomFile == null) {
			return false;
		}
		serialize();
		return false;
	}

	void sync() throws IOException {
		if (store != null && store.file.randomFile != null) {
			// A pending decode finishes before write checks the dirty state.
			ensure();
		}
		write();
	}

	// the file is closed: the decoded trie stays in memory
	void store() {
	}

	void clear() {
		clearContent();
		dataStart = 0;
		dataPages = 0;
		dataLength = 0;
		decoded = true;
		dirty = false;
	}

	// after the header was read again: the decoded trie stays when the file still holds what it
	// was written from or read from, else it is decoded again when next used
	void reload() throws IOException {
		if (store == null || store.file.randomFile == null) {
			if (childCount < 0) {
				recount();
			}
			return;
		}
		// A node whose content was never decoded just waits for ensure.
		if (!decoded) {
			childCount = -1;
			return;
		}
		// Unsaved edits in a writable file are written over whatever the header says.
		if (dirty && store.file.writable) {
			recount();
			serialize();
		} else if (!sameHeader()) {
			// The header is kept so that a later ensure decodes the new content.
			byte[] header = page;
			clearContent();
			page = header;
			childCount = -1;
			decoded = false;
			return;
		}
		recount();
	}

	boolean sameHeader() {
		Int1 value = new Int1(0);
		int pos = PN.readSize(page, 0, value);
		// With a size below 8, the header matches only when nothing was written or read.
		if (value.value < 8) {
			return dataLength == 0;
		}
		pos = PN.readAddress(page, pos, value);
		int length = value.value;
		PN.readAddress(page, pos, value);
		return length == dataLength && value.value == dataStart;
	}

	boolean read() {
		return false;
	}
}
