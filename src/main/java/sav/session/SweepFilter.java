/*
 * Sweep that edits a node's children in place from a rule list and records in changed whether any
 * edit took effect. In normal mode a null rule calls retain for its name, and a rule calls
 * restrict. In inverted mode a null rule calls clearLevel, and a rule calls removeAt. A
 * CollectAction built before dispatch supplies the nodes handed to the memory guard. Processing
 * stops as soon as the node has no children left.
 */
package sav.session;

import sav.outfit.DataList;

class SweepFilter extends Sweep {
  DataList list;
  /**
   * changed is only ever OR-ed here and never cleared, so once set it stays true for the rest of
   * the sweep.
   */
  boolean changed, inverted;
  CollectAction helper;

  SweepFilter(Flags node, int mode, int depth, DataList list)
      throws java.io.IOException {
    super(node, mode, depth);
    this.list = list;
    helper = new CollectAction(this, list);
    dispatch();
  }

  SweepFilter(Flags a, Flags b, int mode, int limit, int depth, DataList list)
      throws java.io.IOException {
    super(a, b, mode, limit, depth);
    this.list = list;
    helper = new CollectAction(this, list);
    dispatch();
  }

  SweepFilter(Flags a, int mode, int depth, DataList list, boolean inv)
      throws java.io.IOException {
    super(a, mode, depth);
    this.list = list;
    // inverted must be set before dispatch, because applyCells reads it during the sweep.
    inverted = inv;
    helper = new CollectAction(this, list);
    dispatch();
  }

  SweepFilter(Flags a, Flags b, int mode, int limit, int depth, DataList list,
      boolean inv) throws java.io.IOException {
    super(a, b, mode, limit, depth);
    this.list = list;
    inverted = inv;
    helper = new CollectAction(this, list);
    dispatch();
  }

  void applySingle(Flags n) throws java.io.IOException {
    if (n.count() != 0) {
      new SlotWriteStep(this, n);
    }
  }

  void applyPair(Flags a, Flags b) throws java.io.IOException {
    if (a.count() != 0 && b.count() != 0) {
      new CommonMergeStep(this, a, b);
    }
  }

  void applyCells(NodeWalker w, Flags n) throws java.io.IOException {
    boolean flipped = Flags.flipped;
    Zdd rule = (Zdd)list.getFirst();
    boolean skipCheck = flipped;
    for (; skipCheck || list.hasCurrent(); rule = (Zdd)list.getNext()) {
      skipCheck = false;
      int name = list.getType();
      update: {
        if (rule == null) {
          if (!inverted) {
            // Each edit's result is OR-ed in, so one reported change is enough to mark the sweep
            // changed.
            changed |= n.retain(name);
            if (!flipped)
              break update;
          }
          changed |= n.clearLevel(name);
          if (!flipped)
            break update;
        }
        if (!inverted) {
          changed |= n.restrict(name, rule.headNode, rule.top,
              rule.maxLevel, rule.flags, rule.offset);
          if (flipped) {
            changed |= n.removeAt(name, rule.headNode, rule.top,
                rule.maxLevel, rule.flags, rule.offset);
          }
        } else {
          changed |= n.removeAt(name, rule.headNode, rule.top,
              rule.maxLevel, rule.flags, rule.offset);
        }
      }
      // Once every child is gone there is nothing left to edit, so the remaining rules and the
      // guard call are skipped.
      if (n.childCount == 0) {
        return;
      }
      // After each rule, the guard may compact using the collecting action's nodes.
      MemoryGuard.compactIfNeeded(w.guard, n, ((CollectAction)w.listener).nodes);
    }
  }
}
