package sav.session;

import java.io.IOException;

import sav.outfit.DataList;

// Narrows a list through the matching nodes and stops the walk once the list is empty.
class FilterMergeStep extends PairWalk {

	DataList common;
	final SweepClip ctx;

	
	FilterMergeStep(SweepClip ctx, Flags l, Flags r, DataList common) throws IOException {
		super(ctx);
		this.ctx = ctx;
		this.left = l;
		this.right = r;
		this.common = common;
		walk();
	}
	
	@Override
	boolean accept() throws IOException {
		state.setListener(ctx.combiner);
		// filterCells narrows common. Once it is empty, contained ends the walk at accept or visit and
		// suppresses fillCell.
		if (left.hasType(common.commonType) && left.matches(right, ctx.mode, ctx.depth, ctx.limit)) {
			common = ctx.filterCells(state, left, common);
			if (common.isEmpty())
				ctx.contained = true;
		}
		return ctx.contained == false;
	}

	@Override
	boolean visit() throws IOException {
		ctx.applyPair(hit, other);
		return ctx.contained == false;
	}

	@Override
	void fillCell() throws IOException {
		// No fill happens once the list has emptied.
		if (ctx.contained == false)
			super.fillCell();
	}
}
