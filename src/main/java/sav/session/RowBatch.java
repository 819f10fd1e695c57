/*
 * Gathers the node of each Zdd cell in a snapshot list into a private DataList; run later
 * invalidates each gathered Flags node in order. SweepShade builds one over its rule list before
 * dispatching and hands its rows to the memory guard.
 */
package sav.session;

import sav.outfit.DataList;

class RowBatch extends Action {
  DataList rows;
  final SweepShade owner;

  RowBatch(SweepShade owner, DataList snapshot) {
    this.owner = owner;
    rows = new DataList();
    Zdd cell = (Zdd)snapshot.getFirst();
    boolean skipCheck = Flags.flipped;
    for (; skipCheck || snapshot.hasCurrent(); cell = (Zdd)snapshot.getNext()) {
      skipCheck = false;
      // Only cells that have a node are kept, so rows holds no nulls.
      if (cell != null && cell.node != null)
        rows.add(cell.node);
    }
  }

  void run() throws java.io.IOException {
    Flags node = (Flags)rows.getFirst();
    boolean skipCheck = Flags.flipped;
    for (; skipCheck || rows.hasCurrent(); node = (Flags)rows.getNext()) {
      skipCheck = false;
      node.invalidate();
    }
  }
}
