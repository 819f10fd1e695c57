/*
 * Adds one to the sweep's size for each node of one tree that covers the sweep's mode and depth,
 * walking in its constructor.
 */
package sav.session;

import java.io.IOException;

// Counts the covered nodes of one tree.
class CounterStep extends BaseWalker {

	final SweepSize ctx;

	
	CounterStep(SweepSize ctx, Flags left) throws IOException {
		super(ctx);
		this.ctx = ctx;
		this.left = left;
		run();
	}

	@Override
	boolean prepare() throws IOException {
		if (left.covers(ctx.mode, ctx.depth)) {
			ctx.size = ctx.size + 1;
		}
		return true;
	}
}
