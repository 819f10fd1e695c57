package sav.session;

import java.io.IOException;

// Pair walk for a buffer sweep: applies the cells of matching nodes.
class PairMergeStep extends PairWalk {
	final SweepBuffer ctx;

	PairMergeStep(SweepBuffer ctx, Flags left, Flags right) throws IOException {
		super(ctx);
		this.ctx = ctx;
		this.left = left;
		this.right = right;
		walk();
	}

	@Override
	boolean accept() throws IOException {
		// The reducer is attached on every accept, whether or not cells are applied. The walk is
		// never skipped.
		state.setListener(ctx.reducer);
		if (left.hasType(ctx.list.commonType) && left.matches(right, ctx.mode, ctx.depth, ctx.limit)) {
			ctx.applyCells(state, left);
		}
		return true;
	}
}
