package sav.session;

import java.io.IOException;

// Searches for the first match and stops the walk as soon as the sweep reports a hit.
class StopMergeStep extends PairWalk {
	final SweepFlag ctx;

	
	StopMergeStep(SweepFlag ctx, Flags l, Flags r) throws IOException {
		super(ctx);
		this.ctx = ctx;
		left = l;
		right = r;
		walk();
	}

	@Override
	boolean accept() throws IOException {
		if (left.isMarked() && left.matches(right, ctx.mode, ctx.depth, ctx.limit)) {
			ctx.hit = true;
		}
		// A hit already set before this walk also stops it at once.
		return ctx.hit == false;
	}
	
	@Override
	boolean visit() throws IOException {
		ctx.applyPair(hit, other);
		// applyPair may set hit. Returning false then ends the walk.
		if (ctx.hit)
			return false;
		return true;
	}
}
