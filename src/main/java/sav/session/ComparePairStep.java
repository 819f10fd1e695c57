package sav.session;

import java.io.IOException;

// Pair walk for a lookup sweep: applies the cells when the right node lies in the sweep's range.
class ComparePairStep extends PairWalk {

	final SweepLookup ctx;

	
	ComparePairStep(SweepLookup ctx, Flags l, Flags r) throws IOException {
		super(ctx);
		this.ctx = ctx;
		left = l;
		right = r;
		walk();
	}

	@Override
	boolean accept() throws IOException {
		state.setListener(ctx.merger);
		// Here right must be in range, rather than left matching right.
		if (left.hasType(ctx.list.commonType) && right.inRange(ctx.mode, ctx.depth, ctx.limit)) {
			ctx.applyCells(state, left);
		}
		return true;
	}
}
