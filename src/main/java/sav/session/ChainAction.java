/*
 * Captures the Flags nodes held by a list of Zdd entries, then on run invalidates its own node
 * followed by each captured node.
 */
package sav.session;

import java.io.IOException;

import sav.outfit.DataList;

class ChainAction extends Action {
	final SweepLookup owner;
	Flags node;
	DataList items;

	ChainAction(SweepLookup owner, DataList list, Flags node) {
		this.owner = owner;
		this.node = node;
		items = new DataList();
		// Skips null entries and entries with no node, and stops once the list has no current
		// element.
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
		node.invalidate();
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
