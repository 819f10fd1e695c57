/*
 * Carries out one report or edit command. A name-to-mode table picks the behaviour, and execute
 * checks the command node's arguments and sorts them into items, previous and pending, taking an
 * optional leading file argument as the output destination. run then performs the mode against the
 * session database buffer held in root. Output modes build each line in lineBuffer and hand it to
 * flushLine, which prints through the session report printer, one file writer, or one writer per
 * row handle when output is split into a directory; modes from MODE_TEN up hand the work to a
 * script reader or runner, link object cells, or rename, reorder and move entries in root. execute
 * must run before run, and run restores the file fields and closes any open writer even when the
 * mode throws.
 */
package sav.session;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import sav.outfit.DataList;
import sav.outfit.Lexis;
import sav.outfit.Long1;

/**
 * One instance serves one command, since execute and run leave state behind in items, previous,
 * pending and the handle fields that later methods read.
 */
class ReportWriter implements Lexis {
    /**
     * Modes are compared both exactly and by range: execute flags the statement as modified from
     * MODE_TEN up and looks for a file argument in MODE_PLAIN to MODE_TWELVE, and runMode allows
     * split output from MODE_FIVE up. Each _ALT constant repeats the value of the constant before
     * it, so it selects the same behaviour.
     */
    static final int MODE_NONE = 0;
    static final int MODE_PLAIN = 1;
    static final int MODE_PLAIN_ALT = 1;
    static final int MODE_PAIR = 2;
    static final int MODE_TRIPLE = 3;
    static final int MODE_QUAD = 4;
    static final int MODE_FIVE = 5;
    static final int MODE_SIX = 6;
    static final int MODE_SEVEN = 7;
    static final int MODE_EIGHT = 8;
    static final int MODE_NINE = 9;
    static final int MODE_TEN = 10;
    static final int MODE_TEN_ALT = 10;
    static final int MODE_ELEVEN = 11;
    static final int MODE_TWELVE = 12;
    static final int MODE_TWELVE_ALT = 12;
    static final int MODE_THIRTEEN = 13;
    static final int MODE_FOURTEEN = 14;
    static final int MODE_FIFTEEN = 15;
    static final int MODE_SIXTEEN = 16;
    // Command names and the mode each one selects
    static final Hashtable modeTable = new Hashtable();

    /**
     * Yields the table's values, the boxed mode numbers, in no defined order; a mode reachable by
     * several names appears once per name.
     */
    static Enumeration elements() {
        return modeTable.elements();
    }
    static {
        // Runs once at class load. Both constructors unbox the entry for their name without a null
        // check, so a name missing here makes construction throw NullPointerException;
        // Hashtable.put keeps only the last mode stored for equal keys.
        modeTable.put(decrypt(""), new Integer(MODE_NONE));
        modeTable.put("", new Integer(MODE_NONE));
        modeTable.put(decrypt(""), new Integer(MODE_PLAIN));
        modeTable.put(decrypt(""), new Integer(MODE_PLAIN_ALT));
        modeTable.put(decrypt(""), new Integer(MODE_PAIR));
        modeTable.put("", new Integer(MODE_PAIR));
        modeTable.put(decrypt(""), new Integer(MODE_PAIR));
        modeTable.put(decrypt(""), new Integer(MODE_PAIR));
        modeTable.put(decrypt(""), new Integer(MODE_TRIPLE));
        modeTable.put(decrypt(""), new Integer(MODE_TRIPLE));
        modeTable.put(decrypt(""), new Integer(MODE_QUAD));
        modeTable.put(decrypt(""), new Integer(MODE_QUAD));
        modeTable.put(decrypt(""), new Integer(MODE_FIVE));
        modeTable.put(decrypt(""), new Integer(MODE_FIVE));
        modeTable.put(decrypt(""), new Integer(MODE_SIX));
        modeTable.put(decrypt(""), new Integer(MODE_SIX));
        modeTable.put(decrypt(""), new Integer(MODE_SEVEN));
        modeTable.put(decrypt(""), new Integer(MODE_SEVEN));
        modeTable.put(decrypt(""), new Integer(MODE_SEVEN));
        modeTable.put(decrypt(""), new Integer(MODE_EIGHT));
        modeTable.put(decrypt(""), new Integer(MODE_EIGHT));
        modeTable.put(decrypt(""), new Integer(MODE_EIGHT));
        modeTable.put(decrypt(""), new Integer(MODE_NINE));
        modeTable.put(decrypt(""), new Integer(MODE_NINE));
        modeTable.put(decrypt(""), new Integer(MODE_NINE));
        modeTable.put(decrypt(""), new Integer(MODE_TEN));
        modeTable.put(decrypt(""), new Integer(MODE_TEN_ALT));
        modeTable.put(decrypt(""), new Integer(MODE_ELEVEN));
        modeTable.put(decrypt(""), new Integer(MODE_ELEVEN));
        modeTable.put(decrypt(""), new Integer(MODE_ELEVEN));
        modeTable.put(decrypt(""), new Integer(MODE_TWELVE));
        modeTable.put(decrypt(""), new Integer(MODE_TWELVE));
        modeTable.put(decrypt(""), new Integer(MODE_TWELVE));
        modeTable.put(decrypt(""), new Integer(MODE_THIRTEEN));
        modeTable.put(decrypt(""), new Integer(MODE_THIRTEEN));
        modeTable.put(decrypt(""), new Integer(MODE_FOURTEEN));
        modeTable.put(decrypt(""), new Integer(MODE_FOURTEEN));
        modeTable.put(decrypt(""), new Integer(MODE_FIFTEEN));
        modeTable.put(decrypt(""), new Integer(MODE_FIFTEEN));
        modeTable.put(decrypt(""), new Integer(MODE_SIXTEEN));
        modeTable.put(decrypt(""), new Integer(MODE_SIXTEEN));
    }
    // Strings are kept XOR-masked in the class; this restores them
    private static String decrypt(String encoded) {
        // Each char is XORed with the mask entry at its index modulo five, so index 7 uses
        // masks[2]. The output has the argument's length, and applying the method to its own
        // output gives the argument back.
        final char[] masks = { '&', '*', 'Q', '*', ',' };
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ masks[i % masks.length]);
        }
        return new String(chars);
    }

    /**
     * Taken from the command node's statement; run reads the database, the report printer and the
     * comm state from it.
     */
    Session session;
    /**
     * The command node. execute walks and prunes its children, and most errors are reported on it
     * or on one of them.
     */
    ExprNode current;
    /**
     * In modes FIVE to SEVEN, the accepted argument after previous; in MODE_TEN, the first
     * accepted name. It is kept out of items, though writeOutput may insert it into items as a
     * column formula.
     */
    ExprNode pending;
    /**
     * First argument in modes FIVE to NINE, kept out of items; writeOutput and the graph exports
     * evaluate it to get the row handles.
     */
    ExprNode previous;
    String name;
    int mode;
    /**
     * Accepted argument nodes in argument order. Writers and merges read them with getFirst and
     * getNext, so position decides each argument's role.
     */
    DataList items;
    /**
     * Set from a file argument of kind -2. currentDir and outputFile start equal to baseDir and
     * outputRoot; split output in writeOutput moves them to a per-row file, and run moves them
     * back afterwards.
     */
    File baseDir;
    File currentDir;
    File outputRoot;
    File outputFile;
    /**
     * True when the destination name has no dot in modes FIVE to NINE. outputFile is then a
     * created directory: writeOutput opens one file per row in it, and the graph exports are
     * handed the directory.
     */
    boolean splitFiles;
    /**
     * Placed between column entries by writeOut and writeHandles, each time followed by one space.
     */
    String separator = "";
    PrintWriter fileWriter;
    /**
     * Passed to session.setDataLine by every flushLine and then incremented. runMode starts it at
     * 1, and split output restarts it at 1 for every file.
     */
    int lineNumber;
    /**
     * Text of the line being built. runMode creates it, flushLine prints it and replaces it, and
     * writeText discards it when an entry's line is not to be printed.
     */
    StringBuffer lineBuffer;
    /**
     * Set by writeOutput when pending is used as a column formula. writeOut then leaves the row
     * handle out of the names line, and writeText leaves entry names out of text lines.
     */
    boolean keepHandles;
    /**
     * Set by writeOutput on the paths that take rows from root; it makes writeOut build its
     * columns from root instead of from the items formulas.
     */
    boolean hasHeader;
    /**
     * Number of column slots gathered by writeOut, and the length of handles. writeText writes
     * column values only when it is above zero.
     */
    int handleCount;
    /**
     * Counts the parts written on the current text line. writeText sets it to 1 after an entry
     * name, or to 0 with keepHandles, and writeHandles adds one for each column that had content.
     * A value above the start therefore means at least one column was written.
     */
    int handleIndex;
    /**
     * Column handles for the current row in index order; null slots are skipped by the writers.
     */
    CompoundName[] handles;
    CompoundName currentHandle;
    boolean compact;
    Printer printer;
    /**
     * Extra bits for parseFrom and parseTypeName. execute uses 8 only while parsing the file
     * argument, and keepOne switches to 64 once pending has been chosen.
     */
    int flagBits;
    /**
     * The session database buffer, fetched in run. Writers and merges move its position with
     * change and pushLevel and undo that with pop or reset, so every pop has to match an earlier
     * push.
     */
    Zdd root;
    ExpressionEditor database;

    /**
     * Used when the command node already exists. Its raw text selects the mode, and its children
     * are the arguments that execute checks.
     */
    ReportWriter(ExprNode node) {
        session = node.stmt.ss;
        name = node.rawText;
        mode = ((Integer) modeTable.get(name)).intValue();
        current = node;
        items = new DataList();
    }

    /**
     * Builds a new command node of kind mode at node's start position and labels it with name. The
     * given node goes straight into items without argument parsing, except in MODE_NONE, where
     * items stays empty.
     */
    ReportWriter(String name, ExprNode node) {
        this.name = name;
        mode = ((Integer) modeTable.get(name)).intValue();
        items = new DataList();
        current = new ExprNode(node.stmt, mode, node.start);
        session = current.stmt.ss;
        current.rawText = name;
        if (mode != MODE_NONE)
            items.add(node);
    }

    /**
     * First phase: validates current's children and sorts the accepted ones into items, previous
     * and pending for run. Bad arguments are reported on their own nodes and removed from the
     * children rather than thrown.
     */
    void execute() throws IOException {
        final boolean dd = Flags.active;
        // Modes from MODE_TEN up change stored data (script, document and merge modes), so the
        // statement is flagged as modified.
        if (mode >= MODE_TEN)
            current.stmt.modify = true;
        // nChildren is counted before any removal, so the error below is reported whenever the
        // command had more than one child; a lone child of kind -10 is removed without a message.
        int nChildren = current.children.size();
        ExprNode child = (ExprNode) current.children.getFirst();
        boolean check = !dd;
        // With Flags.active false this is a plain walk over the children that ends at the first
        // null. Every child of kind -10 is removed, and the mode comparison in the null case only
        // serves to end the loop.
        while (true) {
            int value;
            int expected;
            if (check) {
                if (child != null) {
                    check = false;
                    continue;
                }
                value = mode;
                expected = MODE_PLAIN;
                if (!dd)
                    break;
            }
            else {
                value = child.kind;
                expected = -10;
            }
            if (value == expected) {
                if (nChildren > 1)
                    child.reportErrorHere(decrypt(""));
                current.children.remove();
            }
            child = (ExprNode) current.children.getNext();
            check = true;
        }
        // Modes PLAIN to TWELVE may begin with a destination: a first child of kind 0 is parsed as
        // a type name with flagBits 8, with 0x80 added below MODE_TEN.
        if (mode >= MODE_PLAIN && mode <= MODE_TWELVE) {
            child = (ExprNode) current.children.getFirst();
            flagBits = 8;
            if (child != null && child.kind == 0) {
                if (mode < MODE_TEN) {
                    child.parseTypeName(
                            null,
                            flagBits | 0x80);
                    if (dd)
                        child.parseTypeName(null, flagBits);
                }
                else
                    child.parseTypeName(null, flagBits);
                // After parsing, kind -2 means the child holds a file. The name is resolved
                // through Session.correctFile and the session's absoluteFile before it becomes
                // outputRoot and outputFile.
                if (child.kind == -2) {
                    baseDir = (File) child.file;
                    currentDir = baseDir;
                    if (currentDir != null) {
                        outputRoot = Session.correctFile(currentDir);
                        outputRoot = session
                                .absoluteFile(outputRoot);
                        outputFile = outputRoot;
                    }
                }
            }
            // Later arguments are parsed with flagBits 0 unless a collector changes it.
            flagBits = 0;
        }
        // The child cursor is restarted with init only when no destination was taken. With a file
        // argument, the collectors' getNext calls carry on from where the getFirst above left the
        // cursor.
        if (outputFile == null)
            current.children.init();
        // Each mode has one collector. With Flags.active false every case returns after its
        // collector, so the fall-through to later collectors happens only when the flag is true.
        switch (mode) {
        case MODE_NONE:
            prune();
            if (!dd)
                return;
        case MODE_PLAIN:
        case MODE_PAIR:
        case MODE_TRIPLE:
        case MODE_QUAD:
            collectFirst();
            if (!dd)
                return;
        case MODE_FIVE:
        case MODE_SIX:
        case MODE_SEVEN:
            keepOne();
            if (!dd)
                return;
        case MODE_EIGHT:
        case MODE_NINE:
            dropLeading();
            if (!dd)
                return;
        case MODE_TEN:
            processNames();
            if (!dd)
                return;
        case MODE_ELEVEN:
        case MODE_TWELVE:
            finishHandles();
            if (!dd)
                return;
        case MODE_THIRTEEN:
            collectAll();
            if (!dd)
                return;
        case MODE_FOURTEEN:
            collectRest();
            if (!dd)
                return;
        case MODE_FIFTEEN:
            collectHalf();
            if (!dd)
                return;
        case MODE_SIXTEEN:
            collectTail();
            return;
        default:
            return;
        }
    }

    /**
     * MODE_NONE arguments: up to four quoted literals (kind 3) or text literals (kind 4) are kept
     * in items. A kind 6 node with one child is first replaced by that child, and a node of any
     * other kind is reported and removed.
     */
    void prune() {
        final boolean dd = Flags.active;
        int count = 0;
        // A command with exactly one child is rejected as a whole: the error goes on the command,
        // and the child is removed.
        if (current.children.size() == 1) {
            current
                    .reportErrorHere(decrypt(""));
            boolean check = !dd;
            for (ExprNode child = (ExprNode) current.children.getNext(); !check
                    || child != null; child = (ExprNode) current.children.getNext()) {
                check = true;
                current.children.remove();
            }
            return;
        }
        boolean check = !dd;
        for (ExprNode child = (ExprNode) current.children.getNext(); !check
                || child != null; child = (ExprNode) current.children.getNext()) {
            check = true;
            // count grows only for accepted literals. So the fifth literal, arriving with count 4,
            // triggers the error, and it and every child after it are removed; rejected children
            // before it do not use up the limit.
            if (count > 3) {
                child
                        .reportErrorHere(decrypt(""));
                boolean checkRest = !dd;
                for (; !checkRest || child != null; child = (ExprNode) current.children
                        .getNext()) {
                    checkRest = true;
                    current.children.remove();
                }
                return;
            }
            // A kind 6 node wrapping exactly one child takes on that child's contents, so a
            // wrapped literal is judged by the literal's own kind below.
            if (child.children.hasOne() && child.kind == 6)
                child.copyFrom((ExprNode) child.children.getFirst());
            // With Flags.active false the continue skips the kind 4 test, so a quoted literal is
            // not reported by the else branch.
            if (child.kind == 3) {
                count++;
                child.makeQuotedLiteral();
                items.add(child);
                if (!dd)
                    continue;
            }
            if (child.kind == 4) {
                count++;
                child.makeTextLiteral();
                items.add(child);
                if (dd) {
                    child.reportErrorHere(decrypt(""));
                    current.children.remove();
                }
            }
            else {
                child
                        .reportErrorHere(decrypt(""));
                current.children.remove();
            }
        }
    }

    /**
     * Modes PLAIN to QUAD: every remaining child is parsed with the current flagBits and kept in
     * order. A child whose parse leaves kind -10 is removed instead.
     */
    void collectFirst() {
        final boolean dd = Flags.active;
        boolean check = !dd;
        for (ExprNode child = (ExprNode) current.children.getNext(); !check
                || child != null; child = (ExprNode) current.children.getNext()) {
            check = true;
            child.parseFrom(null, flagBits);
            if (child.kind == -10) {
                current.children.remove();
                if (dd)
                    items.add(child);
            }
            else
                items.add(child);
        }
    }

    /**
     * Modes FIVE to SEVEN: the first argument becomes previous, the next accepted one becomes
     * pending, and the rest go into items parsed with flagBits 64. For arguments A B C D, previous
     * is A, pending is B and items holds C and D.
     */
    void keepOne() {
        final boolean dd = Flags.active;
        ExprNode child = (ExprNode) current.children.getNext();
        if (child != null) {
            child.parseFrom(null, flagBits);
            // A failed first argument marks the whole command with kind -10 and leaves the
            // remaining children unparsed.
            if (child.kind == -10) {
                current.kind = -10;
                return;
            }
            previous = child;
            child = (ExprNode) current.children.getNext();
        }
        boolean first = true;
        boolean check = !dd;
        for (; !check || child != null; child = (ExprNode) current.children.getNext()) {
            check = true;
            child.parseFrom(null, flagBits);
            if (child.kind == -10) {
                current.children.remove();
                if (!dd)
                    continue;
            }
            // pending is the first later child that parsed, so failed children in between do not
            // shift the roles. flagBits changes only after pending has been chosen.
            if (first) {
                first = false;
                pending = child;
                flagBits = 64;
                if (dd)
                    items.add(child);
            }
            else
                items.add(child);
        }
    }

    /**
     * Modes EIGHT and NINE take at most two arguments. The first becomes previous, the handle
     * source for the export, and the second goes into items as the table; any further child is
     * reported and removed.
     */
    void dropLeading() {
        final boolean dd = Flags.active;
        ExprNode child = (ExprNode) current.children.getNext();
        if (child != null) {
            child.parseFrom(null, flagBits);
            if (child.kind == -10) {
                current.kind = -10;
                return;
            }
            previous = child;
            child = (ExprNode) current.children.getNext();
        }
        // A second child that parses to kind -10 is removed, but the check for extra arguments
        // still runs on the children after it.
        if (child != null) {
            child.parseFrom(null, flagBits);
            if (child.kind == -10) {
                current.children.remove();
                if (dd)
                    items.add(child);
            }
            else
                items.add(child);
            child = (ExprNode) current.children.getNext();
        }
        else
            return;
        boolean check = !dd;
        for (; !check || child != null; child = (ExprNode) current.children
                .getNext()) {
            check = true;
            child.reportErrorHere(decrypt(""));
            current.children.remove();
        }
    }

    /**
     * MODE_TEN: each child is parsed and checked as a name; the first valid one becomes pending
     * and the rest go into items. A non-file child (kind other than -2) must have an integer
     * before its first dot and a code after it, or it is reported and removed. A file child
     * without a literal gets a numbered name.
     */
    void processNames() throws IOException {
        final boolean dd = Flags.active;
        int i = 0;
        boolean first = true;
        ExprNode child = (ExprNode) current.children.getNext();
        boolean check = !dd;
        while (true) {
            Object nextItem;
            if (!check) {
                child.parseFrom(null, flagBits);
                int left = child.kind;
                int right = -10;
                // With Flags.active false this labelled loop is left after one child; it repeats
                // only when the flag is true.
                outer: while (true) {
                    if (left == right) {
                        current.children.remove();
                        if (!dd)
                            break;
                    }
                    if (child.kind != -2) {
                        String name = child.literal.toString();
                        // The text before the first dot must pass Integer.parseInt. A name without
                        // a dot, or one starting with a dot (n <= 0), is reported whole.
                        int n = name.indexOf('.');
                        String dimension = null;
                        if (n > 0) {
                            String text = name.substring(0, n);
                            try {
                                Integer.parseInt(text);
                            }
                            catch (Exception ex) {
                                dimension = new StringBuffer(decrypt("")).append(text).append("")
                                        .toString();
                            }
                            // Characters after the dot are checked by their distance j - n:
                            // distance 1 must be C or N, 2 must be R, 3 must be Q, 4 must be O,
                            // and later characters are free. '-' passes at any distance, except
                            // that distance 2 must be R itself until a name has been accepted. So
                            // 12.NRQO and 12.N pass, 12.XR fails on X, and 12.C-Q passes only
                            // after an earlier name was accepted.
                            int j = n + 1;
                            boolean checkEnd = !dd;
                            while (true) {
                                if (checkEnd) {
                                    if (dimension != null)
                                        break;
                                    left = j;
                                    right = name.length();
                                    if (dd)
                                        continue outer;
                                    if (left >= right)
                                        break;
                                    checkEnd = false;
                                }
                                else {
                                    char c = name.charAt(j);
                                    if (first && j == n + 2 && c != 'R') {
                                        dimension = new StringBuffer(decrypt("")).append(c).append("")
                                                .toString();
                                        if (!dd)
                                            break;
                                    }
                                    // The labelled blocks encode that table: leaving accepted
                                    // skips all later tests, while leaving third or fourth falls
                                    // through to the Q test or the O test.
                                    accepted: {
                                        if (c != '-') {
                                            fourth: {
                                                third: {
                                                    switch (j - n) {
                                                    case 1:
                                                        if (c != 'C' && c != 'N') {
                                                            dimension = new StringBuffer(decrypt("")).append(
                                                                    c).append("").toString();
                                                            if (dd)
                                                                break;
                                                        }
                                                        break accepted;

                                                    case 2:
                                                        break;

                                                    case 3:
                                                        break third;

                                                    case 4:
                                                        break fourth;

                                                    default:
                                                        break accepted;
                                                    }
                                                    if (c == 'R')
                                                        break accepted;
                                                    dimension = new StringBuffer(decrypt("")).append(
                                                            c).append("").toString();
                                                    if (!dd)
                                                        break accepted;
                                                }
                                                if (c == 'Q')
                                                    break accepted;
                                                dimension = new StringBuffer(decrypt("")).append(
                                                        c).append("").toString();
                                                if (!dd)
                                                    break accepted;
                                            }
                                            if (c != 'O')
                                                dimension = new StringBuffer(decrypt("")).append(
                                                        c).append("").toString();
                                        }
                                    }
                                    j++;
                                    checkEnd = true;
                                }
                            }
                        }
                        else {
                            dimension = new StringBuffer(decrypt("")).append(name)
                                    .append("").toString();
                        }
                        // The scan stops as soon as dimension is set, so the first failing check
                        // supplies the message; the child is reported with it and dropped.
                        if (dimension != null) {
                            child.reportErrorHere(dimension);
                            current.children.remove();
                            break;
                        }
                    }
                    else if (child.literal == null) {
                        // Numbering counts only file children that lack a literal, starting at 1.
                        child.literal = new CompoundName(++i);
                    }
                    // With Flags.active false the first accepted child becomes pending and is not
                    // added to items.
                    if (first) {
                        first = false;
                        pending = child;
                        if (!dd)
                            break;
                    }
                    items.add(child);
                    break;
                }
                nextItem = current.children.getNext();
            }
            else {
                if (child != null) {
                    check = false;
                    continue;
                }
                // At the end of the children a ScriptReader is built on this writer. Its parseAll
                // runs here only when outputFile is null; run's MODE_TEN case later builds another
                // reader and calls executeAll.
                ScriptReader reader = new ScriptReader(this);
                nextItem = outputFile;
                if (!dd) {
                    if (nextItem == null)
                        reader.parseAll();
                    return;
                }
            }
            child = (ExprNode) nextItem;
            check = true;
        }
    }

    /**
     * Modes ELEVEN and TWELVE take one argument, parsed with 0x80 added to flagBits and kept
     * unless it fails; every further child is reported and removed.
     */
    void finishHandles() {
        final boolean dd = Flags.active;
        ExprNode child = (ExprNode) current.children.getNext();
        boolean check;
        if (child != null) {
            child.parseFrom(null, flagBits | 0x80);
            if (child.kind == -10) {
                current.children.remove();
                if (dd)
                    items.add(child);
            }
            else
                items.add(child);
            child = (ExprNode) current.children.getNext();
            check = !dd;
        }
        else
            check = true;
        while (true) {
            Object nextItem;
            if (check) {
                if (child != null) {
                    check = false;
                    continue;
                }
                // These modes need a destination. Without outputFile, the error is put on the
                // first remaining child, or at the position found by indexOfFrom when no child is
                // left, and the command is marked kind -10.
                nextItem = outputFile;
                if (!dd) {
                    if (nextItem == null) {
                        ExprNode head = (ExprNode) current.children.getFirst();
                        int idx;
                        if (head != null) {
                            head
                                    .reportErrorHere(decrypt(""));
                            if (dd) {
                                idx = current.indexOfFrom("");
                                current.reportErrorAt(decrypt(""), idx);
                            }
                        }
                        else {
                            idx = current.indexOfFrom("");
                            current.reportErrorAt(decrypt(""), idx);
                        }
                        current.kind = -10;
                        return;
                    }
                    return;
                }
            }
            else {
                child.reportErrorHere(decrypt(""));
                current.children.remove();
                nextItem = current.children.getNext();
            }
            child = (ExprNode) nextItem;
            check = true;
        }
    }

    /**
     * MODE_THIRTEEN needs at least one argument: an empty list is reported on the command, and
     * every child that parses is kept.
     */
    void collectAll() {
        final boolean dd = Flags.active;
        ExprNode child = (ExprNode) current.children.getNext();
        boolean check = true;
        if (child == null) {
            current.reportErrorHere(decrypt(""));
            check = !dd;
        }
        for (; !check || child != null; child = (ExprNode) current.children
                .getNext()) {
            check = true;
            child.parseFrom(null, flagBits);
            if (child.kind == -10) {
                current.children.remove();
                if (dd)
                    items.add(child);
            }
            else
                items.add(child);
        }
    }

    /**
     * MODE_FOURTEEN keeps exactly three arguments for mergeNames. count is one more than the
     * number kept, so the third argument is parsed with 0x80 added, a fourth or later one is
     * removed without a message, and keeping fewer than three (count below 4) is reported at the
     * end.
     */
    void collectRest() {
        final boolean dd = Flags.active;
        int count = 1;
        ExprNode child = (ExprNode) current.children.getNext();
        boolean check = !dd;
        while (true) {
            int left;
            int right;
            if (check) {
                if (child != null) {
                    check = false;
                    continue;
                }
                left = count;
                right = 4;
                if (!dd) {
                    if (left < right)
                        current.reportErrorAtEnd(decrypt(""));
                    return;
                }
            }
            else {
                left = count;
                right = 3;
            }
            if (left == right) {
                child.parseFrom(null, flagBits | 0x80);
                if (dd)
                    child.parseFrom(null, flagBits);
            }
            else
                child.parseFrom(null, flagBits);
            // A failed argument is removed without advancing count, so the next argument takes
            // over its role and the total falls short at the end.
            if (child.kind == -10 || count > 3) {
                current.children.remove();
                if (dd) {
                    items.add(child);
                    count++;
                }
            }
            else {
                items.add(child);
                count++;
            }
            child = (ExprNode) current.children.getNext();
            check = true;
        }
    }

    /**
     * MODE_FIFTEEN follows the same rule as collectRest: three arguments for mergeDiff, the third
     * parsed with 0x80 added, extras dropped silently and a shortfall reported at the end.
     */
    void collectHalf() {
        final boolean dd = Flags.active;
        int count = 1;
        ExprNode child = (ExprNode) current.children.getNext();
        boolean check = !dd;
        while (true) {
            int left;
            int right;
            if (check) {
                if (child != null) {
                    check = false;
                    continue;
                }
                left = count;
                right = 4;
                if (!dd) {
                    if (left < right)
                        current.reportErrorAtEnd(decrypt(""));
                    return;
                }
            }
            else {
                left = count;
                right = 3;
            }
            if (left == right) {
                child.parseFrom(null, flagBits | 0x80);
                if (dd)
                    child.parseFrom(null, flagBits);
            }
            else
                child.parseFrom(null, flagBits);
            if (child.kind == -10 || count > 3) {
                current.children.remove();
                if (dd) {
                    items.add(child);
                    count++;
                }
            }
            else {
                items.add(child);
                count++;
            }
            child = (ExprNode) current.children.getNext();
            check = true;
        }
    }

    /**
     * MODE_SIXTEEN keeps two arguments for mergeAll. All are parsed with flagBits, a third or
     * later one is removed silently, and fewer than two kept (count below 3) is reported at the
     * end.
     */
    void collectTail() {
        final boolean dd = Flags.active;
        int count = 1;
        ExprNode child = (ExprNode) current.children.getNext();
        boolean check = !dd;
        while (true) {
            int left;
            int right;
            if (check) {
                if (child != null) {
                    check = false;
                    continue;
                }
                left = count;
                right = 3;
                if (!dd) {
                    if (left < right)
                        current.reportErrorAtEnd(decrypt(""));
                    return;
                }
            }
            else {
                child.parseFrom(null, flagBits);
                left = child.kind;
                right = -10;
            }
            if ((left == right) || (count > 2)) {
                current.children.remove();
                if (dd) {
                    items.add(child);
                    count++;
                }
            }
            else {
                items.add(child);
                count++;
            }
            child = (ExprNode) current.children.getNext();
            check = true;
        }
    }

    /**
     * Second phase: binds root, database and printer from the session, runs the mode and returns
     * false. A ZException from the mode is rethrown as it is; any other exception is printed,
     * recorded as a Failure on the statement and rethrown as a ZException carrying its text.
     */
    boolean run() throws ZException {
        database = session.db;
        root = database.getBuffer();
        printer = session.getReportPrinter();
        ZException failed = null;
        try {
            runMode();
        }
        catch (ZException ex) {
            current.reset();
            failed = ex;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            session.clearDataLine();
            current.reset();
            new Failure(ex, current.stmt, current.start);
            failed = new ZException(ex.toString());
        }
        // Runs on success and failure alike. The file fields go back to their execute values,
        // because split output repoints them per row, and the last writer is closed so its buffer
        // reaches the file before any rethrow.
        currentDir = baseDir;
        outputFile = outputRoot;
        if (fileWriter != null)
            fileWriter.close();
        if (failed != null)
            throw failed;
        // Reached only without failure; the path for exceptions other than ZException clears the
        // data line itself before this point.
        session.clearDataLine();
        return false;
    }

    /**
     * Modes that do not build lines in lineBuffer are dispatched first and return. The rest get
     * their output destination and a fresh lineBuffer before their writer runs.
     */
    void runMode() throws Exception {
        switch (mode) {
        case MODE_NONE:
            noop();
            return;

        case MODE_TEN:
            (new ScriptReader(this)).executeAll();
            return;

        case MODE_ELEVEN:
            saveDocument();
            return;

        case MODE_TWELVE:
            exportDocument();
            return;

        case MODE_THIRTEEN:
            writeFirstLevel();
            return;

        case MODE_FOURTEEN:
            mergeNames();
            return;

        case MODE_FIFTEEN:
            mergeDiff();
            return;

        case MODE_SIXTEEN:
            mergeAll();
            return;
        }
        // In modes FIVE to NINE, a destination name without a dot is treated as a directory for
        // split output: it is created and printer stays null until a file is opened per row.
        // Otherwise the parent directories are created and one file is opened. So out.txt becomes
        // a single file, while out becomes a directory.
        if (outputFile != null) {
            opened: {
                if (outputFile.getName().indexOf('.') < 0 && mode >= MODE_FIVE) {
                    splitFiles = true;
                    outputFile.mkdirs();
                    fileWriter = null;
                    printer = null;
                    if (!Flags.active)
                        break opened;
                }
                splitFiles = false;
                String parent = outputFile.getParent();
                if (parent != null)
                    (new File(parent)).mkdirs();
                // FileWriter replaces an existing file. The 65536-char buffer is written out when
                // run closes fileWriter.
                FileWriter writer = new FileWriter(outputFile);

                fileWriter = new PrintWriter(new BufferedWriter(
                        writer, 0x10000));
                printer = new WPrinter(fileWriter);
            }
        }
        lineBuffer = new StringBuffer();
        lineNumber = 1;
        // PAIR differs from PLAIN only by the comma flag. FIVE, SIX and SEVEN differ in whether
        // writeOut produces the names line, the text block, or both.
        switch (mode) {
        case MODE_PLAIN:
            writeList(false);
            return;

        case MODE_PAIR:
            writeList(true);
            return;

        case MODE_TRIPLE:
            writeFirst();
            return;

        case MODE_QUAD:
            writeTail();
            return;

        case MODE_FIVE:
            executeWith(true, true);
            return;

        case MODE_SIX:
            executeWith(true, false);
            return;

        case MODE_SEVEN:
            executeWith(false, true);
            return;

        case MODE_EIGHT:
            exportGraph();
            return;

        case MODE_NINE:
            exportGraphFull();
            return;

        default:
            return;
        }
    }

    void noop() throws IOException {
    }

    /**
     * Writes the handles of each item, or of root when there are no items. In comma mode each item
     * starts on a new line; otherwise all items share one line, printed by the single flushLine at
     * the end.
     */
    void writeList(boolean comma) throws IOException {
        final boolean dd = Flags.active;
        boolean first = true;
        Long1 snapshot = MemoryGuard.snapshotUsage();
        written: {
            if (items.isEmpty()) {
                writeNode(root, comma);
                if (!dd)
                    break written;
            }
            boolean check = !dd;
            for (ExprNode entry = (ExprNode) items.getFirst(); !check || entry != null; entry = (ExprNode) items
                    .getNext()) {
                check = true;
                separated: {
                    if (first) {
                        first = false;
                        if (!dd)
                            break separated;
                    }
                    if (comma)
                        flushLine();
                }
                evaluated: {
                    // Quoted and text literals are copied without evaluation, minus their first
                    // and last characters. For a node with start 4 and end 9, positions 5 to 7 are
                    // copied.
                    if (entry.kind == 3 || entry.kind == 4) {
                        lineBuffer.append(entry.text.substring(entry.start + 1,
                                entry.end - 1));
                        if (!dd)
                            break evaluated;
                    }
                    // Each evaluated value is written, cleared at once and followed by
                    // MemoryGuard.compactIfNeeded with the snapshot from the start, so values are
                    // not held across items.
                    if (entry.evaluateWith(null)) {
                        writeNode(entry.value, comma);
                        entry.value = null;
                        MemoryGuard.compactIfNeeded(snapshot, root);
                    }
                }
            }
        }
        // A line is printed at the end when any item was seen, and in comma mode in every case, so
        // the last item's line is not left in the buffer.
        if (!first || comma)
            flushLine();
    }

    /**
     * Appends the tree's level 0x38 handles to lineBuffer in the tree's order; at the top level
     * (tree == root) variable handles are skipped. In comma mode each handle after the first goes
     * on a new line, otherwise a separator text goes between handles. It stops early, closing any
     * compact bracket, once session.comm reports off.
     */
    void writeNode(Zdd tree, boolean comma) throws IOException {
        final boolean dd = Flags.active;
        boolean first = true;
        Long1 snapshot = MemoryGuard.snapshotUsage();
        if (compact && tree.count() > 1)
            lineBuffer.append("");
        CompoundName handle = tree.matchLevel(0x38);
        boolean check = !dd;
        // With Flags.active false, a non-null handle is checked against comm.isOff; a null handle
        // or an off state both lead to the closing step below, which returns.
        while (true) {
            boolean off = false;
            boolean done;
            if (check) {
                if (handle != null) {
                    check = false;
                    continue;
                }
                done = true;
            }
            else {
                off = session.comm.isOff();
                done = false;
            }
            while (true) {
                if (done) {
                    off = compact;
                    if (!dd) {
                        if (off && tree.count() > 1)
                            lineBuffer.append("");
                        return;
                    }
                    done = false;
                    continue;
                }
                if (!off)
                    break;
                done = true;
            }
            if (tree != root || !handle.isVariable()) {
                separated: {
                    if (first) {
                        first = false;
                        if (!dd)
                            break separated;
                    }
                    if (comma) {
                        flushLine();
                        if (dd)
                            lineBuffer.append(decrypt(""));
                    }
                    else
                        lineBuffer.append(decrypt(""));
                }
                String name = handle.toString();
                lineBuffer.append(name);
                MemoryGuard.compactIfNeeded(snapshot, tree);
            }
            handle = tree.nextMatchLevel(0x38);
            check = true;
        }
    }

    /**
     * Prints lineBuffer as one line and starts a new buffer. lineNumber advances even when nothing
     * is printed, so session line numbers count flushes, not printed lines. An empty buffer gives
     * a blank line only when the session reports empty lines.
     */
    void flushLine() throws IOException {
        session.setDataLine(lineNumber++);
        printed: {
            try {
                String line = lineBuffer.toString();

                if (line.length() > 0) {
                    printer.println(line);
                    if (!Flags.active)
                        break printed;
                }

                if (session.isEmptyLineReporting())
                    printer.println("");
            }
            catch (Exception ex) {
                // A printing failure clears the data line, records an Error on the statement and
                // empties the buffer so the failed text is not printed again. It then rethrows as
                // ZException, which run passes on unchanged.
                ex.printStackTrace();
                session.clearDataLine();
                current.reset();
                new Error(ex, current.stmt, current.start);
                lineBuffer = new StringBuffer();
                throw new ZException(ex.toString());
            }
        }
        lineBuffer = new StringBuffer();
    }

    /**
     * MODE_TRIPLE writes the first item's value as an indented tree. It writes root instead, with
     * variable handles skipped, when there is no item or when, in compact mode, the item's last
     * child has kind -10. Either way one closing append and a flush follow.
     */
    void writeFirst() throws IOException {
        ExprNode node = (ExprNode) items.getFirst();
        if (compact && node != null
                && ((ExprNode) node.children.getLast()).kind == -10)
            node = null;
        if (node == null) {
            writeTree(root, 0, false, false);
            if (!Flags.active) {
                lineBuffer.append("");
                flushLine();
                return;
            }
        }
        if (node.evaluateWith(null)) {
            writeTree(node.value, 0, false, true);
            node.value = null;
        }
        lineBuffer.append("");
        flushLine();
    }

    /**
     * Writes the tree's level 0x2d handles, each followed by its level 0x38 subtree in a bracket
     * indented to just past the handle name. bracket opens a bracket on a new indented line only
     * when there are at least two handles; nest false skips variable handles. An empty first
     * handle is skipped.
     */
    void writeTree(Zdd tree, int indent, boolean bracket, boolean nest)
            throws IOException {
        final boolean dd = Flags.active;
        boolean first = true;
        long count = 0;
        if (bracket) {
            count = tree.count(0x2d);
            if (count > 1) {
                lineBuffer.append("");
                indent = indent + 2;
                indent(indent);
            }
        }
        Long1 snapshot = MemoryGuard.snapshotUsage();
        CompoundName handle = tree.matchLevel(0x2d);
        boolean check;
        if (handle != null && handle.isEmpty()) {
            handle = tree.nextMatchLevel(0x2d);
            check = !dd;
        }
        else
            check = true;
        while (true) {
            boolean off = false;
            boolean done;
            if (check) {
                if (handle != null) {
                    check = false;
                    continue;
                }
                done = true;
            }
            else {
                off = session.comm.isOff();
                done = false;
            }
            while (true) {
                if (done) {
                    off = bracket;
                    if (!dd) {
                        if (off && count > 1) {
                            indent(indent - 2);
                            lineBuffer.append("");
                        }
                        return;
                    }
                    done = false;
                    continue;
                }
                if (!off)
                    break;
                done = true;
            }
            // Children are laid out from the end column of their handle. With indent 2 and name
            // abc, width is 5, the nested call gets indent 6, and its own bracket moves it to 8.
            // The peek here is matched by the pop after the subtree.
            if (nest || !handle.isVariable()) {
                tree.peek();
                if (first) {
                    first = false;
                    if (dd) {
                        lineBuffer.append("");
                        indent(indent);
                    }
                }
                else {
                    lineBuffer.append("");
                    indent(indent);
                }
                String name = handle.toString();
                lineBuffer.append(name);
                int width = indent + name.length();
                // A terminal handle that also has children gets a marker first, which adds two
                // columns before the subtree.
                if (tree.hasSublevel(0x38)) {
                    if (tree.isTerminal()) {
                        lineBuffer.append(decrypt(""));
                        width = width + 2;
                    }
                    // pushLevel and pop bracket the recursive call, so the position is back on
                    // this handle when nextMatchLevel looks for the next one.
                    tree.pushLevel(0x38);
                    lineBuffer.append("");
                    writeTree(tree, width + 1, true, true);
                    tree.pop();
                }
                tree.pop();
                MemoryGuard.compactIfNeeded(snapshot, tree);
            }
            handle = tree.nextMatchLevel(0x2d);
            check = true;
        }
    }

    /**
     * MODE_QUAD writes each item's value with writeSingle, with lines between items, or root when
     * there are no items. It stops at the first item reached while session.comm is off, and each
     * value is released right after writing.
     */
    void writeTail() throws IOException {
        final boolean dd = Flags.active;
        boolean first = true;
        Long1 snapshot = MemoryGuard.snapshotUsage();
        if (items.isEmpty()) {
            first = !writeSingle(root, 0, false, false, true);
            if (!dd) {
                lineBuffer.append("");
                flushLine();
                return;
            }
        }
        boolean check = !dd;
        for (ExprNode entry = (ExprNode) items.getFirst(); !check || entry != null; entry = (ExprNode) items
                .getNext()) {
            check = true;
            if (session.comm.isOff())
                break;
            if (entry.evaluateWith(null)) {
                if (first) {
                    first = false;
                    if (dd) {
                        lineBuffer.append("");
                        flushLine();
                    }
                }
                else {
                    lineBuffer.append("");
                    flushLine();
                }
                writeSingle(entry.value, 0, false, true, true);
                entry.value = null;
                MemoryGuard.compactIfNeeded(snapshot, root);
                // A trailing line is added only when another item follows, so nothing extra
                // follows the last item before the closing flush.
                if (items.hasNext()) {
                    lineBuffer.append("");
                    flushLine();
                }
            }
        }
        lineBuffer.append("");
        flushLine();
    }

    /**
     * Works like writeTree, but each handle is also looked up in root with change: handles whose
     * root entry lacks the 0x2d bit are skipped, and subtrees come from the value tree when it has
     * them and from root otherwise. Returns true when at least one handle was written, which
     * writeTail uses to decide its first separator.
     */
    boolean writeSingle(Zdd tree, int indent, boolean bracket, boolean nest,
            boolean highlight) throws IOException {
        final boolean dd = Flags.active;
        boolean first = true;
        long count = 0;
        if (bracket) {
            count = tree.count(0x2d);
            if (count > 1) {
                lineBuffer.append("");
                indent = indent + 2;
                indent(indent);
            }
        }
        Long1 snapshot = MemoryGuard.snapshotUsage();
        CompoundName handle = tree.matchLevel(0x2d);
        boolean check;
        if (handle != null && handle.isEmpty()) {
            handle = tree.nextMatchLevel(0x2d);
            check = !dd;
        }
        else
            check = true;
        while (true) {
            boolean off = false;
            boolean done;
            if (check) {
                if (handle != null) {
                    check = false;
                    continue;
                }
                done = true;
            }
            else {
                off = session.comm.isOff();
                done = false;
            }
            while (true) {
                if (done) {
                    off = bracket;
                    if (!dd) {
                        if (off && count > 1) {
                            indent(indent - 2);
                            lineBuffer.append("");
                        }
                        return !first;
                    }
                    done = false;
                    continue;
                }
                if (!off)
                    break;
                done = true;
            }
            written: {
                if (nest || !handle.isVariable()) {
                    // root is moved onto the same handle so its flags and sublevels describe it.
                    // Every path below pops root again before the next handle.
                    root.change(handle);
                    if (!root.hasBit(0x2d)) {
                        root.pop();
                        MemoryGuard.compactIfNeeded(snapshot, root, tree);
                        if (!dd)
                            break written;
                    }
                    if (tree != root)
                        tree.peek();
                    if (first) {
                        first = false;
                        if (dd) {
                            lineBuffer.append("");
                            indent(indent);
                        }
                    }
                    else {
                        lineBuffer.append("");
                        indent(indent);
                    }
                    String name = handle.toString();
                    lineBuffer.append(name);
                    int width = indent + name.length();
                    // A terminal handle gets its level 0x39 content written inline by indentExpr,
                    // which returns the column the subtree starts after.
                    if (tree.isTerminal())
                        width = indentExpr(width, root.hasSublevel(0x38));
                    if (root.hasSublevel(0x38)) {
                        root.pushLevel(0x38);
                        // When tree is a separate value, its own level 0x38 content is written if
                        // present, and root's content is used only when tree's flag bits are
                        // exactly 0x38. When tree is root itself, the subtree comes from root.
                        if (tree != root) {
                            tree.pushLevel(0x38);
                            nested: {
                                if (tree.hasContent()) {
                                    lineBuffer.append("");
                                    writeSingle(tree, width + 1, true, true,
                                            highlight);
                                    if (!dd)
                                        break nested;
                                }
                                if (tree.getFlagBits() == 0x38) {
                                    lineBuffer.append("");
                                    writeSingle(root, width + 1, true, true,
                                            highlight);
                                }
                            }
                            tree.pop();
                            if (dd) {
                                lineBuffer.append("");
                                writeSingle(root, width + 1, true, true,
                                        highlight);
                            }
                        }
                        else {
                            lineBuffer.append("");
                            writeSingle(root, width + 1, true, true,
                                    highlight);
                        }
                        root.pop();
                    }
                    root.pop();
                    if (tree != root)
                        tree.pop();
                    MemoryGuard.compactIfNeeded(snapshot, root, tree);
                }
            }
            handle = tree.nextMatchLevel(0x2d);
            check = true;
        }
    }

    /**
     * Writes root's level 0x39 content for the current handle inline in brackets and returns the
     * next column. With no content it returns indent, or indent + 2 after a marker when in or
     * offset is set. With content it returns indent + 1, so 10 becomes 11.
     */
    int writeOutIndent(int indent, boolean in, boolean offset) throws IOException {
        root.pushLevel(0x39);
        if (!root.hasContent()) {
            if (offset || in) {
                lineBuffer.append(decrypt(""));
                indent = indent + 2;
            }
            root.pop();
            return indent;
        }
        lineBuffer.append("");
        indent = indent + 1;
        lineBuffer.append(" ");
        // The content is written without a bracket, with nest true and no highlight, two columns
        // in from the caller's column.
        writeSingle(root, indent + 1, false, true, false);
        indent(indent - 1);
        lineBuffer.append("");
        root.pop();
        return indent;
    }

    /**
     * Same as writeOutIndent with offset false. writeSingle calls it after a terminal handle name,
     * with in telling whether root has a level 0x38 subtree to follow.
     */
    int indentExpr(int indent, boolean in) throws IOException {
        root.pushLevel(0x39);
        if (!root.hasContent()) {
            if (in) {
                lineBuffer.append(decrypt(""));
                indent = indent + 2;
            }
            root.pop();
            return indent;
        }
        lineBuffer.append("");
        indent = indent + 1;
        lineBuffer.append(" ");
        writeSingle(root, indent + 1, false, true, false);
        indent(indent - 1);
        lineBuffer.append("");
        root.pop();
        return indent;
    }

    /**
     * Modes FIVE to SEVEN: writeOutput changes the session process text for each row, so the
     * earlier value is put back afterwards when there was one.
     */
    void executeWith(boolean printOn, boolean header) throws IOException {
        String proc = session.getProcess();
        writeOutput(printOn, header);
        if (proc != null)
            session.setProcess(proc);
    }

    /**
     * Chooses the row handles and writes each row with writeOut. Rows come from evaluating
     * previous, combined by union at level 0x38 with pending's value or, without pending, with
     * root's entries under a fixed name; with no previous they are root's entries there. In split
     * mode each row gets its own file.
     */
    void writeOutput(boolean printOn, boolean header) throws IOException {
        final boolean dd = Flags.active;
        new Zdd();
        Zdd tree;
        Zdd handles;
        // If previous fails to evaluate, the command ends with a flushed line and nothing else.
        if (previous != null) {
            if (!previous.evaluateWith(null)) {
                flushLine();
                return;
            }
            tree = previous.value;
            previous.value = null;
            chosen: {
                // Without pending, rows are the union of previous's value with root's level 0x38
                // entries under the fixed name. If that is empty, the value minus root at 0x2d is
                // tried, and a result that is still empty is reported as a failure on previous.
                // hasHeader makes writeOut take the columns from root.
                if (pending == null) {
                    hasHeader = true;
                    root.change(decrypt("")).pushLevel(
                            0x38);
                    handles = tree.union(root, 0x38, 0x40,
                            0x40, -1, 0);

                    if (!handles.hasContent()) {
                        handles = tree.subtract(root, 0x2d);
                        if (!handles.hasContent()) {
                            previous.reportFailureWithText(decrypt(""));
                            if (dd)
                                handles.setOffset(1);
                        }
                    }
                    else
                        handles.setOffset(1);
                    root.reset();
                }
                else if (pending.evaluateWith(null)) {
                    // With pending, a non-empty union of the two values is used directly. If it is
                    // empty, rows fall back as in the branch above, keepHandles is set, and
                    // pending is inserted into items after getFirst repositions the list, so
                    // writeOut evaluates it among the column formulas.
                    handles = tree.union(pending.value, 0x38,
                            tree.getFlags(), pending.value.getFlags(), -1);

                    if (handles.hasContent()) {
                        pending.value = null;
                        if (!dd)
                            break chosen;
                    }
                    keepHandles = true;
                    root.change(decrypt("")).pushLevel(0x38);
                    handles = tree.union(root, 0x38, 0x40, 0x40, -1, 0);

                    if (!handles.hasContent()) {
                        handles = tree.subtract(root, 0x2d);

                        if (!handles.hasContent()) {
                            previous.reportFailureWithText(decrypt(""));
                            if (dd) {
                                handles.setOffset(1);
                            }
                        }
                    }
                    else
                        handles.setOffset(1);
                    root.reset();
                    items.getFirst();
                    items.insert(pending);
                }
                else
                    handles = new Zdd();
            }
            // A pending that fails to evaluate leaves handles empty, so the check below only
            // flushes a line.
            CompoundName handle = handles.firstMatch();
            boolean check = !dd;
            // Rows are filtered by what the mode writes. With header, a row stays only if its
            // entry in the value has a level 0x38 sublevel; without header, only terminal rows
            // stay.
            for (; !check || handle != null; handle = handles.nextMatch()) {
                check = true;
                tree.change(handle);
                if (header && !tree.hasSublevel(0x38) || !header
                        && !tree.isTerminal())
                    handles.remove(handle);
                tree.pop();
            }
        }
        else {
            // With no arguments, all of root's entries under the fixed name are rows. In header
            // mode tree's level 0x38 contents are cleared, while the separate copy in handles
            // keeps them.
            hasHeader = true;
            root.change(decrypt("")).pushLevel(0x38);
            tree = root.duplicate();
            root.reset();
            handles = tree.duplicate();
            if (header)
                tree.clearLevel(0x38);
        }
        if (!handles.hasContent()) {
            flushLine();
            return;
        }
        boolean first = true;
        CompoundName handle = handles.matchLevel(0x38);
        boolean check = !dd;
        for (; !check || handle != null; handle = handles.nextMatchLevel(0x38)) {
            check = true;
            opened: {
                // Split mode closes the previous row's file and opens one named from the row
                // handle plus a suffix, with each ':' replaced by ScriptReader.separator.
                // currentDir follows the same name under baseDir for the process text.
                if (splitFiles) {
                    if (fileWriter != null)
                        fileWriter.close();
                    String filename = new StringBuffer(
                            String.valueOf(handle.toString())).append(decrypt(""))
                            .toString().replace(':',
                                    ScriptReader.separator);
                    currentDir = new File(baseDir, filename);
                    outputFile = new File(outputRoot, filename);
                    FileWriter writer = new FileWriter(outputFile);

                    fileWriter = new PrintWriter(new BufferedWriter(writer,
                            0x10000));
                    printer = new WPrinter(fileWriter);
                    if (!dd)
                        break opened;
                }
                // In a single output, rows after the first are separated by a flushed line.
                // writeOut returns true whenever it returns normally, so first is false after the
                // first row.
                if (first) {
                    if (dd)
                        flushLine();
                }
                else
                    flushLine();
            }
            // The session process text is built from currentDir when one is set, and set to a
            // fixed text otherwise.
            if (currentDir != null) {
                session.setProcess(new StringBuffer(decrypt(""))
                .append(currentDir).append(decrypt("")).toString());
                if (dd)
                    session.setProcess(decrypt(""));
            }
            else
                session.setProcess(decrypt(""));
            first = !writeOut(printOn, header, tree, handle);
            // Each split file numbers its data lines from 1.
            if (splitFiles) {
                session.clearDataLine();
                lineNumber = 1;
            }
        }
    }

    /**
     * Writes one row. It gathers the column handles into handles; then, if withNames, writes a
     * line of the row and column names; then, if withText, writes the row's text entries through
     * writeText. Columns come from root when hasHeader is set, otherwise from the values of the
     * items formulas, ordered by the numbered list handles that collectHandles finds.
     */
    boolean writeOut(boolean withNames, boolean withText, Zdd tree, CompoundName handle)
            throws IOException {
        final boolean dd = Flags.active;
        handles = null;
        handleCount = 0;
        int count = 0;
        currentHandle = handle;
        // The row's index handle leads in root to a level 0x2d number that sizes the index-ordered
        // array newHandles. Without that number handlesLength stays 0 and the array is empty.
        CompoundName handle1 = handle.getIndexHandle();
        root.change(decrypt("")).pushLevel(0x38);
        root.change(handle1).pushLevel(0x39);
        CompoundName handle2 = root.matchLevel(0x2d);
        root.reset();
        int handlesLength = 0;
        if (handle2 != null) {
            handlesLength = handle2.getIndex();
        }
        CompoundName[] newHandles = new CompoundName[handlesLength];
        // With hasHeader, the columns are the entries found under the fixed name and the row
        // handle. collectHandles drops them into newHandles by list index, and the non-null ones
        // are packed in index order into handles, which has room for handleCount entries.
        if (hasHeader) {
            root.change(decrypt("")).pushLevel(0x38);
            root.change(currentHandle).pushLevel(0x39);
            root.change(decrypt("")).pushLevel(0x38);
            Zdd slice = root.cloneAt(0x38);
            root.reset();
            handleCount = (int) slice.count();
            root.change(decrypt("")).pushLevel(0x38);
            root.change(handle1).pushLevel(0x38);
            collectHandles(slice, newHandles);
            root.reset();
            handles = new CompoundName[handleCount];
            boolean check = !dd;
            for (int i = 0; !check || i < handlesLength; i++) {
                check = true;
                if (newHandles[i] != null) {
                    handles[count++] = newHandles[i];
                }
            }
        }
        else if (items.has()) {
            // Otherwise each items formula is evaluated and its value kept in output. handleCount
            // becomes the sum of their counts and sizes handles.
            DataList output = new DataList();
            ExprNode formula = (ExprNode) items.getFirst();
            boolean check = !dd;
            while (true) {
                if (check) {
                    if (formula != null) {
                        check = false;
                        continue;
                    }
                    handles = new CompoundName[handleCount];
                    root.change(decrypt("")).pushLevel(0x38);
                    root.change(handle1).pushLevel(0x38);
                    Zdd slice = (Zdd) output.getFirst();
                    if (!dd) {
                        while (true) {
                            if (!output.hasCurrent()) {
                                root.reset();
                                // If the formulas yield no column at all, the failure is reported
                                // on the first item and the command ends with ZException, which
                                // run rethrows after closing output.
                                if (count == 0) {
                                    ((ExprNode) items.getFirst())
                                            .reportFailure(decrypt(""));
                                    throw new ZException();
                                }
                                break;
                            }
                            // A slice whose nextHandle returns a handle contributes it directly.
                            // Otherwise its handles are sorted by index through newHandles, whose
                            // slots are cleared again so the next slice starts empty.
                            CompoundName only = slice.nextHandle();
                            if (only != null)
                                handles[count++] = only;
                            else {
                                collectHandles(slice, newHandles);
                                for (int i = 0; i < handlesLength; i++) {
                                    if (newHandles[i] != null) {
                                        handles[count++] = newHandles[i];
                                        newHandles[i] = null;
                                    }
                                }
                            }
                            slice = (Zdd) output.getNext();
                        }
                        break;
                    }
                    formula.value = null;
                }
                else if (formula.evaluateWith(null)) {
                    output.add(0x39, formula.value);
                    handleCount = (int) (handleCount + formula.value.count());
                    formula.value = null;
                }
                formula = (ExprNode) items.getNext();
                check = true;
            }
        }
        // The names line holds the row handle unless keepHandles is set, then each non-null column
        // preceded by separator and a space when something came before. For row H and columns x,
        // null, y it reads H<separator> x<separator> y.
        if (withNames) {
            int named = 0;
            if (!keepHandles) {
                lineBuffer.append(currentHandle.toString());
                named = 1;
            }
            boolean check = !dd;
            int i = 0;
            while (true) {
                if (check) {
                    if (i < handleCount) {
                        check = false;
                        continue;
                    }
                    if (!dd) {
                        flushLine();
                        break;
                    }
                }
                if (handles[i] != null) {
                    if (named++ > 0) {
                        lineBuffer.append(separator);
                        lineBuffer.append(" ");
                    }
                    lineBuffer.append(handles[i].toString());
                }
                i++;
                check = true;
            }
        }
        // The text block is written from root when the value tree has the 0x38 bit for this row
        // and its flag bits are exactly 0x38. Otherwise it is written from the value tree's level
        // 0x38 content, if there is any. Both buffers are reset afterwards.
        if (withText) {
            root.change(currentHandle).pushLevel(0x38);
            written: {
                if (root.hasContent()) {
                    String portname = "";
                    tree.change(currentHandle);
                    if (tree.hasBit(0x38) && tree.getFlagBits() == 0x38) {
                        writeText(portname, root);
                        if (!dd)
                            break written;
                    }
                    tree.pushLevel(0x38);
                    if (tree.hasContent())
                        writeText(portname, tree);
                }
            }
            root.reset();
            tree.reset();
        }
        return true;
    }

    /**
     * Puts each level 0x38 handle of slice at handles[index - 1]. index comes from a numbered
     * handle that root holds at the handle's level 0x39, either directly or under the first match
     * at its level 0x38. Handles without a numbered entry are skipped, a repeated index keeps the
     * last handle, and an index above the array length throws ArrayIndexOutOfBoundsException. The
     * caller positions root first.
     */
    void collectHandles(Zdd slice, CompoundName[] handles) throws IOException {
        final boolean dd = Flags.active;
        boolean check = !dd;
        for (CompoundName handle = slice.matchLevel(0x38); !check || handle != null; handle = slice
                .nextMatchLevel(0x38)) {
            check = true;
            root.change(handle);
            CompoundName listHandle = null;
            if (root.hasSublevel(0x39)) {
                root.pushLevel(0x39);
                listHandle = root.firstMatch();
                root.pop();
            }
            else if (root.hasSublevel(0x38)) {
                root.matchLevel(0x38);
                root.peek();
                root.pushLevel(0x39);
                listHandle = root.firstMatch();
                root.pop().pop();
            }
            root.pop();
            if (listHandle != null) {
                if (listHandle.isNumbered())
                    handles[listHandle.getIndex() - 1] = handle;
            }
        }
    }

    /**
     * Writes the entries of text at level 0x2d recursively, one line per entry with its column
     * values. name carries the prefix built from parent handles, so nested entries appear with
     * their parents' names in front. root is moved in step to read each entry's flags and values,
     * and writing stops when session.comm reports off.
     */
    void writeText(String name, Zdd text) throws IOException {
        final boolean dd = Flags.active;
        Long1 snapshot = MemoryGuard.snapshotUsage();
        boolean check = !dd;
        for (CompoundName handle = text.matchLevel(0x2d); !check || handle != null; handle = text
                .nextMatchLevel(0x2d)) {
            check = true;
            if (session.comm.isOff())
                return;
            root.change(handle);
            visited: {
                // Entries whose root entry lacks the 0x2d bit are skipped.
                if (!root.hasBit(0x2d)) {
                    root.pop();
                    MemoryGuard.compactIfNeeded(snapshot, root, text);
                    if (!dd)
                        break visited;
                }
                listed: {
                    // A leaf, or an entry with level 0x39 values, gets a line: its prefixed name
                    // unless keepHandles is set, then the column values.
                    if (!root.hasSublevel(0x38) || root.hasSublevel(0x39)) {
                        if (!keepHandles) {
                            lineBuffer.append(name);
                            lineBuffer.append(handle.toString());
                            handleIndex = 1;
                            if (dd)
                                handleIndex = 0;
                        }
                        else
                            handleIndex = 0;
                        if (handleCount > 0) {
                            root.pushLevel(0x39);
                            writeHandles(handles, handleIndex);
                            root.pop();
                        }
                        // The line is printed for a leaf, or when at least one column wrote a
                        // value (handleIndex above its start). Otherwise an entry that has
                        // children but no values is discarded, so only its children appear. An
                        // empty buffer is not flushed.
                        if (!root.hasSublevel(0x38) || handleIndex > 1
                                || (keepHandles && handleIndex > 0)) {
                            if (lineBuffer.length() <= 0)
                                break listed;
                            flushLine();
                            if (!dd)
                                break listed;
                        }
                        lineBuffer = new StringBuffer();
                    }
                }
                // Children are written with the extended prefix. They are taken from text when it
                // has content, from root when text's flag bits are exactly 0x38, and from root
                // alone when text is root.
                if (root.hasSublevel(0x38)) {
                    String nextName;
                    named: {
                        if (name.length() == 0) {
                            nextName = new StringBuffer()
                                    .append(handle).append("").toString();
                            if (!dd)
                                break named;
                        }
                        nextName = new StringBuffer(String.valueOf(name)).append(
                                handle).append("").toString();
                    }
                    root.pushLevel(0x38);
                    if (text != root) {
                        text.peek().pushLevel(0x38);
                        nested: {
                            if (text.hasContent()) {
                                writeText(nextName, text);
                                if (!dd)
                                    break nested;
                            }
                            if (text.getFlagBits() == 0x38)
                                writeText(nextName, root);
                        }
                        text.pop().pop();
                        if (dd) {
                            writeText(nextName, root);
                        }
                    }
                    else
                        writeText(nextName, root);
                    root.pop();
                }
                root.pop();
                MemoryGuard.compactIfNeeded(snapshot, root, text);
            }
        }
    }

    /**
     * Appends the row's value for each column on the current line, keeping column positions. A
     * column without content still gets its separator, while a null column gets neither separator
     * nor value. col above 0 means something already precedes on the line, so a separator goes
     * first.
     */
    void writeHandles(CompoundName[] handles, int col) throws IOException {
        final boolean dd = Flags.active;
        int length = handles.length;
        if (col > 0) {
            lineBuffer.append(separator);
            lineBuffer.append(" ");
        }
        Long1 snapshot = MemoryGuard.snapshotUsage();
        int i = 0;
        boolean check = !dd;
        while (true) {
            entry: {
                boolean off;
                if (check) {
                    if (i < length) {
                        check = false;
                        continue;
                    }
                    off = true;
                }
                else {
                    if (handles[i] == null)
                        break entry;
                    off = false;
                }
                while (true) {
                    if (off) {
                        if (!dd)
                            return;
                        off = false;
                        continue;
                    }
                    if (i > 0) {
                        lineBuffer.append(separator);
                        lineBuffer.append(" ");
                    }
                    root.change(handles[i]).pushLevel(0x38);
                    // handleIndex counts the columns that had content; writeText reads it to
                    // decide whether to print the line.
                    if (root.hasContent()) {
                        handleIndex++;
                        writeExpr(root, 0x38, 0, false, false);
                    }
                    root.pop().pop();
                    // When comm reports off, the method returns after the current column.
                    if (!session.comm.isOff()) {
                        MemoryGuard.compactIfNeeded(snapshot, root);
                        break;
                    }
                    off = true;
                }
            }
            i++;
            check = true;
        }
    }

    /**
     * Writes the tree's level 0x2d handles on the current line. With level 0x38, each handle is
     * followed by its level 0x38 children in a nested call indented two columns past the name.
     * With highlight, pad starts a new line at the indent for each handle; without it, one space
     * separates them. A bracket opens and closes around the content only when nest is set and
     * nextHandleAt(0x2d) gave null.
     */
    void writeExpr(Zdd tree, int level, int indent, boolean highlight,
            boolean nest) throws IOException {
        final boolean dd = Flags.active;
        boolean first = true;
        int lineIndent = indent;
        CompoundName item0 = tree.nextHandleAt(0x2d);
        if (nest && item0 == null) {
            lineBuffer.append("");
            indent = indent + 2;
            indent(indent);
        }
        Long1 snapshot = MemoryGuard.snapshotUsage();
        CompoundName handle = tree.matchLevel(0x2d);
        boolean check = !dd;
        while (true) {
            boolean opening;
            if (check) {
                if (handle != null) {
                    check = false;
                    continue;
                }
                opening = nest;
                if (!dd) {
                    if (opening && item0 == null) {
                        pad(indent - 2, highlight);
                        lineBuffer.append("");
                    }
                    if (highlight && lineIndent == 0)
                        flushLine();
                    return;
                }
            }
            else {
                tree.peek();
                opening = first;
            }
            if (opening) {
                first = false;
                if (dd) {
                    lineBuffer.append("");
                    pad(indent, highlight);
                }
            }
            else {
                lineBuffer.append("");
                pad(indent, highlight);
            }
            String text = handle.toString();
            lineBuffer.append(text);
            // The nested call starts at indent + name length + 2, so name ab at indent 0 puts its
            // children at column 4.
            if (level == 0x38 && tree.hasSublevel(0x38)) {
                tree.pushLevel(0x38);
                lineBuffer.append("");
                writeExpr(tree, level, indent + text.length() + 2, highlight, true);
                tree.pop();
            }
            tree.pop();
            MemoryGuard.compactIfNeeded(snapshot, tree);
            handle = tree.nextMatchLevel(0x2d);
            check = true;
        }
    }

    /**
     * With b set, ends the line and indents the new one by indent spaces; otherwise adds one space
     * to the current line.
     */
    void pad(int indent, boolean b) throws IOException {
        final boolean dd = Flags.active;
        if (b) {
            flushLine();
            if (!dd) {
                for (int i = 0; i < indent; i++) {
                    lineBuffer.append(" ");
                }
                return;
            }
        }
        lineBuffer.append(" ");
    }

    /**
     * Ends the current line and starts the next with indent spaces; a zero or negative indent adds
     * none.
     */
    void indent(int indent) throws IOException {
        final boolean dd = Flags.active;
        flushLine();
        boolean check = !dd;
        for (int i = 0; !check || i < indent; i++) {
            check = true;
            lineBuffer.append(" ");
        }
    }

    /**
     * MODE_ELEVEN: the first item supplies the field text (see decodeName) for a ScriptRunner,
     * which then handles outputFile through processIndexedFile. Any failure is recorded as a
     * Failure on the statement and rethrown as a bare ZException; the stack trace is printed only
     * when SafeText.enabled.
     */
    void saveDocument() throws IOException {
        ExprNode node = (ExprNode) items.getFirst();
        String proc = decodeName(node);
        ScriptRunner runner = new ScriptRunner(session);
        runner.parseFields(proc);
        try {
            runner.processIndexedFile(outputFile);
            return;
        }
        catch (Exception ex) {
            if (SafeText.enabled)
                ex.printStackTrace();
            current.reset();
            new Failure(ex, current.stmt, current.start);
            throw new ZException();
        }
    }

    /**
     * Returns the text of the first level 0x38 handle of the node's value, or null when there is
     * no node. A node that fails to evaluate or has no such handle is marked kind -10, loses its
     * value, has a failure reported and ends the command with ZException.
     */
    String decodeName(ExprNode node) throws IOException {
        String procName = null;
        if (node == null)
            return procName;
        if (node.evaluateWith(null)) {
            CompoundName option = node.value.nextHandleAt(0x38);
            if (option != null)
                procName = option.toString();
        }
        if (procName == null) {
            node.kind = -10;
            node.value = null;
            node.reportFailureWithText(decrypt(""));
            throw new ZException();
        }
        return procName;
    }

    /**
     * MODE_TWELVE follows the same steps as saveDocument but hands outputFile to processFile.
     */
    void exportDocument() throws IOException {
        ExprNode node = (ExprNode) items.getFirst();
        String proc = decodeName(node);
        ScriptRunner runner = new ScriptRunner(session);
        runner.parseFields(proc);
        try {
            runner.processFile(outputFile);
            return;
        }
        catch (Exception ex) {
            if (SafeText.enabled)
                ex.printStackTrace();
            current.reset();
            new Failure(ex, current.stmt, current.start);
            throw new ZException();
        }
    }

    /**
     * MODE_EIGHT: the first item gives the table and previous gives the handles, which are null
     * when there is no previous. If previous fails to evaluate, the export is skipped. Split
     * output goes to the directory outputFile, otherwise to printer.
     */
    void exportGraph() throws IOException {
        final boolean dd = Flags.active;
        Zdd tree = nodeTree((ExprNode) items.getFirst());
        Exporter exporter = new Exporter(session);
        exporter.setTable(tree);
        Zdd handles = null;
        if (previous != null)
            if (previous.evaluateWith(null))
                handles = previous.value;
            else
                return;
        if (splitFiles) {
            exporter.exportFileNumberedFromTable(outputFile, handles);
            if (!dd)
                return;
        }
        exporter.exportPrinterNumberedFromTable(printer, handles);
    }

    /**
     * A missing node yields an empty table. A failed evaluation marks the node kind -10, reports
     * it and throws ZException.
     */
    Zdd nodeTree(ExprNode node) throws IOException {
        if (node == null)
            return new Zdd();
        if (node.evaluateWith(null))
            return node.value;
        node.kind = -10;
        node.value = null;
        node.reportFailureWithText(decrypt(""));
        throw new ZException();
    }

    /**
     * MODE_NINE works as exportGraph but uses the exporter's calls without Numbered in their
     * names.
     */
    void exportGraphFull() throws IOException {
        final boolean dd = Flags.active;
        Zdd tree = nodeTree((ExprNode) items.getFirst());
        Exporter exporter = new Exporter(session);
        exporter.setTable(tree);
        Zdd handles = null;
        if (previous != null)
            if (previous.evaluateWith(null))
                handles = previous.value;
            else
                return;
        if (splitFiles) {
            exporter.exportFileFromTable(outputFile, handles);
            if (!dd)
                return;
        }
        exporter.exportPrinterFromTable(printer, handles);
    }

    /**
     * MODE_THIRTEEN evaluates each item and links its object cells. With more than one item, a
     * trailing item of kind 5 whose spelling matches one of two keywords, ignoring case, sets
     * level 4 or 3 instead of being evaluated. The loop below stops at last, which is that keyword
     * item, or null for the end of the list.
     */
    void writeFirstLevel() throws IOException {
        final boolean dd = Flags.active;
        int level = 0;
        ExprNode last = null;
        found: {
            if (items.size() > 1) {
                last = (ExprNode) items.getLast();
                if (last.kind == 5) {
                    if (last.spelling.equalsIgnoreCase(decrypt(""))) {
                        level = 4;
                        if (!dd)
                            break found;
                    }
                    if (last.spelling
                            .equalsIgnoreCase(decrypt(""))) {
                        level = 3;
                        if (dd)
                            last = null;
                    }
                    else
                        last = null;
                }
                else
                    last = null;
            }
        }
        boolean check = !dd;
        // With last null the loop runs until getNext returns null at the end of items.
        for (ExprNode formula = (ExprNode) items.getFirst(); !check || formula != last; formula = (ExprNode) items
                .getNext()) {
            check = true;
            if (formula.evaluateWith(null))
                writeFirstNodes(formula.value, level);
        }
    }

    /**
     * Walks the tree's level 0x2d handles and their level 0x38 subtrees depth first, stopping when
     * session.comm reports off. A handle starting with ObjectCell.tag is bound through the
     * session's pob into temp, and each of temp's top handles is linked in database to each of its
     * level 0x38 children. The tree's head handle is then linked to temp. A failure is reported on
     * current, and the walk goes on.
     */
    void writeFirstNodes(Zdd tree, int level) throws IOException {
        final boolean dd = Flags.active;
        Long1 snapshot = MemoryGuard.snapshotUsage();
        CompoundName handle = tree.matchLevel(0x2d);
        boolean check = !dd;
        while (true) {
            visit: {
                if (check) {
                    if (handle != null) {
                        check = false;
                        continue;
                    }
                }
                else if (!session.comm.isOff()) {
                    // This peek is matched by the pop after the subtree is written.
                    tree.peek();
                    break visit;
                }
                if (!dd)
                    return;
            }
            String name = handle.toString();
            if (name.startsWith(ObjectCell.tag)) {
                Zdd temp = new Zdd();
                try {
                    current.stmt.ss.pob.bind(name, temp);
                    // Levels 4 and 3 both rewrite temp through ScriptNodeParser.writeTree; the
                    // boolean passed is true only for 4.
                    if (level > 0) {
                        Zdd adaptedTree = new Zdd();
                        ScriptNodeParser.writeTree(temp,
                                level == 4, adaptedTree, true);
                        temp = adaptedTree;
                    }
                    CompoundName outer = temp.matchLevel(0x2d);
                    boolean checkOuter = !dd;
                    while (true) {
                        CompoundName inner;
                        if (checkOuter) {
                            if (outer != null) {
                                checkOuter = false;
                                continue;
                            }
                            // linkKeys runs once per bound handle, after all the pairs have been
                            // linked, even when temp has no top handles.
                            inner = tree.headHandle();
                            database.linkKeys(inner, temp);
                            if (!dd)
                                break;
                        }
                        else {
                            temp.peek();
                            temp.pushLevel(0x38);
                            inner = temp.matchLevel(0x2d);
                        }
                        boolean checkInner = !dd;
                        while (true) {
                            CompoundName following;
                            if (checkInner) {
                                if (inner != null) {
                                    checkInner = false;
                                    continue;
                                }
                                temp.pop();
                                temp.pop();
                                following = temp.nextMatchLevel(0x2d);
                                if (!dd) {
                                    outer = following;
                                    checkOuter = true;
                                    break;
                                }
                            }
                            else {
                                database.linkKey(outer, inner);
                                following = temp.nextMatchLevel(0x2d);
                            }
                            inner = following;
                            checkInner = true;
                        }
                    }
                }
                catch (Exception ex) {
                    current.reportFailure(ex.toString());
                }
            }
            if (tree.hasSublevel(0x38)) {
                tree.pushLevel(0x38);
                writeFirstNodes(tree, level);
                tree.pop();
            }
            tree.pop();
            MemoryGuard.compactIfNeeded(snapshot, tree);
            handle = tree.nextMatchLevel(0x2d);
            check = true;
        }
    }

    /**
     * MODE_FIFTEEN: for every content handle a, diff handle b and fit handle c at level 0x38,
     * mergePair places c in a's list right after b. An argument that fails to evaluate ends the
     * command silently. diff may hold at most one entry, and fit may contain neither all of diff
     * nor all of content; breaking either rule is reported as a failure.
     */
    void mergeDiff() throws IOException {
        final boolean dd = Flags.active;
        Zdd content = null;
        Zdd diff = null;
        Zdd fit = null;
        ExprNode contentNode = (ExprNode) items.getFirst();
        if (contentNode.evaluateRoot())
            content = contentNode.value;
        ExprNode diffNode = (ExprNode) items.getNext();
        if (diffNode.evaluateRoot())
            diff = diffNode.value;
        ExprNode fitNode = (ExprNode) items.getNext();
        if (fitNode.evaluateRoot())
            fit = fitNode.value;
        if (content == null) {
            return;
        }
        if (diff == null) {
            return;
        }
        if (fit == null) {
            return;
        }
        if (diff.count() > 1) {
            diffNode.reportFailureWithText(decrypt(""));
            return;
        }
        if (fit.containsAll(diff) || fit.containsAll(content)) {
            fitNode.reportFailureWithText(decrypt(""));
            return;
        }
        // The three nested loops call mergePair once per combination; with one diff entry, two
        // content handles and three fit handles give six calls.
        CompoundName handle1 = content.matchLevel(0x38);
        boolean check1 = !dd;
        while (true) {
            if (check1) {
                if (handle1 == null)
                    return;
                check1 = false;
                continue;
            }
            CompoundName handle2 = diff.matchLevel(0x38);
            boolean check2 = !dd;
            while (true) {
                CompoundName found;
                if (check2) {
                    if (handle2 != null) {
                        check2 = false;
                        continue;
                    }
                    found = content.nextMatchLevel(0x38);
                    if (!dd) {
                        handle1 = found;
                        check1 = true;
                        break;
                    }
                }
                else
                    found = fit.matchLevel(0x38);
                CompoundName handle3 = found;
                boolean check3 = !dd;
                while (true) {
                    CompoundName following;
                    if (check3) {
                        if (handle3 != null) {
                            check3 = false;
                            continue;
                        }
                        following = diff.nextMatchLevel(0x38);
                        if (!dd) {
                            handle2 = following;
                            check2 = true;
                            break;
                        }
                    }
                    else {
                        mergePair(handle1, handle2, handle3);
                        following = fit.nextMatchLevel(0x38);
                    }
                    handle3 = following;
                    check3 = true;
                }
            }
        }
    }

    /**
     * Places c in a's list right after b. The list under the fixed name for a must already hold b,
     * or b must be a itself, and c must differ from a; otherwise nothing changes. If c already has
     * an index under a's index handle, mergeRemaining reorders instead. Otherwise entries with an
     * index above b's move up by one, c takes b's index plus one, and a's stored number grows by
     * one.
     */
    void mergePair(CompoundName a, CompoundName b, CompoundName c)
            throws IOException {
        final boolean dd = Flags.active;
        root.change(decrypt(""));
        root.addAt(0x39, decrypt(""));
        root.pushLevel(0x38);
        root.change(a).pushLevel(0x39);
        root.change(decrypt("")).pushLevel(0x38);
        if (!a.matches(c) && (root.containsName(b) || a.matches(b)))
            ;
        else {
            root.reset();
            return;
        }
        // c is added to a's list before its position is settled below.
        root.add(c);
        root.reset();
        root.change(decrypt(""));
        root.markHit();
        root.pushLevel(0x38);
        root.change(a.getIndexHandle()).pushLevel(0x38);
        if (root.containsName(c)) {
            root.reset();
            mergeRemaining(a, b, c);
            return;
        }
        int count = 0;
        root.change(b).pushLevel(0x39);
        CompoundName handle = root.matchLevel(0x2d);
        root.pop().pop();
        // b's index is read from its level 0x39 number, and a missing index counts as 0.
        // Non-numeric text makes Integer.parseInt throw NumberFormatException, which run wraps in
        // a ZException.
        if (handle != null) {
            count = Integer.parseInt(handle.toString());
        }
        CompoundName handle2 = root.matchLevel(0x38);
        boolean check = !dd;
        while (true) {
            CompoundName found;
            if (check) {
                if (handle2 != null) {
                    check = false;
                    continue;
                }
                // After the shift, c gets b's index plus one. Then the number stored under a's
                // index handle at level 0x39 is replaced by itself plus one, or by 1 when it is
                // missing.
                root.change(c).pushLevel(0x39);
                handle = new CompoundName(++count);
                root.add(handle);
                root.reset();
                root.change(decrypt("")).pushLevel(0x38);
                root.change(a.getIndexHandle()).pushLevel(0x39);
                CompoundName last = root.matchLevel(0x2d);
                count = 0;
                found = last;
                if (!dd) {
                    if (found != null) {
                        count = Integer.parseInt(last.toString());
                    }
                    handle = new CompoundName(++count);
                    root.erase();
                    root.add(handle);
                    root.reset();
                    return;
                }
            }
            else {
                root.change(handle2).pushLevel(0x39);
                found = root.matchLevel(0x2d);
            }
            int index = 0;
            if (found != null) {
                index = Integer.parseInt(found.toString());
            }
            // With b at 2 and entries at 1, 2, 3 and 4, the entries at 3 and 4 move to 4 and 5,
            // and c then gets 3; entries at or before b keep their index.
            if (index > count) {
                root.erase();
                CompoundName entry = new CompoundName(++index);
                root.add(entry);
            }
            root.pop().pop();
            handle2 = root.nextMatchLevel(0x38);
            check = true;
        }
    }

    /**
     * Moves fit to sit right after idx among formula's ordered names and renumbers them from 1.
     * targets is built from orderedNames without fit, with fit inserted after idx, or placed first
     * when formula itself matches idx. Nothing is rewritten when fit already follows idx or idx is
     * not found.
     */
    void mergeRemaining(CompoundName formula, CompoundName idx, CompoundName fit)
            throws IOException {
        final boolean dd = Flags.active;
        CompoundName[] handles = database.orderedNames(formula);
        Vector targets = new Vector();
        int baseAt = -1;
        int fitAt = -1;
        if (formula.matches(idx)) {
            baseAt = 0;
            targets.add(fit);
        }
        int i = 0;
        boolean check = !dd;
        while (true) {
            int left;
            int right;
            if (check) {
                if (i < handles.length) {
                    check = false;
                    continue;
                }
                left = baseAt + 1;
                right = fitAt;
                if (!dd) {
                    if (left != right && baseAt >= 0) {
                        // The level under formula's index handle is cleared, and each target is
                        // given its position j + 1 at level 0x39.
                        root.change(decrypt("")).pushLevel(0x38);
                        root.change(formula.getIndexHandle());
                        root.clearLevel(0x38);
                        root.pushLevel(0x38);
                        for (int j = 0; j < targets.size(); j++) {
                            CompoundName target = (CompoundName) targets.get(j);
                            CompoundName handle = new CompoundName(j + 1);
                            root.change(target);
                            root.addAt(0x39, handle);
                            root.pop();
                        }
                        root.reset();
                        return;
                    }
                    return;
                }
            }
            else {
                left = i;
                right = 1;
            }
            // position is i + 1. For names x, idx, y, fit, targets become x, idx, fit, y, with
            // baseAt 2 and fitAt 4; these differ, so the names are renumbered x=1, idx=2, fit=3,
            // y=4. For x, idx, fit, y, baseAt 2 and fitAt 3 agree and nothing changes.
            int position = left + right;
            placed: {
                if (handles[i].matches(fit)) {
                    fitAt = position;
                    if (!dd)
                        break placed;
                }
                targets.add(handles[i]);
                if (handles[i].matches(idx)) {
                    baseAt = position;
                    targets.add(fit);
                }
            }
            i++;
            check = true;
        }
    }

    /**
     * MODE_FOURTEEN: for every content handle a, diff handle b and names handle c, mergeSplit
     * replaces b by c inside a. An argument that fails to evaluate ends the command silently.
     */
    void mergeNames() throws IOException {
        final boolean dd = Flags.active;
        Zdd content = null;
        Zdd diff = null;
        Zdd names = null;
        ExprNode contentNode = (ExprNode) items.getFirst();
        if (contentNode.evaluateRoot())
            content = contentNode.value;
        ExprNode diffNode = (ExprNode) items.getNext();
        if (diffNode.evaluateRoot())
            diff = diffNode.value;
        ExprNode namesNode = (ExprNode) items.getNext();
        if (namesNode.evaluateRoot())
            names = namesNode.value;
        if (content == null) {
            return;
        }
        if (diff == null) {
            return;
        }
        if (names == null) {
            return;
        }
        // The hasPrev/hasNext combination tested here, and more than one names entry, are reported
        // as failures before any change is made.
        if ((diff.hasPrev() && names.hasNext())
                || (names.hasPrev() && diff.hasNext())) {
            diffNode.reportFailureWithText(decrypt(""));
            return;
        }
        if (names.count() > 1) {
            namesNode.reportFailureWithText(decrypt(""));
            return;
        }
        CompoundName handle1 = content.matchLevel(0x38);
        boolean check1 = !dd;
        while (true) {
            if (check1) {
                if (handle1 == null)
                    return;
                check1 = false;
                continue;
            }
            CompoundName handle2 = diff.matchLevel(0x38);
            boolean check2 = !dd;
            while (true) {
                CompoundName found;
                if (check2) {
                    if (handle2 != null) {
                        check2 = false;
                        continue;
                    }
                    found = content.nextMatchLevel(0x38);
                    if (!dd) {
                        handle1 = found;
                        check1 = true;
                        break;
                    }
                }
                else
                    found = names.matchLevel(0x38);
                CompoundName handle3 = found;
                boolean check3 = !dd;
                while (true) {
                    CompoundName following;
                    if (check3) {
                        if (handle3 != null) {
                            check3 = false;
                            continue;
                        }
                        following = diff.nextMatchLevel(0x38);
                        if (!dd) {
                            handle2 = following;
                            check2 = true;
                            break;
                        }
                    }
                    else {
                        mergeSplit(handle1, handle2, handle3);
                        following = names.nextMatchLevel(0x38);
                    }
                    handle3 = following;
                    check3 = true;
                }
            }
        }
    }

    /**
     * Replaces b by c in a's list while keeping b's index. Nothing happens unless the list holds b
     * and c differs from a. Otherwise c is added and b removed in the list, c takes b's level 0x39
     * number under a's index handle and b's entry goes, and keys move from b to c within a. b's
     * keys are copied into a new list for c and relinked in database, annotations are removed when
     * c is not plain, and the link from a to b is removed.
     */
    void mergeSplit(CompoundName a, CompoundName b, CompoundName c)
            throws IOException {
        root.change(decrypt("")).pushLevel(0x38);
        root.change(a).pushLevel(0x39);
        root.change(decrypt("")).pushLevel(0x38);
        if (root.containsName(b) && !c.matches(a))
            ;
        else {
            root.reset();
            return;
        }
        root.add(c);
        root.remove(b);
        root.reset();
        root.change(decrypt("")).pushLevel(0x38);
        root.change(a.getIndexHandle()).pushLevel(0x38);
        root.change(b).pushLevel(0x39);
        CompoundName handle = root.matchLevel(0x2d);
        root.pop().pop();
        root.change(c).pushLevel(0x39);
        root.add(handle);
        root.pop().pop();
        root.remove(b);
        root.reset();
        root.change(a);
        root.moveKey(b, c, true);
        root.reset();
        Zdd list = new Zdd();
        root.change(b);
        list.change(c);
        root.copyWithKeys(a, a, list, true);
        root.reset();
        list.reset();
        database.relinkMarks(list);
        if (!c.isPlain()) {
            root.removeAnnotationsFrom(list, true);
        }
        database.unlinkKey(a, b);
    }

    /**
     * MODE_SIXTEEN calls mergeEntry for every pair of a content handle and a diff handle at level
     * 0x38. An argument that fails to evaluate ends the command silently.
     */
    void mergeAll() throws IOException {
        final boolean dd = Flags.active;
        Zdd content = null;
        Zdd diff = null;
        ExprNode contentNode = (ExprNode) items.getFirst();
        if (contentNode.evaluateRoot())
            content = contentNode.value;
        ExprNode diffNode = (ExprNode) items.getNext();
        if (diffNode.evaluateRoot())
            diff = diffNode.value;
        if (content == null) {
            return;
        }
        if (diff == null) {
            return;
        }
        CompoundName handle1 = content.matchLevel(0x38);
        boolean check1 = !dd;
        while (true) {
            if (check1) {
                if (handle1 == null)
                    return;
                check1 = false;
                continue;
            }
            CompoundName handle2 = diff.matchLevel(0x38);
            boolean check2 = !dd;
            while (true) {
                CompoundName following;
                if (check2) {
                    if (handle2 != null) {
                        check2 = false;
                        continue;
                    }
                    following = content.nextMatchLevel(0x38);
                    if (!dd) {
                        handle1 = following;
                        check1 = true;
                        break;
                    }
                }
                else {
                    mergeEntry(handle1, handle2);
                    following = diff.nextMatchLevel(0x38);
                }
                handle2 = following;
                check2 = true;
            }
        }
    }

    /**
     * Moves the database entry from a to b, then removes b from a's keys and, when b is compound,
     * a from b's keys; each removal starts from root after a reset.
     */
    void mergeEntry(CompoundName a, CompoundName b) throws IOException {
        database.moveEntry(a, b);
        root.change(a);
        root.removeKey(b, true);
        root.reset();
        if (b.isCompound()) {
            root.change(b);
            root.removeKey(a, true);
            root.reset();
        }
    }
}
