/*
 * Tests the text helpers: Fielder field splitting and positions, ZC term classing, rus2eng,
 * NodePath and VainParser on class path text, and NodesCreator relations.
 */
package sav.outfit;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class TextTest {

    @Test
    void fielderSplitsAtSeparatorAndTracksPositions() {
        // Fields are split on ; by default and trimmed, but not split inside angle brackets or
        // quotes.
        assertEquals(List.of("a", "b<c;d>", "'x;y'"), new Fielder(" a ; b<c;d>; 'x;y' ").fields());
        assertEquals(List.of("a", "b", "c"), new Fielder("a:b:c", ':').fields());
        Fielder f = new Fielder("a;b\n;c");
        assertEquals("a", f.next());
        // The test expects nextPos 5, nl 3 for the newline at index 3 in a;b\n;c, and c from the
        // following next call.
        assertEquals(5, f.nextPos());
        assertEquals(3, f.nl);
        assertEquals("c", f.next());
        assertFalse(f.hasNext());
        // Reading past the last field throws instead of returning null.
        assertThrows(IndexOutOfBoundsException.class, f::next);
    }

    @Test
    void zcSplitsAndClassifiesTerms() {
        // vector splits on ; and trims each term, and the $Word term is not in the result.
        assertEquals(List.of("a", "b", "c"), ZC.vector("a; b ;$Word;c"));
        // Quoted text and plain numbers are designations; a name, or a number followed by $ab, is
        // not.
        assertTrue(ZC.isDesignation("'any text'"));
        assertTrue(ZC.isDesignation("12"));
        assertFalse(ZC.isDesignation("name"));
        assertFalse(ZC.isDesignation("1$ab"));
        // A class name must be followed by : before its value.
        assertTrue(ZC.isClassName("cls:v", "cls"));
        assertFalse(ZC.isClassName("clsv", "cls"));
        assertEquals("v", ZC.classValue("cls:v", "cls"));
    }

    @Test
    void bareClassNameIsNoClassValue() {
        // A class name with nothing after it is no class name, so classValue gives null.
        assertFalse(ZC.isClassName("cls", "cls"));
        assertNull(ZC.classValue("cls", "cls"));
    }

    @Test
    void rus2engKeepsLatinAndMapsSpaceAndYo() {
        // ё becomes e and the space _, while x1 stays as it is.
        assertEquals("e_x1", Code.rus2eng("ё x1"));
    }

    @Test
    void nodesFromClassPathText() {
        NodePath p = new NodePath("r");
        // Parses a with children b and c, and d as a sibling of a.
        p.addPath("'a':['b','c'];'d'");
        assertEquals(List.of("'a'", "'d'"), p.childNames());
        p.select("'a'");
        assertEquals(List.of("'b'", "'c'"), p.childNames());
        // The definition of a selected node begins with the root name r.
        assertEquals("r:'a'", ((Node) p.path.lastElement()).defn());
        p.select("'b'");
        assertEquals("'a':'b'", p.pathString());
        // Truncating to 0 goes back to the root's children.
        p.truncate(0);
        assertEquals(List.of("'a'", "'d'"), p.childNames());
        // The test expects 13, the index just after the closing bracket.
        assertEquals(13, new VainParser().parse("'a':['b','c'];'d'"));
    }

    @Test
    void relationBecomesUserObjectOfItsNode() {
        Node top = new Node("t");
        // The relation gives node a a user object: a node with two children, x and y.
        new NodesCreator().create(top, "'a'('x','y')");
        assertEquals(2, ((Node) ((Node) top.getChildAt(0)).getUserObject()).getChildCount());
    }
}
