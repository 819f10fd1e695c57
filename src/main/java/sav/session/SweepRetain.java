/*
 * Sweep that lists, for each node, the rules the node does not meet, and can capture a result
 * node. filterCells keeps the input entries whose named child is absent or fails the rule's match.
 * setResult stores a node as result, unwrapping a node that has a single child key to that child.
 */
package sav.session;

import sav.outfit.DataList;

class SweepRetain extends Sweep {
  DataList list;
  Flags result;
  boolean inverted;
  /**
   * Each instance allocates its own PageStore when it is constructed.
   */
  PageStore buffer = new PageStore();

  SweepRetain(Flags node, int mode, int depth, DataList list)
      throws java.io.IOException {
    super(node, mode, depth);
    this.list = list;
    dispatch();
  }

  SweepRetain(Flags a, Flags b, int mode, int limit, int depth, DataList list)
      throws java.io.IOException {
    super(a, b, mode, limit, depth);
    this.list = list;
    dispatch();
  }

  SweepRetain(Flags a, int mode, int depth, DataList list, boolean inv)
      throws java.io.IOException {
    super(a, mode, depth);
    inverted = inv;
    this.list = list;
    dispatch();
  }

  SweepRetain(Flags a, Flags b, int mode, int limit, int depth, DataList list,
      boolean inv) throws java.io.IOException {
    super(a, b, mode, limit, depth);
    inverted = inv;
    this.list = list;
    dispatch();
  }

  void applySingle(Flags n) throws java.io.IOException {
    if (n.count() != 0) {
      new ScanStep(this, n);
    }
  }

  void applyPair(Flags a, Flags b) throws java.io.IOException {
    if (a.count() != 0 && b.count() != 0) {
      new ListMergeStep(this, a, b);
    }
  }

  DataList filterCells(NodeWalker w, Flags n, DataList input)
      throws java.io.IOException {
    boolean flipped = Flags.flipped;
    // An empty input is returned as it is, so the caller can get back the same list object rather
    // than a new one.
    if (input.isEmpty()) {
      return input;
    }
    DataList out = new DataList();
    Zdd rule = (Zdd)input.getFirst();
    boolean skipCheck = flipped;
    for (;; rule = (Zdd)input.getNext()) {
      DataList source = input;
      // once the input is used up, the flag makes the output the source
      if (!skipCheck && !input.hasCurrent()) {
        if (!flipped)
          return out;
        source = out;
      }
      skipCheck = false;
      int name = source.getType();
      cell: {
        // A null rule is met by any child under its name; the entry is kept only when that child
        // is absent.
        if (rule == null) {
          if (n.hasChild(name))
            break cell;
          out.add(name, rule);
          if (!flipped)
            break cell;
        }
        Flags other = n.child(name);
        // Without a child the entry is kept; with a child, a rule with content keeps the entry
        // only if the child fails matches with limit 64.
        if (other == null || (rule.hasContent() && !other.matches(rule.headNode, rule.top, rule.maxLevel, 64, rule.flags, rule.offset)))
        {
          out.add(name, rule);
        }
        // The listener is cast to GroupAction, so any other listener type fails here with a
        // ClassCastException.
        MemoryGuard.compactIfNeeded(w.guard, n, ((GroupAction)w.listener).items);
      }
    }
  }

  void setResult(Flags n) throws java.io.IOException {
    // A node with no children leaves result as it was.
    if (n.childCount == 0) {
      return;
    }
    // A node with one child, whose first and last keys are equal, is replaced by that child, and
    // the child's parent link is cleared.
    if (n.childCount == 1 && n.firstKey == n.lastKey) {
      n = n.firstChild;
      n.parent = null;
      if (Flags.flipped) {
        n.release();
        n.dirty = true;
      }
    } else {
      // A node with more than one child is kept itself, released and marked dirty before it is
      // stored as the result.
      n.release();
      n.dirty = true;
    }
    result = n;
  }
}
