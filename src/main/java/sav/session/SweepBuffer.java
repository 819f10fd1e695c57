/*
 * Sweep that copies chosen children of a node into per-rule output buffers. A parallel list,
 * collected, holds one slot for each rule entry in list. applyCells walks both lists together,
 * creates a PageStore buffer the first time a slot is used, and stores either the whole child or
 * the part a rule selects. A MergeAction over both lists is built before dispatch, and its items
 * go to the memory guard after each found child.
 */
package sav.session;

import sav.outfit.DataList;

class SweepBuffer extends Sweep {
  DataList list, collected;
  MergeAction reducer;

  SweepBuffer(Flags node, int mode, int depth, DataList list)
      throws java.io.IOException {
    super(node, mode, depth);
    this.list = list;
    // collected must exist before dispatch, because applyCells reads it slot by slot during the
    // sweep.
    collected = snapshot(list);
    reducer = new MergeAction(this, list, collected);
    dispatch();
  }

  SweepBuffer(Flags a, Flags b, int mode, int limit, int depth, DataList list)
      throws java.io.IOException {
    super(a, b, mode, limit, depth);
    this.list = list;
    collected = snapshot(list);
    reducer = new MergeAction(this, list, collected);
    dispatch();
  }

  /**
   * Builds a list with one entry per element of list, keyed by that element's type and holding a
   * null value, so applyCells can fill in values in place.
   */
  DataList snapshot(DataList list) {
    boolean flipped = Flags.flipped;
    DataList snapshot = new DataList();
    boolean skipCheck = flipped;
    for (list.getFirst();; list.getNext()) {
      if (!skipCheck) {
        // with the flag set an exhausted list keeps being polled
        while (!list.hasCurrent()) {
          if (!flipped)
            return snapshot;
        }
      }
      skipCheck = false;
      snapshot.add(list.getTypes(), null);
    }
  }

  void applySingle(Flags n) throws java.io.IOException {
    if (n.count() != 0) {
      new SlotPrefixStep(this, n);
    }
  }

  void applyPair(Flags a, Flags b) throws java.io.IOException {
    if (a.count() != 0 && b.count() != 0) {
      new PairMergeStep(this, a, b);
    }
  }

  void applyCells(NodeWalker w, Flags n) throws java.io.IOException {
    boolean flipped = Flags.flipped;
    collected.init();
    Zdd rule = (Zdd)list.getFirst();
    boolean skipCheck = flipped;
    for (; skipCheck || list.hasCurrent(); rule = (Zdd)list.getNext()) {
      skipCheck = false;
      // collected moves with getNext in step with list, so the nth slot pairs with the nth rule.
      Flags out = (Flags)collected.getNext();
      int name = list.getType();
      Flags other = n.child(name);
      if (other != null) {
        // Type 57 marks the child as perm, and that flag is passed on to select and putFlagged.
        boolean perm = name == 57;
        // A rule with content narrows the child with select; if the result is null, nothing is
        // stored for this rule.
        if (rule != null && rule.hasContent()) {
          other = other.select(rule.headNode, rule.top,
              rule.maxLevel, 120, rule.flags, 0, rule.offset, perm,
              rule.suppressed);
        }
        fill: {
          if (other != null) {
            if (out == null) {
              out = new PageStore().buffer;
              collected.update(out);
            }
            // A null rule stores the whole child with level 56, flags 64 and offset 0.
            if (rule == null) {
              out.put(other, 56, 64, 0);
              if (!flipped) {
                break fill;
              }
            }
            // A rule without content stores the child with the rule's own level, flags and offset;
            // a rule with content stores the part already selected, flagged with perm.
            if (!rule.hasContent()) {
              out.put(other, rule.maxLevel, rule.flags, rule.offset);
              if (flipped) {
                out.putFlagged(other, 56, 64, 0, perm);
              }
            } else {
              out.putFlagged(other, 56, 64, 0, perm);
            }
          }
        }
        // After each found child, the guard gets the listener's items and the collected buffers
        // and may compact them.
        MemoryGuard.compactIfNeeded(w.guard, n, ((MergeAction)w.listener).items, collected);
      }
    }
  }
}
