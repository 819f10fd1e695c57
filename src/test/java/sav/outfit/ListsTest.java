/*
 * Tests DataList and Chain: adding, inserting and removing at the current position, walking,
 * copying, comparing, seeking and splicing.
 */
package sav.outfit;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ListsTest {

    /**
     * Returns a head node without a mark followed by one node per mark, in the order given.
     */
    static Chain chain(int... marks) {
        Chain head = new Chain(), tail = head;
        for (int m : marks) tail = tail.next = new Chain(m);
        return head;
    }

    @Test
    void dataListAddsInsertsRemovesAndWalks() {
        DataList l = new DataList().add("a").add(7, "c");
        l.getFirst();
        l.getNext();
        // After the cursor has passed a, insert puts b between a and c, as the abc walk shows.
        l.insert("b");
        l.init();
        StringBuilder walk = new StringBuilder();
        while (l.hasNext()) walk.append(l.getNext());
        assertEquals("abc", walk.toString());
        assertEquals("c", l.getLast());
        assertEquals(7, l.getType());
        // Removing c, the current element at the end, makes b current, and getBack goes on to a.
        l.remove();
        assertEquals("b", l.getCurrent());
        assertEquals("a", l.getBack());
        assertArrayEquals(new Object[] {"a", "b"}, l.toArray());
    }

    @Test
    void insertWithoutCurrentKeepsSizeAndLaterAdds() {
        DataList l = new DataList().add("x");
        l.getFirst();
        l.remove();
        // With nothing current after the only element is removed, insert still puts w first and
        // add appends z after it.
        l.insert("w").add("z");
        assertEquals("w\nz", l.toString());
        assertEquals(2, l.size());
        assertArrayEquals(new Object[] {"v", "z"}, new DataList().insert(new Chain(3), "v").add("z").toArray());
    }

    @Test
    void chainCopiesComparesAndSeeks() {
        Chain a = chain(1, 2, 3);
        Chain b = (Chain) a.clone();
        // Changing the clone's last mark leaves a's last mark at 3.
        b.getLast().mark = 4;
        assertEquals(3, a.getLast().mark);
        assertTrue(a.equals(chain(1, 2, 3)));
        // Marks 1,2,3 compare below 1,2,4.
        assertEquals(-1, a.compareTo(b));
        assertSame(a.next.next, a.copy(a.next).next.next);
        assertEquals(2, a.seek(2).mark);
        assertNull(a.seek(9));
        Chain h = chain(9);
        // The test expects insert to return the node with mark 3, and h then counts four nodes
        // after its head.
        assertEquals(3, h.insert(a).mark);
        assertEquals(4, h.count());
        // substitute replaces every node after a's head with those of chain(5): one node, mark 5.
        a.substitute(chain(5));
        assertEquals(1, a.count());
        assertEquals(5, a.next.mark);
    }
}
