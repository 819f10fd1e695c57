package sav.session;

import java.util.Vector;

class ObjectIndex {
    Vector objects;
    Vector keys;
    final ClassCache2 owner;

    ObjectIndex(ClassCache2 owner) {
        this.owner = owner;
        objects = new Vector();
        keys = new Vector();
    }
}
