/*
 * Holds one value linked to a parent and a child node, with its owning DataList and a Chain either
 * made at a given capacity or passed in.
 */
package sav.outfit;

class DataNode {

    Object value;
    DataNode parent, child;

    Chain chain;
    final DataList owner;

    DataNode(DataList owner, int capacity, Object value) {
        this.owner = owner;
        this.value = value;
        chain = new Chain(capacity);
    }

    DataNode(DataList owner, Chain chain, Object value) {
        this.owner = owner;
        this.value = value;
        this.chain = chain;
    }

}
