package sav.session;

import java.io.IOException;

import sav.outfit.DataList;

// Single-tree walk for a retain sweep: builds a temporary tail node from the results collected while visiting.
class ScanStep extends BaseWalker {

	Flags tail;
	DataList common;
	final SweepRetain ctx;

	
	ScanStep(SweepRetain ctx, Flags left) throws IOException {
		super(ctx);
		this.ctx = ctx;
		this.left = left;
		run();
	}

	@Override
	boolean prepare() throws IOException {
		tail = new Flags(ctx.buffer, left.firstKey);
		tail.temporary = true;
		cursor.setListener(new GroupAction(ctx, tail, ctx.list));
		if (left.hasType(ctx.list.commonType))
			common = ctx.filterCells(cursor, left, ctx.list);
		else
			common = ctx.list;
		if (common.isEmpty() && left.covers(ctx.mode, ctx.depth))
			tail.mark();
		return true;
	}

	@Override
	boolean visit() throws IOException {
		// Child 56 is applied with common swapped in as the list, only if common is non-empty or
		// the sweep is inverted.
		if (right.label == 56) {
			if (common.isEmpty() == false || ctx.inverted) {
				DataList old_ = ctx.list;
				ctx.list = common;
				ctx.applySingle(right);
				ctx.list = old_;
			}
		} else
			ctx.applySingle(right);
		if (ctx.result != null) {
			tail.putChild(right.label, ctx.result);
			ctx.result = null;
		}
		return true;
	}

	@Override
	void finish() throws IOException {
		ctx.setResult(tail);
	}
}
