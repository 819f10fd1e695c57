/*
 * Evaluates one built-in operation on an expression node. The node's raw text is looked up in a
 * static table to choose one of eight kind codes, and apply() dispatches to the matching routine.
 * Each routine evaluates the children of the node's last child one at a time and builds a result
 * Zdd. The tree-walking helpers step through level 45 entries and recurse into their level 56
 * sublevels, always pushing and popping cursor levels in matching pairs. apply() then moves the
 * result onto the node and reports whether one was produced, while MemoryGuard may compact the
 * walked trees after each item.
 */
package sav.session;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import sav.outfit.Lexis;
import sav.outfit.Long1;

class ScriptNodeParser implements Lexis {
	static final int KIND_COUNT = 1;
	static final int KIND_FIRST = 2;
	static final int KIND_HEAD = 3;
	static final int KIND_LAST = 4;
	static final int KIND_EVAL = 5;
	static final int KIND_BIND = 6;
	static final int KIND_QUOTE = 7;
	static final int KIND_UNQUOTE = 8;
	/**
	 * Maps each spelling to a kind code, and several spellings share one code; the constructor
	 * unboxes the lookup directly, so a node's raw text must be one of these keys.
	 */
	static final Hashtable kinds;
	static {
		kinds = new Hashtable();
		kinds.put(xorDecode(""), new Integer(KIND_COUNT));
		kinds.put(xorDecode(""), new Integer(KIND_COUNT));
		kinds.put("", new Integer(KIND_COUNT));
		kinds.put(xorDecode(""), new Integer(KIND_FIRST));
		kinds.put("", new Integer(KIND_FIRST));
		kinds.put(xorDecode(""), new Integer(KIND_HEAD));
		kinds.put("", new Integer(KIND_HEAD));
		kinds.put(xorDecode(""), new Integer(KIND_LAST));
		kinds.put("", new Integer(KIND_LAST));
		kinds.put(xorDecode(""), new Integer(KIND_EVAL));
		kinds.put("", new Integer(KIND_EVAL));
		kinds.put("", new Integer(KIND_EVAL));
		kinds.put(xorDecode(""), new Integer(KIND_BIND));
		kinds.put("", new Integer(KIND_BIND));
		kinds.put(xorDecode(""), new Integer(KIND_QUOTE));
		kinds.put("", new Integer(KIND_QUOTE));
		kinds.put(xorDecode(""), new Integer(KIND_UNQUOTE));
		kinds.put(xorDecode(""), new Integer(KIND_UNQUOTE));
	}
	/**
	 * Enumerates the table's values, so a code registered under several spellings appears once per
	 * spelling.
	 */
	static Enumeration kindEnumeration() {
		return kinds.elements();
	}
	
	String key;
	int kind;
	ExprNode node;
	ExprNode parent;
	Zdd output;
	boolean changed;

	/**
	 * The target's last child holds the operand list, and every routine walks that list's
	 * children.
	 */
	ScriptNodeParser(ExprNode target) {
		super();
		key = target.rawText;
		kind = ((Integer)kinds.get(key)).intValue();
		node = target;
		parent = (ExprNode)target.children.getLast();
	}

	boolean apply() throws IOException {
		switch (kind) {
			case KIND_COUNT: countEntries();
				break;
			case KIND_FIRST: mergeFirst();
				break;
			case KIND_HEAD: mergeHead();
				break;
			case KIND_LAST: mergeLast();
				break;
			case KIND_EVAL: runScripts();
				break;
			case KIND_BIND: bindObjects();
				break;
			case KIND_QUOTE: processBoundary(true);
				break;
			case KIND_UNQUOTE: processBoundary(false);
				break;
		}
		// The operand list's value is dropped and the node takes output, which is still null when
		// the routine returned before building a result.
		parent.value = null;
		node.value = output;
		return changed;
	}

	/**
	 * Sums a count over every operand that evaluates: the whole count() when the flag mark is set,
	 * plus, when flag bits are set, the size of each match's level 56 view in the shared buffer.
	 * For example, count 3 plus two matches with 2 entries each gives 7. The result is a
	 * single-entry Zdd, and changed is set even when the total is zero.
	 */
	void countEntries() throws IOException {
		changed = true;
		int count = 0;
		ExprNode e = (ExprNode)parent.children.getFirst();
		for ( ; e != null; e = (ExprNode)parent.children.getNext()) {
			e.flags |= 2;
			if (!e.evaluateWith(null)) continue;
			int ecount = 0;
			// The do/while(false) lets a null value break out early, so that operand contributes
			// 0.
			do {
				if (e.value == null) break;
	
				if (e.value.getFlagMark() != 0) ecount = (int)e.value.count();
				if (e.value.getFlagBits() != 0) {
					Zdd view = node.stmt.ss.db.buffer;
					for (CompoundName scan = e.value.firstMatch(); scan != null; scan = e.value.nextMatch()) {
						view.change(scan).pushLevel(56);
						ecount += view.count();
						view.pop().pop();
					}
	
				}
			} while (false);
			count += ecount;
		}

		CompoundName sum = new CompoundName(count);
		output = new Zdd();
		output.add(sum);

	}

	/**
	 * Takes the first operand that evaluates; if none does, it returns without setting output or
	 * changed. When the flag mark is zero, its first match is joined at level 56 with the first
	 * entry found under it in the shared buffer, and it becomes null when that sublevel is empty.
	 */
	void mergeFirst() throws IOException {
		ExprNode e = (ExprNode)parent.children.getFirst();
		if (e == null) return;
		e.flags |= 2;
		if (e.evaluateWith(null) == false) {
			e = (ExprNode)parent.children.getNext();
			for (;;) {
				if (e == null) return;
	
				e.flags |= 2;
				if (e.evaluateWith(null) == true) break;
				e = (ExprNode)parent.children.getNext();
			}

		}
		changed = true;
		CompoundName merged = e.value.firstMatch();
		if (merged != null && e.value.getFlagMark() == 0) {
			Zdd view = node.stmt.ss.db.buffer;
			view.change(merged).pushLevel(56);
			CompoundName next = view.firstMatch();
			view.pop().pop();
			if (next != null) merged = new CompoundName(merged, 56, next);
			else merged = null;
		}
		output = new Zdd();
		output.add(merged);

	}

	void mergeHead() throws IOException {
		// Shares mergeFirst's behaviour, so both kinds give the same result.
		mergeFirst();
	}

	/**
	 * Mirrors mergeFirst from the end of the list, stepping backwards with getBack and taking the
	 * last match.
	 */
	void mergeLast() throws IOException {
		ExprNode e = (ExprNode)parent.children.getLast();
		if (e == null) return;
		e.flags |= 2;
		if (e.evaluateWith(null) == false) {
			e = (ExprNode)parent.children.getBack();
			for (;;) {
				if (e == null) return;
	
				e.flags |= 2;
				if (e.evaluateWith(null) == true) break;
				e = (ExprNode)parent.children.getBack();
			}

		}
		changed = true;
		CompoundName merged = e.value.matchLast();
		do {
			// The sublevel lookup happens only when flag bits are set, and with no bits the last
			// match is kept unchanged. When bits are set, a found entry is joined to the match. If
			// nothing is found, the match survives only if the flag mark is set.
			if (merged == null || e.value.getFlagBits() == 0) break;
			Zdd view = node.stmt.ss.db.buffer;
			view.change(merged).pushLevel(56);
			CompoundName prev = view.matchLast();
			view.pop().pop();
			if (prev != null) {
				merged = new CompoundName(merged, 56, prev);
				break;
			}
			if (e.value.getFlagMark() == 0) merged = null;
		} while (false);
		output = new Zdd();
		output.add(merged);

	}

	/**
	 * The output is created only when an operand exists, and each operand's value is released once
	 * its scripts have been analysed. The output becomes null when nothing was added.
	 */
	void runScripts() throws IOException {
		ExprNode e = (ExprNode)parent.children.getFirst();
		if (e == null) return;
		output = new Zdd();
		for ( ; e != null; e = (ExprNode)parent.children.getNext()) {
			if (!e.evaluateWith(null)) continue;
			analyseScripts(e.value);
			e.value = null;
		}

		if (output.hasContent()) changed = true;
		else output = null;
	}

	/**
	 * A failure while binding one operand is reported on the node, and the loop goes on with the
	 * next operand.
	 */
	void bindObjects() throws IOException {
		ExprNode e = (ExprNode)parent.children.getFirst();
		if (e == null) return;
		output = new Zdd();
		for ( ; e != null; e = (ExprNode)parent.children.getNext()) {
			if (!e.evaluateWith(null)) continue;
			try {
				bindTree(e.value);
			}
			catch (Exception e1) {
				node.reportErrorHere(e1.toString());
			}
			e.value = null;
		}

		if (output.hasContent()) changed = true;
		else output = null;
	}

	/**
	 * Every level 45 entry whose text starts with ObjectCell.tag is bound into output, and a
	 * failed bind is reported without stopping the walk. peek and pushLevel are each undone by a
	 * pop before nextMatchLevel runs, which keeps the iteration position correct.
	 */
	void bindTree(Zdd data) throws Exception {
		Long1 mark = MemoryGuard.snapshotUsage();
		for (CompoundName object = data.matchLevel(45); object != null; object = data.nextMatchLevel(45)) {
			String id = object.toString();
			if (id.startsWith(ObjectCell.tag)) {
				try {
					node.stmt.ss.pob.bind(id, output);
				}
				catch (Exception e) {
					node.reportFailure(e.toString());
				}
			}
			data.peek();
			if (data.hasSublevel(56)) {
	
				data.pushLevel(56);
				bindTree(data);
				data.pop();
			}
			data.pop();
			MemoryGuard.compactIfNeeded(mark, data, output);
		}

	}

	// Items written as quoted scripts are run and replaced by their result.
	void analyseScripts(Zdd data) throws IOException {
		Long1 mark = MemoryGuard.snapshotUsage();
		for (CompoundName object = data.matchLevel(45); object != null; object = data.nextMatchLevel(45)) {
			data.peek();
			do {
				// A nested entry is copied as a branch into output, and the cursors are popped in
				// reverse order of pushing.
				if (data.hasSublevel(56)) {
	
					output.change(object);
					data.pushLevel(56);
					output.pushLevel(56);
					analyseScripts(data);
					output.pop();
					data.pop();
					output.pop();
					data.pop();
					MemoryGuard.compactIfNeeded(mark, data, output);
					break;
				}
				// A leaf's peek is undone before its text is read.
				data.pop();
				String script = object.toString();
				// Text starting with either marker is treated as a script, and its first and last
				// characters are stripped.
				if (script.startsWith("") || script.startsWith("")) {
					script = script.substring(1, script.length()-1);
					Session session = node.stmt.ss;
					Script analyser = new Script(script);
					session.analyse(analyser);
					// On analysis errors, the script and each message are reported, and the
					// original item is kept in output.
					if (session.hasErrors()) {
						Error []errors = session.errors();
						node.reportErrorHere(script);
						for (int ei = 0; ei < errors.length; ++ei) 
							node.reportErrorHere(errors[ei].message());
						output.add(object);
						MemoryGuard.compactIfNeeded(mark, data, output);
						continue;
					}
					Statement []statements = analyser.statements();
					Statement last = statements[statements.length-1];
					String tail = last.toString();
					boolean rewrite = false;
					// When the last statement lacks the closing marker, it is wrapped (one of two
					// forms, chosen by node flag 0x80) and spliced in at its begin offset. Only
					// then is the result read from a session variable into output and that
					// variable closed; otherwise the script runs and adds nothing.
					if (!tail.endsWith("")) {
						do {
							if ((node.flags & 0x80) == 0) {
								tail = xorDecode("") + tail + "";
								break;
							}
							tail = xorDecode("") + tail + xorDecode("");
						} while (false);
						int begin = last.begin();
						script = script.substring(0, begin) + tail;
						rewrite = true;
					}
					session.z(script);
					if (rewrite) {
						Zdd view = session.association(xorDecode(""));
						output.addAll(view);
						session.closeVar(xorDecode(""));
					}
					MemoryGuard.compactIfNeeded(mark, data, output);
				}
				else {
					output.add(object);
					MemoryGuard.compactIfNeeded(mark, data, output);
				}
			} while (false);
		}

	}

	/**
	 * first selects quoting (true) or unquoting (false), and head defaults to true.
	 */
	void processBoundary(boolean first) throws IOException {
		ExprNode scanner = (ExprNode)parent.children.getLast();
		if (scanner == null) return;
		boolean head = true;
		ExprNode section = null;
		// a trailing keyword selects the mode and is not itself processed
		if ((parent.children.size() > 1) && (scanner.kind == 5)) {
			if (scanner.spelling.equalsIgnoreCase(xorDecode(""))) {
				section = scanner;
				head = true;
			}
			else if (scanner.spelling.equalsIgnoreCase(xorDecode(""))) {
				section = scanner;
				head = false;
			}
		}
		ExprNode e = (ExprNode)parent.children.getFirst();
		output = new Zdd();
		// With no keyword, the loop ends when getNext returns null.
		for ( ; e != section; e = (ExprNode)parent.children.getNext()) {
			if (!e.evaluateWith(null)) continue;
			writeTree(e.value, head, output, first);
			e.value = null;
		}

		if (output.hasContent()) changed = true;
		else output = null;
	}

	/**
	 * Copies the input tree into target while rewriting leaves. Quoting wraps leaves that are not
	 * numbered, prefixed or literal in one of two forms chosen by head. Unquoting strips the outer
	 * characters from literals in head mode, or from prefixed names otherwise.
	 */
	static void writeTree(Zdd input, boolean head, Zdd target, boolean first) throws IOException {
		Long1 mark = MemoryGuard.snapshotUsage();
		for (CompoundName object = input.matchLevel(45); object != null; object = input.nextMatchLevel(45)) {
			input.peek();
			do {
				if (input.hasSublevel(56)) {
	
					input.pushLevel(56);
					target.change(object);
					target.pushLevel(56);
					writeTree(input, head, target, first);
					// The two pops on each cursor undo the pushLevel and the peek (for input) or
					// the change (for target).
					input.pop();
					input.pop();
					target.pop();
					target.pop();
					MemoryGuard.compactIfNeeded(mark, input, target);
					break;
				}
				input.pop();
				do {
					if (!first || object.isNumbered() || object.isPrefixed() || object.isLiteral()) break;
					String s = object.toString();
					if (head) {
						object = new CompoundName(""+s+"");
					}
					else {
						object = new CompoundName(""+s+"");
					}
				} while (false);
				if (!first && ((head && object.isLiteral()) || (!head && object.isPrefixed()))) {
					String s = object.toString();
					object = new CompoundName(s.substring(1, s.length()-1));
				}
				target.add(object);
				MemoryGuard.compactIfNeeded(mark, input, target);
			} while (false);
		}

	}
// Decodes string constants stored with a repeating five-value XOR key.
private static String xorDecode(String s) {
	char[] chars = s.toCharArray();
	int len = chars.length;
	int key = 0;
	for (int i = 0; i < len; i++) {
		key = 0;
		// The key depends on position modulo 5, so characters 0 and 5 share a key; because XOR
		// undoes itself, decoding twice returns the input.
		switch (i % 5) {
			case 0: key = 89; break;
			case 1: key = 108; break;
			case 2: key = 15; break;
			case 3: key = 115; break;
			case 4: key = 80; break;
		}
		chars[i] = (char)(chars[i] ^ key);
	}
	return new String(chars);
}
}
