/*
 * Groups two vectors, objects and keys, created empty for one ClassEntry owner.
 */
package sav.session;

import java.util.Vector;

class ObjectIndex {
    Vector objects;
    Vector keys;
    final ClassEntry owner;

    ObjectIndex(ClassEntry owner) {
        this.owner = owner;
        objects = new Vector();
        keys = new Vector();
    }
}
