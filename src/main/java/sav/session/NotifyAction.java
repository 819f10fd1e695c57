/*
 * Copies the non-null nodes from a list of Zdd entries and invalidates each of them, in list
 * order, when run.
 */
package sav.session;

import java.io.IOException;

import sav.outfit.DataList;

class NotifyAction extends Action {
	final SweepClip owner;
	DataList items;

	NotifyAction(SweepClip owner, DataList list) {
		this.owner = owner;
		items = new DataList();
		// Null entries and entries whose node is null are not copied.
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
