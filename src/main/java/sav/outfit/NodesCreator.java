/*
 * Builds a tree of Node objects under a top node by overriding ZParser hooks, tracking the current
 * parent, the last added child and a stack of enclosing parents.
 */
package sav.outfit;

import java.util.Stack;

/**
	builds a tree of Nodes from a parsed text.
	*/
public class NodesCreator extends ZParser {
	public String relName = decodeString("");
	Stack parentStack = new Stack();
	Node parent, child;

	public NodesCreator() {	}
	public int create(Node top, String txt) {
		return create(top, txt, 0);
	}
	public int create(Node top, String txt, int p) {
		child = parent = top; 
		return parse(txt, p);
	}
	protected void startClass() {
		parentStack.push(parent);
		// The last element becomes the parent of what follows until endClass pops the saved parent
		// back.
		parent = child;
		child = null;
	}
	protected void endClass() {
		child = parent;
		parent = (Node) parentStack.pop();
	}
	protected void object() {
	}
	protected void startRelation() {
		Node relNode = new Node(relName);
		if(child == null) {
			child = new Node("");
			parent.add(child);
		}
		NodesCreator 
			creator = new NodesCreator();
		do {
			// Steps over the character at pos, a comma on later rounds, then parses the next part
			// with a separate creator and moves this parser's pos to where it stopped.
			pos++;
			if(pos >= text.length()) break;
			pos = creator.create(relNode, text, pos);
			char c = text.charAt(pos);
			if(c != ',') break;
		} while(true);
		// The relation tree becomes the child's user object, not a child, and only when something
		// was parsed.
		if(relNode.getChildCount() != 0) {
			child.setUserObject(relNode);
		}
	}
	protected void endRelation() {
	}
	protected void element(String el) {
		child = new Node(el);
		parent.add(child);
	}
	private static String decodeString(String encoded) {
		char[] data = encoded.toCharArray();
		int length = data.length;
		for (int i = 0; i < length; i++) {
			switch (i % 5) {
				case 0: data[i] ^= 46;
					break;
				case 1: data[i] ^= 83;
					break;
				case 2: data[i] ^= 89;
					break;
				case 3: data[i] ^= 72;
					break;
				default: data[i] ^= 109;
			}
		}
		return new String(data);
	}
}
