package sav.session;

// One entry of a NodeWalker's list of nodes to visit.
class RecordNode {
	Flags value;
	RecordNode next;

	RecordNode() {
	}

	RecordNode(Flags value) {
		this.value = value;
	}
}
