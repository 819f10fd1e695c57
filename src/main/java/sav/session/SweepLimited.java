/*
 * Sweep at depth 0 that carries a reverse flag. Its single-node work is a FlagReadStep, and its
 * pair work is a FlagMergeStep. The single-node constructor uses mode 56.
 */
package sav.session;

class SweepLimited extends Sweep {
  boolean reverse, changed;

  SweepLimited(boolean reverse, Flags node) throws java.io.IOException {
    super(node, 56, 0);
    this.reverse = reverse;
    dispatch();
  }

  SweepLimited(boolean reverse, Flags a, Flags b, int mode, int limit)
      throws java.io.IOException {
    super(a, b, mode, limit, 0);
    this.reverse = reverse;
    dispatch();
  }

  /**
   * Unlike the base dispatch, this one skips the pair step whenever mode is 56 or above, so a
   * sweep in mode 56 does no pair merging.
   */
  void dispatch() throws java.io.IOException {
    if ((to == null || to == from)) {
      applySingle(from);
      if (!Flags.flipped) return;
    }
    if (mode >= 56)
      return;
    if (from.compatible(to)) {
      applyPair(from, to);
    }
  }

  void applySingle(Flags n) throws java.io.IOException {
    if (n.count() != 0) {
      new FlagReadStep(this, n);
    }
  }

  void applyPair(Flags a, Flags b) throws java.io.IOException {
    if (a.count() != 0 && b.count() != 0) {
      new FlagMergeStep(this, a, b);
    }
  }
}
