/*
 * Sweep that adds rule contents under the named children of each node and records whether anything
 * changed. A RowBatch built from the rule list before dispatch supplies the rows passed to the
 * memory guard. Pairs go to TailMergeStep and single nodes go to PassThroughStep.
 */
package sav.session;

import sav.outfit.DataList;

class SweepShade extends Sweep {
  DataList list;
  RowBatch rowBatch;
  boolean changed;

  SweepShade(Flags node, int mode, int depth, DataList list)
      throws java.io.IOException {
    super(node, mode, depth);
    this.list = list;
    rowBatch = new RowBatch(this, list);
    dispatch();
  }

  SweepShade(Flags a, Flags b, int mode, int limit, int depth, DataList list)
      throws java.io.IOException {
    super(a, b, mode, limit, depth);
    this.list = list;
    rowBatch = new RowBatch(this, list);
    dispatch();
  }

  void applySingle(Flags n) throws java.io.IOException {
    if (n.count() != 0) {
      new PassThroughStep(this, n);
    }
  }

  void applyPair(Flags a, Flags b) throws java.io.IOException {
    if (a.count() != 0 && b.count() != 0) {
      new TailMergeStep(this, a, b);
    }
  }

  void applyCells(NodeWalker w, Flags n) throws java.io.IOException {
    Zdd rule = (Zdd)list.getFirst();
    boolean skipCheck = Flags.flipped;
    for (; skipCheck || list.hasCurrent(); rule = (Zdd)list.getNext()) {
      skipCheck = false;
      // Null rules and rules without content are skipped, so they neither change the node nor
      // trigger the guard.
      if (rule != null && rule.hasContent()) {
        // addAt's result is OR-ed in, so changed stays true once any rule has added something.
        changed |= n.addAt(list.getType(), rule.headNode,
            rule.top, rule.maxLevel,
            rule.flags, rule.offset);
        MemoryGuard.compactIfNeeded(w.guard, n, ((RowBatch)
            w.listener).rows);
      }
    }
  }
}
