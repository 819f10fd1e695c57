/*
 * Base for sweeps over one Flags node or a from/to pair. dispatch applies the single-node action
 * when there is no distinct partner, and the pair action when from reports itself compatible with
 * to. Subclass constructors set their own fields first and then call dispatch.
 */
package sav.session;

abstract class Sweep {
  Flags from, to;
  /**
   * limit stays 64 when the single-node constructor is used.
   */
  int mode, limit = 64, depth;

  Sweep(Flags node, int mode, int depth) {
    from = node;
    this.mode = mode;
    this.depth = depth;
  }

  Sweep(Flags a, Flags b, int mode, int limit, int depth) {
    from = a;
    to = b;
    this.mode = mode;
    this.limit = limit;
    this.depth = depth;
  }

  void dispatch() throws java.io.IOException {
    // A null to, or a to equal to from, is handled as a single-node sweep.
    if (to == null || to == from) {
      applySingle(from);
      if (!Flags.flipped) return;
    }
    if (from.compatible(to)) {
      applyPair(from, to);
    }
  }

  abstract void applySingle(Flags n) throws java.io.IOException;

  abstract void applyPair(Flags a, Flags b) throws java.io.IOException;
}
