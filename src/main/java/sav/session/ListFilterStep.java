package sav.session;

import java.io.IOException;

import sav.outfit.DataList;

// Narrows a list through the covered nodes of one tree and stops the walk once the list is empty.
class ListFilterStep extends BaseWalker {

	DataList common;
	final SweepClip ctx;

	
	ListFilterStep(SweepClip ctx, Flags left, DataList common) throws IOException {
		super(ctx);
		this.ctx = ctx;
		this.left = left;
		this.common = common;
		run();
	}

	@Override
	boolean prepare() throws IOException {
		cursor.setListener(ctx.combiner);
		if (left.hasType(common.commonType) && left.covers(ctx.mode, ctx.depth)) {
			common = ctx.filterCells(cursor, left, common);
			if (common.isEmpty())
				ctx.contained = true;
		}
		return ctx.contained == false;
	}

	@Override
	boolean visit() throws IOException {
		ctx.applySingle(right);
		return ctx.contained == false;
	}
}
