/*
 * On run, invalidates one Flags node, marks it dirty and clears its stamp to 0.
 */
package sav.session;

import java.io.IOException;

class ResetAction extends Action {
	final Merger owner;
	Flags node;

	ResetAction(Merger owner, Flags node) {
		this.owner = owner;
		this.node = node;
	}

	void run() throws IOException {
		node.invalidate();
		node.dirty = true;
		node.stamp = 0;
	}
}
