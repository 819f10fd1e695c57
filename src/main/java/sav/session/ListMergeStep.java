/*
 * Builds a temporary tail node keyed by the left node's first key for a retain sweep. accept
 * narrows the sweep's list through the left node's cells into common. visit applies the sweep to
 * each child pair, using common as the list for label 56. Each result the sweep leaves is stored
 * as a tail child under that label, and fillCell hands the finished tail to the sweep.
 */
package sav.session;

import java.io.IOException;

import sav.outfit.DataList;

// Pair walk for a retain sweep: builds a temporary tail node from the results collected while visiting.
class ListMergeStep extends PairWalk {

	Flags tail;
	DataList common;
	final SweepRetain ctx;

	
	ListMergeStep(SweepRetain ctx, Flags l, Flags r) throws IOException {
		super(ctx);
		this.ctx = ctx;
		this.left = l;
		this.right = r;
		walk();
	}

	@Override
	boolean accept() throws IOException {
		tail = new Flags(ctx.buffer, left.firstKey);
		tail.temporary = true;
		GroupAction group = new GroupAction(ctx, tail, ctx.list);
		state.setListener(group);
		if (left.hasType(ctx.list.commonType)) {
			common = ctx.filterCells(state, left, ctx.list);
			if (Flags.altFlow) 
				common = ctx.list;
		}  else
			common = ctx.list;
		if (right.hasType(45) && common.isEmpty() && left.matches(right, ctx.mode, ctx.depth, ctx.limit))
			tail.mark();
		return true;
	}

	@Override
	boolean visit() throws IOException {
		if (hit.label == 56) { 
			if (common.isEmpty() == false || ctx.inverted) {
				// The sweep's list is swapped for common only around this call and then restored,
				// so other children still see the original list.
				DataList old_ = ctx.list;
				ctx.list = common;
				ctx.applyPair(hit, other);
				ctx.list = old_;
				if (Flags.altFlow)
					ctx.applyPair(hit, other);
			}
		} else
			ctx.applyPair(hit, other);
		if (ctx.result != null) {
			tail.putChild(hit.label, ctx.result);
			// Clearing the result keeps one child's result from being stored again under the next
			// label.
			ctx.result = null;
		}
		return true;
	}

	@Override
	void fillCell() throws IOException {
		DataList old_ = ctx.list;
		ctx.list = common;
		super.fillCell();
		ctx.list = old_;
		if (ctx.result != null) {
			tail.putChild(56, ctx.result);
			ctx.result = null;
		} 
		ctx.setResult(tail);
	}
		
}
