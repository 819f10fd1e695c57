/*
 * Unit tests for the script layer of the session package. Each test builds a Session, Statement,
 * ExprNode, ReportWriter or TreeEmitter by hand and drives one member directly. modifying opens a
 * fresh base under the JUnit temporary directory, and names fills an in-memory Zdd. The tests
 * check five behaviours: an analysis is reused only while the base stays open for modification, a
 * one-variable list folds to that variable, and numbered keys span in number order. They also
 * cover printing a report in comma mode, object calls over every parameter combination, and where
 * the close operator accepts its operand.
 */
package sav.session;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sav.outfit.DataList;

/**
 * Script layer: the analysis of a script, and the members behind ranges, printed reports, object calls and the
 * close operator, called directly (the script keywords are hidden, so a script does not reach them).
 */
class ScriptTest {

    @TempDir
    Path dir;

    /**
     * Creates the base file name inside the temporary directory and opens it for writing; the path
     * is made absolute because a relative base name is rejected with IllegalArgumentException, as
     * the session tests show.
     */
    Session modifying(String name) throws IOException {
        Session s = new Session();
        s.modifyBase(dir.toAbsolutePath().resolve(name).toString());
        return s;
    }

    /**
     * Builds a store with no file by adding each name in turn; with no arguments the store is
     * empty.
     */
    static Zdd names(String... names) throws IOException {
        Zdd z = new Zdd();
        for (String n : names) z.add(n);
        return z;
    }

    @Test
    void reusesTheAnalysisWhileTheBaseStaysOpenForModification() throws IOException {
        Session s = modifying("a");
        Script script = new Script("#;");
        s.analyse(script);
        // The Statement object produced by analyse is kept so that identity, not equality, can
        // show whether a second analysis ran.
        Statement analysed = script.statements()[0];
        s.execute(script);
        assertSame(analysed, script.statements()[0], "the base state is unchanged: no new analysis");
        assertArrayEquals(new String[] {"1"}, s.base().array(null));

        // Exploring with an empty name changes the base state, so the next execute analyses the
        // script again, finds errors and adds nothing: the base still holds the single key 1.
        s.exploreBase("");
        s.execute(script);
        assertNotSame(analysed, script.statements()[0], "the base is no longer modifiable: analysed again");
        assertTrue(script.hasErrors());
        assertArrayEquals(new String[] {"1"}, s.base().array(null));
    }

    @Test
    void aListOfOneVariableReadsThatVariable() throws IOException {
        Session s = new Session();
        s.var("v").add(new String[] {"a", "b"});
        Statement st = new Statement("$v");
        st.ss = s;
        // A ':' node wrapping one inner node; parseFrom with a null context reduces it to the kind
        // the assertion expects.
        ExprNode list = new ExprNode(st, new Token(st.text, 0, 15, ':'), new ExprNode(st, 0, 0, 2));
        list.parseFrom(null, 0);
        assertEquals(-3, list.kind, "the list is reduced to its one variable");
        // Evaluating reads variable v, so the value counts its two members a and b.
        assertTrue(list.evaluateWith(null));
        assertEquals(2, list.value.count());
    }

    @Test
    void spansNumberedKeysInNumberOrder() throws IOException {
        Session s = modifying("s");
        // Twelve numbered keys, 1 to 12, go straight into the database buffer.
        for (int i = 1; i <= 12; i++) s.db.buffer.add(Session.cnc(i));
        Zdd low = new Zdd(), high = new Zdd();
        for (int i = 7; i <= 9; i++) low.add(Session.cnc(i));
        for (int i = 10; i <= 12; i++) high.add(Session.cnc(i));
        // low holds 7 to 9 and high holds 10 to 12; the span covers 7 through 12, six keys, which
        // holds only if keys compare as numbers, since as text 10 would sort before 7.
        Zdd span = s.db.span(null, low, high);
        assertEquals(6, span.count(), "9 comes before 10: the two sets are joined, not overlapped");
    }

    @Test
    void printsOneCharacterLinesInCommaMode() throws IOException {
        Session s = new Session();
        Statement st = new Statement("x");
        st.ss = s;
        // The writer prints through the session's report printer into a fresh line buffer;
        // writeNode with true selects the mode under test, and flushLine pushes out the text still
        // pending.
        ReportWriter w = new ReportWriter("", new ExprNode(st, 5, 0));
        w.printer = s.getReportPrinter();
        w.lineBuffer = new StringBuffer();
        w.writeNode(names("a", "bc"), true);
        w.flushLine();
        String nl = System.lineSeparator();
        assertEquals("a" + nl + "bc" + nl, s.report());
    }

    @Test
    void callsAnObjectWithEveryCombinationOfParameterValues() throws IOException {
        TreeEmitter t = new TreeEmitter(new ExprNode());
        List<String> calls = new ArrayList<>();
        // The handler records each call as the name plus its parameter array instead of invoking
        // an object.
        t.handler = new ObjectCell((ClassEntry) null) {
            void invokeNamed(String name, String[] params, Zdd zdd) {
                calls.add(name + Arrays.toString(params));
            }
        };
        t.currentName = "m";
        t.values = new Vector();
        t.currentList = new DataList();
        // Three parameters with the value sets {a1, a2}, {b1, b2} and {c}; their cross product has
        // 2 x 2 x 1 = 4 combinations.
        for (Zdd values : new Zdd[] {names("a1", "a2"), names("b1", "b2"), names("c")}) {
            ExprNode parameter = new ExprNode();
            parameter.value = values;
            t.currentList.add(parameter);
        }
        // init runs after every parameter is in the list and before emitChildren walks it.
        t.currentList.init();
        t.emitChildren();
        // Later parameters vary faster than earlier ones, as in nested loops: b changes between
        // the first two calls, and a changes only after b has run through both values.
        assertEquals(List.of("m[a1, b1, c]", "m[a1, b2, c]", "m[a2, b1, c]", "m[a2, b2, c]"), calls);
    }

    @Test
    void closeOperatorAcceptsAnyOperandOnlyAtTheTopLevel() throws IOException {
        // The same one-operand close expression is reduced once with flags 128 and once with 0,
        // each on a fresh statement and session; an error must be recorded exactly when flags is
        // 0.
        for (int flags : new int[] {128, 0}) {
            Statement st = new Statement("a~");
            st.ss = new Session();
            ExprNode close = new ExprNode(st, new Token(st.text, 1, 21, '~'), new ExprNode(st, 5, 0, 1));
            close.reducePostfix(null, flags);
            assertEquals(flags == 0, st.hasErrors(), "flags " + flags);
        }
    }
}
