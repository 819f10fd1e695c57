/*
 * Sweep that gathers matching children of a node into one scratch buffer from a new PageStore,
 * which it shares with the ChainAction built before dispatch. For each rule whose named child
 * exists, applyCells stores the whole child, the child on the rule's terms, or the part chosen by
 * select. It then passes scratch and the action's items to the memory guard.
 */
package sav.session;

import sav.outfit.DataList;

class SweepLookup extends Sweep {
  DataList list;
  Flags scratch;
  ChainAction merger;

  SweepLookup(Flags node, int mode, int depth, DataList list)
      throws java.io.IOException {
    super(node, mode, depth);
    this.list = list;
    scratch = new PageStore().buffer;
    merger = new ChainAction(this, list, scratch);
    dispatch();
  }

  SweepLookup(Flags a, Flags b, int mode, int limit, int depth, DataList list)
      throws java.io.IOException {
    super(a, b, mode, limit, depth);
    this.list = list;
    scratch = new PageStore().buffer;
    merger = new ChainAction(this, list, scratch);
    dispatch();
  }

  void applySingle(Flags n) throws java.io.IOException {
    if (n.count() != 0) {
      new SlotCopyStep(this, n);
    }
  }

  void applyPair(Flags a, Flags b) throws java.io.IOException {
    if (a.count() != 0 && b.count() != 0) {
      new ComparePairStep(this, a, b);
    }
  }

  void applyCells(NodeWalker w, Flags n) throws java.io.IOException {
    boolean flipped = Flags.flipped;
    Zdd rule = (Zdd)list.getFirst();
    boolean skipCheck = flipped;
    for (; skipCheck || list.hasCurrent(); rule = (Zdd)list.getNext()) {
      skipCheck = false;
      int name = list.getType();
      Flags other = n.child(name);
      if (other != null) {
        // Type 57 marks the child as perm, which both select and putFlagged receive.
        boolean perm = name == 57;
        collect: {
          if (rule == null) {
            // A null rule stores the whole child with level 56, flags 64 and offset 0.
            scratch.put(other, 56, 64, 0);
            if (!flipped) {
              break collect;
            }
          }
          if (!rule.hasContent()) {
            // A rule without content stores the child with its own level, flags and offset, with
            // no select needed.
            scratch.put(other, rule.maxLevel, rule.flags, rule.offset);
            if (!flipped) {
              break collect;
            }
          }
          // Otherwise select narrows the child with limit 120; a null answer adds nothing to
          // scratch.
          Flags ans = other.select(rule.headNode, rule.top, rule.maxLevel, 120,
              rule.flags, 0, rule.offset, perm, rule.suppressed);
          if (ans != null) {
            scratch.putFlagged(ans, 56, 64, 0, perm);
          }
        }
        MemoryGuard.compactIfNeeded(w.guard, n, scratch, ((ChainAction)w.listener).items);
      }
    }
  }
}
