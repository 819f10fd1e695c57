/*
 * Sweep that only tests for a hit: a non-empty single node sets hit, and a non-empty pair starts a
 * StopMergeStep. The caller's own flags are kept in fromFlags and may trade places with limit.
 */
package sav.session;

class SweepFlag extends Sweep {
  int fromFlags;
  boolean hit;

  SweepFlag(Flags a, Flags b, int mode, int ownFlags, int limit, int depth)
      throws java.io.IOException {
    super(a, b, mode, limit, depth);
    fromFlags = ownFlags;
    // When the low six bits of the own flags are 56, limit is 64 and depth is 0, from and to swap
    // and limit and fromFlags exchange values before dispatch. For example, ownFlags 120 gives 120
    // & 63 = 56.
    if (((fromFlags & 63) == 56) && limit == 64 && depth == 0) {
      from = b;
      to = a;
      this.limit = ownFlags;
      fromFlags = limit;
    }
    dispatch();
  }

  void applySingle(Flags n) throws java.io.IOException {
    if (n.count() != 0) {
      hit = true;
      if (!Flags.flipped) return;
    }
    hit = false;
  }

  void applyPair(Flags a, Flags b) throws java.io.IOException {
    if (a.count() != 0 && b.count() != 0) {
      new StopMergeStep(this, a, b);
    }
  }
}
