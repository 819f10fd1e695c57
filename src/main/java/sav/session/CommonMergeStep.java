package sav.session;

import java.io.IOException;

// Pair walk for a filter sweep: applies the cells of matching nodes and removes children that are no longer used.
class CommonMergeStep extends PairWalk {

	final SweepFilter ctx;

	
	CommonMergeStep(SweepFilter ctx, Flags l, Flags r) throws IOException {
		super(ctx);
		this.ctx = ctx;
		this.left = l;
		this.right = r;
		walk();
	}

	@Override
	boolean accept() throws IOException {
		state.setListener(ctx.helper);
		// The listener is set on every accept. Cells are applied only if left has the list's
		// common type and matches right.
		if (left.hasType(ctx.list.commonType) && left.matches(right, ctx.mode, ctx.depth, ctx.limit)) {
			ctx.applyCells(state, left);
		}
		return true;
	}

	@Override
	boolean visit() throws IOException {
		ctx.applyPair(hit, other);
		// The slot is reset to -1 so it is released only once. Unused children are removed, but
		// nothing is pruned.
		if (hit.count == 0) {
			if (hit.slot >= 0) {
				hit.store.file.release(hit.slot);
				hit.slot = -1;
			}
			left.removeChild(hit.label);
		}
		return true;
	}
}
