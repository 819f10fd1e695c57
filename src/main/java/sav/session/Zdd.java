/*
 * Keeps a cursor over a tree of compound names in a PageStore: root, node and top are cached Flags
 * nodes reached along the base, tail and head chains, rebuilt lazily by isValid and refresh.
 * Descent is stack based: push, pushLevel, change and peek save the tail cursor and head and drop
 * the cached nodes, and pop restores them, so callers pair each descent with a pop. Matching
 * leaves lastMatch and hit set for the next step, and matches and adds count towards a periodic
 * store flush. Writers check store.file.writable first. Set-wide work goes to TreeSlice, while
 * recursive copies walk level 45 entries and descend at level 56.
 */
package sav.session;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;
import java.util.Vector;

import sav.exception.NonRecognizableConnectException;
import sav.outfit.Chain;
import sav.outfit.DataList;
import sav.outfit.Long1;

/**
 * Cursor over a set of compound names kept in a PageStore.
 */
class Zdd implements Cloneable, Observer {
	/**
	 * Shared page store. Its users count rises once per constructor and per clone and falls in
	 * finalize, which closes or deletes the store when the count reaches zero.
	 */
	PageStore store;
	/**
	 * Node for baseNode under store.buffer. It stays null until isValid finds it or refresh
	 * creates it, and update clears it when the store reports a change.
	 */
	Flags root;
	/**
	 * Current position, reached from root along tailNode. normalize prunes it to null when its
	 * count falls to 0.
	 */
	Flags node;
	/**
	 * Node reached from node along headNode. refresh makes it node itself when the head is empty,
	 * so tests on top and on node then agree.
	 */
	Flags top;
	/**
	 * Flags of the last match. nextMatchAt and matchBefore step from it, and peek adopts it as the
	 * new node without a second lookup.
	 */
	Flags hit;
	/**
	 * Path from the store buffer to root. In all three chains the path values start at next, as
	 * every test on headNode.next shows.
	 */
	ValueChain baseNode = new ValueChain();
	/**
	 * Path from root to node. push, pushLevel and peek append to it at tailCursor, and pop cuts it
	 * back.
	 */
	ValueChain tailNode = new ValueChain();
	/**
	 * Path from node to top. An empty head (next null) means the cursor sits on node itself;
	 * isTerminal, hasBit, isBranch and hasSublevel return false otherwise.
	 */
	ValueChain headNode = new ValueChain();
	/**
	 * Values of the last match, relative to node. Null means no iteration is running, and
	 * nextMatchAt and matchBefore then return null.
	 */
	ValueChain lastMatch;
	/**
	 * Last cell of the base chain. restore appends the tail's values here.
	 */
	ValueChain baseCursor = baseNode;
	/**
	 * Last cell of the tail chain, where the next push appends.
	 */
	ValueChain tailCursor = tailNode;
	/**
	 * Saved tailCursor per descent. pop cuts the tail back at the popped cell.
	 */
	Stack cursorStack = new Stack<>();
	/**
	 * Saved headNode per descent. It is pushed and popped together with cursorStack, so both
	 * stacks stay at the same depth.
	 */
	Stack headStack = new Stack<>();
	/**
	 * store.changes as seen by the last walk in isValid. While it still matches and top is null,
	 * isValid answers false without reading; the cursor moves set -1 to force a fresh walk.
	 */
	long generation = -1L;
	/**
	 * Default level for the overloads that take none. resetMaxLevel restores 56.
	 */
	int maxLevel = 56;
	/**
	 * Default mask. 64 sets bit 0x40, which getFlagMark reads, and leaves at 0 the six low bits
	 * that getFlagBits reads.
	 */
	int flags = 64;
	/**
	 * Default mode for matching and selection. isFinite is true only for 0.
	 */
	int offset = 0;
	/**
	 * Carried into copies made by duplicate; nothing else in this class reads it.
	 */
	boolean suppressed = false;
	/**
	 * Matches and adds since the last flushHits. Reaching PN.HIT_MAX triggers a store write and
	 * resets the count.
	 */
	int hitCount;

	/**
	 * Works on a fresh store created without a path and counts itself as one of its users.
	 */
	Zdd() {
		store = new PageStore();
		store.users++;
	}

	/**
	 * Opens the path writable. The (path, boolean) constructor splits it into directory and name
	 * before calling open.
	 */
	Zdd(String name) throws IOException {
		this(name, true);
	}

	Zdd(String dir, String name) throws IOException {
		open(dir, name, true);
	}

	/**
	 * Builds the file path and opens a new store on it. A name without a dot first gets decode's
	 * result appended.
	 */
	void open(String dir, String name, boolean writable) throws IOException {
		if (name.indexOf('.') < 0) {
			name = name + decode("");
		}
		String path;
		// When dir is null, the name alone is the path and the block is left before the separator
		// handling. Otherwise forward slashes in dir become backslashes where the platform
		// separator is a backslash, and dir and name are joined with File.separator.
		resolve: {
			if (dir == null) {
				path = name;
				if (!Flags.enabled) {
					break resolve;
				}
			}
			if (File.separatorChar == '\\') {
				dir = dir.replace('/', '\\');
			}
			path = dir + File.separator + name;
		}
		// users counts this instance, so finalize releases the store only after the last user.
		store = new PageStore(path, writable);
		store.users++;
	}

	// the underlying store changed: cached nodes must be read again
	public void update(Observable observable, Object arg) {
		generation = -1L;
		// Only a cached root can have cached children below it. Resetting generation alone is
		// enough to make the next isValid walk the store again.
		if (root != null) {
			root = null;
			node = null;
			top = null;
			hit = null;
		}
	}

	/**
	 * A cached top answers directly: the cursor is valid exactly when top has entries. Otherwise
	 * the nodes are looked up one level at a time with child and are never created; any missing or
	 * empty level returns false.
	 */
	boolean isValid() throws IOException {
		if (top != null) {
			if (top.count() == 0) {
				return false;
			}
			return true;
		}
		// A walk that stopped short is not repeated while store.changes stays the same. The cursor
		// moves set generation to -1 to force a new walk.
		if (generation == store.changes) {
			return false;
		}
		generation = store.changes;
		if (root == null) {
			root = store.buffer.child(baseNode);
			if (root == null) {
				return false;
			}
			// Registering once a root is found lets update drop these cached nodes when the store
			// reports a change.
			store.addObserver(this);
		}
		if (node == null) {
			node = root.child(tailNode);
			if (node == null || node.count() == 0) {
				return false;
			}
		}
		if (top == null) {
			top = node.child(headNode);
			if (top == null || top.count() == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Prepares the cursor for writing. Unlike isValid, it creates a missing root and node with
	 * createChild. top is set only for an empty head; with a head present, writers create the head
	 * path themselves through createChild.
	 */
	void refresh() throws IOException {
		if (isValid() && top != null) {
			return;
		}
		if (root == null) {
			root = store.buffer.createChild(baseNode);
		}
		if (node == null) {
			node = root.createChild(tailNode);
		}
		if (headNode.next == null) {
			top = node;
		}
	}

	/**
	 * Uses other's maxLevel and each side's own flags and offset.
	 */
	Zdd union(Zdd other) throws IOException {
		return union(other, other.maxLevel, flags, other.flags, offset, other.offset);
	}

	Zdd union(Zdd other, int level, int ownFlags, int otherFlags, int ownOffset, int otherOffset)
			throws IOException {
		return new TreeSlice(this, other).sliceSpan(level, ownFlags, otherFlags, ownOffset, otherOffset);
	}

	Zdd addAll(Zdd other) throws IOException {
		return addAll(other, other.maxLevel, other.flags, other.offset);
	}

	Zdd addAll(Zdd other, int level) throws IOException {
		return addAll(other, level, other.flags, other.offset);
	}

	Zdd addAll(Zdd other, int level, int otherFlags) throws IOException {
		return addAll(other, level, otherFlags, other.offset);
	}

	/**
	 * Copies other's top subtree beneath this node, under other's head path when it has one.
	 * Returns this for chaining.
	 */
	Zdd addAll(Zdd other, int level, int otherFlags, int otherOffset) throws IOException {
		// Every write entry point starts with this check. It throws SecurityException with a
		// message that ends with the store name.
		if (!store.file.writable) {
			throw new SecurityException(decode("") + getName());
		}
		if (!other.hasContent()) {
			return this;
		}
		// Relation 0 is the same position in the same tree, so adding the set to itself changes
		// nothing. A positive relation means one path lies inside the other. other is then
		// duplicated into a fresh store, so the source is read from separate pages while this tree
		// is written.
		int relation = compare(other);
		if (relation == 0) {
			return this;
		}
		if (relation > 0) {
			other = other.duplicate();
		}
		refresh();
		Flags target;
		// With an empty head, the subtree goes straight under node. Otherwise the head cells are
		// created first, so the copy keeps other's head prefix.
		if (other.headNode.next == null) {
			target = node;
			if (Flags.enabled) {
				target = node.createChild(other.headNode);
			}
		} else {
			target = node.createChild(other.headNode);
		}
		// put reports whether anything changed, and only then is the generation advanced.
		if (target.put(other.top, level, otherFlags, otherOffset)) {
			bumpGeneration();
		}
		return this;
	}

	/**
	 * Advances generation by one, but only when store.tick() returns true. isValid compares
	 * generation with store.changes.
	 */
	void bumpGeneration() {
		if (store.tick()) {
			generation += 1L;
		}
	}

	// 0: same position, -1: unrelated, 1 or 2: one path lies below the other
	int compare(Zdd other) {
		// Two stores count as one tree when both report the same non-empty path through getKey. An
		// empty path on either side means the two are unrelated.
		if (store != other.store) {
			String key = getKey();
			String otherKey = other.getKey();
			if (key.length() == 0 || otherKey.length() == 0) {
				return -1;
			}
			if (!key.equals(otherKey)) {
				return -1;
			}
		}
		ValueChain path = new ValueChain();
		ValueChain otherPath = new ValueChain();
		// Compares full paths, base followed by tail. Each path is passed through
		// CompoundName.normalize before the split.
		path.copyFrom(baseNode).copyFrom(tailNode);
		otherPath.copyFrom(other.baseNode).copyFrom(other.tailNode);
		CompoundName.normalize(path);
		CompoundName.normalize(otherPath);
		ValueChain ownRest = new ValueChain();
		ValueChain otherRest = new ValueChain();
		// Paths that splitAt cannot split are unrelated. Equal remainder references, for example
		// both null, mean the same position. Otherwise the result is 1 when other's remainder is
		// non-empty and 2 when it is empty.
		if (!path.splitAt(otherPath, ownRest, otherRest)) {
			return -1;
		}
		if (ownRest.next == otherRest.next) {
			return 0;
		}
		if (otherRest.next != null) {
			return 1;
		}
		return 2;
	}

	Zdd subtract(Zdd other) throws IOException {
		return subtract(other, other.maxLevel, other.flags, other.offset);
	}

	/**
	 * Removes other's entries through TreeSlice.clearSpan after the write check. Returns this for
	 * chaining.
	 */
	Zdd subtract(Zdd other, int level, int otherFlags, int otherOffset) throws IOException {
		if (!this.store.file.writable) {
			throw new SecurityException(decode("") + getName());
		}
		new TreeSlice(this, other).clearSpan(level, otherFlags, otherOffset);
		return this;
	}

	/**
	 * Copies this cursor's subtree at maxLevel, with mask 64 and the own offset, into a new store
	 * and carries the suppressed flag over. The copy's maxLevel, flags and offset keep their
	 * defaults.
	 */
	Zdd duplicate() throws IOException {
		Zdd copy = new Zdd();
		copy.addAll(this, maxLevel, 64, offset);
		copy.setSuppressed(isSuppressed());
		return copy;
	}

	boolean hasContent() throws IOException {
		return isValid();
	}

	boolean containsLevel(int level) throws IOException {
		// && binds tighter than ||. A non-empty head whose first value differs from level
		// therefore fails at once, before isValid is consulted.
		if (headNode.next != null && headNode.next.value != level || !isValid() || !node.containsLevel(level)) {
			return false;
		}
		return true;
	}

	boolean contains(String name) throws IOException {
		return containsName(new CompoundName(name));
	}

	boolean containsAt(String name, int level) throws IOException {
		return containsNameAt(new CompoundName(name), level);
	}

	boolean containsName(CompoundName word) throws IOException {
		return containsNameAt(word, maxLevel);
	}

	boolean containsNameAt(CompoundName word, int level) throws IOException {
		if (getMatchAt(word, level) != null) {
			return true;
		}
		return false;
	}

	CompoundName get(String name) throws IOException {
		return getMatch(new CompoundName(name));
	}

	CompoundName getAt(String name, int level) throws IOException {
		return getMatchAt(new CompoundName(name), level);
	}

	CompoundName getMatch(CompoundName word) throws IOException {
		return getMatchAt(word, maxLevel);
	}

	/**
	 * Looks up one name below the current position. On success it sets lastMatch and hit, so
	 * nextMatchAt can continue from it.
	 */
	CompoundName getMatchAt(CompoundName word, int level) throws IOException {
		if (!isValid()) {
			return null;
		}
		// lastMatch is set from a clone even when the lookup fails. matchWithLevel with orNext
		// therefore continues from the spot where the name would sit.
		lastMatch = (ValueChain) word.root.clone();
		if (word.isNumbered()) {
			// pad the number with zeros up to the node height
			int height = node.height();
			int size = lastMatch.next.size();
			int state = Flags.enabled ? 0 : 1;
			while (true) {
				if (state != 0) {
					if (size >= height) {
						break;
					}
					state = 0;
				} else {
					// Each zero cell is inserted right after the first cell, which pushes the
					// existing cells back. With a height of 3 and a size of 1, two zero cells are
					// inserted.
					ValueChain pad = new ValueChain(0);
					pad.next = lastMatch.next.next;
					lastMatch.next.next = pad;
					size++;
					state = 1;
				}
			}
		}
		hit = null;
		ValueChain prefix = new ValueChain();
		ValueChain rest = new ValueChain();
		// The name is looked up only when splitting the head against it leaves no prefix. Any
		// prefix left over returns null.
		if (headNode.splitAt(lastMatch, prefix, rest) && prefix.next == null) {
			hit = node.childAt(lastMatch, level);
			// An entry found by childAt counts only if it holds level under the current offset.
			if (hit != null && !hit.containsLevel(level, offset)) {
				hit = null;
			}
			if (hit == null) {
				return null;
			}
			// Successful lookups count towards the periodic flush in flushHits.
			if (++hitCount >= PN.HIT_MAX) {
				flushHits();
			}
			return new CompoundName(lastMatch);
		}
		return null;
	}

	Zdd add(String name) throws IOException {
		return add(new CompoundName(name));
	}

	/**
	 * Inserts the name as a marked child of node, creating root, node and the name's cells as
	 * needed. A null word is ignored.
	 */
	Zdd add(CompoundName word) throws IOException {
		if (word == null) {
			return this;
		}
		if (!store.file.writable) {
			throw new SecurityException(decode("") + getName());
		}
		refresh();
		// The generation advances only when mark reports a change. Adds also count towards the
		// periodic flush.
		if (node.createChild(word.root).mark()) {
			bumpGeneration();
		}
		if (++hitCount >= PN.HIT_MAX) {
			flushHits();
		}
		return this;
	}

	Zdd remove(String name) throws IOException {
		return remove(new CompoundName(name));
	}

	/**
	 * Clears the mark of the name's child at level 56. A child left with count 0 is removed, then
	 * normalize prunes emptied ancestors. A missing name changes nothing, but the write check
	 * still runs first.
	 */
	Zdd remove(CompoundName word) throws IOException {
		if (!store.file.writable) {
			throw new SecurityException(decode("") + getName());
		}
		if (isValid()) {
			Flags found = node.childAt(word.root, 56);
			if (found != null && found.clearMark()) {
				if (found.count == 0) {
					node.removeChild(word.root);
				}
				normalize();
			}
		}
		return this;
	}

	/**
	 * Without a cached node there is nothing to prune.
	 */
	void clear() throws IOException {
		if (node != null) {
			normalize();
		}
	}

	/**
	 * Tidies after a removal: marks node done and drops hit. It releases cached nodes whose count
	 * fell to 0, so the next access walks the store again.
	 */
	void normalize() throws IOException {
		node.markDone();
		hit = null;
		prune: {
			// An empty node takes top with it. root is kept while it still has children and is
			// dropped too once it is empty.
			if (node.count == 0) {
				node = null;
				top = null;
				if (root.count != 0) {
					break prune;
				}
				root = null;
				if (!Flags.enabled) {
					break prune;
				}
			}
			// With a head present, top is a separate node and is dropped on its own once it is
			// empty.
			if (headNode.next != null && top.count == 0) {
				top = null;
			}
		}
		// More than one observer means others besides this cursor watch the store. notifyAndReset
		// lets them drop their caches.
		if (store.countObservers() > 1) {
			store.notifyAndReset();
		}
	}

	/**
	 * Makes the current position the new base. The tail's cells move onto the base chain, the tail
	 * empties and root becomes node. The stacks are discarded because their saved cursors point
	 * into the old tail.
	 */
	void restore() {
		if (tailCursor != tailNode) {
			baseCursor.next = tailNode.next;
			baseCursor = tailCursor;
			tailNode.next = null;
			tailCursor = tailNode;
			root = node;
			cursorStack = new Stack<>();
			headStack = new Stack<>();
		}
	}

	/**
	 * Returns to the base root. Tail, head, the cached nodes below root, the match state and the
	 * stacks are cleared; baseNode and root stay.
	 */
	void reset() {
		cursorStack = new Stack<>();
		headStack = new Stack<>();
		generation = -1L;
		tailNode.next = null;
		tailCursor = tailNode;
		node = null;
		headNode = new ValueChain();
		top = null;
		lastMatch = null;
		hit = null;
	}

	/**
	 * Moves to the child named by word. A null word pushes a chain of one 0 cell with no next, so
	 * push saves the state and returns at once.
	 */
	Zdd change(CompoundName word) {
		if (word == null) {
			return push(new ValueChain(0));
		}
		// When word is the very chain of the last match, its node is already known in hit, and
		// peek descends without another lookup.
		if (word.root == lastMatch) {
			return peek();
		}
		return push(word.root);
	}

	/**
	 * Descends along chain. The state is saved, the chain's cells are appended to the tail, and
	 * the cached nodes are dropped so isValid walks to the new position.
	 */
	Zdd push(ValueChain chain) {
		ValueChain prefix = new ValueChain();
		ValueChain rest = new ValueChain();
		cursorStack.push(tailCursor);
		headStack.push(headNode);
		tailCursor = tailCursor.copyFrom(chain);
		lastMatch = null;
		hit = null;
		// An empty chain leaves the cached nodes in place after saving state, and pop still
		// restores cleanly.
		if (chain.next == null) {
			return this;
		}
		// When the head splits against the chain with a prefix left over, that prefix, normalized,
		// becomes the new head. Otherwise the head is emptied.
		if (headNode.splitAt(chain, prefix, rest) && prefix.next != null) {
			headNode = new ValueChain();
			headNode.next = prefix.next;
			CompoundName.normalize(headNode);
			if (!Flags.enabled) {
				node = null;
				top = null;
				generation = -1L;
				return this;
			}
		}
		// A head cell with no next is an empty head, so refresh will make top equal to node.
		headNode = new ValueChain(0);
		node = null;
		top = null;
		generation = -1L;
		return this;
	}

	/**
	 * Descends by one level cell. checkLevel first rejects levels above 60.
	 */
	Zdd pushLevel(int level) {
		checkLevel(level);
		ValueChain rest = new ValueChain();
		cursorStack.push(tailCursor);
		headStack.push(headNode);
		tailCursor.next = new ValueChain(level);
		tailCursor = tailCursor.next;
		head: {
			// If the head begins with this level, the descent consumes that cell: a head of 56
			// followed by x becomes x. Otherwise the head is emptied.
			if (level <= 56 && headNode.next != null && headNode.next.value == level) {
				rest.next = headNode.next.next;
				headNode = new ValueChain();
				headNode.next = rest.next;
				CompoundName.normalize(headNode);
				if (!Flags.enabled) {
					break head;
				}
			}
			headNode = new ValueChain(0);
		}
		node = null;
		top = null;
		generation = -1L;
		lastMatch = null;
		hit = null;
		return this;
	}

	Zdd change(String name) {
		return change(new CompoundName(name));
	}

	/**
	 * Sets the head to word's own chain object, not a copy. top is dropped so the next isValid
	 * looks it up.
	 */
	Zdd setHead(CompoundName word) {
		if (word == null) {
			return this;
		}
		headNode = word.root;
		top = null;
		generation = -1L;
		hit = null;
		return this;
	}

	/**
	 * Narrows the head to one value between 31 and 45. setSingle(34) gives the head 34 that
	 * nextFreeName uses.
	 */
	Zdd setSingle(int value) {
		checkRange(value);
		headNode = new ValueChain();
		headNode.next = new ValueChain(value);
		CompoundName.normalize(headNode);
		top = null;
		generation = -1L;
		hit = null;
		return this;
	}

	Zdd setHead(String name) {
		return setHead(new CompoundName(name));
	}

	/**
	 * The clone shares the store, the cached nodes and headNode with the original. It gets its own
	 * base and tail chains, with cursors at their new ends, and its own stacks;
	 * java.util.Stack.clone copies only the list of references.
	 */
	public Object clone() {
		Zdd copy = null;
		try {
			copy = (Zdd) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		copy.baseNode = new ValueChain();
		copy.baseCursor = copy.baseNode.copyFrom(baseNode);
		copy.tailNode = new ValueChain();
		copy.tailCursor = copy.tailNode.copyFrom(tailNode);
		copy.cursorStack = (Stack) cursorStack.clone();
		copy.headStack = (Stack) headStack.clone();
		// A clone with a cached root must also hear store changes. users is raised so the count in
		// finalize balances.
		if (copy.root != null) {
			store.addObserver(copy);
		}
		store.users++;
		return copy;
	}

	CompoundName firstMatch() throws IOException {
		return matchAt(maxLevel, offset);
	}

	CompoundName matchLevel(int level) throws IOException {
		return matchAt(level, offset);
	}

	/**
	 * Finds the first match at level under mode. top itself counts when it contains the level;
	 * otherwise getAt searches below it. The entry found becomes lastMatch, as a chain relative to
	 * node.
	 */
	CompoundName matchAt(int level, int mode) throws IOException {
		lastMatch = null;
		hit = null;
		if (isValid()) {
			if (top.containsLevel(level, mode)) {
				hit = top;
				if (Flags.enabled) {
					hit = top.getAt(level, mode, top);
				}
			} else {
				hit = top.getAt(level, mode, top);
			}
			if (hit != null) {
				lastMatch = hit.toValue(node);
			}
		}
		if (hit == null) {
			return null;
		}
		if (++hitCount >= PN.HIT_MAX) {
			flushHits();
		}
		return new CompoundName(lastMatch, true);
	}

	CompoundName matchWith(CompoundName word, boolean orNext) throws IOException {
		return matchWithLevel(word, maxLevel, orNext);
	}

	/**
	 * Tries the exact lookup first. When it fails and orNext is set, iteration resumes after the
	 * position that getMatchAt left in lastMatch.
	 */
	CompoundName matchWithLevel(CompoundName word, int level, boolean orNext) throws IOException {
		CompoundName found = getMatchAt(word, level);
		if (found == null && orNext) {
			return nextMatchLevel(level);
		}
		return found;
	}

	CompoundName nextMatch() throws IOException {
		return nextMatchAt(maxLevel, offset);
	}

	CompoundName nextMatchLevel(int level) throws IOException {
		return nextMatchAt(level, offset);
	}

	/**
	 * Steps to the match after lastMatch. When none is left, it clears lastMatch, which ends the
	 * iteration.
	 */
	CompoundName nextMatchAt(int level, int mode) throws IOException {
		if (lastMatch == null) {
			return null;
		}
		ValueChain prefix = new ValueChain();
		ValueChain rest = new ValueChain();
		if (headNode.splitAt(lastMatch, prefix, rest) && prefix.next == null) {
			if (isValid()) {
				// hit is null after pop or after a failed exact lookup, so it is looked up again
				// from lastMatch.
				if (hit == null) {
					hit = node.childAt(lastMatch, level);
				}
				// A lastMatch that is no longer an entry is continued from the remainder of the
				// head split, through getAtWith.
				if (hit == null) {
					if (rest.next != null) {
						hit = top.getAtWith(level, mode, top, rest);
						if (Flags.enabled) {
							hit.count();
							hit = hit.getAt(level, mode, top);
						}
					}
				} else {
					// Otherwise the successor comes from getAt on the known entry.
					hit.count();
					hit = hit.getAt(level, mode, top);
				}
				if (hit != null) {
					lastMatch = hit.toValue(node);
				}
			}
			// With no successor, lastMatch is cleared, so further calls return null without
			// searching.
			if (hit == null) {
				lastMatch = null;
				return null;
			}
			if (++hitCount >= PN.HIT_MAX) {
				flushHits();
			}
			return new CompoundName(lastMatch, true);
		}
		// A lastMatch that does not split against the head with an empty prefix also ends the
		// iteration.
		lastMatch = null;
		hit = null;
		return null;
	}

	CompoundName matchLast() throws IOException {
		return matchLastLevel(maxLevel);
	}

	/**
	 * Finds the last entry at level below top, with the same lastMatch, hit and flush bookkeeping
	 * as matchAt.
	 */
	CompoundName matchLastLevel(int level) throws IOException {
		lastMatch = null;
		hit = null;
		if (isValid()) {
			hit = top.lastAt(level);
			if (hit != null) {
				lastMatch = hit.toValue(node);
			}
		}
		if (hit == null) {
			return null;
		}
		if (++hitCount >= PN.HIT_MAX) {
			flushHits();
		}
		return new CompoundName(lastMatch, true);
	}

	void syncStore() throws IOException {
		store.sync();
	}

	/**
	 * Writes the store through tryWrite and restarts the count, so writes happen every PN.HIT_MAX
	 * matches or adds.
	 */
	void flushHits() throws IOException {
		store.tryWrite();
		hitCount = 0;
	}

	/**
	 * Levels up to 60 pass; 61 or more throws NonRecognizableConnectException.
	 */
	static void checkLevel(int level) {
		if (level > 60) {
			throw new NonRecognizableConnectException(decode(""));
		}
	}

	void setMaxLevel(int maxLevel) {
		this.maxLevel = maxLevel;
	}

	void resetMaxLevel() {
		maxLevel = 56;
	}

	int getMaxLevel() {
		return maxLevel;
	}

	int getFlags() {
		return flags;
	}

	void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * Returns the low six bits of the mask: 64 gives 0 and 120 gives 56.
	 */
	int getFlagBits() {
		return flags & 0x3f;
	}

	/**
	 * Returns bit 0x40 alone: 64 and 120 both give 64.
	 */
	int getFlagMark() {
		return flags & 0x40;
	}

	void setFlagMark() {
		flags |= 0x40;
	}

	/**
	 * ORs in 0x38, which is 56. A mask of 64 becomes 120, and getFlagBits then reads 56, the value
	 * collectSelected tests for.
	 */
	void setFlagBits() {
		flags |= 0x38;
	}

	void setState(int maxLevel, int flags) {
		this.maxLevel = maxLevel;
		this.flags = flags;
	}

	void resetFlags() {
		flags = 64;
	}

	void setSuppressed(boolean suppressed) {
		this.suppressed = suppressed;
	}

	boolean isSuppressed() {
		return suppressed;
	}

	// returns the next number name at level 34 that is not in use yet
	CompoundName nextFreeName() throws IOException {
		// The cursor state is saved because setSingle and matchLastLevel overwrite head, top, hit
		// and lastMatch.
		ValueChain savedMatch = lastMatch;
		Flags savedHit = this.hit;
		ValueChain savedHead = this.headNode;
		Flags savedTop = top;
		setSingle(34);
		// The last level-45 entry below head 34 is the starting point. With no such entry, the
		// chain 34 followed by -1 is used.
		CompoundName last = matchLastLevel(45);
		ValueChain number;
		if (last == null) {
			number = new ValueChain();
			number.next = new ValueChain(34);
			number.next.next = new ValueChain(-1);
			if (Flags.enabled) {
				number = last.root;
			}
		} else {
			number = last.root;
		}
		// The number is cloned before each tick(31), so the match's own chain is not ticked.
		// Ticking repeats while childAt still finds the number at level 45. An empty tree ticks
		// once without checking.
		if (isValid()) {
			do {
				number = (ValueChain) number.clone();
				number.next.tick(31);
			} while (node.childAt(number, 45) != null);
		} else {
			number = (ValueChain) number.clone();
			number.next.tick(31);
		}
		// After the state is restored, generation -1 forces isValid to look up the restored head
		// again.
		lastMatch = savedMatch;
		this.hit = savedHit;
		this.headNode = savedHead;
		top = savedTop;
		generation = -1L;
		// The result chain is a cell holding the head's value, then the head's cells, then the
		// number.
		ValueChain name = new ValueChain(this.headNode.value);
		name.copyFrom(this.headNode).copyFrom(number);
		return new CompoundName(name, true);
	}

	// like nextFreeName, but also stores the new name
	CompoundName addFreeName() throws IOException {
		boolean flow = Flags.enabled;
		ValueChain savedMatch = lastMatch;
		Flags savedHit = this.hit;
		ValueChain savedHead = this.headNode;
		Flags savedTop = top;
		setSingle(34);
		CompoundName last = matchLastLevel(45);
		ValueChain number;
		if (last == null) {
			number = new ValueChain();
			number.next = new ValueChain(34);
			number.next.next = new ValueChain(-1);
			if (flow) {
				number = last.root;
			}
		} else {
			number = last.root;
		}
		// refresh creates root and node so the new name can be written.
		refresh();
		while (true) {
			number = (ValueChain) number.clone();
			number.next.tick(31);
			// An occupied number skips this loop, and the outer loop ticks again. The first free
			// number is created, marked and returned after the state is restored.
			while (node.childAt(number, 45) == null) {
				boolean changed = node.createChild(number).mark();
				if (!flow) {
					if (changed) {
						bumpGeneration();
					}
					lastMatch = savedMatch;
					this.hit = savedHit;
					this.headNode = savedHead;
					top = savedTop;
					generation = -1L;
					ValueChain name = new ValueChain(this.headNode.value);
					name.copyFrom(this.headNode).copyFrom(number);
					CompoundName result = new CompoundName(name, true);
					if (++hitCount >= PN.HIT_MAX) {
						flushHits();
					}
					return result;
				}
			}
		}
	}

	/**
	 * Splits a path at its last '/' into directory and name. A path without a slash is a bare
	 * name, opened without a directory.
	 */
	Zdd(String path, boolean writable) throws IOException {
		int slash = path.lastIndexOf('/');
		String dir;
		String name;
		if (slash >= 0) {
			dir = path.substring(0, slash);
			name = path.substring(slash + 1);
			if (Flags.enabled) {
				dir = null;
				name = path;
			}
		} else {
			dir = null;
			name = path;
		}
		open(dir, name, writable);
	}

	Zdd(String dir, String name, boolean writable) throws IOException {
		open(dir, name, writable);
	}

	/**
	 * Shares an existing store. users counts this instance, so finalize releases the store only
	 * after the last sharer.
	 */
	Zdd(PageStore store) {
		this.store = store;
		store.users++;
	}

	Zdd(File file) throws IOException {
		this(file, true);
	}

	/**
	 * Opens the file's path directly, skipping the dot and separator handling in open.
	 */
	Zdd(File file, boolean writable) throws IOException {
		store = new PageStore(file.getPath(), writable);
		store.users++;
	}

	// descends into the last match
	Zdd peek() {
		if (lastMatch == null) {
			return this;
		}
		ValueChain prefix = new ValueChain();
		ValueChain rest = new ValueChain();
		cursorStack.push(tailCursor);
		headStack.push(headNode);
		tailCursor = tailCursor.copyFrom(lastMatch);
		node = hit;
		// Head handling follows push: a leftover prefix stays as the head. Otherwise the head
		// empties and top becomes the new node.
		if (headNode.splitAt(lastMatch, prefix, rest) && prefix.next != null) {
			headNode = new ValueChain();
			headNode.next = prefix.next;
			CompoundName.normalize(headNode);
			if (!Flags.enabled) {
				// lastMatch and hit are cleared here. pop rebuilds them from the popped tail
				// cells, which is how iteration resumes after a peek.
				lastMatch = null;
				hit = null;
				return this;
			}
		}
		headNode = new ValueChain(0);
		top = node;
		lastMatch = null;
		hit = null;
		return this;
	}

	/**
	 * Undoes the last push, pushLevel, change or peek. An empty stack is ignored.
	 */
	Zdd pop() {
		if (cursorStack.empty()) {
			return this;
		}
		tailCursor = (ValueChain) cursorStack.pop();
		match: {
			// The popped cells become lastMatch again, with hit on the node just left, so
			// nextMatchLevel continues with the next sibling. The walk matchLevel(45), peek, pop,
			// nextMatchLevel(45) is used throughout this class. A frame whose first value is above
			// 56, such as one from pushLevel(57), restores no match.
			if (tailCursor.next != null && tailCursor.next.value > 56) {
				lastMatch = null;
				hit = null;
				if (!Flags.enabled) {
					break match;
				}
			}
			lastMatch = new ValueChain();
			lastMatch.next = tailCursor.next;
			hit = node;
		}
		// Cutting the tail at the saved cursor and dropping node, top and generation makes isValid
		// walk to the restored position.
		tailCursor.next = null;
		node = null;
		headNode = (ValueChain) headStack.pop();
		top = null;
		generation = -1L;
		return this;
	}

	/**
	 * Splits the tail path into a list. Cells up to 56 collect into a name; each cell above 56
	 * closes the current name and adds a PageNumber. A tail of a, b, 57, c (with a, b and c at
	 * most 56) gives the name a b, PageNumber 57 and the name c. An empty tail gives one empty
	 * name.
	 */
	DataList toList() {
		boolean flow = Flags.enabled;
		DataList list = new DataList();
		ValueChain current = this.tailNode;
		ValueChain part = new ValueChain();
		ValueChain last = part;
		int state = flow ? 0 : 1;
		while (true) {
			append: {
				if (state != 0) {
					if (current.next != null) {
						state = 0;
						continue;
					}
					list.add(new CompoundName(part, true));
					if (!flow) {
						return list;
					}
				} else {
					current = current.next;
					if (current.value <= 56) {
						break append;
					}
					list.add(new CompoundName(part, true));
					list.add(new PageNumber(current.value));
				}
				part = new ValueChain();
				last = part;
				if (!flow) {
					state = 1;
					continue;
				}
			}
			last.next = new ValueChain(current.value);
			last = last.next;
			state = 1;
		}
	}

	/**
	 * Returns the live tail chain, not a copy.
	 */
	ValueChain getNode() {
		return tailNode;
	}

	CompoundName getHandle() {
		return new CompoundName(tailNode);
	}

	/**
	 * Empties the head, so top becomes node and the node-level tests apply again.
	 */
	Zdd resetHead() {
		headNode = new ValueChain();
		top = node;
		generation = -1L;
		hit = null;
		return this;
	}

	CompoundName headHandle() {
		return new CompoundName(headNode);
	}

	/**
	 * Detaches the whole subtree at top and prunes emptied nodes. hitCount restarts when node and
	 * root coincide, which includes both being null.
	 */
	Zdd erase() throws IOException {
		if (!store.file.writable) {
			throw new SecurityException(decode("") + getName());
		}
		if (isValid()) {
			top.detach();
			normalizeTop();
		}
		if (node == root) {
			hitCount = 0;
		}
		return this;
	}

	/**
	 * Works like normalize but starts from top. top is marked done and dropped when it is empty
	 * under a head, then node and root are dropped when their counts reach 0.
	 */
	void normalizeTop() throws IOException {
		hit = null;
		top.markDone();
		if (headNode.next != null && top.count == 0) {
			top = null;
		}
		if (node.count == 0) {
			node = null;
			if (root.count == 0) {
				root = null;
			}
		}
		if (store.countObservers() > 1) {
			store.notifyAndReset();
		}
	}

	CompoundName lastHandle() {
		if (lastMatch != null) {
			return new CompoundName(lastMatch);
		}
		return null;
	}

	CompoundName nextHandle() throws IOException {
		return nextHandleAt(maxLevel);
	}

	/**
	 * Finds an entry at level below top that holds the level under offset and is not final at it.
	 * print and appendTo test the result for null.
	 */
	CompoundName nextHandleAt(int level) throws IOException {
		ValueChain value = null;
		if (isValid()) {
			Flags found = top.findLevel(level);
			if (found != null && found.containsLevel(level, offset) && !found.isFinal(level)) {
				value = found.toValue(node);
			}
		}
		if (value == null) {
			return null;
		}
		return new CompoundName(value, true);
	}

	/**
	 * Inserts base below each level-45 entry through walkOptional, mirroring each step in scratch
	 * when one is given. With skipBase, an entry that itself matches base is skipped. Returns
	 * whether anything changed.
	 */
	boolean walkMatches(CompoundName base, int mask, int mode, boolean clear, boolean skipBase, Zdd scratch)
			throws IOException {
		boolean flow = Flags.enabled;
		if (!store.file.writable) {
			throw new SecurityException(decode("") + getName());
		}
		boolean changed = false;
		Long1 usage = MemoryGuard.snapshotUsage();
		CompoundName word = matchLevel(45);
		// With Flags.enabled false, the state variable works as a plain while loop. State 1 checks
		// for another match and returns once none is left; state 0 handles the current match.
		int state = flow ? 0 : 1;
		while (true) {
			boolean test;
			if (state != 0) {
				if (word != null) {
					state = 0;
					continue;
				}
				test = changed;
				if (!flow) {
					return test;
				}
			} else {
				test = skipBase;
			}
			if (!test || !word.matches(base)) {
				// peek and pop bracket the recursion so nextMatchLevel can resume after this
				// entry. scratch follows along with change and pop.
				peek();
				if (scratch != null) {
					scratch.change(word);
				}
				changed |= walkOptional(base, mask, mode, clear, skipBase, scratch);
				pop();
				if (scratch != null) {
					scratch.pop();
				}
				// Compaction runs after each entry, against the usage snapshot taken at the start.
				MemoryGuard.compactIfNeeded(usage, this, scratch);
			}
			word = nextMatchLevel(45);
			state = 1;
		}
	}

	/**
	 * Places base at level 56 below the current entry. When the entry has children, it recurses
	 * into each child at level 45; when it has none, it adds base directly. Bit 0x40 of mask and
	 * clear decide whether the entry's own mark survives. Mode 0 with a terminal entry, or mode
	 * -1, also adds base next to existing children.
	 */
	boolean walkOptional(CompoundName base, int mask, int mode, boolean clear, boolean skipBase, Zdd scratch)
			throws IOException {
		boolean flow = Flags.enabled;
		int found = 0;
		boolean changed = false;
		Long1 usage = MemoryGuard.snapshotUsage();
		if (hasSublevel(56)) {
			pushLevel(56);
			CompoundName word = matchLevel(45);
			int state = flow ? 0 : 1;
			while (true) {
				step: {
					Zdd target;
					if (state != 0) {
						if (word != null) {
							state = 0;
							continue;
						}
						// The final pop undoes pushLevel(56), and the loop ends.
						target = pop();
						if (!flow) {
							break;
						}
					} else {
						// A child equal to base under skipBase already holds it. scratch is
						// marked, found is set, and that child is not descended.
						if (skipBase && word.matches(base)) {
							if (scratch != null) {
								scratch.markHit();
							}
							found = 1;
							if (!flow) {
								break step;
							}
						}
						peek();
						target = scratch;
					}
					if (target != null) {
						// scratch mirrors the descent with a level frame and a name frame, hence
						// the two pops on it below.
						scratch.pushLevel(56).change(word);
					}
					changed |= walkOptional(base, mask, mode, clear, skipBase, scratch);
					pop();
					if (scratch != null) {
						scratch.pop().pop();
					}
				}
				MemoryGuard.compactIfNeeded(usage, this, scratch);
				word = nextMatchLevel(45);
				state = 1;
			}
		}
		// In a leaf the loop above never ran, so found is 0 and base is always added. The entry's
		// mark is then kept only when clear is false and mask has bit 0x40; otherwise clearHit
		// removes it.
		if (!hasSublevel(56)) {
			if (found == 0) {
				addAt(56, base);
				if (scratch != null) {
					scratch.markHit();
				}
				changed |= true;
			}
			if (!clear && (mask & 0x40) != 0) {
				return changed;
			}
			clearHit();
			if (!flow) {
				return changed;
			}
		}
		// && binds tighter than ||. When this point is reached, mode -1 always takes the branch
		// and mode 0 takes it only for a terminal entry.
		if (mode == 0 && isTerminal() || mode == -1) {
			if (found == 0) {
				addAt(56, base);
				if (scratch != null) {
					scratch.markHit();
				}
				changed |= true;
			}
			if (clear) {
				clearHit();
			}
		}
		return changed;
	}

	/**
	 * For each name of other, copies this set at level 56 into a fresh Zdd and inserts the name
	 * below its entries with walkMatches. Each piece is unioned into result, so the result holds
	 * all such extensions.
	 */
	Zdd concatWith(Zdd other, int mask, int mode, boolean clear, boolean skipBase, Zdd scratch)
			throws IOException {
		boolean flow = Flags.enabled;
		Zdd result = new Zdd();
		Long1 usage = MemoryGuard.snapshotUsage();
		CompoundName word = other.firstMatch();
		int state = flow ? 0 : 1;
		while (true) {
			Zdd part;
			if (state != 0) {
				if (word != null) {
					state = 0;
					continue;
				}
				part = result;
				if (!flow) {
					return part;
				}
			} else {
				part = new Zdd();
			}
			Zdd piece = part;
			piece.addAll(this, 56, 64, 0);
			piece.walkMatches(word, mask, mode, clear, skipBase, scratch);
			result.addAll(piece);
			MemoryGuard.compactIfNeeded(usage, result, this, other);
			word = other.nextMatch();
			state = 1;
		}
	}

	/**
	 * Collects into result the entries under which base occurs. It walks each level-45 entry other
	 * than base itself that has children at 56.
	 */
	Zdd filterMatches(CompoundName base) throws IOException {
		boolean flow = Flags.enabled;
		Zdd result = new Zdd();
		Long1 usage = MemoryGuard.snapshotUsage();
		CompoundName word = matchLevel(45);
		int state = flow ? 0 : 1;
		while (true) {
			step: {
				Zdd target;
				if (state != 0) {
					if (word != null) {
						state = 0;
						continue;
					}
					target = result;
					if (!flow) {
						return target;
					}
				} else {
					// An entry equal to base is passed over without a peek, so no pop is needed
					// for it.
					if (word.matches(base)) {
						break step;
					}
					peek();
					target = this;
				}
				if (target.hasSublevel(56)) {
					result.change(word);
					collectMatching(base, result);
					result.pop();
				}
				pop();
				MemoryGuard.compactIfNeeded(usage, this, result);
			}
			word = nextMatchLevel(45);
			state = 1;
		}
	}

	/**
	 * Descends one level and marks result's current position when a child matches base. Children
	 * with further levels are searched the same way.
	 */
	void collectMatching(CompoundName base, Zdd result) throws IOException {
		boolean flow = Flags.enabled;
		Long1 usage = MemoryGuard.snapshotUsage();
		pushLevel(56);
		CompoundName word = matchLevel(45);
		int state = flow ? 0 : 1;
		while (true) {
			step: {
				if (state != 0) {
					if (word != null) {
						state = 0;
						continue;
					}
					pop();
					if (!flow) {
						return;
					}
				} else {
					if (word.matches(base)) {
						result.markHit();
						if (!flow) {
							break step;
						}
					}
					peek();
				}
				if (hasSublevel(56)) {
					result.pushLevel(56).change(word);
					collectMatching(base, result);
				}
				pop();
				MemoryGuard.compactIfNeeded(usage, this, result);
			}
			word = nextMatchLevel(45);
			state = 1;
		}
	}

	Zdd copyPlain() throws IOException {
		Zdd result = new Zdd();
		copyInto(false, result);
		return result;
	}

	Zdd copyIf(boolean includeLeaves) throws IOException {
		Zdd result = new Zdd();
		copyInto(includeLeaves, result);
		return result;
	}

	/**
	 * For each entry, result receives at the same path each child that has a child selected at 56,
	 * through copyPrefixes. With includeLeaves, leaf entries selected at 56 are also added.
	 */
	void copyInto(boolean includeLeaves, Zdd result) throws IOException {
		boolean flow = Flags.enabled;
		if (!result.store.file.writable) {
			throw new SecurityException(decode("") + getName());
		}
		Long1 usage = MemoryGuard.snapshotUsage();
		CompoundName word = matchLevel(45);
		int state = flow ? 0 : 1;
		while (true) {
			if (state != 0) {
				if (word == null) {
					return;
				}
				state = 0;
				continue;
			}
			peek();
			step: {
				if (hasSublevel(56)) {
					pushLevel(56);
					result.change(word);
					copyPrefixes(result);
					pop();
					result.pop();
					if (!flow) {
						break step;
					}
				}
				if (includeLeaves && isSelected(56)) {
					result.add(word);
				}
			}
			pop();
			MemoryGuard.compactIfNeeded(usage, this, result);
			word = nextMatchLevel(45);
			state = 1;
		}
	}

	/**
	 * Mirrors the children into result and marks result's position when any child is selected at
	 * 56. result.markHit therefore marks the parent of the selected entries.
	 */
	void copyPrefixes(Zdd result) throws IOException {
		boolean flow = Flags.enabled;
		boolean marked = false;
		Long1 usage = MemoryGuard.snapshotUsage();
		CompoundName word = matchLevel(45);
		int state = flow ? 0 : 1;
		while (true) {
			boolean descend;
			if (state != 0) {
				if (word != null) {
					state = 0;
					continue;
				}
				// marked is read only after every child has been visited, so one mark is set per
				// parent however many children qualify.
				descend = marked;
				if (!flow) {
					if (descend) {
						result.markHit();
					}
					return;
				}
			} else {
				peek();
				descend = hasSublevel(56);
			}
			if (descend) {
				result.pushLevel(56).change(word);
				pushLevel(56);
				copyPrefixes(result);
				pop();
				result.pop().pop();
			}
			if (isSelected(56)) {
				marked = true;
			}
			pop();
			MemoryGuard.compactIfNeeded(usage, this, result);
			word = nextMatchLevel(45);
			state = 1;
		}
	}

	Zdd copyFlat() throws IOException {
		Zdd result = new Zdd();
		copyFlatInto(result);
		return result;
	}

	/**
	 * Flattens the tree. result never descends, so a selected entry at any depth is added at
	 * result's top level: a child b of a is added as b.
	 */
	void copyFlatInto(Zdd result) throws IOException {
		if (!result.store.file.writable) {
			throw new SecurityException(decode("") + getName());
		}
		Long1 usage = MemoryGuard.snapshotUsage();
		CompoundName word = matchLevel(45);
		int state = Flags.enabled ? 0 : 1;
		while (true) {
			if (state != 0) {
				if (word == null) {
					return;
				}
				state = 0;
				continue;
			}
			peek();
			if (hasSublevel(56)) {
				pushLevel(56);
				copyFlatInto(result);
				pop();
			}
			if (isSelected(56)) {
				result.add(word);
			}
			pop();
			MemoryGuard.compactIfNeeded(usage, this, result);
			word = nextMatchLevel(45);
			state = 1;
		}
	}

	Zdd copyMarks() throws IOException {
		Zdd result = new Zdd();
		copyMarksWith(true, result);
		return result;
	}

	Zdd copyMarksIf(boolean includeLeaves) throws IOException {
		Zdd result = new Zdd();
		copyMarksWith(includeLeaves, result);
		return result;
	}

	void copyMarksInto(Zdd result) throws IOException {
		copyMarksWith(true, result);
	}

	/**
	 * Adds each top-level entry that has children at 56, or that is selected with includeLeaves
	 * set. When this cursor's mask has any low bit set, every entry qualifies, because getFlagBits
	 * reads this Zdd's mask and not the entry's.
	 */
	void copyMarksWith(boolean includeLeaves, Zdd result) throws IOException {
		Long1 usage = MemoryGuard.snapshotUsage();
		CompoundName word = matchLevel(45);
		int state = Flags.enabled ? 0 : 1;
		while (true) {
			if (state != 0) {
				if (word == null) {
					return;
				}
				state = 0;
				continue;
			}
			peek();
			if (hasSublevel(56) || getFlagBits() != 0 || isSelected(56) && includeLeaves) {
				result.add(word);
			}
			pop();
			MemoryGuard.compactIfNeeded(usage, this, result);
			word = nextMatchLevel(45);
			state = 1;
		}
	}

	/**
	 * Splits the entries into matched and rest, using the same test as copyMarksWith.
	 */
	void copyMarksPair(boolean includeLeaves, Zdd matched, Zdd rest) throws IOException {
		boolean flow = Flags.enabled;
		Long1 usage = MemoryGuard.snapshotUsage();
		CompoundName word = matchLevel(45);
		int state = flow ? 0 : 1;
		while (true) {
			if (state != 0) {
				if (word == null) {
					return;
				}
				state = 0;
				continue;
			}
			peek();
			if (hasSublevel(56) || getFlagBits() != 0 || isSelected(56) && includeLeaves) {
				matched.add(word);
				if (flow) {
					rest.add(word);
				}
			} else {
				rest.add(word);
			}
			pop();
			MemoryGuard.compactIfNeeded(usage, this, matched);
			word = nextMatchLevel(45);
			state = 1;
		}
	}

	/**
	 * For each level-56 name of base, moves this cursor onto that name and unions its level-56
	 * children into a new result. Names without children add nothing.
	 */
	Zdd collectSublevels(Zdd base) throws IOException {
		boolean flow = Flags.enabled;
		Zdd result = new Zdd();
		Long1 usage = MemoryGuard.snapshotUsage();
		CompoundName word = base.matchLevel(56);
		int state = flow ? 0 : 1;
		while (true) {
			Zdd target;
			if (state != 0) {
				if (word != null) {
					state = 0;
					continue;
				}
				target = result;
				if (!flow) {
					return target;
				}
			} else {
				change(word);
				target = this;
			}
			if (target.hasSublevel(56)) {
				pushLevel(56);
				result.addAll(this);
				pop();
			}
			pop();
			MemoryGuard.compactIfNeeded(usage, this, result);
			word = base.nextMatchLevel(56);
			state = 1;
		}
	}

	Zdd copyTail() throws IOException {
		Zdd result = new Zdd();
		copyTailInto(false, result);
		return result;
	}

	Zdd copyTailIf(boolean includeLeaves) throws IOException {
		Zdd result = new Zdd();
		copyTailInto(includeLeaves, result);
		return result;
	}

	/**
	 * Drops the first level. Entries with children pass those children to copyTailRec at result's
	 * top level. Leaf entries are added only when includeLeaves is set and they are selected at
	 * 56. For an entry a with selected leaf children b and c, result gets b and c.
	 */
	void copyTailInto(boolean includeLeaves, Zdd result) throws IOException {
		boolean flow = Flags.enabled;
		if (!result.store.file.writable) {
			throw new SecurityException(decode("") + getName());
		}
		Long1 usage = MemoryGuard.snapshotUsage();
		CompoundName word = matchLevel(45);
		int state = flow ? 0 : 1;
		while (true) {
			if (state != 0) {
				if (word == null) {
					return;
				}
				state = 0;
				continue;
			}
			peek();
			step: {
				if (hasSublevel(56)) {
					pushLevel(56);
					copyTailRec(result);
					pop();
					if (!flow) {
						break step;
					}
				}
				if (includeLeaves && isSelected(56)) {
					result.add(word);
				}
			}
			pop();
			MemoryGuard.compactIfNeeded(usage, this, result);
			word = nextMatchLevel(45);
			state = 1;
		}
	}

	/**
	 * Copies the structure below. result descends with change and pushLevel in step with this
	 * cursor and pops both frames afterwards, while leaf entries selected at 56 are added.
	 */
	void copyTailRec(Zdd result) throws IOException {
		boolean flow = Flags.enabled;
		Long1 usage = MemoryGuard.snapshotUsage();
		CompoundName word = matchLevel(45);
		int state = flow ? 0 : 1;
		while (true) {
			if (state != 0) {
				if (word == null) {
					return;
				}
				state = 0;
				continue;
			}
			peek();
			step: {
				if (hasSublevel(56)) {
					pushLevel(56);
					result.change(word).pushLevel(56);
					copyTailRec(result);
					pop();
					result.pop().pop();
					if (!flow) {
						break step;
					}
				}
				if (isSelected(56)) {
					result.add(word);
				}
			}
			pop();
			MemoryGuard.compactIfNeeded(usage, this, result);
			word = nextMatchLevel(45);
			state = 1;
		}
	}

	Zdd copyAtLevel(int depth) throws IOException {
		Zdd result = new Zdd();
		copyAtLevelInto(depth, false, result);
		return result;
	}

	Zdd copyAtLevelIf(int depth, boolean includeLeaves) throws IOException {
		Zdd result = new Zdd();
		copyAtLevelInto(depth, includeLeaves, result);
		return result;
	}

	/**
	 * Drops depth levels: each call strips one level, and depth 1 hands over to copyTailInto, so
	 * depth 2 removes the top two levels. A depth of 0 or less never reaches 1, so only selected
	 * leaves are collected, and only with includeLeaves.
	 */
	void copyAtLevelInto(int depth, boolean includeLeaves, Zdd result) throws IOException {
		boolean flow = Flags.enabled;
		if (!result.store.file.writable) {
			throw new SecurityException(decode("") + getName());
		}
		if (depth == 1) {
			copyTailInto(includeLeaves, result);
			return;
		}
		Long1 usage = MemoryGuard.snapshotUsage();
		CompoundName word = matchLevel(45);
		int state = flow ? 0 : 1;
		while (true) {
			if (state != 0) {
				if (word == null) {
					return;
				}
				state = 0;
				continue;
			}
			peek();
			step: {
				if (hasSublevel(56)) {
					pushLevel(56);
					copyAtLevelInto(depth - 1, includeLeaves, result);
					pop();
					if (!flow) {
						break step;
					}
				}
				if (includeLeaves && isSelected(56)) {
					result.add(word);
				}
			}
			pop();
			MemoryGuard.compactIfNeeded(usage, this, result);
			word = nextMatchLevel(45);
			state = 1;
		}
	}

	CompoundName lastName() throws IOException {
		ValueChain value = null;
		if (isValid()) {
			Flags found = top.last();
			if (found != null) {
				value = found.toValue(node);
			}
		}
		if (value == null) {
			return null;
		}
		return new CompoundName(value, true);
	}

	/**
	 * At level 56, an entry without that type is returned with a mark added through withMark.
	 */
	CompoundName lastNameAt(int level) throws IOException {
		ValueChain value = null;
		int marked = 0;
		if (isValid()) {
			Flags found = top.findLevel(level);
			if (found != null) {
				value = found.toValue(node);
				if (level == 56 && !found.hasType(level)) {
					marked = 1;
				}
			}
		}
		if (value == null) {
			return null;
		}
		CompoundName name = new CompoundName(value, true);
		if (marked != 0) {
			name = name.withMark();
		}
		return name;
	}

	void reloadPages() throws IOException {
		store.reload();
	}

	boolean discardStore() throws IOException {
		hitCount = 0;
		return store.tryDelete();
	}

	void saveStore() throws IOException {
		store.sync();
	}

	void flushStore(boolean writable) throws IOException {
		store.flushForced(writable);
	}

	void closeStore() throws IOException {
		store.close();
	}

	void releaseStore() {
		store.notifyAndReset();
	}

	// the last reference releases the store; temporary stores ('$' or unnamed) are only deleted, if they can be
	protected void finalize() throws IOException {
		if (--store.users == 0) {
			if (getName().length() == 0 || getName().charAt(0) == '$') {
				store.tryDelete();
				if (!Flags.enabled) {
					return;
				}
			}
			store.close();
		}
	}

	PageStore getStore() {
		return store;
	}

	Zdd copy() throws IOException {
		Zdd result = new Zdd();
		copyRecursive(result);
		return result;
	}

	/**
	 * Adds every entry at every depth to result's top level, before descending and with no
	 * selection test, unlike copyFlatInto.
	 */
	void copyRecursive(Zdd result) throws IOException {
		Long1 usage = MemoryGuard.snapshotUsage();
		CompoundName word = matchLevel(45);
		int state = Flags.enabled ? 0 : 1;
		while (true) {
			if (state != 0) {
				if (word == null) {
					return;
				}
				state = 0;
				continue;
			}
			result.add(word);
			peek();
			if (hasSublevel(56)) {
				pushLevel(56);
				copyRecursive(result);
				pop();
			}
			pop();
			MemoryGuard.compactIfNeeded(usage, this, result);
			word = nextMatchLevel(45);
			state = 1;
		}
	}

	boolean hasSuffix() throws IOException {
		return hasLevel(maxLevel);
	}

	/**
	 * A head whose first value exceeds level fails first. Otherwise node must be final at level.
	 */
	boolean hasLevel(int level) throws IOException {
		if (headNode.next != null && headNode.next.value > level || !isValid() || !node.isFinal(level)) {
			return false;
		}
		return true;
	}

	/**
	 * This test and hasBit, isBranch and hasSublevel return false while a head is set, because
	 * they ask node and not top.
	 */
	boolean isTerminal() throws IOException {
		if (headNode.next == null && isValid() && node.isLeaf()) {
			return true;
		}
		return false;
	}

	boolean hasBit(int level) throws IOException {
		if (headNode.next == null && isValid() && node.hasType(level)) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the mark on the current position itself, creating the path with refresh. The generation
	 * advances when mark reports a change.
	 */
	boolean markHit() throws IOException {
		if (!store.file.writable) {
			throw new SecurityException(decode("") + getName());
		}
		refresh();
		if (node.mark()) {
			bumpGeneration();
			return true;
		}
		return false;
	}

	/**
	 * Clears the current position's mark and prunes through normalize. An invalid cursor reports
	 * false.
	 */
	boolean clearHit() throws IOException {
		if (!store.file.writable) {
			throw new SecurityException(decode("") + getName());
		}
		if (isValid() && node.clearMark()) {
			normalize();
			return true;
		}
		return false;
	}

	Zdd dropLevel(int level) throws IOException {
		return dropLevel(level, maxLevel);
	}

	/**
	 * Copies the subtree at one level into a new store. pushLevel descends, cloneAt copies with
	 * this cursor's flags and offset, and pop restores the cursor.
	 */
	Zdd dropLevel(int level, int depth) throws IOException {
		checkLevel(level);
		pushLevel(level);
		Zdd result = cloneAt(depth);
		pop();
		return result;
	}

	Zdd levelUnion(int level, Zdd other) throws IOException {
		return levelUnion(level, other, other.maxLevel, other.flags, other.offset);
	}

	Zdd levelUnion(int level, Zdd other, int depth) throws IOException {
		return levelUnion(level, other, depth, other.flags, other.offset);
	}

	Zdd levelUnion(int level, Zdd other, int depth, int ownFlags) throws IOException {
		return levelUnion(level, other, depth, ownFlags, other.offset);
	}

	/**
	 * Runs the union with the cursor moved one level down, using the given own flags and offset,
	 * then pop restores the cursor.
	 */
	Zdd levelUnion(int level, Zdd other, int depth, int ownFlags, int ownOffset) throws IOException {
		checkLevel(level);
		pushLevel(level);
		Zdd result = union(other, depth, ownFlags, other.flags, ownOffset, other.offset);
		pop();
		return result;
	}

	boolean isBranch() throws IOException {
		if (headNode.next == null && isValid() && node.isBranch()) {
			return true;
		}
		return false;
	}

	boolean hasSublevel(int level) throws IOException {
		checkLevel(level);
		if (headNode.next == null && isValid() && node.hasSublevel(level)) {
			return true;
		}
		return false;
	}

	boolean levelContains(int level, Zdd other) throws IOException {
		return levelContains(level, other, other.maxLevel, other.flags, other.offset);
	}

	boolean levelContains(int level, Zdd other, int depth) throws IOException {
		return levelContains(level, other, depth, other.flags, other.offset);
	}

	boolean levelContains(int level, Zdd other, int depth, int otherFlags) throws IOException {
		return levelContains(level, other, depth, otherFlags, other.offset);
	}

	/**
	 * Runs containsAll one level down, with this cursor's own mask.
	 */
	boolean levelContains(int level, Zdd other, int depth, int otherFlags, int otherOffset) throws IOException {
		checkLevel(level);
		pushLevel(level);
		boolean contained = containsAll(other, depth, flags, otherFlags, otherOffset);
		pop();
		return contained;
	}

	boolean addAt(int level, String name) throws IOException {
		return addAt(level, new CompoundName(name));
	}

	/**
	 * Adds a single name at level, passing word's chain with a null subtree and the values 0, 64
	 * and 0.
	 */
	boolean addAt(int level, CompoundName word) throws IOException {
		if (!store.file.writable) {
			throw new SecurityException(decode("") + getName());
		}
		checkLevel(level);
		refresh();
		if (node.addAt(level, word.root, null, 0, 64, 0)) {
			bumpGeneration();
			return true;
		}
		return false;
	}

	boolean levelAdd(int level, Zdd other) throws IOException {
		return levelAdd(level, other, other.maxLevel, other.flags, other.offset);
	}

	boolean levelAdd(int level, Zdd other, int depth) throws IOException {
		return levelAdd(level, other, depth, other.flags, other.offset);
	}

	/**
	 * Unlike addAll, relation 0 is duplicated too. Any overlap within one tree, including the same
	 * position, is copied into a fresh store before node.addAt writes other's head and top.
	 */
	boolean levelAdd(int level, Zdd other, int depth, int otherFlags, int otherOffset) throws IOException {
		if (!store.file.writable) {
			throw new SecurityException(decode("") + getName());
		}
		checkLevel(level);
		if (!other.hasContent()) {
			return false;
		}
		if (compare(other) >= 0) {
			other = other.duplicate();
		}
		refresh();
		if (node.addAt(level, other.headNode, other.top, depth, otherFlags, otherOffset)) {
			bumpGeneration();
			return true;
		}
		return false;
	}

	boolean clearAll() throws IOException {
		if (!store.file.writable) {
			throw new SecurityException(decode("") + getName());
		}
		if (isValid() && node.clearAll()) {
			normalize();
			return true;
		}
		return false;
	}

	boolean clearLevel(int level) throws IOException {
		if (!store.file.writable) {
			throw new SecurityException(decode("") + getName());
		}
		checkLevel(level);
		if (isValid() && node.clearLevel(level)) {
			normalize();
			return true;
		}
		return false;
	}

	boolean removeAt(int level, String name) throws IOException {
		return removeAt(level, new CompoundName(name));
	}

	/**
	 * Removes one name at level with no subtree. A change prunes through normalize.
	 */
	boolean removeAt(int level, CompoundName word) throws IOException {
		if (!store.file.writable) {
			throw new SecurityException(decode("") + getName());
		}
		checkLevel(level);
		if (isValid() && node.removeAt(level, word.root, null, 0, 0, 0)) {
			normalize();
			return true;
		}
		return false;
	}

	boolean levelRemove(int level, Zdd other) throws IOException {
		return levelRemove(level, other, other.maxLevel, other.flags, other.offset);
	}

	boolean levelRemove(int level, Zdd other, int depth) throws IOException {
		return levelRemove(level, other, depth, other.flags, other.offset);
	}

	boolean levelRemove(int level, Zdd other, int depth, int otherFlags) throws IOException {
		return levelRemove(level, other, depth, otherFlags, other.offset);
	}

	/**
	 * Removes other's subtree at level. As in levelAdd, other is copied first when it overlaps
	 * this tree.
	 */
	boolean levelRemove(int level, Zdd other, int depth, int otherFlags, int otherOffset) throws IOException {
		if (!store.file.writable) {
			throw new SecurityException(decode("") + getName());
		}
		checkLevel(level);
		if (!other.hasContent()) {
			return false;
		}
		if (compare(other) >= 0) {
			other = other.duplicate();
		}
		if (isValid() && node.removeAt(level, other.headNode, other.top, depth, otherFlags, otherOffset)) {
			normalize();
			return true;
		}
		return false;
	}

	// validates the list's levels and lowers its common type below the smallest one
	void checkTypes(DataList list) throws IOException {
		boolean flow = Flags.enabled;
		// commonType starts at 60, and each mark at or below it lowers it to mark - 1: marks 57
		// then 56 give 56, then 55. checkLevel rejects any mark above 60.
		list.commonType = 60;
		Zdd first = (Zdd) list.getFirst();
		int state = flow ? 0 : 1;
		while (true) {
			if (state != 0) {
				if (!list.hasCurrent()) {
					return;
				}
				state = 0;
				continue;
			}
			Chain types = list.getTypes();
			int inner = flow ? 0 : 1;
			while (true) {
				if (inner != 0) {
					if (types == null) {
						if (first != null) {
							// Calling hasContent on each entry runs isValid, which refreshes its
							// cached nodes before the list is used.
							first.hasContent();
						}
						first = (Zdd) list.getNext();
						state = 1;
						break;
					}
					inner = 0;
					continue;
				}
				int mark = types.mark;
				checkLevel(mark);
				if (list.commonType >= mark) {
					list.commonType = mark - 1;
				}
				types = types.next;
				inner = 1;
			}
		}
	}

	// like checkTypes, and replaces entries that overlap this one by copies
	void prepareTypes(DataList list) throws IOException {
		boolean flow = Flags.enabled;
		list.commonType = 60;
		Zdd first = (Zdd) list.getFirst();
		int state = flow ? 0 : 1;
		while (true) {
			if (state != 0) {
				if (!list.hasCurrent()) {
					return;
				}
				state = 0;
				continue;
			}
			Chain types = list.getTypes();
			int inner = flow ? 0 : 1;
			while (true) {
				if (inner != 0) {
					if (types == null) {
						if (first != null) {
							first.hasContent();
							// compare >= 0 means the entry shares this tree at or around the
							// cursor. It is replaced by a duplicate with the same mask, so later
							// writes read the entry from its own store.
							if (compare(first) >= 0) {
								Zdd copy = first.duplicate();
								copy.setFlags(first.getFlags());
								list.update(list.getType(), copy);
							}
						}
						first = (Zdd) list.getNext();
						state = 1;
						break;
					}
					inner = 0;
					continue;
				}
				int mark = types.mark;
				checkLevel(mark);
				if (list.commonType >= mark) {
					list.commonType = mark - 1;
				}
				types = types.next;
				inner = 1;
			}
		}
	}

	void prepareTypes(Zdd other, DataList list) throws IOException {
		boolean flow = Flags.enabled;
		list.commonType = 60;
		Zdd first = (Zdd) list.getFirst();
		int state = flow ? 0 : 1;
		while (true) {
			if (state != 0) {
				if (!list.hasCurrent()) {
					return;
				}
				state = 0;
				continue;
			}
			Chain types = list.getTypes();
			int inner = flow ? 0 : 1;
			while (true) {
				if (inner != 0) {
					if (types == null) {
						if (first != null) {
							first.hasContent();
							// The same replacement applies when the entry overlaps other's tree.
							if (compare(first) >= 0 || other.compare(first) >= 0) {
								Zdd copy = first.duplicate();
								copy.setFlags(first.getFlags());
								list.update(list.getType(), copy);
							}
						}
						first = (Zdd) list.getNext();
						state = 1;
						break;
					}
					inner = 0;
					continue;
				}
				int mark = types.mark;
				checkLevel(mark);
				if (list.commonType >= mark) {
					list.commonType = mark - 1;
				}
				types = types.next;
				inner = 1;
			}
		}
	}

	/**
	 * Unions, over every list entry and each of its marks where this cursor has children at that
	 * level, the subtree there combined with the entry. A null entry contributes the subtree
	 * alone. An empty cursor gives an empty Zdd, and so does the case where no level matches.
	 */
	Zdd foldList(DataList list) throws IOException {
		boolean flow = Flags.enabled;
		Zdd result = null;
		if (!hasContent()) {
			return new Zdd();
		}
		checkTypes(list);
		Long1 usage = MemoryGuard.snapshotUsage();
		Zdd first = (Zdd) list.getFirst();
		while (list.hasCurrent()) {
			Chain types = list.getTypes();
			int inner = flow ? 0 : 1;
			while (true) {
				if (inner != 0) {
					if (types == null) {
						first = (Zdd) list.getNext();
						break;
					}
					inner = 0;
					continue;
				}
				int mark = types.mark;
				if (hasSublevel(mark)) {
					step: {
						// The first contribution becomes result directly, through dropLevel for a
						// null entry or levelUnion otherwise. Later contributions are added into
						// it.
						if (result == null) {
							if (first == null) {
								result = dropLevel(mark);
								if (!flow) {
									break step;
								}
							}
							result = levelUnion(mark, first);
							if (!flow) {
								break step;
							}
						}
						if (first == null) {
							pushLevel(mark);
							result.addAll(this, 56, 64, 0);
							pop();
							if (flow) {
								result.addAll(levelUnion(mark, first));
							}
						} else {
							result.addAll(levelUnion(mark, first));
						}
					}
					MemoryGuard.compactIfNeeded(usage, this, list);
				}
				types = types.next;
				inner = 1;
			}
		}
		if (result == null) {
			result = new Zdd();
		}
		return result;
	}

	/**
	 * Uses the same combination as foldList, but produces one result per entry, stored with the
	 * entry's types. An empty cursor yields one empty Zdd per entry through emptyList.
	 */
	DataList mapList(DataList list) throws IOException {
		boolean flow = Flags.enabled;
		if (!hasContent()) {
			return emptyList(list);
		}
		checkTypes(list);
		DataList results = new DataList();
		Long1 usage = MemoryGuard.snapshotUsage();
		Zdd first = (Zdd) list.getFirst();
		int state = flow ? 0 : 1;
		while (true) {
			if (state != 0) {
				if (!list.hasCurrent()) {
					return results;
				}
				state = 0;
				continue;
			}
			Zdd result = null;
			for (Chain types = list.getTypes(); types != null; types = types.next) {
				int mark = types.mark;
				if (hasSublevel(mark)) {
					if (result == null) {
						if (first == null) {
							result = dropLevel(mark);
							// continue moves on to the entry's next mark once result holds this
							// contribution.
							if (!flow) {
								continue;
							}
						}
						result = levelUnion(mark, first);
						if (!flow) {
							continue;
						}
					}
					if (first == null) {
						pushLevel(mark);
						result.addAll(this, 56, 64, 0);
						pop();
						if (!flow) {
							continue;
						}
					}
					result.addAll(levelUnion(mark, first));
				}
			}
			if (result == null) {
				result = new Zdd();
			}
			results.add(list.getTypes(), result);
			MemoryGuard.compactIfNeeded(usage, this, list);
			first = (Zdd) list.getNext();
			state = 1;
		}
	}

	/**
	 * Builds one empty Zdd per list entry, keyed by its types.
	 */
	DataList emptyList(DataList list) {
		boolean flow = Flags.enabled;
		DataList results = new DataList();
		list.getFirst();
		int state = flow ? 0 : 1;
		while (true) {
			if (state != 0) {
				if (!list.hasCurrent()) {
					if (!flow) {
						return results;
					}
					state = 1;
					continue;
				}
				state = 0;
				continue;
			}
			results.add(list.getTypes(), new Zdd());
			list.getNext();
			state = 1;
		}
	}

	// true if every entry of the list matches at one of its levels
	boolean levelContainsAll(DataList list) throws IOException {
		boolean flow = Flags.enabled;
		if (!hasContent()) {
			return false;
		}
		checkTypes(list);
		Long1 usage = MemoryGuard.snapshotUsage();
		Zdd first = (Zdd) list.getFirst();
		int state = flow ? 0 : 1;
		entries: while (true) {
			if (state != 0) {
				if (!list.hasCurrent()) {
					return true;
				}
				state = 0;
				continue;
			}
			Chain types = list.getTypes();
			int inner = flow ? 0 : 1;
			while (true) {
				Chain chain = null;
				int step;
				if (inner != 0) {
					if (types != null) {
						inner = 0;
						continue;
					}
					step = 1;
				} else {
					chain = types;
					step = 0;
				}
				while (true) {
					if (step != 0) {
						chain = types;
						if (!flow) {
							if (chain == null) {
								return false;
							}
							MemoryGuard.compactIfNeeded(usage, this, first, list);
							first = (Zdd) list.getNext();
							state = 1;
							continue entries;
						}
						step = 0;
						continue;
					}
					int mark = chain.mark;
					// A mark passes when this cursor has children at it and, for a non-null entry,
					// those children contain the entry. The first passing mark moves on to the
					// next entry. When the marks run out the method returns false, so an entry
					// with no marks fails. An empty list passes; an empty cursor fails.
					if (!hasSublevel(mark) || first != null && !levelContains(mark, first)) {
						types = types.next;
						inner = 1;
						break;
					}
					step = 1;
				}
			}
		}
	}

	/**
	 * Adds each entry at each of its marks with levelAdd, after prepareTypes has copied entries
	 * that overlap this tree.
	 */
	void levelAddAll(DataList list) throws IOException {
		boolean flow = Flags.enabled;
		if (!store.file.writable) {
			throw new SecurityException(decode("") + getName());
		}
		prepareTypes(list);
		Long1 usage = MemoryGuard.snapshotUsage();
		Zdd first = (Zdd) list.getFirst();
		int state = flow ? 0 : 1;
		while (true) {
			if (state != 0) {
				if (!list.hasCurrent()) {
					return;
				}
				state = 0;
				continue;
			}
			Chain types = list.getTypes();
			int inner = flow ? 0 : 1;
			while (true) {
				if (inner != 0) {
					if (types == null) {
						first = (Zdd) list.getNext();
						state = 1;
						break;
					}
					inner = 0;
					continue;
				}
				levelAdd(types.mark, first);
				MemoryGuard.compactIfNeeded(usage, this, first, list);
				types = types.next;
				inner = 1;
			}
		}
	}

	void levelRemoveAll(DataList list) throws IOException {
		boolean flow = Flags.enabled;
		if (!store.file.writable) {
			throw new SecurityException(decode("") + getName());
		}
		if (!hasContent()) {
			return;
		}
		prepareTypes(list);
		Long1 usage = MemoryGuard.snapshotUsage();
		Zdd first = (Zdd) list.getFirst();
		int state = flow ? 0 : 1;
		while (true) {
			if (state != 0) {
				if (!list.hasCurrent()) {
					return;
				}
				state = 0;
				continue;
			}
			Chain types = list.getTypes();
			int inner = flow ? 0 : 1;
			while (true) {
				if (inner != 0) {
					if (types == null) {
						first = (Zdd) list.getNext();
						state = 1;
						break;
					}
					inner = 0;
					continue;
				}
				int mark = types.mark;
				// A null entry clears the whole level; otherwise the entry is removed at that
				// level.
				if (first == null) {
					clearLevel(mark);
					if (flow) {
						levelRemove(mark, first);
					}
				} else {
					levelRemove(mark, first);
				}
				MemoryGuard.compactIfNeeded(usage, this, first, list);
				types = types.next;
				inner = 1;
			}
		}
	}

	boolean containsAll(Zdd other) throws IOException {
		return containsAll(other, other.maxLevel, flags, other.flags, other.offset);
	}

	boolean containsAll(Zdd other, int level) throws IOException {
		return containsAll(other, level, flags, other.flags, other.offset);
	}

	boolean containsAll(Zdd other, int level, int ownFlags, int otherFlags) throws IOException {
		return new TreeSlice(this, other).containsRange(level, ownFlags, otherFlags, other.offset);
	}

	boolean containsAll(Zdd other, int level, int ownFlags, int otherFlags, int otherOffset) throws IOException {
		return new TreeSlice(this, other).containsRange(level, ownFlags, otherFlags, otherOffset);
	}

	/**
	 * Copies this subtree at level, with the own mask and offset, into a new store.
	 */
	Zdd cloneAt(int level) throws IOException {
		Zdd copy = new Zdd();
		copy.addAll(this, level, flags, offset);
		return copy;
	}

	Zdd union(Zdd other, int level) throws IOException {
		return union(other, level, flags, other.flags, offset, other.offset);
	}

	Zdd union(Zdd other, int level, int otherFlags) throws IOException {
		return union(other, level, flags, otherFlags, offset, other.offset);
	}

	Zdd union(Zdd other, int level, int ownFlags, int otherFlags) throws IOException {
		return union(other, level, ownFlags, otherFlags, offset, other.offset);
	}

	Zdd union(Zdd other, int level, int ownFlags, int otherFlags, int ownOffset) throws IOException {
		return union(other, level, ownFlags, otherFlags, ownOffset, other.offset);
	}

	Zdd prune(int level) throws IOException {
		return prune(level, offset);
	}

	Zdd prune(int level, int mode) throws IOException {
		if (!this.store.file.writable) {
			throw new SecurityException(decode("") + getName());
		}
		new TreeSlice(this).clearRange(level, mode);
		return this;
	}

	Zdd subtract(Zdd other, int level) throws IOException {
		return subtract(other, level, other.flags, other.offset);
	}

	Zdd subtract(Zdd other, int level, int otherFlags) throws IOException {
		return subtract(other, level, otherFlags, other.offset);
	}

	Zdd unionEach(DataList list) throws IOException {
		return unionEach(maxLevel, offset, list);
	}

	Zdd unionEach(int level, DataList list) throws IOException {
		return unionEach(level, offset, list);
	}

	/**
	 * The list operations that only read validate the marks with checkTypes. The writing ones
	 * below call prepareTypes, which also copies overlapping entries.
	 */
	Zdd unionEach(int level, int mode, DataList list) throws IOException {
		checkTypes(list);
		return new TreeSlice(this).sliceList(level, mode, list);
	}

	Zdd unionEach(Zdd other, DataList list) throws IOException {
		return unionEach(other, other.maxLevel, other.flags, other.offset, list);
	}

	Zdd unionEach(Zdd other, int level, DataList list) throws IOException {
		return unionEach(other, level, other.flags, other.offset, list);
	}

	Zdd unionEach(Zdd other, int level, int otherFlags, DataList list) throws IOException {
		return unionEach(other, level, otherFlags, other.offset, list);
	}

	Zdd unionEach(Zdd other, int level, int otherFlags, int otherOffset, DataList list) throws IOException {
		checkTypes(list);
		return new TreeSlice(this, other).sliceListSpan(level, otherFlags, otherOffset, list);
	}

	DataList collectEach(DataList list) throws IOException {
		return collectEach(maxLevel, offset, list);
	}

	DataList collectEach(int level, DataList list) throws IOException {
		return collectEach(level, offset, list);
	}

	DataList collectEach(int level, int mode, DataList list) throws IOException {
		checkTypes(list);
		return new TreeSlice(this).collectList(level, mode, list);
	}

	DataList collectEach(Zdd other, DataList list) throws IOException {
		return collectEach(other, other.maxLevel, other.flags, other.offset, list);
	}

	DataList collectEach(Zdd other, int level, DataList list) throws IOException {
		return collectEach(other, level, other.flags, other.offset, list);
	}

	DataList collectEach(Zdd other, int level, int otherFlags, DataList list) throws IOException {
		return collectEach(other, level, otherFlags, other.offset, list);
	}

	DataList collectEach(Zdd other, int level, int otherFlags, int otherOffset, DataList list)
			throws IOException {
		checkTypes(list);
		return new TreeSlice(this, other).collectListSpan(level, otherFlags, otherOffset, list);
	}

	boolean containsEach(DataList list) throws IOException {
		return containsEach(maxLevel, offset, list);
	}

	boolean containsEach(int level, DataList list) throws IOException {
		return containsEach(level, offset, list);
	}

	boolean containsEach(int level, int mode, DataList list) throws IOException {
		checkTypes(list);
		return new TreeSlice(this).containsList(level, mode, list);
	}

	boolean containsEach(Zdd other, DataList list) throws IOException {
		return containsEach(other, other.maxLevel, other.flags, other.offset, list);
	}

	boolean containsEach(Zdd other, int level, DataList list) throws IOException {
		return containsEach(other, level, other.flags, other.offset, list);
	}

	boolean containsEach(Zdd other, int level, int otherFlags, DataList list) throws IOException {
		return containsEach(other, level, otherFlags, other.offset, list);
	}

	boolean containsEach(Zdd other, int level, int otherFlags, int otherOffset, DataList list)
			throws IOException {
		checkTypes(list);
		return new TreeSlice(this, other).containsListSpan(level, otherFlags, otherOffset, list);
	}

	boolean insertEach(DataList list) throws IOException {
		return insertEach(maxLevel, offset, list);
	}

	boolean insertEach(int level, DataList list) throws IOException {
		return insertEach(level, offset, list);
	}

	/**
	 * The write check comes first, then overlapping entries are copied before TreeSlice writes.
	 */
	boolean insertEach(int level, int mode, DataList list) throws IOException {
		if (!store.file.writable) {
			throw new SecurityException(decode("") + getName());
		}
		prepareTypes(list);
		return new TreeSlice(this).insertList(level, mode, list);
	}

	boolean insertEach(Zdd other, DataList list) throws IOException {
		return insertEach(other, other.maxLevel, other.flags, other.offset, list);
	}

	boolean insertEach(Zdd other, int level, DataList list) throws IOException {
		return insertEach(other, level, other.flags, other.offset, list);
	}

	boolean insertEach(Zdd other, int level, int otherFlags, DataList list) throws IOException {
		return insertEach(other, level, otherFlags, other.offset, list);
	}

	boolean insertEach(Zdd other, int level, int otherFlags, int otherOffset, DataList list)
			throws IOException {
		if (!store.file.writable) {
			throw new SecurityException(decode("") + getName());
		}
		prepareTypes(other, list);
		return new TreeSlice(this, other).insertListSpan(level, otherFlags, otherOffset, list);
	}

	boolean addEach(Zdd other, DataList list) throws IOException {
		return addEach(other, other.maxLevel, other.flags, other.offset, list);
	}

	boolean addEach(Zdd other, int level, DataList list) throws IOException {
		return addEach(other, level, other.flags, other.offset, list);
	}

	boolean addEach(Zdd other, int level, int otherFlags, DataList list) throws IOException {
		return addEach(other, level, otherFlags, other.offset, list);
	}

	/**
	 * Follows addAll, but with a list. other at the same position goes to insertEach, an
	 * overlapping other is duplicated, and applyList writes below the target node. The generation
	 * advances only when applyList reports a change.
	 */
	boolean addEach(Zdd other, int level, int otherFlags, int otherOffset, DataList list) throws IOException {
		if (!store.file.writable) {
			throw new SecurityException(decode("") + getName());
		}
		// prepareTypes runs before the empty test, so overlapping entries are copied even when
		// nothing is added.
		prepareTypes(other, list);
		if (!other.hasContent()) {
			return false;
		}
		int relation = compare(other);
		if (relation == 0) {
			return insertEach(other, level, otherFlags, otherOffset, list);
		}
		if (relation > 0) {
			other = other.duplicate();
		}
		refresh();
		Flags target;
		if (other.headNode.next == null) {
			target = node;
			if (Flags.enabled) {
				target = node.createChild(other.headNode);
			}
		} else {
			target = node.createChild(other.headNode);
		}
		if (!target.applyList(other.top, level, otherOffset, list)) {
			return false;
		}
		bumpGeneration();
		return true;
	}

	boolean removeEach(DataList list) throws IOException {
		return removeEach(maxLevel, offset, list);
	}

	boolean removeEach(int level, DataList list) throws IOException {
		return removeEach(level, offset, list);
	}

	boolean removeEach(int level, int mode, DataList list) throws IOException {
		if (!store.file.writable) {
			throw new SecurityException(decode("") + getName());
		}
		prepareTypes(list);
		return new TreeSlice(this).removeList(level, mode, list);
	}

	boolean removeEach(Zdd other, DataList list) throws IOException {
		return removeEach(other, other.maxLevel, other.flags, other.offset, list);
	}

	boolean removeEach(Zdd other, int level, DataList list) throws IOException {
		return removeEach(other, level, other.flags, other.offset, list);
	}

	boolean removeEach(Zdd other, int level, int otherFlags, DataList list) throws IOException {
		return removeEach(other, level, otherFlags, other.offset, list);
	}

	boolean removeEach(Zdd other, int level, int otherFlags, int otherOffset, DataList list)
			throws IOException {
		if (!store.file.writable) {
			throw new SecurityException(decode("") + getName());
		}
		prepareTypes(other, list);
		return new TreeSlice(this, other).removeListSpan(level, otherFlags, otherOffset, list);
	}

	boolean retainEach(Zdd other, DataList list) throws IOException {
		return retainEach(other, other.maxLevel, other.flags, other.offset, list);
	}

	boolean retainEach(Zdd other, int level, DataList list) throws IOException {
		return retainEach(other, level, other.flags, other.offset, list);
	}

	boolean retainEach(Zdd other, int level, int otherFlags, DataList list) throws IOException {
		return retainEach(other, level, otherFlags, other.offset, list);
	}

	boolean retainEach(Zdd other, int level, int otherFlags, int otherOffset, DataList list)
			throws IOException {
		if (!store.file.writable) {
			throw new SecurityException(decode("") + getName());
		}
		prepareTypes(other, list);
		return new TreeSlice(this, other).replaceListSpan(level, otherFlags, otherOffset, list);
	}

	Zdd extractEach(DataList list) throws IOException {
		return extractEach(maxLevel, offset, list);
	}

	Zdd extractEach(int level, DataList list) throws IOException {
		return extractEach(level, offset, list);
	}

	Zdd extractEach(int level, int mode, DataList list) throws IOException {
		checkTypes(list);
		return new TreeSlice(this).extractList(level, mode, list);
	}

	Zdd extractEach(Zdd other, DataList list) throws IOException {
		return extractEach(other, other.maxLevel, other.flags, other.offset, list);
	}

	Zdd extractEach(Zdd other, int level, DataList list) throws IOException {
		return extractEach(other, level, other.flags, other.offset, list);
	}

	Zdd extractEach(Zdd other, int level, int otherFlags, DataList list) throws IOException {
		return extractEach(other, level, otherFlags, other.offset, list);
	}

	Zdd extractEach(Zdd other, int level, int otherFlags, int otherOffset, DataList list) throws IOException {
		checkTypes(list);
		return new TreeSlice(this, other).extractListSpan(level, otherFlags, otherOffset, list);
	}

	long count() throws IOException {
		return count(maxLevel, offset);
	}

	long count(int level) throws IOException {
		return count(level, offset);
	}

	/**
	 * Counting is delegated to TreeSlice.sizeOf at the given level and mode.
	 */
	long count(int level, int mode) throws IOException {
		return new TreeSlice(this).sizeOf(level, mode);
	}

	long count(Zdd other) throws IOException {
		return count(other, other.maxLevel, other.flags, other.offset);
	}

	long count(Zdd other, int level) throws IOException {
		return count(other, level, other.flags, other.offset);
	}

	long count(Zdd other, int level, int otherFlags) throws IOException {
		return count(other, level, otherFlags, other.offset);
	}

	long count(Zdd other, int level, int otherFlags, int otherOffset) throws IOException {
		return new TreeSlice(this, other).sizeOfSpan(level, otherFlags, otherOffset);
	}

	/**
	 * Sets the marks across the subtree through TreeSlice.updateFlag. unmarkAll clears them the
	 * same way.
	 */
	boolean markAll() throws IOException {
		if (!store.file.writable) {
			throw new SecurityException(decode("") + getName());
		}
		return new TreeSlice(this).updateFlag(true);
	}

	boolean markAll(Zdd other) throws IOException {
		return markAll(other, other.maxLevel, other.flags);
	}

	boolean markAll(Zdd other, int level) throws IOException {
		return markAll(other, level, other.flags);
	}

	boolean markAll(Zdd other, int level, int otherFlags) throws IOException {
		if (!store.file.writable) {
			throw new SecurityException(decode("") + getName());
		}
		return new TreeSlice(this, other).updateFlagRange(true, level, otherFlags);
	}

	boolean unmarkAll() throws IOException {
		if (!store.file.writable) {
			throw new SecurityException(decode("") + getName());
		}
		return new TreeSlice(this).updateFlag(false);
	}

	boolean unmarkAll(Zdd other) throws IOException {
		return unmarkAll(other, other.maxLevel, other.flags);
	}

	boolean unmarkAll(Zdd other, int level) throws IOException {
		return unmarkAll(other, level, other.flags);
	}

	boolean unmarkAll(Zdd other, int level, int otherFlags) throws IOException {
		if (!store.file.writable) {
			throw new SecurityException(decode("") + getName());
		}
		return new TreeSlice(this, other).updateFlagRange(false, level, otherFlags);
	}

	void setOffset(int offset) {
		this.offset = offset;
	}

	int getOffset() {
		return offset;
	}

	// offset 0 takes the members with or without values; 1 and -1 (set by | and \) select among them
	boolean isFinite() {
		return offset == 0;
	}

	Zdd selected() throws IOException {
		return selected(offset);
	}

	Zdd selected(int mode) throws IOException {
		Zdd result = new Zdd();
		collectSelected(mode, result);
		return result;
	}

	/**
	 * Adds every entry selected at 56 under mode, at any depth, to result's top level.
	 */
	void collectSelected(int mode, Zdd result) throws IOException {
		if (!result.store.file.writable) {
			throw new SecurityException(decode("") + getName());
		}
		Long1 usage = MemoryGuard.snapshotUsage();
		CompoundName word = matchLevel(45);
		int state = Flags.enabled ? 0 : 1;
		while (true) {
			if (state != 0) {
				if (word == null) {
					return;
				}
				state = 0;
				continue;
			}
			peek();
			if (isSelected(56, mode)) {
				result.add(word);
			}
			if (hasSublevel(56)) {
				pushLevel(56);
				collectSelected(mode, result);
				pop();
			}
			pop();
			MemoryGuard.compactIfNeeded(usage, this, result);
			word = nextMatchLevel(45);
			state = 1;
		}
	}

	Zdd selectedIn(Zdd other) throws IOException {
		return selectedIn(other, other.offset, other.flags);
	}

	Zdd selectedIn(Zdd other, int mode) throws IOException {
		return selectedIn(other, mode, flags);
	}

	Zdd selectedIn(Zdd other, int mode, int mask) throws IOException {
		Zdd result = new Zdd();
		collectSelected(other, mode, mask, result);
		return result;
	}

	/**
	 * Walks other's level-45 entries and moves this cursor onto the same names; an entry is added
	 * when both sides select it. Where other has no children but this cursor does, and mask's low
	 * bits equal 56 (as after setFlagBits), all of this cursor's selected descendants are added
	 * too.
	 */
	void collectSelected(Zdd other, int mode, int mask, Zdd result) throws IOException {
		boolean flow = Flags.enabled;
		if (!result.store.file.writable) {
			throw new SecurityException(decode("") + getName());
		}
		Long1 usage = MemoryGuard.snapshotUsage();
		CompoundName word = other.matchLevel(45);
		int state = flow ? 0 : 1;
		while (true) {
			if (state != 0) {
				if (word == null) {
					return;
				}
				state = 0;
				continue;
			}
			change(word);
			step: {
				// A name that lacks bit 45 on this cursor is popped again and skipped, and other
				// is not peeked for it.
				if (!hasBit(45)) {
					pop();
					if (!flow) {
						break step;
					}
				}
				other.peek();
				if (isSelectedWith(other, 56, mode, mask)) {
					result.add(word);
				}
				descend: {
					if (other.hasSublevel(56)) {
						pushLevel(56);
						other.pushLevel(56);
						collectSelected(other, mode, mask, result);
						pop();
						other.pop();
						if (!flow) {
							break descend;
						}
					}
					if (hasSublevel(56) && (mask & 0x3f) == 56) {
						pushLevel(56);
						collectSelected(mode, result);
						pop();
					}
				}
				pop();
				other.pop();
				MemoryGuard.compactIfNeeded(usage, this, result);
			}
			word = other.nextMatchLevel(45);
			state = 1;
		}
	}

	boolean isSelected() throws IOException {
		return isSelected(maxLevel, offset, flags);
	}

	boolean isSelected(int level) throws IOException {
		return isSelected(level, offset, flags);
	}

	boolean isSelected(int level, int mode) throws IOException {
		return isSelected(level, mode, flags);
	}

	/**
	 * Requires bit 45. Level 45 or mode -1 selects at once. Otherwise bit level must be set too:
	 * an entry with children at 56 is selected only in mode 0, and a leaf only when mask has bit
	 * 0x40. With the default mask 64 and mode 1, a leaf with the bit is selected; with mask 0 it
	 * is not.
	 */
	boolean isSelected(int level, int mode, int mask) throws IOException {
		if (!hasBit(45)) {
			return false;
		}
		if (level != 45 && mode != -1) {
			if (!hasBit(level)) {
				return false;
			}
			if (hasSublevel(56)) {
				if (mode == 0) {
					return true;
				}
				return false;
			}
			if ((mask & 0x40) != 0) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * This side uses its own offset and mask; only other gets the given mode and mask.
	 */
	boolean isSelectedWith(Zdd other, int level, int mode, int mask) throws IOException {
		if (isSelected(level) && other.isSelected(level, mode, mask)) {
			return true;
		}
		return false;
	}

	/**
	 * Prints node's tree when there is content, otherwise a message built by decode. An
	 * IOException is ignored.
	 */
	void printState() {
		try {
			if (hasContent()) {
				node.print();
				if (!Flags.enabled) {
					return;
				}
			}
			System.out.println(decode(""));
		} catch (IOException e) {
		}
	}

	/**
	 * Accepts 31 to 45 inclusive. 30 or 46 throws IndexOutOfBoundsException with the value in the
	 * message.
	 */
	void checkRange(int value) {
		if (value <= 45 && value >= 31) {
			return;
		}
		throw new IndexOutOfBoundsException(decode("") + value + decode(""));
	}

	/**
	 * Looks hit up straight from the store buffer by the word's chain, bypassing base, tail and
	 * head. printRange reads the result.
	 */
	void locate(CompoundName word) throws IOException {
		hit = null;
		if (store != null && store.buffer != null && word.root != null) {
			hit = store.buffer.child(word.root);
		}
	}

	/**
	 * Prints count values of hit starting at begin, each followed by a space. An index past the
	 * array throws ArrayIndexOutOfBoundsException.
	 */
	void printRange(int begin, int count) {
		if (hit == null) {
			return;
		}
		int index = 0;
		int state = Flags.enabled ? 0 : 1;
		while (true) {
			if (state != 0) {
				if (index >= count) {
					return;
				}
				state = 0;
				continue;
			}
			System.out.print(hit.values[begin + index]);
			System.out.print(" ");
			index++;
			state = 1;
		}
	}

	File getFile() {
		return store.getFile();
	}

	String getName() {
		return store.getName();
	}

	/**
	 * Returns the store path, which compare uses to decide whether two stores are the same tree.
	 */
	String getKey() {
		return store.getPath();
	}

	boolean isWritable() {
		return store.file.writable;
	}

	/**
	 * With an empty head, node answers. Otherwise a head whose first value is above 37 has a next
	 * and one at or below 37 has a previous, so for a valid cursor with a head exactly one of
	 * hasNext and hasPrev holds.
	 */
	boolean hasNext() throws IOException {
		if (!isValid()) {
			return false;
		}
		if (headNode.next == null) {
			return node.hasNext();
		}
		if (headNode.next.value > 37) {
			return true;
		}
		return false;
	}

	boolean hasPrev() throws IOException {
		if (!isValid()) {
			return false;
		}
		if (headNode.next == null) {
			return node.hasPrev();
		}
		if (headNode.next.value <= 37) {
			return true;
		}
		return false;
	}

	/**
	 * An IOException gives an empty string after the stack trace is printed.
	 */
	public String toString() {
		try {
			return toStringAt(maxLevel);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	String toStringAt(int level) throws IOException {
		StringBuffer buffer = new StringBuffer();
		appendTo(level, buffer);
		return buffer.toString();
	}

	/**
	 * Appends each level-45 entry and, at level 56, its children recursively. The literal text
	 * appended before the first entry, between entries and before nested entries depends on
	 * whether nextHandleAt(45) finds a handle.
	 */
	void appendTo(int level, StringBuffer buffer) throws IOException {
		boolean flow = Flags.enabled;
		CompoundName first = nextHandleAt(45);
		if (first == null) {
			buffer.append("");
		}
		int isFirst = 1;
		Long1 usage = MemoryGuard.snapshotUsage();
		CompoundName word = matchLevel(45);
		int state = flow ? 0 : 1;
		while (true) {
			CompoundName current;
			if (state != 0) {
				if (word != null) {
					state = 0;
					continue;
				}
				current = first;
				if (!flow) {
					if (current == null) {
						buffer.append("");
					}
					return;
				}
			} else {
				peek();
				if (isFirst != 0) {
					isFirst = 0;
					if (flow) {
						buffer.append("");
					}
				} else {
					buffer.append("");
				}
				current = word;
			}
			buffer.append(current.toString());
			if (level == 56 && hasSublevel(56)) {
				pushLevel(56);
				buffer.append("");
				appendTo(level, buffer);
				pop();
			}
			pop();
			MemoryGuard.compactIfNeeded(usage, this);
			word = nextMatchLevel(45);
			state = 1;
		}
	}

	String[] toStrings() throws IOException {
		Vector vector = new Vector<>();
		collectNames(vector);
		String[] names = new String[vector.size()];
		vector.toArray(names);
		return names;
	}

	/**
	 * Lists the top-level names at level 56 as strings.
	 */
	void collectNames(Vector vector) throws IOException {
		Long1 usage = MemoryGuard.snapshotUsage();
		CompoundName word = matchLevel(56);
		int state = Flags.enabled ? 0 : 1;
		while (true) {
			if (state != 0) {
				if (word == null) {
					return;
				}
				state = 0;
				continue;
			}
			vector.addElement(word.toString());
			MemoryGuard.compactIfNeeded(usage, this);
			word = nextMatchLevel(56);
			state = 1;
		}
	}

	String[] toFlatStrings() throws IOException {
		Vector vector = new Vector<>();
		collectFlatNames(vector);
		String[] names = new String[vector.size()];
		vector.toArray(names);
		return names;
	}

	/**
	 * Flattens with copyFlat first, then lists the copy's names. Compaction is passed this cursor,
	 * not the copy.
	 */
	void collectFlatNames(Vector vector) throws IOException {
		Zdd flat = copyFlat();
		Long1 usage = MemoryGuard.snapshotUsage();
		CompoundName word = flat.matchLevel(45);
		int state = Flags.enabled ? 0 : 1;
		while (true) {
			if (state != 0) {
				if (word == null) {
					return;
				}
				state = 0;
				continue;
			}
			vector.addElement(word.toString());
			MemoryGuard.compactIfNeeded(usage, this);
			word = flat.nextMatchLevel(45);
			state = 1;
		}
	}

	void print() throws IOException {
		print(System.out);
	}

	void println() throws IOException {
		println(System.out);
	}

	void print(OutputStream stream) throws IOException {
		print(new PrintWriter(stream));
	}

	void println(OutputStream stream) throws IOException {
		println(new PrintWriter(stream));
	}

	void print(PrintWriter writer) throws IOException {
		print(writer, maxLevel, 0, false, true);
		writer.flush();
	}

	void println(PrintWriter writer) throws IOException {
		print(writer, maxLevel, 0, false, true);
		writer.println();
		writer.flush();
	}

	/**
	 * Prints entries, a marker for terminal ones and, at level 56, their children recursively.
	 * Children are indented by the entry's text length plus 2: children of abc at indent 0 start
	 * at 5. With bracket set and no handle, the indent is raised by 2 for the entries and lowered
	 * again for the closing indent.
	 */
	void print(PrintWriter writer, int level, int indent, boolean multiline, boolean bracket) throws IOException {
		boolean flow = Flags.enabled;
		boolean isFirst = true;
		int startIndent = indent;
		CompoundName first = nextHandleAt(45);
		if (bracket && first == null) {
			writer.print(decode(""));
			indent += 2;
		}
		Long1 usage = MemoryGuard.snapshotUsage();
		CompoundName word = matchLevel(45);
		int state = flow ? 0 : 1;
		while (true) {
			boolean test;
			if (state != 0) {
				if (word != null) {
					state = 0;
					continue;
				}
				test = bracket;
				if (!flow) {
					if (test && first == null) {
						printIndent(writer, indent - 2, multiline);
						writer.print("");
					}
					if (multiline && startIndent == 0) {
						writer.println();
					}
					return;
				}
			} else {
				peek();
				test = isFirst;
			}
			if (test) {
				isFirst = false;
				if (flow) {
					writer.print("");
					printIndent(writer, indent, multiline);
				}
			} else {
				writer.print("");
				printIndent(writer, indent, multiline);
			}
			String text = word.toString();
			writer.print(text);
			if (isTerminal()) {
				writer.print(decode(""));
			}
			if (level == 56 && hasSublevel(56)) {
				pushLevel(56);
				writer.print("");
				print(writer, level, indent + text.length() + 2, multiline, true);
				pop();
			}
			pop();
			MemoryGuard.compactIfNeeded(usage, this);
			word = nextMatchLevel(45);
			state = 1;
		}
	}

	/**
	 * Outside multiline mode, a single space separates entries. In multiline mode, a line break is
	 * followed by count spaces.
	 */
	void printIndent(PrintWriter writer, int count, boolean multiline) throws IOException {
		if (!multiline) {
			writer.print(' ');
			return;
		}
		writer.println();
		int index = 0;
		int state = Flags.enabled ? 0 : 1;
		while (true) {
			if (state != 0) {
				if (index >= count) {
					return;
				}
				state = 0;
				continue;
			}
			writer.print(' ');
			index++;
			state = 1;
		}
	}

	CompoundName matchBefore() throws IOException {
		return matchBefore(maxLevel, offset);
	}

	CompoundName matchBefore(int level) throws IOException {
		return matchBefore(level, offset);
	}

	/**
	 * Mirrors nextMatchAt but steps backwards, using getPrevWith and getPrev.
	 */
	CompoundName matchBefore(int level, int mode) throws IOException {
		if (lastMatch == null) {
			return null;
		}
		ValueChain prefix = new ValueChain();
		ValueChain rest = new ValueChain();
		if (headNode.splitAt(lastMatch, prefix, rest) && prefix.next == null) {
			if (isValid()) {
				if (hit == null) {
					hit = node.childAt(lastMatch, level);
				}
				if (hit == null) {
					if (rest.next != null) {
						hit = top.getPrevWith(level, mode, top, rest);
						if (Flags.enabled) {
							hit.count();
							hit = hit.getPrev(level, mode, top);
						}
					}
				} else {
					hit.count();
					hit = hit.getPrev(level, mode, top);
				}
				if (hit != null) {
					lastMatch = hit.toValue(node);
				}
			}
			if (hit == null) {
				lastMatch = null;
				return null;
			}
			if (++hitCount >= PN.HIT_MAX) {
				flushHits();
			}
			return new CompoundName(lastMatch, true);
		}
		lastMatch = null;
		hit = null;
		return null;
	}

	CompoundName nextHit() throws IOException {
		return nextHit(maxLevel, offset);
	}

	CompoundName nextHit(int level) throws IOException {
		return nextHit(level, offset);
	}

	/**
	 * With a head, one starting at or below 37 yields nothing and any other falls back to matchAt.
	 * Without a head, the first entry comes from top.firstAt.
	 */
	CompoundName nextHit(int level, int mode) throws IOException {
		if (headNode.next != null) {
			if (headNode.next.value <= 37) {
				return null;
			}
			return matchAt(level, mode);
		}
		if (!isValid()) {
			return null;
		}
		lastMatch = null;
		hit = null;
		hit = top.firstAt(level, mode);
		if (hit == null) {
			return null;
		}
		lastMatch = hit.toValue(node);
		if (++hitCount >= PN.HIT_MAX) {
			flushHits();
		}
		return new CompoundName(lastMatch, true);
	}

	/**
	 * Collects the first hit and every later match into a new Zdd that carries this cursor's
	 * maxLevel, flags and offset.
	 */
	Zdd mapNext() throws IOException {
		boolean flow = Flags.enabled;
		Zdd result = new Zdd();
		CompoundName word = nextHit();
		int state = flow ? 0 : 1;
		while (true) {
			Zdd source;
			if (state != 0) {
				if (word != null) {
					state = 0;
					continue;
				}
				result.setMaxLevel(maxLevel);
				result.setFlags(flags);
				result.setOffset(offset);
				source = result;
				if (!flow) {
					return source;
				}
			} else {
				result.add(word);
				source = this;
			}
			word = source.nextMatch();
			state = 1;
		}
	}

	/**
	 * Without a next, the whole subtree is duplicated. Without a previous, the result is empty.
	 * Otherwise the leading run of plain names is collected, stopping at the first name that is
	 * not plain.
	 */
	Zdd mapFirst() throws IOException {
		boolean flow = Flags.enabled;
		Zdd result;
		if (!hasNext()) {
			result = duplicate();
			if (!flow) {
				result.setMaxLevel(maxLevel);
				result.setFlags(flags);
				result.setOffset(offset);
				return result;
			}
		}
		result = new Zdd();
		if (!hasPrev()) {
			return result;
		}
		CompoundName word = firstMatch();
		int state = flow ? 0 : 1;
		while (true) {
			if (state == 0) {
				if (word.isPlain()) {
					result.add(word);
					word = nextMatch();
					state = 1;
					continue;
				}
				break;
			}
			if (word == null) {
				break;
			}
			state = 0;
		}
		result.setMaxLevel(maxLevel);
		result.setFlags(flags);
		result.setOffset(offset);
		return result;
	}

	void copyWithKeys(CompoundName key, CompoundName targetKey, Zdd target, boolean start) throws IOException {
		copyWithKeys(maxLevel, key, targetKey, target, start);
	}

	/**
	 * For the current entry and each selected descendant, copies the level-56 set found under key
	 * at level 57 to targetKey at level 57 in target. target is walked in step through change and
	 * pushLevel, and it is marked where the source is terminal.
	 */
	void copyWithKeys(int level, CompoundName key, CompoundName targetKey, Zdd target, boolean start)
			throws IOException {
		boolean flow = Flags.enabled;
		Long1 usage = MemoryGuard.snapshotUsage();
		if (start) {
			pushLevel(57).change(key);
			target.pushLevel(57).change(targetKey);
			if (isTerminal()) {
				target.markHit();
			}
			pushLevel(56);
			target.pushLevel(56);
			target.addAll(this, level);
			// pushLevel(57).change(key) pushed two frames and pushLevel(56) one, so three pops
			// undo them on each side.
			pop().pop().pop();
			target.pop().pop().pop();
			pushLevel(56);
			target.pushLevel(56);
		}
		CompoundName word = matchLevel(45);
		int state = flow ? 0 : 1;
		while (true) {
			boolean test;
			if (state != 0) {
				if (word != null) {
					state = 0;
					continue;
				}
				test = start;
				if (!flow) {
					if (test) {
						pop();
						target.pop();
					}
					return;
				}
			} else {
				peek();
				target.change(word);
				test = hasSublevel(56);
			}
			if (test) {
				pushLevel(56);
				target.pushLevel(56);
				copyWithKeys(level, key, targetKey, target, false);
				pop();
				target.pop();
			}
			step: {
				// An unselected entry is popped on both sides and skipped. Otherwise its key set
				// is copied the same way as at the start.
				if (!isSelected()) {
					pop();
					target.pop();
					MemoryGuard.compactIfNeeded(usage, this, target);
					if (!flow) {
						break step;
					}
				}
				pushLevel(57).change(key);
				target.pushLevel(57).change(targetKey);
				if (isTerminal()) {
					target.markHit();
				}
				pushLevel(56);
				target.pushLevel(56);
				target.addAll(this, level);
				pop().pop().pop();
				target.pop().pop().pop();
				pop();
				target.pop();
				MemoryGuard.compactIfNeeded(usage, this, target);
			}
			word = nextMatchLevel(45);
			state = 1;
		}
	}

	void copyAnnotations(Zdd target, boolean start) throws IOException {
		copyAnnotations(maxLevel, target, start);
	}

	/**
	 * Copies the whole level-57 set of the current entry and of each selected descendant into
	 * target at the same path, marking target where the source is terminal. Names that are final
	 * are skipped without descent.
	 */
	void copyAnnotations(int level, Zdd target, boolean start) throws IOException {
		boolean flow = Flags.enabled;
		Long1 usage = MemoryGuard.snapshotUsage();
		if (start) {
			if (isTerminal()) {
				target.markHit();
			}
			pushLevel(57);
			target.pushLevel(57);
			target.addAll(this, level);
			pop();
			target.pop();
			pushLevel(56);
			target.pushLevel(56);
		}
		CompoundName word = matchLevel(45);
		int state = flow ? 0 : 1;
		while (true) {
			boolean test;
			if (state != 0) {
				if (word != null) {
					state = 0;
					continue;
				}
				test = start;
				if (!flow) {
					if (test) {
						pop();
						target.pop();
					}
					return;
				}
			} else {
				test = word.isFinal();
			}
			step: {
				if (!test) {
					peek();
					target.change(word);
					if (hasSublevel(56)) {
						pushLevel(56);
						target.pushLevel(56);
						copyAnnotations(level, target, false);
						pop();
						target.pop();
					}
					if (!isSelected(56)) {
						pop();
						target.pop();
						MemoryGuard.compactIfNeeded(usage, this, target);
						if (!flow) {
							break step;
						}
					}
					if (isTerminal()) {
						target.markHit();
					}
					pushLevel(57);
					target.pushLevel(57);
					target.addAll(this, level);
					pop();
					target.pop();
					pop();
					target.pop();
					MemoryGuard.compactIfNeeded(usage, this, target);
				}
			}
			word = nextMatchLevel(45);
			state = 1;
		}
	}

	void copyAnnotationsWhere(Zdd filter, Zdd target, boolean start) throws IOException {
		copyAnnotationsWhere(maxLevel, filter, target, start);
	}

	/**
	 * Works like copyAnnotations, but the walk follows filter's entries, with this cursor and
	 * target moving onto the same names. A name that lacks bit 56 on this cursor is skipped after
	 * its descent.
	 */
	void copyAnnotationsWhere(int level, Zdd filter, Zdd target, boolean start) throws IOException {
		boolean flow = Flags.enabled;
		Long1 usage = MemoryGuard.snapshotUsage();
		if (start) {
			if (filter.isSelected() && isTerminal()) {
				target.markHit();
			}
			pushLevel(57);
			target.pushLevel(57);
			target.addAll(this, level);
			pop();
			target.pop();
			pushLevel(56);
			filter.pushLevel(56);
			target.pushLevel(56);
		}
		CompoundName word = filter.matchLevel(45);
		int state = flow ? 0 : 1;
		while (true) {
			boolean test;
			if (state != 0) {
				if (word != null) {
					state = 0;
					continue;
				}
				test = start;
				if (!flow) {
					if (test) {
						pop();
						filter.pop();
						target.pop();
					}
					return;
				}
			} else {
				filter.peek();
				change(word);
				target.change(word);
				test = filter.hasSublevel(56);
			}
			if (test) {
				filter.pushLevel(56);
				pushLevel(56);
				target.pushLevel(56);
				copyAnnotationsWhere(level, filter, target, false);
				filter.pop();
				pop();
				target.pop();
			}
			step: {
				if (!hasBit(56)) {
					filter.pop();
					pop();
					target.pop();
					MemoryGuard.compactIfNeeded(usage, this, filter, target);
					if (!flow) {
						break step;
					}
				}
				if (filter.isSelected() && isTerminal()) {
					target.markHit();
				}
				pushLevel(57);
				target.pushLevel(57);
				target.addAll(this, level);
				pop();
				target.pop();
				filter.pop();
				pop();
				target.pop();
				MemoryGuard.compactIfNeeded(usage, this, filter, target);
			}
			word = filter.nextMatchLevel(45);
			state = 1;
		}
	}

	void addAnnotationsFrom(Zdd source, boolean start) throws IOException {
		addAnnotationsFrom(maxLevel, source, start);
	}

	/**
	 * Adds source's level-57 set, at the current position and at each selected descendant, into
	 * this cursor with levelAdd. Positions that source selects are marked.
	 */
	void addAnnotationsFrom(int level, Zdd source, boolean start) throws IOException {
		boolean flow = Flags.enabled;
		Long1 usage = MemoryGuard.snapshotUsage();
		if (start) {
			if (source.isSelected()) {
				markHit();
			}
			source.pushLevel(57);
			if (source.hasContent()) {
				levelAdd(57, source, level);
			}
			source.pop();
			pushLevel(56);
			source.pushLevel(56);
		}
		CompoundName word = source.matchLevel(45);
		int state = flow ? 0 : 1;
		while (true) {
			boolean test;
			if (state != 0) {
				if (word != null) {
					state = 0;
					continue;
				}
				test = start;
				if (!flow) {
					if (test) {
						pop();
						source.pop();
					}
					return;
				}
			} else {
				source.peek();
				change(word);
				test = source.hasSublevel(56);
			}
			if (test) {
				source.pushLevel(56);
				pushLevel(56);
				addAnnotationsFrom(level, source, false);
				source.pop();
				pop();
			}
			step: {
				if (!source.isSelected()) {
					source.pop();
					pop();
					MemoryGuard.compactIfNeeded(usage, this, source);
					if (!flow) {
						break step;
					}
				}
				if (source.isSelected()) {
					markHit();
				}
				source.pushLevel(57);
				if (source.hasContent()) {
					levelAdd(57, source, level);
				}
				source.pop();
				source.pop();
				pop();
				MemoryGuard.compactIfNeeded(usage, this, source);
			}
			word = source.nextMatchLevel(45);
			state = 1;
		}
	}

	/**
	 * Clears marks at every depth, children first and then the entry itself. With start set, the
	 * starting position is cleared too.
	 */
	void clearHits(boolean start) throws IOException {
		boolean flow = Flags.enabled;
		Long1 usage = MemoryGuard.snapshotUsage();
		if (start) {
			clearHit();
			pushLevel(56);
		}
		CompoundName word = matchLevel(45);
		int state = flow ? 0 : 1;
		while (true) {
			boolean test;
			if (state != 0) {
				if (word != null) {
					state = 0;
					continue;
				}
				test = start;
				if (!flow) {
					if (test) {
						pop();
					}
					return;
				}
			} else {
				change(word);
				test = hasSublevel(56);
			}
			if (test) {
				pushLevel(56);
				clearHits(false);
				pop();
			}
			clearHit();
			pop();
			MemoryGuard.compactIfNeeded(usage, this);
			word = nextMatchLevel(45);
			state = 1;
		}
	}

	void clearHitsWhere(Zdd filter) throws IOException {
		clearHitsWhere(filter, false);
	}

	/**
	 * Clears marks on this cursor where filter has entries. It descends in step with filter and
	 * clears a position when filter selects it and is terminal there.
	 */
	void clearHitsWhere(Zdd filter, boolean start) throws IOException {
		boolean flow = Flags.enabled;
		Long1 usage = MemoryGuard.snapshotUsage();
		if (start) {
			if (filter.isTerminal()) {
				clearHit();
			}
			pushLevel(56);
			filter.pushLevel(56);
		}
		CompoundName word = filter.matchLevel(45);
		int state = flow ? 0 : 1;
		while (true) {
			boolean test;
			if (state != 0) {
				if (word != null) {
					state = 0;
					continue;
				}
				test = start;
				if (!flow) {
					if (test) {
						pop();
						filter.pop();
					}
					return;
				}
			} else {
				filter.peek();
				change(word);
				test = filter.hasSublevel(56);
			}
			if (test) {
				filter.pushLevel(56);
				pushLevel(56);
				clearHitsWhere(filter);
				filter.pop();
				pop();
			}
			step: {
				if (!filter.isSelected()) {
					filter.pop();
					pop();
					MemoryGuard.compactIfNeeded(usage, this, filter);
					if (!flow) {
						break step;
					}
				}
				if (filter.isTerminal()) {
					clearHit();
				}
				filter.pop();
				pop();
				MemoryGuard.compactIfNeeded(usage, this, filter);
			}
			word = filter.nextMatchLevel(45);
			state = 1;
		}
	}

	void pruneKeyWhere(Zdd filter, CompoundName key) throws IOException {
		pruneKeyWhere(filter, key, false);
	}

	/**
	 * Where filter selects an entry, clears the level-56 set and the mark of key under level 57.
	 * The entry's own mark is then cleared once it has nothing left at 57.
	 */
	void pruneKeyWhere(Zdd filter, CompoundName key, boolean start) throws IOException {
		boolean flow = Flags.enabled;
		Long1 usage = MemoryGuard.snapshotUsage();
		if (start && filter.isSelected()) {
			pushLevel(57);
			change(key);
			clearLevel(56);
			clearHit();
			pushLevel(56);
			filter.pushLevel(56);
		}
		CompoundName word = filter.matchLevel(45);
		int state = flow ? 0 : 1;
		while (true) {
			boolean test;
			if (state != 0) {
				if (word != null) {
					state = 0;
					continue;
				}
				test = start;
				if (!flow) {
					if (test) {
						pop();
						filter.pop();
					}
					return;
				}
			} else {
				filter.peek();
				change(word);
				test = filter.hasSublevel(56);
			}
			if (test) {
				filter.pushLevel(56);
				pushLevel(56);
				pruneKeyWhere(filter, key);
				filter.pop();
				pop();
			}
			step: {
				if (!filter.isSelected()) {
					filter.pop();
					pop();
					MemoryGuard.compactIfNeeded(usage, this, filter);
					if (!flow) {
						break step;
					}
				}
				pushLevel(57);
				change(key);
				clearLevel(56);
				clearHit();
				pop();
				pop();
				if (!hasSublevel(57)) {
					clearHit();
				}
				filter.pop();
				pop();
				MemoryGuard.compactIfNeeded(usage, this, filter);
			}
			word = filter.nextMatchLevel(45);
			state = 1;
		}
	}

	void eraseAnnotations() throws IOException {
		eraseAnnotations(false);
	}

	/**
	 * Erases the level-57 set of every selected entry at every depth, children first.
	 */
	void eraseAnnotations(boolean start) throws IOException {
		boolean flow = Flags.enabled;
		Long1 usage = MemoryGuard.snapshotUsage();
		if (start) {
			pushLevel(57);
			erase();
			pop();
			pushLevel(56);
		}
		CompoundName word = matchLevel(45);
		int state = flow ? 0 : 1;
		while (true) {
			boolean test;
			if (state != 0) {
				if (word != null) {
					state = 0;
					continue;
				}
				test = start;
				if (!flow) {
					if (test) {
						pop();
					}
					return;
				}
			} else {
				peek();
				test = hasSublevel(56);
			}
			if (test) {
				pushLevel(56);
				eraseAnnotations();
				pop();
			}
			step: {
				if (!isSelected()) {
					pop();
					MemoryGuard.compactIfNeeded(usage, this);
					if (!flow) {
						break step;
					}
				}
				pushLevel(57);
				erase();
				pop();
				pop();
				MemoryGuard.compactIfNeeded(usage, this);
			}
			word = nextMatchLevel(45);
			state = 1;
		}
	}

	void removeAnnotationsFrom(Zdd source) throws IOException {
		removeAnnotationsFrom(source, false);
	}

	/**
	 * At each position that source selects, removes source's level-57 set from this cursor's level
	 * 57 with levelRemove. The set is first copied out with dropLevel.
	 */
	void removeAnnotationsFrom(Zdd source, boolean start) throws IOException {
		boolean flow = Flags.enabled;
		Long1 usage = MemoryGuard.snapshotUsage();
		if (start) {
			Zdd annotations = source.dropLevel(57);
			if (annotations.hasContent()) {
				levelRemove(57, annotations);
			}
			pushLevel(56);
			source.pushLevel(56);
		}
		CompoundName word = source.matchLevel(45);
		int state = flow ? 0 : 1;
		while (true) {
			boolean test;
			if (state != 0) {
				if (word != null) {
					state = 0;
					continue;
				}
				test = start;
				if (!flow) {
					if (test) {
						pop();
						source.pop();
					}
					return;
				}
			} else {
				source.peek();
				change(word);
				test = source.hasSublevel(56);
			}
			if (test) {
				source.pushLevel(56);
				pushLevel(56);
				removeAnnotationsFrom(source);
				source.pop();
				pop();
			}
			step: {
				if (!source.isSelected()) {
					source.pop();
					pop();
					MemoryGuard.compactIfNeeded(usage, this, source);
					if (!flow) {
						break step;
					}
				}
				Zdd annotations = source.dropLevel(57);
				if (annotations.hasContent()) {
					levelRemove(57, annotations);
				}
				source.pop();
				pop();
				MemoryGuard.compactIfNeeded(usage, this, source);
			}
			word = source.nextMatchLevel(45);
			state = 1;
		}
	}

	void removeKey(CompoundName key) throws IOException {
		removeKey(key, false);
	}

	/**
	 * Clears key's level-56 set and its mark under level 57 for every selected entry at every
	 * depth.
	 */
	void removeKey(CompoundName key, boolean start) throws IOException {
		boolean flow = Flags.enabled;
		Long1 usage = MemoryGuard.snapshotUsage();
		if (start) {
			pushLevel(57).change(key);
			clearLevel(56);
			clearHit();
			pop().pop();
			pushLevel(56);
		}
		CompoundName word = matchLevel(45);
		int state = flow ? 0 : 1;
		while (true) {
			boolean test;
			if (state != 0) {
				if (word != null) {
					state = 0;
					continue;
				}
				test = start;
				if (!flow) {
					if (test) {
						pop();
					}
					return;
				}
			} else {
				peek();
				test = hasSublevel(56);
			}
			if (test) {
				pushLevel(56);
				removeKey(key);
				pop();
			}
			step: {
				if (!isSelected()) {
					pop();
					MemoryGuard.compactIfNeeded(usage, this);
					if (!flow) {
						break step;
					}
				}
				pushLevel(57);
				change(key);
				clearLevel(56);
				clearHit();
				pop().pop();
				pop();
				MemoryGuard.compactIfNeeded(usage, this);
			}
			word = nextMatchLevel(45);
			state = 1;
		}
	}

	void removeKeyWhere(Zdd filter, CompoundName key) throws IOException {
		removeKeyWhere(filter, key, false);
	}

	/**
	 * Works like removeKey, but only at positions that filter selects, walking filter's entries.
	 */
	void removeKeyWhere(Zdd filter, CompoundName key, boolean start) throws IOException {
		boolean flow = Flags.enabled;
		Long1 usage = MemoryGuard.snapshotUsage();
		if (start && filter.isSelected()) {
			pushLevel(57);
			change(key);
			clearLevel(56);
			clearHit();
			pushLevel(56);
			filter.pushLevel(56);
		}
		CompoundName word = filter.matchLevel(45);
		int state = flow ? 0 : 1;
		while (true) {
			boolean test;
			if (state != 0) {
				if (word != null) {
					state = 0;
					continue;
				}
				test = start;
				if (!flow) {
					if (test) {
						pop();
						filter.pop();
					}
					return;
				}
			} else {
				filter.peek();
				change(word);
				test = filter.hasSublevel(56);
			}
			if (test) {
				filter.pushLevel(56);
				pushLevel(56);
				removeKeyWhere(filter, key);
				filter.pop();
				pop();
			}
			step: {
				if (!filter.isSelected()) {
					filter.pop();
					pop();
					MemoryGuard.compactIfNeeded(usage, this, filter);
					if (!flow) {
						break step;
					}
				}
				pushLevel(57);
				change(key);
				clearLevel(56);
				clearHit();
				pop().pop();
				filter.pop();
				pop();
				MemoryGuard.compactIfNeeded(usage, this, filter);
			}
			word = filter.nextMatchLevel(45);
			state = 1;
		}
	}

	void moveKey(CompoundName from, CompoundName to) throws IOException {
		moveKey(from, to, false);
	}

	/**
	 * Renames key from to to under level 57 of every selected entry. from's level-56 set is copied
	 * into a new Zdd rooted at to, erased here with from's mark cleared, and the new tree is then
	 * added back.
	 */
	void moveKey(CompoundName from, CompoundName to, boolean start) throws IOException {
		boolean flow = Flags.enabled;
		Long1 usage = MemoryGuard.snapshotUsage();
		if (start) {
			pushLevel(57);
			if (containsNameAt(from, 45)) {
				change(from);
				Zdd moved = new Zdd();
				moved.change(to);
				if (isTerminal()) {
					moved.markHit();
				}
				pushLevel(56);
				moved.pushLevel(56);
				moved.addAll(this);
				// reset returns moved to its root, so addAll copies the whole tree, to and its
				// children, below level 57.
				moved.reset();
				erase();
				pop();
				clearHit();
				pop();
				addAll(moved);
			}
			pop();
			pushLevel(56);
		}
		CompoundName word = matchLevel(45);
		int state = flow ? 0 : 1;
		while (true) {
			boolean test;
			if (state != 0) {
				if (word != null) {
					state = 0;
					continue;
				}
				test = start;
				if (!flow) {
					if (test) {
						pop();
					}
					return;
				}
			} else {
				peek();
				test = hasSublevel(56);
			}
			if (test) {
				pushLevel(56);
				moveKey(from, to);
				pop();
			}
			step: {
				if (!isSelected()) {
					pop();
					MemoryGuard.compactIfNeeded(usage, this);
					if (!flow) {
						break step;
					}
				}
				pushLevel(57);
				// Entries without from are popped out of both frames and skipped.
				if (!containsNameAt(from, 45)) {
					pop().pop();
					MemoryGuard.compactIfNeeded(usage, this);
					if (!flow) {
						break step;
					}
				}
				change(from);
				Zdd moved = new Zdd();
				moved.change(to);
				if (isTerminal()) {
					moved.markHit();
				}
				pushLevel(56);
				moved.pushLevel(56);
				moved.addAll(this);
				erase();
				pop();
				clearHit();
				pop();
				moved.reset();
				addAll(moved);
				pop().pop();
				MemoryGuard.compactIfNeeded(usage, this);
			}
			word = nextMatchLevel(45);
			state = 1;
		}
	}

	void copyKey(CompoundName from, CompoundName to) throws IOException {
		copyKey(from, to, false);
	}

	/**
	 * Works like moveKey but keeps from: its set is copied under to and nothing is erased.
	 */
	void copyKey(CompoundName from, CompoundName to, boolean start) throws IOException {
		boolean flow = Flags.enabled;
		Long1 usage = MemoryGuard.snapshotUsage();
		if (start) {
			pushLevel(57);
			if (containsNameAt(from, 45)) {
				change(from);
				Zdd copied = new Zdd();
				copied.change(to);
				if (isTerminal()) {
					copied.markHit();
				}
				pushLevel(56);
				copied.pushLevel(56);
				copied.addAll(this);
				pop().pop();
				copied.reset();
				addAll(copied);
			}
			pop();
			pushLevel(56);
		}
		CompoundName word = matchLevel(45);
		int state = flow ? 0 : 1;
		while (true) {
			boolean test;
			if (state != 0) {
				if (word != null) {
					state = 0;
					continue;
				}
				test = start;
				if (!flow) {
					if (test) {
						pop();
					}
					return;
				}
			} else {
				peek();
				test = hasSublevel(56);
			}
			if (test) {
				pushLevel(56);
				copyKey(from, to);
				pop();
			}
			step: {
				if (!isSelected()) {
					pop();
					MemoryGuard.compactIfNeeded(usage, this);
					if (!flow) {
						break step;
					}
				}
				pushLevel(57);
				if (containsNameAt(from, 45)) {
					change(from);
					Zdd copied = new Zdd();
					copied.change(to);
					if (isTerminal()) {
						copied.markHit();
					}
					pushLevel(56);
					copied.pushLevel(56);
					copied.addAll(this);
					pop().pop();
					copied.reset();
					addAll(copied);
				}
				pop();
				pop();
				MemoryGuard.compactIfNeeded(usage, this);
			}
			word = nextMatchLevel(45);
			state = 1;
		}
	}

	/**
	 * With a head starting at 36, returns the second character of the rendered head. Any other
	 * head yields '\0', and an empty head asks node.
	 */
	char currentChar() throws IOException {
		if (!isValid()) {
			return '\0';
		}
		if (headNode.next != null) {
			if (headNode.next.value != 36) {
				return '\0';
			}
			return CompoundName.renderTree(headNode).charAt(1);
		}
		return node.currentChar();
	}

	/**
	 * Delegates to node, but only for an empty head.
	 */
	char charAt(char base) throws IOException {
		if (isValid() && headNode.next == null) {
			return node.charAt(base);
		}
		return '\0';
	}

	char currentCharAt() throws IOException {
		if (!isValid()) {
			return '\0';
		}
		if (headNode.next != null) {
			if (headNode.next.value != 36) {
				return '\0';
			}
			return CompoundName.renderTree(headNode).charAt(1);
		}
		return node.currentChar();
	}

	char lastChar() throws IOException {
		if (!isValid()) {
			return '\0';
		}
		return top.lastChar();
	}

	char charOf(char base) throws IOException {
		if (isValid() && headNode.next == null) {
			return top.charAt(base);
		}
		return '\0';
	}

	/**
	 * Collects into a new Zdd every entry below node that toValueList finds for word, each rebuilt
	 * as a chain relative to node. An invalid cursor gives an empty Zdd.
	 */
	Zdd matchAny(CompoundName word) throws IOException {
		boolean flow = Flags.enabled;
		Zdd result = new Zdd();
		if (!isValid()) {
			return result;
		}
		Vector found = new Vector<>();
		node.toValueList(word.root, found, 0);
		int index = 0;
		int state = flow ? 0 : 1;
		while (true) {
			Object item;
			if (state != 0) {
				if (index < found.size()) {
					state = 0;
					continue;
				}
				item = result;
				if (!flow) {
					return (Zdd) item;
				}
			} else {
				item = found.get(index);
			}
			ValueChain value = ((Flags) item).toValue(node);
			result.add(new CompoundName(value));
			index++;
			state = 1;
		}
	}

	/**
	 * XORs each character with one of five keys, chosen by its position modulo 5. The length is
	 * kept, and applying the method twice returns the input.
	 */
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		int length = chars.length;
		for (int i = 0; i < length; i++) {
			char current = chars[i];
			int key;
			switch (i % 5) {
				case 0:
					key = 115;
					break;
				case 1:
					key = 78;
					break;
				case 2:
					key = 28;
					break;
				case 3:
					key = 18;
					break;
				default:
					key = 21;
					break;
			}
			chars[i] = (char) (current ^ key);
		}
		return new String(chars);
	}
}
