/*
 * Clears the left node's mark when it covers the sweep's mode and depth, then applies the sweep to
 * each child the cursor returns.
 */
package sav.session;

import java.io.IOException;

// Single-tree walk for a clear sweep that removes children which are no longer used.
class FirstPassStep extends BaseWalker {

	final SweepClear context;

	
	FirstPassStep(SweepClear context, Flags left) throws IOException {
		super(context);
		this.context = context;
		this.left = left;
		run();
	}
	
	@Override
	boolean prepare() throws IOException {
		if (left.covers(context.mode, context.depth)) {
			context.cleared |= left.clearMark();
		}
		return true;
	}
	
	@Override
	boolean visit() throws IOException {
		context.applySingle(right);
		if (right.count == 0) {
			// A child left with no count gives back its file slot, if it holds one, and is removed
			// from the left node; resetting the slot to -1 keeps it from being released again.
			if (right.slot >= 0) {
				right.store.file.release(right.slot);
				right.slot = -1;
			}
			left.removeChild(right.label);
		}
		return true;
	}
	
}
