package sav.session;

import java.io.IOException;

// Minimal single-tree walker: visits every node returned by the cursor over the left node.
abstract class BaseWalker {

	Flags left;
	Flags right;
	NodeWalker cursor;
	final Sweep owner;

	BaseWalker(Sweep owner) {
		this.owner = owner;
	}
	
	// runs prepare(), visits each node until visit() declines, then calls finish()
	void run() throws IOException {
		// The cursor exists before prepare() runs. A false from prepare() skips finish() too.
		cursor = new NodeWalker(left, owner.mode);
		if (prepare() == false)
			return;
		while (cursor.hasNext()) {
			right = cursor.nextNode();
			// Stopping early through visit() still calls finish().
			if (visit() == false)
				break;	
		}
		finish();
	}
	
	// returning false skips the walk
	boolean prepare() throws IOException {
		return true;
	}
	
	// applies the sweep to the node returned by the cursor
	boolean visit() throws IOException {
		// Here right is the node from the cursor, not a second tree.
		owner.applySingle(right);
		return true;
	}

	// called once after the walk
	void finish() throws IOException {
		
	}

}
