/*
 * Computes a size for one node or a pair: the size starts as the stamp of from and is recomputed
 * by walking with CounterStep or CountMergeStep, whose results land in size.
 */
package sav.session;

class SweepSize extends Sweep {
  long size;

  SweepSize(Flags node, int mode, int depth) throws java.io.IOException {
    super(node, mode, depth);
    dispatch();
  }

  SweepSize(Flags a, Flags b, int mode, int limit, int depth)
      throws java.io.IOException {
    super(a, b, mode, limit, depth);
    dispatch();
  }

  void dispatch() throws java.io.IOException {
    // A zero stamp ends the sweep at once, so a zero size never starts a walk.
    size = from.stamp();
    if (size == 0) {
      return;
    }
    if (to == null || to == from) {
      // A single-node sweep with mode 56 or more at depth 0 keeps the stamp as its size.
      if (mode >= 56 && depth == 0)
        return;
      size = 0;
      applySingle(from);
      // Only when Flags.flipped is set does the single-node case go on to the pair check below.
      if (!Flags.flipped) return;
    }
    // An incompatible pair keeps whatever size was set before, without a walk.
    if (from.compatible(to)) {
      size = 0;
      applyPair(from, to);
    }
  }

  void applySingle(Flags n) throws java.io.IOException {
    if (n.count() != 0) {
      new CounterStep(this, n);
    }
  }

  void applyPair(Flags a, Flags b) throws java.io.IOException {
    if (a.count() != 0 && b.count() != 0) {
      new CountMergeStep(this, a, b);
    }
  }
}
