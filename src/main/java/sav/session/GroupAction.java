/*
 * Keeps one Flags node and the nodes of a Zdd list; run resets the kept node, then invalidates the
 * listed ones.
 */
package sav.session;

import java.io.IOException;

import sav.outfit.DataList;

class GroupAction extends Action {
	final SweepRetain owner;
	Flags node;
	DataList items;

	GroupAction(SweepRetain owner, Flags node, DataList list) {
		this.owner = owner;
		this.node = node;
		items = new DataList();
		// Entries that are null or have no node are left out.
		for (Zdd zdd = (Zdd)list.getFirst(); !Flags.flag; zdd = (Zdd)list.getNext()) {
			if (list.hasCurrent()) {
				if (zdd == null) {
					continue;
				}
				if (zdd.node != null) {
					items.add(zdd.node);
				}
			}
			else {
				break;
			}
		}
	}

	void run() throws IOException {
		node.prepare();
		node.invalidate();
		node.dirty = true;
		node.stamp = 0;
		// The loop's own node variable hides the field node.
		for (Flags node = (Flags)items.getFirst(); !Flags.flag; node = (Flags)items.getNext()) {
			if (items.hasCurrent()) { 
				node.invalidate();
			}
			else {
				break;
			}
		}
	}

}
