package sav.session;

import java.io.IOException;

// Single-tree walk for a shade sweep: the cells of a covered node are applied after its children are visited.
class PassThroughStep extends BaseWalker {

	final SweepShade ctx;

	
	PassThroughStep(SweepShade ctx, Flags left) throws IOException {
		super(ctx);
		this.ctx = ctx;
		this.left = left;
		run();
	}

	@Override
	boolean prepare() throws IOException {
		cursor.setListener(ctx.rowBatch);
		return true;
	}

	@Override
	void finish() throws IOException {
		if (left.covers(ctx.mode, ctx.depth)) {
			ctx.applyCells(cursor, left);
		}
	}
}
