/*
 * Clears marks for a clear sweep over a left and a right tree. walk first brings both nodes to the
 * same level and, for label 37, the same height. It then clears the left mark on a match and
 * applies the sweep to each right child paired with the left child of the same label. Left
 * children whose count drops to zero are released and removed. origin, the node the walk started
 * from, is pruned whenever the walk had to step down to a different left node.
 */
package sav.session;

import java.io.IOException;

// Pair walk for a clear sweep. Both sides are first brought to the same level and start,
// then matching children are visited and the remaining cell is filled.
class MergeWalker extends PairWalk {

	Flags origin;
	final SweepClear ctx;

	
	MergeWalker(SweepClear ctx, Flags l, Flags r) throws IOException {
		super(ctx);
		this.ctx = ctx;
		left = l;
		right = r;
		origin = left;
		walk();
	}

	@Override
	void walk() throws IOException {
		// The side with the higher level steps down once, to its child under the other side's
		// first key; an absent or empty child ends the walk before anything is cleared.
		if (left.level < right.level) {
			right = right.child(left.firstKey);
			if (right == null || right.count() == 0)
				return;
		} else if (left.level > right.level) {
			left = left.child(right.firstKey);
			if (left == null || left.count() == 0)
				return;
		}
		if (left.label == 37) {
			int lh, rh;
			lh = left.height();
			rh = right.height();
			if (lh < rh) {
				// For example, left height 2 and right height 5: right descends 3 steps, so both
				// sides sit at height 2.
				right = right.descend(rh - lh);
				if (right == null)
					return;
			} else if (lh > rh) {
				left = left.descend(lh - rh);
				if (left == null)
					return;
			}
		}
		state = new NodeWalker(right, ctx.mode);
		state.left = left;
		if (accept() == false)
			return;
		boolean shift;
		while (true) {
			if (state.hasNext() == false) {
				shift = true;
			} else {
				other = state.nextNode();
				hit = left.child(other.label);
				shift = false;
			}
			// the cursor running out or visit() declining ends the walk with fillCell()
			while (true) {
				if (shift) {
					fillCell();
					if (Flags.altFlow == false)
						return;
					shift = false;
					continue;
				}
				// A right child with no left child of the same label is skipped without calling
				// visit.
				if (hit == null || visit())
					break;
				shift = true;
			}
		}
	}
	
	@Override
	boolean accept() throws IOException {
		if (left.isMarked() && left.matches(right, ctx.mode, ctx.depth, ctx.limit)) {
			ctx.cleared |= left.clearMark();
		}
		return true;
	}
	
	@Override
	boolean visit() throws IOException {
		ctx.applyPair(hit, other);
		if (hit.count == 0) {
			if (hit.slot >= 0) {
				hit.store.file.release(hit.slot);
				hit.slot = -1;
			}
			left.removeChild(hit.label);
			// origin differs from left only after walk stepped down, and it is then pruned by
			// left's value relative to origin.
			if (origin != left) {
				origin.prune(left.toValue(origin));
			}
		}
		return true;
	}

	@Override
	void fillCell() throws IOException {
		if (right.covers(ctx.mode, ctx.depth)) {
			if (right.hasChild(56) == false && (ctx.limit & 63) == 56 && left.hasChild(56)) {
				hit = left.child(56);
				// Mode and limit are set to 56 and 64 for this one call and restored afterwards,
				// so the sweep keeps its own settings for later steps.
				int mode_ = ctx.mode;
				ctx.mode = 56;
				int limit_ = ctx.limit;
				ctx.limit = 64;
				ctx.applySingle(hit);
				ctx.mode = mode_;
				ctx.limit = limit_;
				if (hit.count == 0) {
					if (hit.slot >= 0) {
						hit.store.file.release(hit.slot);
						hit.slot = -1;
					}
					left.removeChild(hit.label);
				}
				if (origin != left) {
					origin.prune(left.toValue(origin));
				}
			}
		}
	}
			
}
