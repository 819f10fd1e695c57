/*
 * Builds compound names with Session.cnc and with the separator constructor and checks
 * getLowerRest, toString and compareTo.
 */
package sav.session;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Compound names as Session.cnc and the separator constructor join them: their parts, text and order.
 */
class CompoundNameTest {

    @Test
    void theLowerRestOfAJoinedNameIsAllButItsLastPart() {
        assertEquals("a", Session.cnc("a:b").getLowerRest().toString());
        // With three parts, only the last is dropped: a:b:c gives a:b.
        assertEquals("a:b", Session.cnc("a:b:c").getLowerRest().toString());
        assertEquals("a", new CompoundName("a:b", ':').getLowerRest().toString());
    }

    @Test
    void writesEachPartOfAJoinedName() {
        assertEquals("a:5", new CompoundName("a:#5", ':').toString(), "a numbered part has no text of its own");
        // A number written with a fraction keeps its dot, as 5.3:x shows.
        assertEquals("1:x", Session.cnc("1:x").toString(), "no dot after a number that a separator follows");
        assertEquals("5.3:x", Session.cnc("5.3:x").toString());
    }

    @Test
    void namesWithTheSameFirstPartOrderAsTheirRests() {
        // x orders before 40, and the same holds when both follow the shared first part p.
        assertEquals(-1, Session.cnc("x").compareTo(Session.cnc("40")));
        assertEquals(-1, Session.cnc("p:x").compareTo(Session.cnc("p:40")));
    }
}
