/*
 * A sweep whose constructors dispatch at once: a single node is walked by FirstPassStep and a pair
 * by MergeWalker, each only when every node given has a nonzero count.
 */
package sav.session;

class SweepClear extends Sweep {
  boolean cleared;

  SweepClear(Flags node, int mode, int depth) throws java.io.IOException {
    super(node, mode, depth);
    dispatch();
  }

  SweepClear(Flags a, Flags b, int mode, int limit, int depth)
      throws java.io.IOException {
    super(a, b, mode, limit, depth);
    dispatch();
  }

  void applySingle(Flags n) throws java.io.IOException {
    if (n.count() != 0) {
      new FirstPassStep(this, n);
    }
  }

  void applyPair(Flags a, Flags b) throws java.io.IOException {
    if (a.count() != 0 && b.count() != 0) {
      new MergeWalker(this, a, b);
    }
  }
}
