/*
 * Tests of the Zdd store through its cursor API: adding, walking, removing and counting names, set
 * operations between stores, and persistence to a store file with reopening without write access.
 * Further tests cover number ordering, free-name allocation, selection against a second set, key
 * moves and a store closed on another thread. change and pushLevel position the cursor, and reset
 * must return it to the root before the next operation from the top. valued builds a name:value
 * compound, store fills an in-memory store, and walk collects the names at one level. codes reads
 * the value chain of a compound name after its root.
 */
package sav.session;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sav.exception.NonReadableFileException;
import sav.exception.NonRecognizableConnectException;
import sav.outfit.DataList;

/** Store engine: every case goes through Zdd, the engine's public API. */
class ZddTest {

    @TempDir
    Path dir;

    /** name:value, the value kept at level 56 */
    static CompoundName valued(String name, String value) {
        return new CompoundName(new CompoundName(name), 56, new CompoundName(value));
    }

    static Zdd store(String... names) throws IOException {
        Zdd z = new Zdd();
        for (String n : names) z.add(n);
        return z;
    }

    /** first, next, next, ... at a level */
    static List<String> walk(Zdd z, int level) throws IOException {
        List<String> names = new ArrayList<>();
        // matchLevel gives the first name and nextMatchLevel each following one; the loop ends at
        // the first null.
        for (CompoundName n = z.matchLevel(level); n != null; n = z.nextMatchLevel(level)) names.add(n.toString());
        return names;
    }

    static List<Integer> codes(CompoundName n) {
        List<Integer> codes = new ArrayList<>();
        // Skips the root link and collects each value after it.
        for (ValueChain c = n.root.next; c != null; c = c.next) codes.add(c.value);
        return codes;
    }

    String file(String name) {
        return dir.toAbsolutePath().resolve(name).toString();
    }

    @Test
    void keepsNamesInAStore() throws IOException {
        // Names come back sorted whatever the insertion order.
        Zdd z = store("b", "c", "a");
        z.add(valued("a", "x"));
        z.change("a").pushLevel(56).add("y");
        z.reset();
        z.change("b").pushLevel(57).add("k");
        z.reset();

        // A walk at level 45 lists only top names, while level 56 also lists the values under
        // them, such as a:x and a:y.
        assertEquals(List.of("a", "b", "c"), walk(z, 45));
        assertEquals(List.of("a", "a:x", "a:y", "b", "c"), walk(z, 56));
        assertEquals("c", z.matchLastLevel(45).toString());
        // matchBefore steps back from the last match: from c to b, to a, then null.
        assertEquals("b", z.matchBefore(45).toString());
        assertEquals("a", z.matchBefore(45).toString());
        assertNull(z.matchBefore(45));
        assertEquals("a:x", z.getMatch(valued("a", "x")).toString());
        // The count of 5 covers the three names and the two values under a; k, stored under b at
        // level 57, is not counted.
        assertEquals(5, z.count());
        assertTrue(z.change("b").hasSublevel(57));
        assertEquals(List.of("k"), walk(z.pushLevel(57), 56));
        z.reset();

        // Removing one value keeps its name a and a's other value y.
        z.remove("b").remove(valued("a", "x"));
        assertEquals(List.of("a", "a:y", "c"), walk(z, 56));
        assertEquals(3, z.count());
        assertFalse(z.contains("b"));
    }

    @Test
    void setOperationsBetweenTwoCursors() throws IOException {
        Zdd left = store("a", "b", "c");
        left.add(valued("a", "x"));
        Zdd right = store("b", "c", "d");

        // union computes the intersection, into a new store
        assertEquals(List.of("b", "c"), walk(left.union(right), 56));
        assertEquals(List.of("a", "a:x", "b", "c"), walk(left, 56));
        // containsAll: the two sets have a member in common
        assertTrue(left.containsAll(right));
        assertFalse(left.containsAll(store("q")));

        // subtract removes the names of right from left, so b and c go, while a and its value
        // stay.
        left.subtract(right);
        assertEquals(List.of("a", "a:x"), walk(left, 56));
        left.addAll(right);
        assertEquals(List.of("a", "a:x", "b", "c", "d"), walk(left, 56));
        // removeEach with value x at level 56 drops a:x and reports true.
        assertTrue(left.removeEach(new DataList().add(56, store("x"))));
        assertEquals(List.of("a", "b", "c", "d"), walk(left, 56));
    }

    @Test
    void persistsNamesInAStoreFile() throws IOException {
        String path = file("names.zdd");
        // A path alone opens the file for writing; the two-argument form with false opens it
        // without write access, as the later tests show.
        Zdd z = new Zdd(path);
        z.add("b").add(valued("a", "x")).add(new CompoundName(7));
        z.change("b").pushLevel(57).add("k");
        z.reset();
        // flushHits and closeStore leave the changes in the file, so a new reader sees them.
        z.flushHits();
        z.closeStore();

        Zdd back = new Zdd(path, false);
        // Numbers sort before text: 7, then a:x, then b.
        assertEquals(List.of("7", "a:x", "b"), walk(back, 56));
        assertEquals(List.of("k"), walk(back.change("b").pushLevel(57), 56));
        back.closeStore();

        Zdd again = new Zdd(path);
        again.remove(new CompoundName(7));
        // syncStore before closeStore keeps the removal of 7 in the file.
        again.syncStore();
        again.closeStore();
        assertEquals(List.of("a:x", "b"), walk(new Zdd(path, false), 56));

        Zdd temporary = store("q");
        temporary.closeStore();
        // A store without a file stays readable after closeStore and has no file; the directory
        // holds only names.zdd.
        assertEquals(List.of("q"), walk(temporary, 56));
        assertNull(temporary.getFile());
        assertArrayEquals(new String[] {"names.zdd"}, dir.toFile().list());
    }

    @Test
    void levelsEmptyStoresAndAbsentNames() throws IOException {
        Zdd z = store("a");
        // Level 61 is rejected with NonRecognizableConnectException, while checkLevel accepts 60.
        assertThrows(NonRecognizableConnectException.class, () -> z.pushLevel(61));
        assertDoesNotThrow(() -> Zdd.checkLevel(60));

        Zdd empty = new Zdd();
        empty.clear();
        assertEquals(0, empty.count());
        assertNull(empty.matchLevel(45));
        assertNull(empty.matchLastLevel(45));
        assertFalse(empty.containsAll(z));
        // union with an empty store yields no content, in line with its intersection result.
        assertFalse(z.union(empty).hasContent());
        z.subtract(empty).addAll(empty);
        assertEquals(List.of("a"), walk(z, 56));

        // An absent name gives null on lookup and is ignored on removal.
        assertNull(z.getMatch(new CompoundName("nope")));
        z.remove("nope");
        assertEquals(List.of("a"), walk(z, 56));
    }

    @Test
    void readOnlyAndMissingFiles() throws IOException {
        String path = file("ro.zdd");
        Zdd w = new Zdd(path);
        w.add("a");
        w.closeStore();
        Zdd ro = new Zdd(path, false);
        // Writing to a store opened without write access throws SecurityException and leaves its
        // content unchanged.
        assertThrows(SecurityException.class, () -> ro.add("b"));
        assertThrows(SecurityException.class, () -> ro.subtract(store("a")));
        assertEquals(List.of("a"), walk(ro, 56));

        assertThrows(NonReadableFileException.class, () -> new Zdd(file("missing.zdd"), false));
        // A missing file opened without write access fails, and no file is created.
        assertFalse(dir.resolve("missing.zdd").toFile().exists());
    }

    @Test
    void numbersKeepNumericOrderAndFreeNamesCarry() throws IOException {
        Zdd z = new Zdd();
        for (int n : new int[] {33, 2, 1000, 10}) z.add(new CompoundName(n));
        // Numeric names sort by value, 2, 10, 33, 1000, not as text.
        assertEquals(List.of("2", "10", "33", "1000"), walk(z, 45));
        assertEquals("1000", z.matchLastLevel(45).toString());
        assertEquals("2", z.getMatch(new CompoundName(2)).toString());

        // free names count up from 0 in 5-bit digits: the 33rd is 31 + 1 = [1, 0]
        Zdd free = new Zdd();
        CompoundName last = null;
        for (int i = 0; i < 33; i++) last = free.addFreeName();
        // nextFreeName reports the name after the last one added without storing it, so the count
        // stays at 33.
        assertEquals(List.of(34, 1, 0), codes(last));
        assertEquals(List.of(34, 1, 1), codes(free.nextFreeName()));
        assertEquals(33, free.count());
    }

    @Test
    void containsEachOnOneTree() throws IOException {
        Zdd z = store("a", "b");
        z.add(valued("a", "x"));
        // The check is true for x, held under a, and false for q, held nowhere.
        assertTrue(z.containsEach(new DataList().add(56, store("x"))));
        assertFalse(z.containsEach(new DataList().add(56, store("q"))));
    }

    @Test
    void controlCharactersAfterDigitsStayInTheName() throws IOException {
        // 12* and 12 followed by a newline stay two distinct names rather than both reading as the
        // number 12.
        Zdd z = store("12*", "12\n");
        assertEquals(2, z.count());
        assertEquals(List.of("12*", "12\n"), walk(z, 56));
    }

    @Test
    void selectsMembersAgainstASecondSet() throws IOException {
        Zdd z = store("p", "q", "r");
        z.add(valued("p", "x")).add(valued("q", "y"));
        Zdd other = store("p", "q", "r");
        other.add(valued("p", "x"));

        // a value held in both sets is selected by the same rule
        assertEquals(List.of("p", "q", "r", "x"), walk(z.selectedIn(other), 56));
        // mode 1: only the members that have no values in the second set
        assertEquals(List.of("q", "r", "x"), walk(z.selectedIn(other, 1), 56));
    }

    @Test
    void movesAnAnnotationKey() throws IOException {
        Zdd z = store("a");
        // Key k with value v is written at level 57 of the root.
        z.pushLevel(57).add("k").change("k").pushLevel(56).add("v");
        z.reset();
        // moveKey renames k to n, and its value v moves with it.
        z.moveKey(new CompoundName("k"), new CompoundName("n"), true);
        z.reset();
        assertEquals(List.of("n", "n:v"), walk(z.pushLevel(57), 56));
    }

    @Test
    void aStoreClosedByAnotherThreadLeavesTheOpenersCount() throws IOException {
        String path = file("shared.zdd");
        Zdd w = new Zdd(path);
        w.add("a");
        w.closeStore();
        // The timeout stops the test if opening, closing and writing the shared file never finish.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            Zdd first = new Zdd(path, false);
            Zdd second = new Zdd(path, false);
            // The second reader closes on another thread; an IOException there is rethrown
            // unchecked.
            Thread closer = new Thread(() -> {
                try {
                    second.closeStore();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            closer.start();
            closer.join();
            // the opener still holds the file, so it may write to it
            Zdd writer = new Zdd(path);
            writer.add("b");
            writer.closeStore();
            first.closeStore();
        });
        // Both writes are in the file, so a final reader sees a and b.
        assertEquals(List.of("a", "b"), walk(new Zdd(path, false), 56));
    }
}
