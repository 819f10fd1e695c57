package sav.session;

import java.io.IOException;

// Single-tree walk for a lookup sweep: applies the cells when the node lies in the sweep's range.
class SlotCopyStep extends BaseWalker {

	final SweepLookup ctx;

	
	SlotCopyStep(SweepLookup ctx, Flags left) throws IOException {
		super(ctx);
		this.ctx = ctx;
		this.left = left;
		run();
	}

	@Override
	boolean prepare() throws IOException {
		cursor.setListener(ctx.merger);
		if (left.hasType(ctx.list.commonType) && left.inRange(ctx.mode, ctx.depth, ctx.limit)) {
			ctx.applyCells(cursor, left);
		}
		return true;
	}
}
