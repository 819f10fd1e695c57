package sav.session;

import java.io.IOException;

// Pair walk for a shade sweep: the cells of a matching node are applied after its children are visited.
class TailMergeStep extends PairWalk {
	final SweepShade ctx;
	
	
	TailMergeStep(SweepShade ctx, Flags l, Flags r) throws IOException {
		super(ctx);
		this.ctx = ctx;
		this.left = l;
		this.right = r;
		walk();
	}
	
	@Override
	boolean accept() throws IOException {
		// accept only attaches the listener and never skips the walk.
		state.setListener(ctx.rowBatch);
		return true;
	}
	
	@Override
	void fillCell() throws IOException {
		// Cells are applied before the base fill runs.
		if (left.isMarked() && left.matches(right, ctx.mode, ctx.depth, ctx.limit)) {
			ctx.applyCells(state, left);
		}
		super.fillCell();
	}
		
}
