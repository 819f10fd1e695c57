package sav.session;

import java.io.IOException;

// Collects the marks of the covered nodes of one tree into the sweep's changed flag.
class FlagReadStep extends BaseWalker {

	final SweepLimited ctx;

	
	FlagReadStep(SweepLimited ctx, Flags left) throws IOException {
		super(ctx);
		this.ctx = ctx;
		this.left = left;
		run();
	}

	@Override
	boolean prepare() throws IOException {
		// In reverse mode the mark is cleared, otherwise it is set.
		if (left.covers(ctx.mode, ctx.depth)) {
			if (ctx.reverse) {
				ctx.changed |= left.clearMark();
				return true;
			}
			ctx.changed |= left.mark();
		}
		return true;
	}
}
