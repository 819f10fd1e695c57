/*
 * Walks two Flags trees in step. It first brings them to the same level and, for label 37, the
 * same height. It then pairs children that share a label and passes each pair through visit, which
 * calls the task's applyPair by default. Subclasses can override accept to refuse the walk and
 * visit to change the per-pair work. fillCell runs once at the end.
 */
package sav.session;

abstract class PairWalk {
  Flags left, right, hit, other;
  NodeWalker state;
  final Sweep task;

  PairWalk(Sweep task) {
    this.task = task;
  }

  void walk() throws java.io.IOException {
    // The side at the higher level is narrowed to its child under the other side's firstKey; if
    // that child is missing or empty there is nothing to pair, and the walk ends without calling
    // fillCell.
    if (left.level < right.level) {
      right = right.child(left.firstKey);
      if (right == null || right.count() == 0) {
        return;
      }
    } else if (left.level > right.level) {
      left = left.child(right.firstKey);
      if (left == null || left.count() == 0) {
        return;
      }
    }
    // For label 37 the heights must also match, so the taller side descends by the difference;
    // with lh 2 and rh 5, right descends by 3.
    if (left.label == 37) {
      int lh = left.height();
      int rh = right.height();
      if (lh < rh) {
        right = right.descend(rh - lh);
        if (right == null) {
          return;
        }
      } else if (lh > rh) {
        left = left.descend(lh - rh);
        if (left == null) {
          return;
        }
      }
    }
    state = new NodeWalker(left,
        right, task.mode);
    if (!accept()) {
      return;
    }
    boolean fresh;
    // When left has fewer children, this loop takes each walker node as hit and looks up its
    // partner in right by label. Otherwise the second loop takes walker nodes as other and looks
    // them up in left.
    if (left.childCount < right.childCount) {
      for (;;) {
        fresh = state.hasNext();
        if (!fresh) {
          fresh = true;
          break;
        }
        hit = state.nextNode();
        other = right.child(hit.label);
        // A missing partner or a visit that returns true moves on to the next node; a false return
        // stops the pairing and leads to fillCell.
        if (other == null || visit()) {
          continue;
        }
        fresh = true;
        break;
      }
    } else {
      fresh = false;
    }
    for (;;) {
      if (!fresh) {
        fresh = state.hasNext();
        if (!fresh) {
          fresh = true;
          continue;
        }
        other = state.nextNode();
        hit = left.child(other.label);
      } else {
        // Reached once the walker is used up or visit returns false; fillCell runs before the walk
        // returns.
        fillCell();
        if (!Flags.flipped) return;
      }
      if (hit != null && !visit()) {
        fresh = true;
        continue;
      }
      fresh = false;
    }
  }

  boolean accept() throws java.io.IOException {
    return true;
  }

  boolean visit() throws java.io.IOException {
    task.applyPair(hit, other);
    return true;
  }

  /**
   * When right covers the task's mode at its depth and lacks child 56, the low six bits of limit
   * equal 56, and left has child 56, that child is applied alone with mode 56 and limit 64. Both
   * fields are restored after the call returns, so later calls see the original values.
   */
  void fillCell() throws java.io.IOException {
    if (right.covers(task.mode, task.depth) && !right.hasChild(56) && (task.limit
        & 63) == 56 && left.hasChild(56)) {
      hit = left.child(56);
      int m = task.mode;
      task.mode = 56;
      int l = task.limit;
      task.limit = 64;
      task.applySingle(hit);
      task.mode = m;
      task.limit = l;
    }
  }
}
