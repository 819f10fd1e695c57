/*
 * Adds one to the sweep's size for each marked left node that matches the right node, and counts
 * the last cell itself for one limit case.
 */
package sav.session;

import java.io.IOException;

// Counts matches without rebuilding values, using the pairwise cursors.
class CountMergeStep extends PairWalk {

	final SweepSize ctx;
	
	
	CountMergeStep(SweepSize ctx, Flags l, Flags r) throws IOException {
		super(ctx);
		this.ctx = ctx;
		this.left = l;
		this.right = r;
		walk();
	}
	
	@Override
	boolean accept() throws IOException {
		if (left.isMarked() && left.matches(right, ctx.mode, ctx.depth, ctx.limit)) {
			ctx.size = ctx.size+1;
		}
		return true;
	}
	
	@Override
	void fillCell() throws IOException {
		// Only the low six bits of limit are tested: a limit of 120 gives 120&63 = 56 and takes
		// the counting path below, while a limit of 57 falls back to the inherited fill.
		if ((ctx.limit&63)!=56) {
			super.fillCell();
			return;
		}
		if (right.covers(ctx.mode, ctx.depth)) {
			if (right.hasChild(56) == false && left.hasChild(56)) {
				ctx.size = ctx.size + left.child(56).count();
			}
		}
	}
		
}
