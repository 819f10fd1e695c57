package sav.session;

import java.io.IOException;

// Single-tree walk for a buffer sweep: applies the cells of a covered node.
class SlotPrefixStep extends BaseWalker {

	final SweepBuffer ctx;

	
	SlotPrefixStep(SweepBuffer ctx, Flags left) throws IOException {
		super(ctx);
		this.ctx = ctx;
		this.left = left;
		run();
	}

	@Override
	boolean prepare() throws IOException {
		cursor.setListener(ctx.reducer);
		if (left.hasType(ctx.list.commonType) && left.covers(ctx.mode, ctx.depth)) {
			ctx.applyCells(cursor, left);
		}
		return true;
	}
}
