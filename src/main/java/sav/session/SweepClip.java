/*
 * Sweep that checks a rule list against a node's children. filterCells keeps the entries whose
 * named child is missing, or whose child fails the rule's match, so the output lists the rules the
 * node does not meet. A NotifyAction over the list is built before dispatch, and its items go to
 * the memory guard for each entry.
 */
package sav.session;

import sav.outfit.DataList;

class SweepClip extends Sweep {
  DataList list;
  boolean contained;
  NotifyAction combiner;

  SweepClip(Flags node, int mode, int depth, DataList list) throws java.io.IOException {
    super(node, mode, depth);
    this.list = list;
    combiner = new NotifyAction(this, list);
    dispatch();
  }

  SweepClip(Flags a, Flags b, int mode, int limit, int depth, DataList list)
      throws java.io.IOException {
    super(a, b, mode, limit, depth);
    this.list = list;
    combiner = new NotifyAction(this, list);
    dispatch();
  }

  void applySingle(Flags n) throws java.io.IOException {
    if (n.count() != 0) {
      new ListFilterStep(this, n, list);
    }
  }

  void applyPair(Flags a, Flags b) throws java.io.IOException {
    if (a.count() != 0 && b.count() != 0) {
      new FilterMergeStep(this, a, b, list);
    }
  }

  /**
   * Returns a new list and moves input's cursor to its end.
   */
  DataList filterCells(NodeWalker w, Flags n, DataList input)
      throws java.io.IOException {
    boolean flipped = Flags.flipped;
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
        // A null rule needs only the child to be present; the entry is kept when the child is
        // absent.
        if (rule == null) {
          if (n.hasChild(name))
            break cell;
          out.add(name, rule);
          if (!flipped)
            break cell;
        }
        Flags other = n.child(name);
        // A rule without content is met by any existing child. A rule with content also needs the
        // child to match its head, top, level, flags and offset with limit 64. When no child
        // exists under the name, the entry is kept whatever the rule says.
        if (other == null || (rule.hasContent() && !other.matches(rule.headNode, rule.top, rule.maxLevel, 64, rule.flags, rule.offset)))
        {
          out.add(name, rule);
        }
        MemoryGuard.compactIfNeeded(w.guard, n, ((NotifyAction)w.listener).items);
        MemoryGuard.compactIfNeeded(w.guard, n, ((NotifyAction)w.listener).items);
      }
    }
  }
}
