/*
 * Reads a table, either the text between '<' and '>' after the current statement or data files
 * under an output root (one file, or each directory entry passing ScriptFileFilter), and records
 * links between its values in the session database. The first non-blank line is a header whose
 * fields become column expressions: one target column, from options.pending or else column 1, plus
 * columns chosen by options.items, or every column when neither is given. parseAll only analyses
 * the header and rows, reporting errors. executeAll evaluates the header, then for each row runs
 * matchKeys, copyKeys, writeBody and writeBatch against database.buffer. The methods share cursor
 * state (currentLine, tokens, outputTokens, cells, charPos, dataLine), so per file they must run
 * in this order.
 */
package sav.session;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Vector;

import sav.outfit.DataList;
import sav.outfit.Fielder;
import sav.outfit.Lexis;
import sav.outfit.Long1;

class ScriptReader implements Lexis {
    public static char separator = '-';
    /**
     * Character capacity of each file reader's buffer and the mark read-ahead limit set right
     * after opening: 0x20000, or 131072 chars.
     */
    static int bufferSize = 0x20000;

    ReportWriter options;
    Session session;
    ExpressionEditor database;
    File rootDir;
    /**
     * currentFile is the name used in errors and the process text, built under rootDir; inputFile
     * is the file actually read, built under sourceDir; both stay null for inline text.
     */
    File currentFile;
    File sourceDir;
    File inputFile;
    /**
     * startLine goes to every Statement, Error and Failure; lineNo is the line where data begins,
     * and dataLine is the line of currentLine.
     */
    int startLine;
    int lineOffset;
    /**
     * charPos is the absolute offset where currentLine starts; tokenPos is the offset within it of
     * the field being analysed.
     */
    int charPos;
    String sourceText;
    ExprNode current;
    ExprNode target;
    String currentLine;
    /**
     * Header column expressions in column order, with null for skipped columns; buildOutput fills
     * outputTokens in the same order for each row.
     */
    DataList tokens;
    DataList outputTokens;
    int lineNo;
    int dataLine;
    int startIndex;
    int tokenPos;
    int targetIndex;
    int fieldCount;
    /**
     * Sized fieldCount and indexed by column number from 1; cells[0] holds the target's row cell,
     * because matchKeys maps the target there.
     */
    boolean[] active;
    ExprNode[] cells;
    LineNumberReader reader;
    /**
     * parseAll sets this while it parses; when false, header and row errors throw ZException at
     * once instead of letting parsing go on.
     */
    boolean running;
    String[] labels;
    String label;
    /**
     * Labels for the kept non-target columns only, in column order; the target's label goes to
     * label instead.
     */
    Vector labelList;

    ScriptReader(ReportWriter options) throws IOException {
        this.options = options;
        current = options.current;
        session = current.stmt.ss;
        if (options.outputFile != null) {
            rootDir = options.baseDir;
            currentFile = rootDir;
            sourceDir = options.outputRoot;
            inputFile = sourceDir;
            startLine = current.start;
            lineNo = 1;
            return;
        }
        String text = current.stmt.text;
        int limit = text.length();
        char token = 0;
        int i = current.end;
        // skip blanks, including no-break spaces
        while (i < limit) {
            token = text.charAt(i);
            if (token > ' ' && token != '\u00A0')
                break;
            ++i;
        }
        int start;
        int end;
        // The data runs from just after '<' to one before the index passComment returns, or to
        // limit when it runs off the end; without '<' the range is empty, so the reader sees no
        // lines.
        if (token == '<') {
            start = i + 1;
            i = Fielder.passComment(text, i, '>');
            end = i < limit ? i - 1 : i;
        } else {
            start = i;
            end = start;
        }
        lineNo = current.stmt.getLineNumber();
        // Counts newlines from the statement's first char up to the data start, so lineNo is the
        // text line where the data begins and errors point at real lines.
        for (int offset = current.stmt.begin(); offset < start; ++offset) {
            if (text.charAt(offset) == '\n')
                ++lineNo;
        }
        lineOffset = start;
        charPos = lineOffset;
        sourceText = text.substring(start, end);
    }

    /**
     * Checks the data without writing, stopping at the first file whose parse fails. It then
     * restores the file fields and the caller's process text, and throws ZException if a parse
     * failed. A missing source returns without parsing or throwing.
     */
    void parseAll() {
        running = true;
        String process = session.getProcess();
        boolean ok = false;
        if (sourceDir == null) {
            ok = parseFile();
        } else if (!sourceDir.exists()) {
            return;
        } else if (sourceDir.isDirectory()) {
            String[] list = sourceDir.list(new ScriptFileFilter(this));
            for (int i = 0; i < list.length; ++i) {
                currentFile = new File(rootDir, list[i]);
                inputFile = new File(sourceDir, list[i]);
                if ((ok = parseFile()) == false)
                    break;
            }
        } else {
            ok = parseFile();
        }
        inputFile = sourceDir;
        currentFile = rootDir;
        if (process != null)
            session.setProcess(process);
        running = false;
        if (!ok)
            throw new ZException();
    }

    /**
     * Opens a reader over the inline text or the current file and runs parseLines, turning any
     * failure into a false result; reader, data line and process text are cleared in every case.
     */
    boolean parseFile() {
        charPos = lineOffset;
        tokenPos = 0;
        Exception error = null;
        dataLine = lineNo - 1;
        try {
            if (inputFile == null) {
                reader = new LineNumberReader(new StringReader(sourceText));
            } else {
                reader = new LineNumberReader(new FileReader(inputFile), bufferSize);
                reader.mark(bufferSize);
            }
            parseLines();
        } catch (ZException ex) {
            error = ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            new Error(session, ex, startLine, currentFile,
                    charPos, dataLine, tokenPos + 1);
            error = ex;
        }
        closeReader();
        session.clearDataLine();
        session.clearProcess();
        return (error == null);
    }

    /**
     * Stops when readHeader added errors or found no header line; otherwise it names the current
     * file in the process text and analyses each later row with buildOutput.
     */
    void parseLines() throws IOException {
        int count = session.countErrors();
        readHeader();
        if (session.countErrors() > count)
            return;

        if (currentLine == null)
            return;

        session.setProcess(new StringBuffer(decode(""))
                .append(currentFile).append(decode("")).toString());
        readNextLine();
        for (; currentLine != null; readNextLine()) {
            session.setDataLine(dataLine);
            buildOutput();
        }
    }

    /**
     * Reads the first non-blank line as the header, sizes the per-column arrays, picks the target
     * and the other kept columns, then analyses the header fields in buildStatements.
     */
    void readHeader() throws IOException {
        readNextLine();
        if (currentLine == null)
            return;

        int pos = startIndex;
        // fieldCount starts at 1 and grows once each time Fielder reports another field, so the
        // arrays can be indexed by column number from 1.
        fieldCount = 1;
        Fielder fielder = new Fielder(currentLine.substring(pos));
        for (; fielder.hasNext(); ++fieldCount)
            fielder.nextPos();

        active = new boolean[fieldCount];
        cells = new ExprNode[fieldCount];
        labels = new String[fieldCount];
        String label = null;
        if (options.pending != null) {
            // A column reference is either numbered or written as number, dot, label; "3.total"
            // gives index 3 and label "total".
            if (!options.pending.literal.isNumbered()) {
                String text = options.pending.literal.toString();
                int pos2 = text.indexOf('.');
                targetIndex = Integer.parseInt(text.substring(0, pos2));
                label = text.substring(pos2 + 1);
            } else {
                targetIndex = options.pending.literal.getIndex();
            }
            // Column 0 and columns past the header are rejected; outside parseAll this throws,
            // while in parseAll the header is abandoned before buildStatements.
            if (targetIndex >= fieldCount || targetIndex == 0) {
                options.pending.reportErrorHere(decode(""));
                if (!running)
                    throw new ZException();
                return;
            }
        } else {
            targetIndex = 1;
        }
        active[targetIndex] = true;
        labels[targetIndex] = label;

        ExprNode node = (ExprNode) options.items.getFirst();
        // With neither items nor a target given, every column is kept.
        if (node == null && options.pending == null) {
            for (int j = 1; j < fieldCount; ++j) {
                active[j] = true;
            }
        }
        while (node != null) {
            label = null;
            int index = 0;
            if (!node.literal.isNumbered()) {
                String text = node.literal.toString();
                int pos2 = text.indexOf('.');
                index = Integer.parseInt(text.substring(0, pos2));
                label = text.substring(pos2 + 1);
            } else {
                index = node.literal.getIndex();
            }
            // An item must name an existing, non-zero column other than the target; a bad item is
            // reported and, in parseAll, skipped.
            if (index < fieldCount && index != 0 && index != targetIndex) {
                active[index] = true;
                labels[index] = label;
            } else {
                node.reportErrorHere(decode(""));
                if (!running)
                    throw new ZException();
            }
            node = (ExprNode) options.items.getNext();
        }
        buildStatements();
    }

    /**
     * Analyses each header field, with mode 192, into a column expression, stepping through the
     * header line by each Statement's end offset.
     */
    void buildStatements() {
        int mode = 192;
        tokens = new DataList();
        labelList = new Vector();
        int limit = currentLine.length();
        int column = 0;
        tokenPos = startIndex;
        while (tokenPos < limit) {
            Statement statement = new Statement(
                    current.stmt, startLine, currentFile, charPos,
                    dataLine, currentLine, tokenPos);
            ++column;
            // Skipped columns still take a null slot, so positions stay aligned with row fields.
            if (!active[column]) {
                tokens.add(null);
                labelList.add("");
            } else {
                statement.analyse(session, null, mode);
                if (current.stmt.hasErrors() && !running)
                    throw new ZException();
                ExprNode node = statement.expression;
                if (column == targetIndex) {
                    target = node;
                    tokens.add(node);
                    // The target's label is kept apart in label, and the target gets no labelList
                    // entry.
                    label = labels[column];
                    if (label == null)
                        label = "";
                } else if (node.kind == -10) {
                    active[column] = false;
                    tokens.add(null);
                    labelList.add("");
                } else {
                    tokens.add(57, node);
                    String name = labels[column];
                    if (name == null)
                        labelList.add("");
                    else
                        labelList.add(name);
                }
            }
            tokenPos = statement.end();
        }
        // look for the first column that was kept
        ExprNode first = (ExprNode) tokens.getFirst();
        while (first == null)
            first = (ExprNode) tokens.getNext();
        // When no kept column is found, tokens is dropped and an error is reported at the line's
        // first field; outside parseAll it also throws.
        if (first == null) {
            tokens = null;
            new Error(session, startLine, currentFile,
                    charPos, dataLine, startIndex,
                    decode(""));
            if (!running)
                throw new ZException();
        }
    }

    /**
     * Writing pass: runs parseCurrent on the inline text, the single file, or each filtered
     * directory entry. A ZException skips the remaining files and is rethrown only after
     * currentFile, inputFile and the caller's process text are restored. running is left unchanged
     * here.
     */
    void executeAll() {
        database = current.stmt.ss.db;
        String process = session.getProcess();
        ZException exception = null;
        try {
            if (sourceDir == null) {
                parseCurrent();
            } else if (!sourceDir.exists()) {
                ((ExprNode) current.children.getFirst())
                        .reportFailureWithText(decode(""));
                // A missing source only produces the failure above; nothing is read and no
                // exception is raised.
                return;
            } else if (sourceDir.isDirectory()) {
                String[] list = sourceDir.list(new ScriptFileFilter(this));
                for (int i = 0; i < list.length; ++i) {
                    currentFile = new File(rootDir, list[i]);
                    inputFile = new File(sourceDir, list[i]);
                    parseCurrent();
                }
            } else {
                parseCurrent();
            }
        } catch (ZException ex) {
            exception = ex;
        }
        currentFile = rootDir;
        inputFile = sourceDir;
        if (process != null)
            session.setProcess(process);
        if (exception != null)
            throw exception;
    }

    /**
     * Sets the process text, opens the reader, writes the header's target and column values, then
     * each row's links. Other exceptions are reported as a Failure and rethrown as a ZException
     * carrying their text.
     */
    void parseCurrent() {
        charPos = lineOffset;
        tokenPos = 0;
        Exception error = null;
        ZException exception = null;
        dataLine = lineNo - 1;
        try {
            if (currentFile != null) {
                session.setProcess(new StringBuffer(decode(""))
                        .append(currentFile).append(decode("")).toString());
            } else {
                session.setProcess(decode(""));
            }
            if (inputFile == null) {
                reader = new LineNumberReader(new StringReader(sourceText));
            } else {
                reader = new LineNumberReader(new FileReader(inputFile), bufferSize);
                reader.mark(bufferSize);
            }
            applyStatements();
            // With no header line there are no rows to write, so only the reader is closed.
            if (currentLine == null) {
                closeReader();
                return;
            }
            processRecords();
        } catch (ZException ex) {
            exception = ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            new Failure(session, ex, startLine, currentFile,
                    charPos, dataLine, tokenPos + 1);
            error = ex;
        }
        closeReader();
        session.clearDataLine();
        session.clearProcess();
        if (error != null)
            throw new ZException(error.toString());
        if (exception != null)
            throw exception;
    }

    /**
     * Unlike parseLines, any new header error throws here. A target not of kind -10 is evaluated
     * without context, given a fresh handle from its value and flagged 56. Each other kept column
     * is evaluated the same way but gets a handle only if its literal is still null, and its value
     * is collected. writeCollected then records the target with those values, label and labelList.
     */
    void applyStatements() throws IOException {
        int count = session.countErrors();
        readHeader();
        if (session.countErrors() > count)
            throw new ZException();
        if (currentLine == null)
            return;

        ExprNode dest = target;
        if (dest.kind != -10) {
            dest.evaluate = false;
            if (!dest.evaluateWith(null))
                throw new ZException();
            dest.literal = dest.value.nextHandle();
            if (dest.literal == null) {
                dest.reportFailureWithText(decode(""));
                throw new ZException();
            }
            dest.value.setFlags(56);
        }
        DataList local = new DataList();
        int column = 0;
        ExprNode node = (ExprNode) tokens.getFirst();
        // Mode 1 tests whether the cursor is still on an element, mode 0 handles it and falls
        // through to that test, and any other mode writes and returns.
        int mode = 1;
        while (true) {
            switch (mode) {
                case 0:
                    column++;
                    if (node != null && node != dest) {
                        node.evaluate = false;
                        if (!node.evaluateWith(null))
                            throw new ZException();
                        if (node.literal == null) {
                            node.literal = node.value.nextHandle();
                            if (node.literal == null) {
                                node.reportFailureWithText(decode(""));
                                throw new ZException();
                            }
                        }
                        node.value.setFlags(56);
                        local.add(57, node.value);
                    }
                    node = (ExprNode) tokens.getNext();
                case 1:
                    mode = (tokens.hasCurrent()) ? 0 : 2;
                    break;
                default:
                    database.writeCollected(dest.value, local, label, labelList);
                    return;
            }
        }
    }

    /**
     * Reads each row after the header; a row that adds errors, or a session comm switched off,
     * ends the file. Rows that pass matchKeys and whose target cell has a value get their keys,
     * body and batch links written, and MemoryGuard.compactIfNeeded is then given the starting
     * snapshot and the buffer.
     */
    void processRecords() throws IOException {
        Long1 memory = MemoryGuard.snapshotUsage();
        readNextLine();
        while (currentLine != null) {
            session.setDataLine(dataLine);
            int count = session.countErrors();
            buildOutput();
            int count2 = session.countErrors();
            if (session.comm.isOff() || count2 > count)
                return;

            if (matchKeys()) {
                ExprNode locator = cells[0];
                locator.evaluate = false;
                // A target cell kept from the previous row already has a value, so it is not
                // evaluated again; otherwise it is evaluated against the header target's value.
                if (locator.value != null
                        || locator.evaluateWith(target.value)) {
                    copyKeys();
                    writeBody();
                    writeBatch();
                    MemoryGuard.compactIfNeeded(memory, database.buffer);
                }
            }
            readNextLine();
        }
    }

    /**
     * Pairs this row's fields with the header columns and updates cells; returns false when the
     * row was dropped or its target field is missing.
     */
    boolean matchKeys() throws IOException {
        if (outputTokens == null)
            return false;
        int column = 0;
        outputTokens.init();
        ExprNode node1 = (ExprNode) tokens.getFirst();
        int mode = 1;
        while (true) {
            ExprNode node2 = null;
            switch (mode) {
                case 0:
                    // The row field is taken before the header node is checked, so skipped columns
                    // still use up their slot.
                    node2 = (ExprNode) outputTokens.getNext();
                    ++column;
                    if (node1 != null) {
                        int index;
                        if (node1 == target) {
                            index = 0;
                        } else
                            index = column;
                        if (node2 == null) {
                            if (index != 0)
                                cells[index] = null;
                            else
                                return false;
                        } else {
                            // The previous cell is kept only when both share a kind no greater
                            // than 6, the same source length and matching non-null literals. For
                            // example, two kind 2 cells spanning 5 chars with matching literals
                            // keep the old cell and its computed value; anything else takes the
                            // new node.
                            ExprNode node3 = cells[index];
                            if (node3 == null)
                                cells[index] = node2;
                            else if (node3.kind > 6)
                                cells[index] = node2;
                            else if (node3.kind == node2.kind) {
                                if (node3.end - node3.start != node2.end
                                        - node2.start)
                                    cells[index] = node2;
                                else if (node3.literal == null
                                        || node2.literal == null
                                        || !node3.literal.matches(node2.literal))
                                    cells[index] = node2;
                            } else
                                cells[index] = node2;
                        }
                    }
                    node1 = (ExprNode) tokens.getNext();
                case 1:
                    mode = tokens.hasCurrent() ? 0 : 2;
                    break;
                default:
                    return true;
            }
        }
    }

    /**
     * Evaluates each cell that has no value yet, or whose kind is -3, using its header column's
     * value as context; a reused cell of another kind keeps its value from an earlier row.
     */
    void copyKeys() throws IOException {
        int column = 0;
        ExprNode node1 = (ExprNode) tokens.getFirst();
        int mode = 1;
        while (true) {
            switch (mode) {
                case 0:
                    node1 = (ExprNode) tokens.getNext();
                case 1:
                    // Mode 1 tests the cursor, mode 2 handles the column, and mode 0 advances and
                    // falls into the test.
                    mode = (tokens.hasCurrent()) ? 2 : 3;
                    break;
                case 2:
                    ++column;
                    ExprNode node2 = cells[column];
                    if (node2 != null) {
                        if (node2.value == null || node2.kind == -3)
                            node2.evaluateWith(node1.value);
                    }
                    mode = 0;
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * Links the row's record, the target cell's value, into each writable column value. A cell
     * with a literal is addressed in the buffer by header literal, level 56 and cell literal, and
     * gets the record name or, lacking one, the record itself; a cell without a literal gets the
     * record through addEach.
     */
    void writeBody() throws IOException {
        ExprNode node1 = cells[0];
        Zdd rec = node1.value;
        DataList local = new DataList();
        local.add(57, rec);
        CompoundName name = null;
        // The record name is the locator literal, prefixed by the target literal at level 56
        // unless the target is kind -10.
        if (node1.literal != null) {
            if (target.kind == -10)
                name = node1.literal;
            else
                name = new CompoundName(target.literal, 56,
                        node1.literal);
        }
        int column = 0;
        ExprNode node2 = (ExprNode) tokens.getFirst();
        int mode = 1;
        while (true) {
            switch (mode) {
                case 0:
                    column++;
                    ExprNode node3 = cells[column];
                    if (node3 != null) {
                        if (node3.value != null) {
                            if (node3.value.isWritable()) {
                                if (node3.literal != null) {
                                    database.buffer.change(node2.literal);
                                    database.buffer.pushLevel(56);
                                    database.buffer.change(node3.literal);
                                    if (name != null) {
                                        database.buffer.addAt(57, name);
                                    } else
                                        database.buffer.levelAdd(57, rec);
                                    database.buffer.reset();
                                } else {
                                    // local holds only rec; it is rewound and retyped 57 before
                                    // each addEach.
                                    local.getFirst();
                                    local.setType(57);
                                    database.buffer.addEach(node3.value, local);
                                }
                            }
                        }
                    }
                    node2 = (ExprNode) tokens.getNext();
                case 1:
                    mode = tokens.hasCurrent() ? 0 : 2;
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * Links the other way, from the record to each column value. With a record literal, the buffer
     * is positioned at the target literal and then the record literal, and each named column is
     * added as a compound name. Columns without literals are gathered in a second pass and added
     * to the record's value with addEach.
     */
    void writeBatch() throws IOException {
        int column = 0;
        ExprNode node1 = cells[0];
        DataList local = null;
        if (node1.literal != null) {
            if (target.kind != -10) {
                database.buffer.change(target.literal);
                database.buffer.pushLevel(56);
            }
            database.buffer.change(node1.literal);
            int mode = 1;
            ExprNode node2 = (ExprNode) tokens.getFirst();
            names:
            while (true) {
                switch (mode) {
                    case 0:
                        column++;
                        ExprNode node3 = cells[column];
                        if (node3 != null) {
                            if (node3.value != null) {
                                if (node3.literal != null) {
                                    CompoundName name = new CompoundName(
                                            node2.literal, 56, node3.literal);
                                    database.buffer.addAt(57, name);
                                } else {
                                    // Only marks that the second pass is needed.
                                    if (local == null)
                                        local = new DataList();
                                }
                            }
                        }
                        node2 = (ExprNode) tokens.getNext();
                    case 1:
                        mode = (tokens.hasCurrent()) ? 2 : 3;
                        break;
                    case 2:
                        mode = 0;
                        break;
                    default:
                        database.buffer.reset();
                        break names;
                }
            }
        } else
            local = new DataList();
        // A named record with no unnamed columns leaves nothing more to add.
        if (local == null)
            return;

        column = 0;
        ExprNode node2 = (ExprNode) tokens.getFirst();
        int mode = 1;
        while (true) {
            switch (mode) {
                case 0:
                    node2 = (ExprNode) tokens.getNext();
                case 1:
                    mode = (tokens.hasCurrent()) ? 2 : 3;
                    break;
                case 2:
                    ++column;
                    ExprNode node3 = cells[column];
                    if (node3 != null) {
                        if (node3.value != null) {
                            if (node3.literal == null || node1.literal == null) {
                                local.add(57, node3.value);
                            }
                        }
                    }
                    mode = 0;
                    break;
                case 3:
                    database.buffer.addEach(node1.value, local);
                default:
                    return;
            }
        }
    }

    /**
     * Moves charPos past the previous line plus one newline char, so a 12-char line at charPos 40
     * puts the next line at 53. dataLine counts every line read, blank ones included, and blank
     * lines are skipped by recursing, so currentLine ends up null or with startIndex inside it.
     */
    void readNextLine() throws IOException {
        if (currentLine != null) {
            charPos += currentLine.length();
            ++charPos;
            tokenPos = 0;
        }
        ++dataLine;
        currentLine = reader.readLine();
        if (currentLine == null)
            return;

        Fielder fielder = new Fielder(currentLine);
        startIndex = fielder.passSpace();
        tokenPos = startIndex;
        if (startIndex >= currentLine.length())
            readNextLine();
    }

    /**
     * Analyses the current row field by field with mode 192, passing each header column expression
     * as context, into outputTokens aligned with tokens. outputTokens is set to null when the
     * target's field is kind -10 or when no field holds a value.
     */
    void buildOutput() {
        int act = 192;
        outputTokens = new DataList();
        tokens.init();
        int limit = currentLine.length();
        int column = 0;
        tokenPos = startIndex;
        while (tokenPos < limit) {
            ExprNode tok = (ExprNode) tokens.getNext();
            ++column;
            Statement statement = new Statement(
                    current.stmt, startLine, currentFile, charPos,
                    dataLine, currentLine, tokenPos);
            // A field beyond the last header column is reported, and outside parseAll it throws.
            if (!tokens.hasCurrent()) {
                new Error(statement, statement.begin(), decode(""));
                if (!running)
                    throw new ZException();
            } else if (tok == null) {
                outputTokens.add(null);
            } else {
                statement.analyse(session, tok, act);
                if (current.stmt.hasErrors() && !running)
                    throw new ZException();
                ExprNode node = statement.expression;
                if (tok == target) {
                    // A target field of kind -10 drops the whole row.
                    if (node.kind == -10) {
                        outputTokens = null;
                        return;
                    }
                    outputTokens.add(node);
                } else if (node.kind == -10) {
                    outputTokens.add(null);
                } else {
                    outputTokens.add(node);
                }
            }
            tokenPos = statement.end();
        }
        if (outputTokens != null) {
            // drop the row when no column holds a value
            ExprNode node = (ExprNode) outputTokens.getFirst();
            while (node == null && outputTokens.hasNext())
                node = (ExprNode) outputTokens.getNext();
            if (node == null)
                outputTokens = null;
        }
    }

    /**
     * Close errors are ignored, so the cleanup in parseFile and parseCurrent always runs to the
     * end.
     */
    void closeReader() {
        try {
            reader.close();
        } catch (IOException ex) {
        }
    }

    /**
     * XORs each char with a key picked by its position modulo 5; the mapping is its own inverse
     * and keeps the length.
     */
    private static String decode(String s) {
        char[] c = s.toCharArray();
        int l = c.length;
        for (int i = 0; i < l; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 43;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 6;
                    break;
            }
            c[i] = (char) (c[i] ^ key);
        }
        return new String(c);
    }
}
