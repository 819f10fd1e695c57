/*
 * Copies the non-null nodes of a list of Zdd entries into its own list, and on run invalidates
 * each copied node in list order.
 */
package sav.session;

import java.io.IOException;

import sav.outfit.DataList;

class CollectAction extends Action {
	final SweepFilter owner;
	DataList nodes;

	CollectAction(SweepFilter owner, DataList list) {
		this.owner = owner;
		nodes = new DataList();
		// Null entries and null nodes are skipped, so the copied list holds no nulls.
		for (Zdd zdd = (Zdd)list.getFirst(); !Flags.flag; zdd = (Zdd)list.getNext()) {
			if (list.hasCurrent()) {
				if (zdd == null) {
					continue;
				}
				if (zdd.node != null) {
					nodes.add(zdd.node);
				}
			}
			else {
				break;
			}
		}
	}

	void run() throws IOException {
		for (Flags node = (Flags)nodes.getFirst(); !Flags.flag; node = (Flags)nodes.getNext()) {
			if (nodes.hasCurrent()) { 
				node.invalidate();
			}
			else {
				break;
			}
		}
	}

}
