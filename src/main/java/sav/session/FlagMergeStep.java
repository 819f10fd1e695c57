/*
 * ORs into the sweep's changed flag the result of marking each marked left node that matches the
 * right node, or of clearing that mark when the sweep is reversed.
 */
package sav.session;

import java.io.IOException;

// Collects the masks of matching nodes into the sweep's changed flag.
class FlagMergeStep extends PairWalk {

	final SweepLimited ctx;

	
	FlagMergeStep(SweepLimited ctx, Flags l, Flags r) throws IOException {
		super(ctx);
		this.ctx = ctx;
		left = l;
		right = r;
		walk();
	}

	@Override
	boolean accept() throws IOException {
		if (left.isMarked() && left.matches(right, ctx.mode, ctx.depth, ctx.limit)) {
			if (ctx.reverse) {
				ctx.changed |= left.clearMark();
				if (Flags.altFlow)
					ctx.changed |= left.mark();
				return true;
			}
			ctx.changed |= left.mark();
		}
		return true;
	}
	
}
