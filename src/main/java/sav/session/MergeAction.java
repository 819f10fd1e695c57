/*
 * Joins two sources into one list of Flags nodes and invalidates each of them on run.
 */
package sav.session;

import java.io.IOException;

import sav.outfit.DataList;

class MergeAction extends Action {
	final SweepBuffer owner;
	DataList items;

	MergeAction(SweepBuffer owner, DataList list1, DataList list2) {
		this.owner = owner;
		items = new DataList();
		// From list1, which holds Zdd entries, only the non-null nodes they carry are kept.
		for (Zdd zdd = (Zdd)list1.getFirst(); !Flags.flag; zdd = (Zdd)list1.getNext()) {
			if (list1.hasCurrent()) {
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
		// list2 holds Flags nodes directly; its non-null ones are appended after those taken from
		// list1.
		for (Flags node = (Flags)list2.getFirst(); !Flags.flag; node = (Flags)list2.getNext()) {
			if (list2.hasCurrent()) {
				if (node == null) {
					continue;
				}
				items.add(node);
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
