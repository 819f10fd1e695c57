package sav.session;

import java.io.IOException;

// Single-tree walk for a filter sweep: applies the cells of a covered node and removes children that are no longer used.
class SlotWriteStep extends BaseWalker {

	final SweepFilter ctx;

	
	SlotWriteStep(SweepFilter ctx, Flags left) throws IOException {
		super(ctx);
		this.ctx = ctx;
		this.left = left;
		run();
	}

	@Override
	boolean prepare() throws IOException {
		cursor.setListener(ctx.helper);
		if (left.hasType(ctx.list.commonType) && left.covers(ctx.mode, ctx.depth)) {
			ctx.applyCells(cursor, left);
		}
		return true;
	}

	@Override
	boolean visit() throws IOException {
		ctx.applySingle(right);
		// The slot is reset to -1 so it is released only once.
		if (right.count == 0) {
			if (right.slot >= 0) {
				right.store.file.release(right.slot);
				right.slot = -1;
			}
			left.removeChild(right.label);
		}
		return true;
	}
}
