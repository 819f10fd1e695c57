/*
 * Integration tests for the public Session API, each working on a fresh base created under the
 * JUnit temporary directory. They cover opening, exploring, modifying, clearing and closing bases,
 * and the query methods of Base and its BaseExtension. They also cover named variables, finding an
 * object by path, login against user entries written into the base, and running and analysing
 * scripts with their errors and warnings. The status, process and commutator hooks are tested
 * last. Log stands in for a status and keeps each printed line, so a test can compare the whole
 * sequence.
 */
package sav.session;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Library jobs: bases, base queries, variables, login, scripts and the output hooks, all through Session.
 * Base names are absolute: a relative one is resolved with System.getProperty of a hidden (empty) key.
 */
class SessionTest {

    @TempDir
    Path dir;

    /**
     * Resolves name inside the temporary directory to an absolute path string, the form the base
     * methods accept.
     */
    String file(String name) {
        return dir.toAbsolutePath().resolve(name).toString();
    }

    /** a session with a new base open for modification */
    Session modifying(String name) throws IOException {
        Session s = new Session();
        s.modifyBase(file(name));
        return s;
    }

    /** records what the session reports to a status */
    static class Log extends LineStatus {
        /**
         * Lines in the order println received them; flush has nothing to push.
         */
        final List<String> lines = new ArrayList<>();
        public void println(String line) { lines.add(line); }
        public void flush() { }
    }

    @Test
    void opensExploresModifiesClearsAndClosesBases() throws IOException {
        Session s = new Session();
        // A relative name fails before any base is opened.
        assertThrows(IllegalArgumentException.class, () -> s.openBase("relative"), "hidden key: empty");
        Log status = new Log();
        s.setDataBaseStatus(status);
        s.modifyBase(file("b"));
        // Opening for modification prints two status lines: an empty one first, then the absolute
        // base path.
        assertEquals(List.of("", file("b")), status.lines);
        assertTrue(s.base().isModifiable());
        // z returns 1 when the script succeeds; the two statements leave keys 1 and 2 in the base.
        assertEquals(1, s.z("#;#;"));
        s.closeBase();

        Session r = new Session();
        // A second session explores the same file without write access and sees both keys written
        // before closeBase.
        Base explored = r.exploreBase(file("b"));
        assertFalse(explored.isModifiable());
        assertArrayEquals(new String[] {"1", "2"}, explored.array(null));
        // With errors no longer thrown as exceptions, a failing script returns -1.
        r.setErrExcepted(false);
        assertEquals(-1, r.z("#;"), "writing needs the base open for modification");
        // modifyBase without an argument reopens the current base for writing, so the same script
        // now adds key 3.
        r.modifyBase();
        assertEquals(1, r.z("#;"));
        r.openBase(file("b"));
        assertArrayEquals(new String[] {"1", "2", "3"}, r.base().array(null));
        // clearBase keeps the state sections; their names are hidden (empty), so they are the whole tree
        r.clearBase();
        assertTrue(r.base().isModifiable());
        assertArrayEquals(new String[] {"1", "2", "3"}, r.base().array(null));
        // A new session reads all three keys back after closeBases, so they reached the file.
        r.closeBases();
        assertArrayEquals(new String[] {"1", "2", "3"}, new Session().exploreBase(file("b")).array(null));
    }

    @Test
    void queriesABase() throws IOException {
        Session s = modifying("q");
        // Keys are written straight through the cursor: each chain puts a value under p at level
        // 56 or a color value under p at level 57, and reset returns the cursor to the root before
        // the next chain starts.
        Zdd cursor = s.base().getCursor();
        for (String v : new String[] {"a", "5", "9", "12"}) cursor.change("p").pushLevel(56).add(Session.cnc(v)).reset();
        for (String v : new String[] {"blue", "red"}) cursor.change("p").pushLevel(57).change("color").pushLevel(56).add(v).reset();
        cursor.add("p");
        cursor.add("q");

        Base b = s.base();
        // array(null) lists each key and each key with a value as name:value; numbers come before
        // text and sort by value, giving 5, 9, 12 and then a.
        assertArrayEquals(new String[] {"p", "p:5", "p:9", "p:12", "p:a", "q"}, b.array(null));
        assertArrayEquals(new String[] {"5", "9", "12", "a"}, b.array("p"));
        assertEquals(new Vector<>(List.of("5", "9", "12", "a")), b.values("p"));
        assertEquals(4, b.size("p"));
        assertEquals("5", b.first("p"));
        assertEquals("12", b.next("p", "9"));
        assertEquals("a", b.last("p"));
        assertEquals("9", b.back("p", "12"));
        // nextArray returns at most count values after the given one, with null meaning from the
        // start; asking for 5 after 9 yields only 12 and a.
        assertArrayEquals(new String[] {"5", "9"}, b.nextArray("p", null, 2));
        assertArrayEquals(new String[] {"12", "a"}, b.nextArray("p", "9", 5), "after 9");
        assertTrue(b.has("p", "a"));
        assertFalse(b.has("p", "z"));
        assertTrue(b.hasNumber("p"));
        assertFalse(b.isEmpty("p"));
        // q is a key but has no values, so isEmpty is true for it.
        assertTrue(b.isEmpty("q"));

        assertTrue(b.hasAttr("p"));
        assertFalse(b.hasAttr("q"));
        assertEquals("blue", b.attrValue("p", "color"));
        assertEquals(new Vector<>(List.of("blue", "red")), b.attrValues("p", "color"));
        assertArrayEquals(new String[] {"blue", "red"}, b.attrArray("p", "color"));
        assertEquals(2, b.attrSize("p", "color"));
        assertEquals("blue", b.attrFirst("p", "color"));
        assertEquals("red", b.attrNext("p", "color", "blue"));
        assertEquals("red", b.attrLast("p", "color"));
        assertEquals("blue", b.attrBack("p", "color", "red"));
        // attrNext past the last attribute value gives null.
        assertNull(b.attrNext("p", "color", "red"));
        assertArrayEquals(new String[0], b.header("p"), "no header section");
        assertEquals(0, b.headerSize("p"));
        // a header: the highest column under class:57, a column index under each key:57 (section name hidden: root)
        cursor.pushLevel(56).change("t").pushLevel(57).add(new CompoundName(2)).reset();
        cursor.pushLevel(56).change("t").pushLevel(56).add("a").change("a").pushLevel(57).add(new CompoundName(1)).reset();
        cursor.pushLevel(56).change("t").pushLevel(56).add("b").change("b").pushLevel(57).add(new CompoundName(2)).reset();
        // header gives the class name followed by its column keys, here t, then a and b.
        assertArrayEquals(new String[] {"t", "a", "b"}, b.header("t"));
        assertEquals(3, b.headerSize("t"));

        // The BaseExtension methods walk the same values with an extra argument, here 37; with it
        // only 5, 9 and 12 are visited, and a is skipped, as lastN and the short nextArrayN result
        // show.
        BaseExtension numbers = b.be();
        assertEquals("5", numbers.firstN("p", 37));
        assertEquals("9", numbers.nextN("p", "5", 37));
        assertEquals("12", numbers.lastN("p", 37));
        assertEquals("9", numbers.backN("p", "12", 37));
        assertFalse(numbers.hasNextN("p", "12", 37));
        assertArrayEquals(new String[] {"5", "9"}, numbers.nextArrayN("p", null, 2, 37));
        assertArrayEquals(new String[] {"12"}, numbers.nextArrayN("p", "9", 5, 37), "fewer than asked");
    }

    @Test
    void keepsVariables() throws IOException {
        Session s = new Session();
        // var creates the variable on first use, and the same variable answers to v and $v.
        Variable v = s.var("v");
        assertTrue(v.isEmpty());
        v.add(new String[] {"b", "a", "c"});
        // Values come back sorted whatever order they were added in.
        assertArrayEquals(new String[] {"a", "b", "c"}, v.array());
        assertArrayEquals(new String[] {"a", "b", "c"}, s.var("$v").array(), "one variable under both names");
        assertEquals(3, v.size());
        assertFalse(v.isEmpty());
        assertTrue(v.has("a"));
        assertFalse(v.has("z"));
        // first and next move a position kept by the variable: after first, next gives b, then c,
        // then null at the end; last and back move it the other way.
        assertEquals("a", v.first());
        assertEquals("b", v.next());
        assertEquals("c", v.next());
        assertNull(v.next());
        assertEquals("c", v.last());
        assertEquals("b", v.back());
        assertEquals("c", v.next("b"));
        assertEquals("a", v.back("b"));
        assertArrayEquals(new String[] {"c"}, v.nextArray("b", 5), "after b");

        v.remove("b");
        assertArrayEquals(new String[] {"a", "c"}, v.array());
        v.set(new String[] {"1", "2"});
        assertArrayEquals(new String[] {"1", "2"}, v.array());
        assertTrue(v.hasNumber());
        Variable w = s.var("w");
        // After generalizeTo, w holds the same values as v.
        v.generalizeTo(w);
        assertArrayEquals(new String[] {"1", "2"}, w.array());
        // add with two arguments stores one value, listed as k:m.
        v.add("k", "m");
        assertArrayEquals(new String[] {"1", "2", "k:m"}, v.array());
        v.set("x");
        assertArrayEquals(new String[] {"x"}, v.array());
        v.clear();
        assertTrue(v.isEmpty());

        w.add("z");
        // closeVar accepts the $ form of the name; afterwards var("w") yields an empty variable.
        s.closeVar("$w");
        assertTrue(s.var("w").isEmpty());
    }

    @Test
    void findsAnObjectByItsPath() throws Exception {
        // A session built on the temporary directory supplies the object cache; the key of the
        // cell found for "text" is used to build the lookup path.
        ClassCache objects = new Session(dir.toString()).pob;
        ObjectCell cell = objects.lookupObject("text");
        // the tag is hidden (empty): a path is " <class name with blanks>#<key>"
        assertSame(cell, objects.lookupPath(" java lang String#" + cell.key));
    }

    @Test
    void logsInWithTheAccessOfTheBase() throws IOException {
        Session s = modifying("users");
        // A null user logs in with 0.
        assertEquals(0, s.login(null));
        // While the base holds no user entries, any login is granted User.ADMIN.
        assertEquals(User.ADMIN, s.login(new User("u", "pw")), "no user section");
        CompoundName u = new CompoundName(Name.toQuote("u"));
        // Writes user u with password pw into the base: the quoted name at level 56, then under it
        // level '9' and the quoted password at level 56.
        s.base().getCursor().pushLevel(56).add(u).change(u).pushLevel('9').pushLevel(56)
                .add(new CompoundName(Name.toQuote("pw"))).reset();
        // An unknown name gives NONAME, and a known name with the wrong password gives NOPASSW.
        assertEquals(User.NONAME, s.login(new User("v", "pw")));
        assertEquals(User.NOPASSW, s.login(new User("u", "xx")));
        // the role names are hidden (empty), so User.access(role) gives NONE
        assertEquals(User.NONE, s.login(new User("u", "pw")));
        assertEquals(User.NONE, s.user().access());
    }

    @Test
    void runsScripts() throws IOException {
        Session s = modifying("s");
        Zdd base = s.base().getCursor();
        // keywords are hidden (empty): a statement is one word and leaves the base as it is
        assertEquals(1, s.z("base \"d\"; $x = [a, b]; #5; 12"));
        assertEquals(0, base.count());
        assertEquals(1, s.z("#;"));
        // Together with the previous script, this leaves two keys in the base.
        assertEquals(1, s.z("x\t#;  #;"));
        assertEquals(2, base.count());
        assertEquals("", s.report());
        assertFalse(s.hasWarnings());

        // By default a script error is thrown as ZException, whose message quotes the script text,
        // and the error is counted.
        ZException e = assertThrows(ZException.class, () -> s.z("a\nb;"));
        assertTrue(e.getMessage().contains("a\nb;"));
        assertEquals(1, s.countErrors());
        s.setErrExcepted(false);
        // With exceptions off, the failure returns -1 and is still counted; errors are also listed
        // among the warnings, and this one sits at position 1, the offset of the second #.
        assertEquals(-1, s.z("##;"), "repeated #");
        assertEquals(2, s.countErrors());
        assertEquals(2, s.warnings().length);
        assertEquals(1, s.errors()[0].position());
        // clearWarnings drops the recorded errors as well.
        s.clearWarnings();
        assertFalse(s.hasErrors());

        Script script = new Script("a\tb;\n#;\n#;");
        // analyse splits the text into statements at each terminator and newline, keeping a tab
        // inside a statement.
        s.analyse(script);
        assertFalse(script.hasErrors());
        assertEquals(List.of("a\tb;", "#;", "#;"), texts(script));
        s.execute(script);
        assertFalse(script.hasFailures());
        // Executing the three statements raises the count from 2 to 4.
        assertEquals(4, base.count());
        assertEquals(0, s.countFailures());
    }

    static List<String> texts(Script script) {
        List<String> texts = new ArrayList<>();
        for (Statement st : script.statements()) texts.add(st.toString());
        return texts;
    }

    @Test
    void reportsProgressAndStopsOnTheCommutator() throws IOException {
        Session s = modifying("c");
        Log lines = new Log(), process = new Log();
        // The script line status receives statement line numbers, and the process status receives
        // script text.
        s.setScriptLineStatus(lines);
        s.setProcessStatus(process);
        assertEquals(1, s.z("#;\n#;"));
        assertEquals("#;", process.lines.get(0), "the first line of the script");
        // analysed, then run: the statement lines 1 and 2 each time
        assertEquals(List.of("1", "1", "2", "2", "0", "1", "1", "2", "0"), lines.lines);
        // While hidden, the script line status receives nothing.
        s.hideScriptStatus(true);
        lines.lines.clear();
        s.z("a;");
        assertEquals(List.of(), lines.lines);
        s.hideScriptStatus(false);

        Commutator stop = new Commutator();
        s.setCommutator(stop);
        s.setScriptLineStatus(new Log() {
            int twos;
            public void println(String line) {
                if (line.equals("2") && ++twos == 2) stop.setOff(true); // the run reaches line 2
            }
        });
        // A run stopped by the commutator still returns 1.
        assertEquals(1, s.z("#;\n#;\n#;"));
        assertTrue(s.getCommutator().isOff());
        assertEquals(4, s.base().getCursor().count(), "lines 1 and 2 ran, line 3 did not");
    }
}
