/*
 * Tracks a selected path down a tree of Node objects whose root is built from a string. The path
 * vector starts with the root. select appends the child whose text matches a name, and truncate
 * trims the path back to a depth. childNames and pathString both read the last node on the path.
 * addPath grows the tree under a node by feeding a property string to NodesCreator one piece at a
 * time.
 */
package sav.outfit;

import java.util.Enumeration;
import java.util.Vector;

class NodePath {

    Node root;
    Vector path;

    NodePath(String value) {
        root = new Node(value);
        path = new Vector();
        path.add(root);
    }

    void setRoot(Node node) {
        root = node;
    }

    Node getRoot() {
        return root;
    }

    void addPath(String props) {
        addPath(props, root);
    }

    void addPath(String props, Node node) {
        try {
            NodesCreator nodesCreator = new NodesCreator();

            // The value create returns is used as a separator position: the loop steps one past it
            // and asks for the next piece, stopping once that position reaches the end of props.
            int separatorAt = nodesCreator.create(node, props);
            int length = props.length();
            while (true) {
                if (++separatorAt >= length)
                    return;
                separatorAt = nodesCreator.create(node, props, separatorAt);
            }
        } catch (StringIndexOutOfBoundsException exception) {
            return;
        }
    }

    Vector childNames() {
        Vector result = new Vector();
        Node currentNode = (Node) path.lastElement();
        for (Enumeration list = currentNode.children(); list.hasMoreElements(); ) {
            Node child = (Node) list.nextElement();
            result.add(child.toString());
        }
        return result;
    }

    /**
     * Obrezaet put' do zadannoj glubiny; pri 0 ostaetsja tol'ko koren'
     */
    void truncate(int depth) {
        if (depth == 0) {
            path = new Vector();
            path.add(root);
            return;
        }
        // Removes elements from the end until exactly depth remain; size 5 with depth 2 removes
        // indexes 4, 3 and 2, leaving the root and one child. A depth at or above the size removes
        // nothing.
        int last = path.size() - 1;
        while (true) {
            if (last < depth)
                return;
            path.remove(last--);
        }
    }

    void select(String nodeName) {
        Enumeration list = ((Node) path.lastElement()).children();
        Node node = null;
        while (list.hasMoreElements()) {
            node = (Node) list.nextElement();
            if (node.toString().equals(nodeName))
                break;
        }
        path.add(node);
    }

    String pathString() {
        String path = "";
        Object[] objects = ((Node) this.path.lastElement()).getPath();

        StringBuffer pathBuffer = new StringBuffer();

        // Reading starts at index 1, so the first element of the getPath array is left out, and
        // the rest are joined with colons; elements x, a, b give a:b.
        for (int k = 1; true; k++) {
            if (k < objects.length) {
                path = objects[k].toString();
            } else
                break;
            if (k > 1) {
                pathBuffer.append(":");
            }
            pathBuffer.append(path);
        }
        return pathBuffer.toString();
    }

}
