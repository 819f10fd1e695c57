/*
 * Holds one node of a statement's expression tree and carries it through three phases. parse() and
 * scanToken() read one leaf token from stmt.text at stmt.pos and advance stmt.pos; the
 * constructors, appendChild, wrapChildren and insertFirst join nodes under operator tokens.
 * parseFrom() then reduces the tree by kind, handing flag bits to children, resolving $-names
 * through Session.hTypes and stmt.ss.spec, and marking dropped nodes with kind -10. Evaluation
 * relies on literal, rawText, stmt.proc and stmt.sNewBase set during reduction; it computes a Zdd
 * per node from a context ls, merging child values upward and clearing them. Reduction problems
 * become Error objects and evaluation problems Failure objects, each at a source offset.
 */
package sav.session;

import java.io.File;
import java.io.IOException;

import sav.exception.NonRecognizableNumberException;
import sav.outfit.DataList;
import sav.outfit.Fielder;
import sav.outfit.Lexis;
import sav.outfit.Long1;

/**
 * Parsed expression node of a statement.
 */
class ExprNode implements Lexis {
    /**
     * Owning statement.
     */
    Statement stmt;

    /**
     * Database of the owning session, set before evaluation.
     */
    ExpressionEditor db;

    /**
     * Node kind; negative values mark resolved type names.
     */
    int kind;

    /**
     * Source text.
     */
    String text;

    /**
     * Source start offset.
     */
    int start;

    /**
     * Source end offset.
     */
    int end;

    /**
     * Leading token.
     */
    Token token;

    /**
     * Child nodes in source order.
     */
    DataList children = new DataList();

    /**
     * Resolved registered type name.
     */
    String typeName;

    /**
     * Parent expression node.
     */
    ExprNode parent;

    /**
     * Evaluation flags passed from context.
     */
    int flags;

    /**
     * Value of this subexpression.
     */
    Zdd value;

    /**
     * Literal representation.
     */
    CompoundName literal;

    /**
     * Source spelling.
     */
    String spelling;

    /**
     * Evaluation mode flag, passed on to children.
     */
    boolean evaluate = true;

    /**
     * File object for file-typed names.
     */
    Object file;

    /**
     * Name text of a typed name.
     */
    String rawText;

    /**
     * Set once the value has been normalized.
     */
    boolean finished;

    /**
     * Tree emitter used by kind 13.
     */
    TreeEmitter walker;

    /**
     * Takes over the parsed and evaluated state of src, sharing its children list instead of
     * copying it; dispatch uses this to collapse an operator node that kept a single child into
     * that child. db, evaluate and finished are not taken over. When src owns a TreeEmitter, the
     * emitter's context is pointed at this node so it keeps working on the surviving object.
     */
    void copyFrom(ExprNode src) {
        stmt = src.stmt;
        kind = src.kind;
        text = src.text;
        start = src.start;
        end = src.end;
        token = src.token;
        children = src.children;
        typeName = src.typeName;
        parent = src.parent;
        flags = src.flags;
        value = src.value;
        literal = src.literal;
        spelling = src.spelling;
        file = src.file;
        rawText = src.rawText;
        walker = src.walker;
        if (walker != null) {
            walker.context = this;
        }
    }

    /**
     * Creates an uninitialized node.
     */
    ExprNode() {
    }

    /**
     * Creates and parses a statement expression.
     *
     * @param stmt owner statement
     * @throws ZException if parsing fails
     */
    ExprNode(Statement stmt) throws ZException {
        this.stmt = stmt;
        text = stmt.text;
        // Only one leaf token is scanned here. Any exception is printed, recorded as an Error at
        // the current start offset, and rethrown as ZException so the caller sees a single
        // exception type.
        try {
            parse();
        } catch (Exception x) {
            x.printStackTrace();
            new Error(x, stmt, start);
            throw new ZException(x.toString());
        }
    }

    /**
     * Parses one leaf token.
     */
    void parse() {
        char c = '\0';
        // Scanning is bounded by stmt.end and starts at stmt.pos. Blanks are skipped first and
        // stmt.pos is moved to the first non-blank, so the next token starts there even when this
        // one turns out empty.
        int limit = stmt.end;
        Fielder fielder = new Fielder(stmt.text, stmt.pos, limit);
        start = fielder.passSpace();
        end = start;
        stmt.pos = start;
        // kind -10 marks an empty node; it stays so when the text is exhausted, leaving start ==
        // end and spelling unset.
        kind = -10;
        if (start == limit) {
            return;
        }
        char first = text.charAt(start);
        // An '=' is not a token when the statement's copula has a kind from 10 to 23 and the field
        // scanner recorded a position in nl: the node stays empty, and both it and stmt.pos jump
        // to that position.
        if (first == '=' && fielder.nl >= 0 && stmt.copula != null && stmt.copula.kind >= 10
                && stmt.copula.kind <= 23) {
            start = fielder.nl;
            end = start;
            stmt.pos = start;
            return;
        }
        if (first != '#' && first != '$') {
            // A leading digit is tried as a number unless the copula has kind 6; a leading '#' or
            // '$' is always tried and kept as the token's delimiter. scanToken moves end only when
            // it returns 2, so a failed attempt leaves end == start for the scans below.
            if (first >= '0' && first <= '9' && (stmt.copula == null || stmt.copula.kind != 6)
                    && scanToken(end, limit) == 2) {
                setKind(2, '\0');
                return;
            }
        } else if (scanToken(end, limit) == 2) {
            setKind(2, first);
            return;
        }
        int type;
        // With Flags.active clear, an ASCII letter always starts a plain name (type 5). Any other
        // character is typed by its position in a decoded character table, and a character not
        // found there also becomes a plain name.
        if ((first >= 'a' && first <= 'z' || first >= 'A' && first <= 'Z') && !Flags.active) {
            type = 5;
        } else {
            type = decode("").indexOf(first);
            if (type < 0) {
                type = 5;
            }
        }
        // Types above 6 are not leaf tokens, so nothing is consumed and the node stays empty. When
        // such a character has type 13, 14, 15, 17 or 19 and equals the copula's delimiter, an
        // error is recorded at its position, the character is stepped over and parse() recurses to
        // read the next token.
        if (type > 6) {
            if ((type == 13 || type == 14 || type == 15 || type == 19 || type == 17) && stmt.copula != null
                    && stmt.copula.delimiter == first) {
                reportErrorAtEnd(new StringBuffer(decode("")).append(first)
                        .append(decode("")).toString());
                stmt.pos = ++start;
                parse();
            }
            return;
        }
        // The first character is consumed here so every case below scans from the character after
        // it.
        end++;
        switch (type) {
            case 0: {
                // Type 0 reads the text after the first character. The scan stops at a control
                // character, or at a table character unless that character is a blank past the
                // first position, so such names can hold blanks. A quote is handed to
                // Fielder.passQuote, which places end past the quoted part, and also ends the
                // scan.
                int mark = end;
                while (end < limit) {
                    c = text.charAt(end);
                    int found = decode("").indexOf(c);
                    if (c == '"' || c == '\'') {
                        end = Fielder.passQuote(text, end, c);
                        if (end < limit) {
                            c = text.charAt(end);
                        }
                        break;
                    }
                    if (c <= '\u001f' || found >= 0 && (end == mark || c != ' ')) {
                        break;
                    }
                    end++;
                }
                // The token is kept when text was read or when the scan did not stop on '*'; a '*'
                // that stopped the scan is taken into the token. Only a '*' directly after the
                // first character, with nothing read, falls through to the plain-name scan.
                if (end == mark && c != '*' || end > mark) {
                    if (c == '*') {
                        end++;
                    }
                    setKind(0, '$');
                    return;
                }
                // no usable text: scanned as a plain name below
                break;
            }
            // Types 1 and 2 are one-character tokens that use the character as their delimiter;
            // end already points past it.
            case 1:
            case 2:
                setKind(type, first);
                return;
            case 3:
            case 4:
                // Types 3 and 4 are quoted text: Fielder.passQuote, started at the opening
                // character, gives the end of the token.
                end = Fielder.passQuote(text, start, first);
                // When the quote runs up to the limit and the last character differs from the
                // opening one, the quote is unterminated: an error is recorded, the opening
                // character is skipped and parsing restarts on the rest.
                if (end == limit && text.charAt(end - 1) != first) {
                    reportErrorHere(new StringBuffer(decode("")).append(first).append(decode("")).toString());
                    stmt.pos = ++start;
                    parse();
                    return;
                }
                setKind(type, first);
                return;
            case 5:
                break;
            default:
                return;
        }
        // Plain-name scan: characters are taken until the text ends or a control or table
        // character appears, and the token becomes kind 5. A dot is consumed without the table
        // check, so such names can contain dots; only when the copula is kind 6 and the
        // statement's express node has a spelling starting with a decoded prefix does a dot end
        // the name.
        while (true) {
            if (end >= limit) {
                setKind(5, '\0');
                return;
            }
            c = text.charAt(end);
            if (c == '.') {
                if (stmt.express != null && stmt.copula.kind == 6 && stmt.express.spelling != null
                        && stmt.express.spelling.startsWith(decode(""))) {
                    setKind(5, '\0');
                    return;
                }
            } else {
                if (c == '.' && end + 1 < limit) {
                    char next = text.charAt(end + 1);
                    if (next >= '0' && next <= '9') {
                        end++;
                        continue;
                    }
                }
                if (c <= '\u001f' || decode("").indexOf(c) >= 0) {
                    setKind(5, '\0');
                    return;
                }
            }
            end++;
        }
    }

    /**
     * Scans a number token; returns 2 and sets the end offset when it is one, 5 otherwise.
     */
    int scanToken(int pos, int limit) {
        // A '#' prefix is skipped; a '$' prefix is skipped too but fails at once when it is the
        // last character. The digit loop then starts after the prefix.
        char first = text.charAt(pos);
        if (first == '#') {
            pos++;
        } else if (first == '$' && ++pos == limit) {
            return 5;
        }
        // dots counts the dots seen and only the first is accepted, so a second dot stops the loop
        // like any other non-digit. Example: "1.2" at the end of the text gives 2 with end after
        // the '2', while in "1.2.3" the loop stops at the second dot, the lookahead below sees
        // '.', and 5 is returned.
        int dots = 0;
        int p = pos;
        while (p < limit) {
            char ch = text.charAt(p);
            if (ch >= '0' && ch <= '9' || ch == '.' && ++dots == 1) {
                p++;
                continue;
            }
            // After '#', whatever digits were read are accepted, even none, so a lone "#" is a
            // number token of length one that parseNumber treats specially.
            if (first == '#') {
                break;
            }
            // After '$', at least one digit or dot must have been read; otherwise the token is not
            // a number.
            if (first == '$') {
                if (p > pos) {
                    break;
                }
                return 5;
            }
            // An unprefixed number is accepted only when the next non-blank is the end of the text
            // or a table character other than '*' or '.'; a digit run followed by a character
            // outside the table returns 5 and is rescanned as a name.
            int after = new Fielder(text, p, limit).passSpace();
            if (after >= limit) {
                break;
            }
            char next = text.charAt(after);
            if (next == '*' || next == '.' || next == ' ') {
                return 5;
            }
            if (decode("").indexOf(next) < 0) {
                return 5;
            }
            break;
        }
        // end changes only on success, which the callers in parse() rely on when 5 is returned.
        end = p;
        return 2;
    }

    /**
     * Records a finished leaf token: builds its Token at start with the given kind and delimiter,
     * advances stmt.pos to end so the next parse() continues after it, and takes the source slice
     * as spelling.
     */
    void setKind(int kind, char delimiter) {
        this.kind = kind;
        token = new Token(stmt.text, start, kind, delimiter);
        stmt.pos = end;
        spelling = text.substring(start, end);
    }

    /**
     * Creates a single-token node.
     *
     * @param stmt owner statement
     * @param kind node kind
     * @param start start offset
     */
    ExprNode(Statement stmt, int kind, int start) {
        this.stmt = stmt;
        text = stmt.text;
        this.start = start;
        // The node has zero length, so its spelling is empty.
        end = start;
        this.kind = kind;
        spelling = text.substring(this.start, end);
    }

    /**
     * Creates a node for an explicit source range.
     *
     * @param stmt owner statement
     * @param kind node kind
     * @param p1 start offset
     * @param p2 end offset
     */
    ExprNode(Statement stmt, int kind, int p1, int p2) {
        this.stmt = stmt;
        text = stmt.text;
        start = p1;
        end = p2;
        this.kind = kind;
        spelling = text.substring(p1, p2);
    }

    /**
     * Attaches a prefix operator node.
     *
     * @param stmt owner statement
     * @param token operator token
     * @param node operand
     */
    ExprNode(Statement stmt, Token token, ExprNode node) {
        this.stmt = stmt;
        text = stmt.text;
        // A prefix node spans from its operand's start to the operand's end; appendChild supplies
        // end, token, kind and the single child.
        start = node.start;
        appendChild(token, node);
    }

    /**
     * Adds one child to this list-like node.
     *
     * @param token parent token
     * @param node child node
     */
    void appendChild(Token token, ExprNode node) {
        end = node.end;
        this.token = token;
        this.kind = token.kind;
        // The child is stored together with the token's delimiter; evaluateIter reads that stored
        // character back through children.getType().
        children.add(token.delimiter, node);
        spelling = text.substring(start, end);
    }

    /**
     * Creates a two-operand node.
     */
    ExprNode(Statement stmt, ExprNode left, Token op, ExprNode right) {
        this.stmt = stmt;
        text = stmt.text;
        wrapChildren(left, op, right);
    }

    /**
     * Wraps an existing left/right pair under this node.
     */
    void wrapChildren(ExprNode left, Token op, ExprNode right) {
        // The node spans from the left operand's start to the right operand's end and takes its
        // kind from the operator token.
        start = left.start;
        end = right.end;
        this.token = op;
        this.kind = op.kind;
        children.add(left);
        // Only the right operand is stored with the operator's delimiter; the left one is added
        // without one.
        children.add(op.delimiter, right);
        spelling = text.substring(start, end);
    }

    /**
     * Prepends a node to this list-like node.
     *
     * @param node first child
     */
    void insertFirst(ExprNode node) {
        start = node.start;
        // getFirst() is called for its effect on the list's iteration position before insert;
        // start moves back to the new first child and spelling is recomputed for the widened
        // range.
        children.getFirst();
        children.insert(node);
        spelling = text.substring(start, end);
    }

    /**
     * Reduces this subtree after parsing.
     *
     * @param parent parent node
     * @param parentFlags parent flags
     * @throws ZException if the node is invalid
     */
    void parseFrom(ExprNode parent, int parentFlags) throws ZException {
        try {
            // ZException passes through unchanged; any other exception is printed, recorded as an
            // Error at start and turned into a ZException.
            dispatch(parent, parentFlags);
        } catch (ZException x) {
            throw x;
        } catch (Exception x) {
            x.printStackTrace();
            new Error(x, stmt, start);
            throw new ZException(x.toString());
        }
    }

    /**
     * Chooses the reduction method for this parsed subtree.
     *
     * @param parent parent node
     * @param parentFlags parent flags
     * @throws IOException
     */
    void dispatch(ExprNode parent, int parentFlags) throws IOException {
        // Each operator kind has its own reduction; kinds 1 to 5, 10 and 11 need none here. An
        // empty node only records its parent and flags.
        switch (kind) {
            case -10:
                this.parent = parent;
                flags = parentFlags;
                break;
            case 0:
                parseTypeName(parent, parentFlags);
                break;
            case 6:
                reduceChildren(parent, parentFlags);
                break;
            case 7:
                wrapLast(parent, parentFlags);
                break;
            case 8:
                wrapLastModify(parent, parentFlags);
                break;
            case 9:
                reduceFirst(parent, parentFlags);
                break;
            case 12:
                applyToAll(parent, parentFlags);
                break;
            case 13:
                runWalker(parent, parentFlags);
                break;
            case 14:
                reduceTriple(parent, parentFlags);
                break;
            case 15:
                reduceList(parent, parentFlags);
                break;
            case 16:
                reduceSequence(parent, parentFlags);
                break;
            case 17:
                reduceLast(parent, parentFlags);
                break;
            case 18:
            case 19:
                reduceEdges(parent, parentFlags);
                break;
            case 20:
                reducePrefix(parent, parentFlags);
                break;
            case 21:
                reducePostfix(parent, parentFlags);
                break;
            case 22:
            case 23:
                // Kinds 22 and 23 reduce differently depending on the 0x80 bit from the parent,
                // and evaluateNode makes the same choice at evaluation time.
                if ((parentFlags & 0x80) == 0) {
                    reduceChain(parent, parentFlags);
                    break;
                }
                reduceAssign(parent, parentFlags);
                break;
            case 24:
                reduceAll(parent, parentFlags);
                break;
            default:
                break;
        }
        // After reduction, a compound node (kind above 5, other than 7, 8 and 9) that lost all its
        // children becomes empty, and one left with a single child turns into that child through
        // copyFrom. For example a kind 15 list whose only surviving child is a name node is
        // replaced by that name node.
        if (kind != -4 && kind != -5) {
            if (kind != 8 && kind != 7) {
                if (kind > 5 && kind != 9) {
                    if (children.isEmpty()) {
                        kind = -10;
                        if (!Flags.active) {
                            return;
                        }
                    }
                    if (children.hasOne()) {
                        copyFrom((ExprNode) children.getFirst());
                    }
                }
            }
            return;
        }
        // Kinds -4 and -5 are set up only once; switching the delimiter to '(' marks that. For -4
        // a ReportWriter is stored in stmt.proc and executed, and evaluateNode later calls its
        // run(); with Flags.active clear only -5 goes on to reduceSingle.
        if (token.delimiter != '(') {
            token.delimiter = '(';
            if (kind == -4) {
                stmt.proc = new ReportWriter(this);
                stmt.proc.execute();
                if (!Flags.active) {
                    return;
                }
            }
            reduceSingle(parentFlags);
        }
    }

    /**
     * Resolves a $-name token: an optional registered type name after the prefix, then the item
     * text. The type comes from Session.hTypes or, failing that, from what stmt.ss.spec already
     * records for the item; names with no type get the default kind -3, and new pairings are
     * registered at the end. The resulting negative kind selects the checks applied, and rawText,
     * typeName, literal, file and stmt.sNewBase are filled in for evaluation.
     */
    void parseTypeName(ExprNode parent, int parentFlags) {
        this.parent = parent;
        flags = parentFlags;
        int nameStart = start + 1;
        String name;
        int pos;
        // A prefix with nothing after it uses a decoded default name; text starting with a quote
        // skips the type-name read.
        if (nameStart == end) {
            name = decode("");
            pos = nameStart;
        } else if (text.charAt(nameStart) != '"' && text.charAt(nameStart) != '\'') {
            // Otherwise the candidate type name runs up to the first quote, blank or '*'.
            pos = nameStart;
            while (pos < end && text.charAt(pos) != '"' && text.charAt(pos) != '\''
                    && text.charAt(pos) != ' ' && text.charAt(pos) != '*') {
                pos++;
            }
            name = text.substring(nameStart, pos);
        } else {
            name = "";
            pos = nameStart;
        }
        Integer registered = (Integer) Session.hTypes.get(name);
        int from;
        // A registered name sets kind from Session.hTypes, and the item text starts after the
        // blanks that follow it; otherwise the whole text after the prefix is the item and kind
        // stays 0.
        if (registered != null) {
            kind = registered;
            while (pos < end && text.charAt(pos) == ' ') {
                pos++;
            }
            from = pos;
        } else {
            from = nameStart;
        }
        int stop;
        boolean many;
        // A trailing '*' marks a lookup that must find an existing item (many) and is left out of
        // the item text; with Flags.active set the star stays in the text and many stays false. A
        // closing quote is also left out.
        if (text.charAt(end - 1) == '*') {
            stop = end - 1;
            many = true;
            if (Flags.active) {
                stop = end;
                many = false;
            }
        } else {
            stop = end;
            many = false;
        }
        if (stop > nameStart && (text.charAt(stop - 1) == '"' || text.charAt(stop - 1) == '\'')) {
            stop--;
        }
        // collapse runs of blanks; a quote takes the rest of the text literally
        StringBuffer buffer = new StringBuffer();
        // Example: item text a   b becomes "a b", a"c  d becomes "a c  d" because a quote also
        // inserts one blank before copying the rest unchanged, and trailing blanks are dropped.
        int q = from;
        while (q < stop) {
            char ch = text.charAt(q);
            if (ch != '"' && ch != '\'' && ch != ' ') {
                buffer.append(ch);
                q++;
                continue;
            }
            if (ch == ' ') {
                q++;
                while (q < stop && text.charAt(q) == ' ') {
                    q++;
                }
                if (q == stop) {
                    break;
                }
                ch = text.charAt(q);
            }
            if (buffer.length() != 0) {
                buffer.append(' ');
            }
            if (ch == '"' || ch == '\'') {
                q++;
                while (q < stop) {
                    buffer.append(text.charAt(q));
                    q++;
                }
                break;
            }
            buffer.append(text.charAt(q));
            q++;
        }
        String s1 = buffer.toString();
        CompoundName typeExpr;
        // A negative kind here means a registered type: -kind indexes Session.types for typeName
        // and builds typeExpr. With Flags.active set typeExpr is dropped and the type is looked up
        // as for an unregistered name.
        if (kind < 0) {
            typeExpr = new CompoundName(-kind);
            typeName = Session.types[-kind];
            if (Flags.active) {
                typeExpr = null;
            }
        } else {
            typeExpr = null;
        }
        CompoundName item = new CompoundName(s1);
        rawText = s1;
        CompoundName found = null;
        CompoundName typeFound = null;
        try {
            // For a starred name without a type, stmt.ss.spec is searched at level 58 with the
            // item as head; a second match is reported and the first match is used. Its type is
            // then read at level 45 below it, again reporting a second match. With a type, the
            // search runs under that type at level 56.
            if (many) {
                if (typeExpr == null) {
                    stmt.ss.spec.pushLevel(58);
                    stmt.ss.spec.setHead(item);
                    found = stmt.ss.spec.matchLevel(45);
                    if (found != null) {
                        if (stmt.ss.spec.nextMatchLevel(45) != null) {
                            reportErrorAt(new StringBuffer(decode(""))
                                    .append(s1).append("").toString(), from);
                            rawText = found.toString();
                        }
                        stmt.ss.spec.entry(found).pushLevel(58);
                        typeFound = stmt.ss.spec.matchLevel(45);
                        if (stmt.ss.spec.nextMatchLevel(45) != null) {
                            reportErrorAt(decode(""), start + 1);
                            typeName = Session.types[typeFound.getIndex()];
                        }
                    }
                } else {
                    ((PageTransaction) stmt.ss.spec.pushLevel(56)).entry(typeExpr);
                    if (stmt.ss.spec.hasSublevel(56)) {
                        typeFound = typeExpr;
                        stmt.ss.spec.pushLevel(56);
                        stmt.ss.spec.setHead(item);
                        found = stmt.ss.spec.matchLevel(45);
                        if (found != null && stmt.ss.spec.nextMatchLevel(45) != null) {
                            reportErrorAt(new StringBuffer(decode(""))
                                    .append(s1).append("").toString(), from);
                            rawText = found.toString();
                        }
                    }
                }
                // spec.reset() follows every lookup so the next one starts from the top again.
                stmt.ss.spec.reset();
            } else {
                // Without a star, an item already recorded at level 58 counts as found and its
                // type is read below it; with a type, the item is matched through getMatch under
                // that type at level 56.
                if (typeExpr == null) {
                    ((PageTransaction) stmt.ss.spec.pushLevel(58)).entry(item);
                    if (stmt.ss.spec.hasSublevel(58)) {
                        found = item;
                        stmt.ss.spec.pushLevel(58);
                        typeFound = stmt.ss.spec.matchLevel(45);
                        if (stmt.ss.spec.nextMatchLevel(45) != null) {
                            reportErrorAt(decode(""), start + 1);
                            typeName = Session.types[typeFound.getIndex()];
                        }
                    }
                } else {
                    ((PageTransaction) stmt.ss.spec.pushLevel(56)).entry(typeExpr);
                    if (stmt.ss.spec.hasSublevel(56)) {
                        typeFound = typeExpr;
                        stmt.ss.spec.pushLevel(56);
                        found = stmt.ss.spec.getMatch(item);
                    }
                }
                stmt.ss.spec.reset();
            }
            // A starred name must match something, otherwise the node is dropped; a match replaces
            // the item and rawText with the stored name.
            if (found == null) {
                if (many) {
                    reportErrorAt(new StringBuffer(decode(""))
                            .append(s1).append("").toString(), from);
                    kind = -10;
                    return;
                }
            } else if (many) {
                item = found;
                s1 = found.toString();
                rawText = s1;
            }
            // With no type from either source the node gets the default kind -3 and a decoded type
            // name; a type found in spec sets kind to the negative of its index.
            if (typeFound == null) {
                if (typeExpr == null) {
                    kind = -3;
                    typeExpr = new CompoundName(-kind);
                    typeName = decode("");
                }
            } else if (typeExpr == null) {
                kind = -typeFound.getIndex();
                typeExpr = typeFound;
            }
            // The final negative kind selects what else is checked. Kind -6 turns the node into a
            // plain kind 5 name with a literal; -5 and -4 require an existing item, and -4 is
            // accepted only when the parent flags are exactly 128.
            switch (kind) {
                case -6:
                    kind = 5;
                    literal = new CompoundName(new StringBuffer("").append(s1).toString());
                    return;
                case -5:
                    if (found == null) {
                        reportErrorAt(decode(""), from);
                        kind = -10;
                    }
                    return;
                case -4:
                    if (parentFlags != 128) {
                        reportErrorHere(decode(""));
                        kind = -10;
                        if (!Flags.active) {
                            return;
                        }
                    }
                    if (found == null) {
                        reportErrorAt(decode(""), from);
                        kind = -10;
                    }
                    return;
                // With Flags.active clear, -3 takes no further checks here; when it is set, -3
                // falls into the -2 checks.
                case -3:
                    if (!Flags.active) {
                        break;
                    }
                    // fall through
                case -2:
                    // Kind -2 needs flag bit 8 from the parent and a non-blank name, which becomes
                    // a java.io.File in file.
                    if ((parentFlags & 8) == 0) {
                        reportErrorHere(decode(""));
                        kind = -10;
                        return;
                    }
                    s1 = s1.trim();
                    if (s1.equals("")) {
                        reportErrorHere(decode(""));
                        kind = -10;
                        return;
                    }
                    file = new File(s1);
                    if (!Flags.active) {
                        break;
                    }
                    // fall through
                case -1: {
                    // Kind -1 allows only the bits 0x80 and 0x04 in the parent flags; for example
                    // 0x84 passes while 0xC0 is rejected. A name without a dot gets a decoded
                    // suffix before being stored in stmt.sNewBase, which the -1 evaluation paths
                    // pass to the stmt.ss base operations.
                    if ((parentFlags & ~0x84) != 0) {
                        reportErrorHere(decode(""));
                        kind = -10;
                        return;
                    }
                    String base = s1.trim();
                    if (base.length() != 0 && base.indexOf('.') < 0) {
                        base = new StringBuffer(String.valueOf(base)).append(decode("")).toString();
                    }
                    stmt.sNewBase = base;
                    ((PageTransaction) stmt.ss.spec.pushLevel(56)).entry(typeExpr);
                    ((PageTransaction) stmt.ss.spec.pushLevel(56)).entry(item);
                    // Flags exactly 128 set scr_modify only when level 57 is absent and clear it
                    // otherwise; bit 4 clears level 57 and sets scr_modify; any other flags add a
                    // new entry at level 57 and clear scr_modify.
                    if (parentFlags == 128) {
                        if (stmt.ss.spec.hasSublevel(57)) {
                            stmt.ss.scr_modify = false;
                        } else {
                            stmt.ss.scr_modify = true;
                        }
                    } else if ((parentFlags & 4) != 0) {
                        stmt.ss.spec.clearLevel(57);
                        stmt.ss.scr_modify = true;
                    } else {
                        stmt.ss.spec.addAt(57, new CompoundName());
                        stmt.ss.scr_modify = false;
                    }
                    stmt.ss.spec.reset();
                    break;
                }
                default:
                    break;
            }
            // When either the item or its type was not already recorded, the pairing is stored
            // both ways, typeExpr under the item at level 58 and the item under typeExpr at level
            // 56, which is what the lookups above search on the next use.
            if (typeFound == null || found == null) {
                ((PageTransaction) stmt.ss.spec.pushLevel(58)).entry(item);
                stmt.ss.spec.addAt(58, typeExpr);
                stmt.ss.spec.reset();
                ((PageTransaction) stmt.ss.spec.pushLevel(56)).entry(typeExpr);
                stmt.ss.spec.addAt(56, item);
                stmt.ss.spec.reset();
            }
        } catch (IOException x) {
            // An IOException from the spec operations is only printed; the node keeps whatever
            // kind it had reached.
            x.printStackTrace();
        }
    }

    /**
     * Reduces a kind 6 node, a run of leaf tokens forming one compound name. Each leaf other than
     * kind 1 is turned into a literal, invalid ones are removed, and if every remaining child has
     * a literal they are chained left to right into this node's literal with CompoundName(literal,
     * 33, next).
     */
    void reduceChildren(ExprNode parent, int parentFlags) {
        this.parent = parent;
        flags = parentFlags;
        int length = 0;
        int lastKind = 0;
        ExprNode child = (ExprNode) children.getFirst();
        while (child != null) {
            // Source lengths are summed; once the total passes PN.MAX_NAME_LENGTH an error is
            // reported and, with Flags.active clear, the scan stops and the remaining children are
            // removed below.
            length += child.end - child.start;
            if (length > PN.MAX_NAME_LENGTH) {
                child.reportErrorHere(new StringBuffer(decode(""))
                        .append(PN.MAX_NAME_LENGTH).append("").toString());
                if (!Flags.active) {
                    break;
                }
            }
            child.parent = parent;
            // flags must be set before the conversion, because parseNumber reads the 0x80 bit for
            // a lone '#'.
            child.flags = parentFlags;
            if (child.kind != 1) {
                String what = decode("");
                switch (child.kind) {
                    case 2:
                        child.parseNumber();
                        what = decode("");
                        break;
                    case 3:
                        child.makeRawLiteral();
                        what = decode("");
                        break;
                    case 4:
                        child.makeTextLiteral();
                        what = decode("");
                        break;
                    case 5:
                        child.makeLiteral();
                        break;
                    default:
                        break;
                }
                // Mixing rules: after a kind 4 child only kind 4 may follow, after kind 3 only
                // kind 3, and nothing but kind 1 may follow a number. lastKind changes only when a
                // child passes, so a name following a number is reported while the number stays
                // lastKind; removed children never change it.
                if (child.kind == -10) {
                    children.remove();
                } else if (lastKind == 4 && child.kind != 4) {
                    child.reportErrorHere(new StringBuffer(decode("")).append(what)
                            .append(decode("")).toString());
                } else if (lastKind == 3 && child.kind != 3) {
                    child.reportErrorHere(new StringBuffer(decode("")).append(what)
                            .append(decode("")).toString());
                } else if (lastKind == 2) {
                    child.reportErrorHere(new StringBuffer(decode("")).append(what)
                            .append(decode("")).toString());
                } else {
                    lastKind = child.kind;
                }
            }
            child = (ExprNode) children.getNext();
        }
        // drop whatever follows a name that grew too long
        while (child != null) {
            children.remove();
            child = (ExprNode) children.getNext();
        }
        if (children.getFirst() == null) {
            return;
        }
        // If any child lacks a literal, such as a kind 1 child or a lone '#', the node gets no
        // literal of its own.
        for (child = (ExprNode) children.getFirst(); child != null; child = (ExprNode) children.getNext()) {
            if (child.literal == null) {
                return;
            }
        }
        // Example: children with literals a, b and c yield CompoundName(CompoundName(a, 33, b),
        // 33, c).
        for (child = (ExprNode) children.getFirst(); child != null; child = (ExprNode) children.getNext()) {
            if (literal == null) {
                literal = child.literal;
                continue;
            }
            literal = new CompoundName(literal, 33, child.literal);
        }
    }

    /**
     * The makeLiteral, makeRawLiteral and makeTextLiteral builders all take the whole token text;
     * only makeQuotedLiteral drops characters.
     */
    void makeLiteral() {
        literal = new CompoundName(text.substring(start, end));
    }

    /**
     * Turns a number token into a numeric literal. A lone '#' gets no literal and only sets
     * stmt.modify when the 0x80 bit is present. Digits that CompoundName cannot read as a number
     * fall back to a plain kind 5 name, while an unreadable '#' or '$' form is reported and
     * dropped.
     */
    void parseNumber() {
        char first = text.charAt(start);
        if (end - start == 1 && first == '#') {
            if ((flags & 0x80) != 0) {
                stmt.modify = true;
            }
            return;
        }
        String s = text.substring(start, end);
        try {
            literal = new CompoundName(s, true);
        } catch (NonRecognizableNumberException x) {
            if (first != '#' && first != '$') {
                kind = 5;
                literal = new CompoundName(text.substring(start, end));
                if (!Flags.active) {
                    return;
                }
            }
            reportErrorHere(x.getMessage());
            kind = -10;
        }
    }

    void makeRawLiteral() {
        literal = new CompoundName(text.substring(start, end));
    }

    void makeTextLiteral() {
        literal = new CompoundName(text.substring(start, end));
    }

    /**
     * Drops the first and last character of the token before building the literal.
     */
    void makeQuotedLiteral() {
        String s = text.substring(start + 1, end - 1);
        literal = new CompoundName(new StringBuffer("").append(s).append("").toString());
    }

    /**
     * Reduces a kind 7 node: only the last child is reduced, as a list, and its children replace
     * this node's own. Children get only the inherited 0x80 bit plus 0x40; for example parent
     * flags 0x86 become 0xC0. end moves one past the last child to take in the character after it.
     */
    void wrapLast(ExprNode parent, int parentFlags) {
        this.parent = parent;
        flags = parentFlags;
        int childFlags = parentFlags & 0x80 | 0x40;
        ExprNode last = (ExprNode) children.getLast();
        end = last.end + 1;
        last.reduceAll(parent, childFlags);
        children = last.children;
    }

    /**
     * Same as wrapLast, except that the children get no parent and an inherited 0x80 bit also sets
     * stmt.modify.
     */
    void wrapLastModify(ExprNode parent, int parentFlags) {
        this.parent = parent;
        flags = parentFlags;
        if ((parentFlags & 0x80) != 0) {
            stmt.modify = true;
        }
        int childFlags = parentFlags & 0x80 | 0x40;
        ExprNode last = (ExprNode) children.getLast();
        end = last.end + 1;
        last.reduceAll(null, childFlags);
        children = last.children;
    }

    /**
     * Reduces a kind 9 node whose first child is a $-name. A name resolving to -4 or -5 turns this
     * node into a -4 or -5 node through reduceFunction or reduceSingle, a -3 name makes it a kind
     * 12 node, and an empty first child makes it a plain list. Any other kind is reported and the
     * node is dropped.
     */
    void reduceFirst(ExprNode parent, int parentFlags) throws IOException {
        this.parent = parent;
        flags = parentFlags;
        ExprNode first = (ExprNode) children.getFirst();
        if (first.kind != -10) {
            first.parseTypeName(parent, parentFlags);
            if (first.kind == -10) {
                kind = -10;
                return;
            }
            if (first.kind != -3) {
                if (first.kind == -4) {
                    reduceFunction();
                    if (!Flags.active) {
                        return;
                    }
                }
                if (first.kind == -5) {
                    reduceSingle(parentFlags);
                    if (!Flags.active) {
                        return;
                    }
                }
                first.reportErrorAt(decode(""), first.start + 1);
                kind = -10;
                return;
            }
        }
        // Children keep the 0x80 bit and get 0x40; bit 2 is added when 0x80 is clear, while with
        // 0x80 stmt.modify is set instead (and bit 2 as well when Flags.active is set). Bit 2
        // later lets evaluateChoice stop at an empty child.
        int childFlags = parentFlags & 0x80 | 0x40;
        if ((childFlags & 0x80) != 0) {
            stmt.modify = true;
            if (Flags.active) {
                childFlags |= 2;
            }
        } else {
            childFlags |= 2;
        }
        ExprNode last = (ExprNode) children.getLast();
        end = last.end + 1;
        // For a -3 name the node becomes kind 12 with the name as head and the last child, retyped
        // as kind 9, as its group; evaluatePlain and evaluateSeqAlt read that layout.
        if (first.kind == -3) {
            kind = 12;
            first.flags = childFlags;
            last.reduceAll(parent, childFlags);
            if (last.kind == -10) {
                children.remove();
                if (!Flags.active) {
                    return;
                }
            }
            last.kind = 9;
            return;
        }
        last.reduceAll(null, childFlags);
        children = last.children;
    }

    /**
     * Reduces a -5 node: the first child supplies start and rawText, and the next child is reduced
     * with flags 0x40 whatever the parent passed, because the expression adds 0x80's remainder and
     * then clears 0x80. end is one past the next child.
     */
    void reduceSingle(int parentFlags) throws IOException {
        kind = -5;
        int childFlags = (parentFlags & 0x80 | 0x40) & ~0x80;
        ExprNode first = (ExprNode) children.getFirst();
        if (first == null) {
            reportErrorHere(decode(""));
            kind = -10;
            return;
        }
        start = first.start;
        rawText = first.rawText;
        ExprNode next = (ExprNode) children.getNext();
        end = next.end + 1;
        next.reduceAll(null, childFlags);
    }

    /**
     * Reduces a -4 node, refused when stmt.root is already set. The next child's children are
     * adopted directly, and a ReportWriter built on this node is stored in stmt.proc and executed;
     * evaluateNode later calls stmt.proc.run(). If the adopted list ends in an empty child, end
     * stops one past that child's start (unless Flags.active is set).
     */
    void reduceFunction() throws IOException {
        if (stmt.root != null) {
            reportErrorHere(decode(""));
            kind = -10;
            return;
        }
        kind = -4;
        ExprNode first = (ExprNode) children.getFirst();
        start = first.start;
        rawText = first.rawText;
        ExprNode next = (ExprNode) children.getNext();
        ExprNode last = (ExprNode) next.children.getLast();
        if (last.kind == -10) {
            end = last.start + 1;
            if (Flags.active) {
                end = next.end + 1;
            }
        } else {
            end = next.end + 1;
        }
        children = next.children;
        stmt.proc = new ReportWriter(this);
        stmt.proc.execute();
    }

    /**
     * Reduces a kind 12 node: children keep the inherited 0x80 bit and get 0x40 and 2. The first
     * child is kept even when empty, because evaluatePlain and evaluateSeqAlt treat an empty head
     * specially; later empty children are removed.
     */
    void applyToAll(ExprNode parent, int parentFlags) {
        this.parent = parent;
        flags = parentFlags;
        if ((parentFlags & 0x80) != 0) {
            stmt.modify = true;
        }
        int childFlags = parentFlags & 0x80 | 0x40 | 2;
        ((ExprNode) children.getFirst()).parseFrom(parent, childFlags);
        ExprNode next = (ExprNode) children.getNext();
        while (next != null) {
            next.parseFrom(parent, childFlags);
            if (next.kind == -10) {
                children.remove();
            }
            next = (ExprNode) children.getNext();
        }
    }

    /**
     * Builds the TreeEmitter that evaluateCall later walks and lets it apply its prefixes now;
     * copyFrom keeps its context on the surviving node.
     */
    void runWalker(ExprNode parent, int parentFlags) {
        this.parent = parent;
        flags = parentFlags;
        walker = new TreeEmitter(this);
        walker.applyPrefixes();
    }

    /**
     * Reduces a kind 14 node: the last child is reduced before the first, and every child between
     * them is reported and removed, leaving the two ends evaluateConcat reads. When both ends are
     * empty an error is recorded and the child at the list's current position is removed.
     */
    void reduceTriple(ExprNode parent, int parentFlags) {
        this.parent = parent;
        flags = parentFlags;
        int childFlags = parentFlags & 0x80 | 0x40;
        ExprNode last = (ExprNode) children.getLast();
        last.parseFrom(parent, childFlags);
        ExprNode first = (ExprNode) children.getFirst();
        first.parseFrom(parent, childFlags);
        ExprNode previous = first;
        ExprNode next = (ExprNode) children.getNext();
        while (next != last) {
            previous.reportErrorAtEnd(decode(""));
            previous = next;
            children.remove();
            next = (ExprNode) children.getNext();
        }
        if (first.kind == -10 && last.kind == -10) {
            reportErrorHere(decode(""));
            children.remove();
        }
    }

    /**
     * Reduces a kind 15 chain. Each child is reduced with the previous child as its parent, so
     * failure text describes the chain up to that step. An empty first or last child is kept,
     * since evaluateChoice gives both a meaning; empty children in between are removed, with an
     * error unless they carry a token.
     */
    void reduceList(ExprNode parent, int parentFlags) {
        ExprNode firstKept = null;
        this.parent = parent;
        flags = parentFlags;
        if ((parentFlags & 0x80) != 0) {
            stmt.modify = true;
        }
        int childFlags = parentFlags & 0x80 | 0x40;
        for (ExprNode child = (ExprNode) children.getFirst(); child != null;
                child = (ExprNode) children.getNext()) {
            child.parseFrom(parent, childFlags);
            if (child.kind == -10) {
                if (!children.hasNext()) {
                    return;
                }
                if (firstKept != null) {
                    if (child.token == null) {
                        child.reportErrorHere(decode(""));
                    }
                    children.remove();
                    if (!Flags.active) {
                        continue;
                    }
                }
            }
            if (firstKept == null) {
                firstKept = child;
            }
            parent = child;
        }
    }

    /**
     * Reduces a kind 16 node to at most three children, the layout evaluateSequence expects. The
     * childFlags expression always yields 0x40, because masking with ~0x80 and then 0x80 leaves
     * nothing. Reduction stops at an empty child with a token, at a second empty child in a row
     * (reported), or after three children; the stopping child when empty and everything after it
     * are removed.
     */
    void reduceSequence(ExprNode parent, int parentFlags) {
        this.parent = parent;
        flags = parentFlags;
        int childFlags = parentFlags & ~0x80 & 0x80 | 0x40;
        int count = 0;
        boolean previousEmpty = false;
        ExprNode child = (ExprNode) children.getFirst();
        while (child != null) {
            child.parseFrom(parent, childFlags);
            if (child.kind == -10 && child.token != null) {
                children.remove();
                break;
            }
            if (child.kind == -10 && previousEmpty) {
                child.reportErrorHere(decode(""));
                children.remove();
                break;
            }
            if (++count == 3) {
                break;
            }
            previousEmpty = child.kind == -10;
            parent = child;
            child = (ExprNode) children.getNext();
        }
        // More than three operands are reported at the end of the third.
        if (count == 3 && children.hasNext()) {
            child.reportErrorAtEnd(decode(""));
        }
        ExprNode next = (ExprNode) children.getNext();
        while (next != null) {
            children.remove();
            next = (ExprNode) children.getNext();
        }
    }

    /**
     * Reduces a kind 17 node by reducing only its last child; an empty last child empties the
     * node, with an error unless it has a token.
     */
    void reduceLast(ExprNode parent, int parentFlags) {
        this.parent = parent;
        flags = parentFlags;
        int childFlags = parentFlags & 0x80 | 0x40;
        ExprNode last = (ExprNode) children.getLast();
        last.parseFrom(parent, childFlags);
        if (last.kind == -10) {
            kind = -10;
            if (last.token == null) {
                last.reportErrorHere(decode(""));
            }
        }
    }

    /**
     * Reduces kinds 18 and 19: the first child keeps the parent chain, the others get none. An
     * empty first child marks the node empty but the rest is still reduced; the second child is
     * never removed, while empty later children with a token are.
     */
    void reduceEdges(ExprNode parent, int parentFlags) {
        this.parent = parent;
        flags = parentFlags;
        int childFlags = parentFlags & 0x80 | 0x40;
        ExprNode first = (ExprNode) children.getFirst();
        first.parseFrom(parent, childFlags);
        if (first.kind == -10) {
            kind = -10;
        }
        ((ExprNode) children.getNext()).parseFrom(null, childFlags);
        ExprNode next = (ExprNode) children.getNext();
        while (next != null) {
            next.parseFrom(null, childFlags);
            if (next.kind == -10 && next.token != null) {
                children.remove();
            }
            next = (ExprNode) children.getNext();
        }
    }

    /**
     * Reduces a kind 21 node. With '~' the operand is reduced without 0x80 and must resolve to
     * kind -1 unless the flags are exactly 128. Otherwise it is reduced with flags 0, since
     * parentFlags & 0 is always zero; a -1 operand then clears scr_modify and increments
     * stmt.scr.modifyCount.
     */
    void reducePostfix(ExprNode parent, int parentFlags) {
        this.parent = parent;
        flags = parentFlags;
        ExprNode last = (ExprNode) children.getLast();
        if (token.delimiter == '~') {
            int childFlags = parentFlags & ~0x80;
            last.parseFrom(parent, childFlags);
            if (last.kind != -1 && flags != 128) {
                reportErrorAt(new StringBuffer(decode("")).append(token.delimiter)
                        .append(decode("")).toString(), token.start);
                kind = -10;
            }
            return;
        }
        last.parseFrom(parent, parentFlags & 0);
        if (last.kind == -10) {
            if (last.token != null) {
                kind = -10;
                if (!Flags.active) {
                    return;
                }
            }
            if (flags != 128) {
                last.reportErrorHere(decode(""));
                kind = -10;
            }
            return;
        }
        if (last.kind == -1) {
            stmt.ss.scr_modify = false;
            stmt.scr.modifyCount++;
        }
    }

    /**
     * Reduces a kind 20 node. The child gets 0x40 only when 0x80 was not inherited; 0x80 is then
     * forced on unless the delimiter is '~', which clears it unless Flags.active is set, and bit 4
     * is always added. Examples: parent 0x80 with another delimiter gives 0x84, parent 0 gives
     * 0xC4, parent 0x80 with '~' gives 0x04. Bit 4 makes a -1 child clear level 57 in
     * parseTypeName.
     */
    void reducePrefix(ExprNode parent, int parentFlags) {
        this.parent = parent;
        flags = parentFlags;
        int childFlags = parentFlags & 0x80;
        if (childFlags != 128) {
            childFlags |= 0x40;
        }
        if (token.delimiter == '~') {
            childFlags &= ~0x80;
            if (Flags.active) {
                childFlags |= 0x80;
            }
        } else {
            childFlags |= 0x80;
        }
        childFlags = childFlags | 4;
        ExprNode first = (ExprNode) children.getFirst();
        first.parseFrom(parent, childFlags);
        if (first.kind == -10) {
            if (first.token == null) {
                first.reportErrorHere(decode(""));
            }
            kind = -10;
            return;
        }
        if (first.kind == -1) {
            stmt.ss.scr_modify = true;
            stmt.scr.modifyCount++;
            if (!Flags.active) {
                return;
            }
        }
        if ((childFlags & 0x80) != 0) {
            stmt.modify = true;
        }
    }

    /**
     * Reduces kind 22 or 23 when 0x80 is set, so childFlags starts as 0xC0; kind 22 drops 0x80
     * from it unless Flags.active is set.
     */
    void reduceAssign(ExprNode parent, int parentFlags) {
        this.parent = parent;
        flags = parentFlags;
        int childFlags = parentFlags & 0x80 | 0x40;
        if (kind == 22) {
            childFlags &= ~0x80;
            if (Flags.active) {
                childFlags |= 0x80;
            }
        } else {
            childFlags |= 0x80;
        }
        ExprNode first = (ExprNode) children.getFirst();
        first.parseFrom(parent, childFlags);
        // A -3 name on the left with '~' is rewritten to an '=' of kind 23, and an Error is
        // recorded at the operator.
        if (first.kind == -3 && token.delimiter == '~') {
            token.delimiter = '=';
            token.kind = 23;
            kind = 23;
            new Error(stmt, token.start, decode(""));
        }
        ExprNode next = (ExprNode) children.getNext();
        // With 0x80 in effect stmt.modify is set unless the left side is a -3 name; such a name
        // counts only when the right side is a kind 15 or 12 node whose first child is empty.
        if ((childFlags & 0x80) != 0) {
            if (first.kind != -3) {
                stmt.modify = true;
            } else if ((next.kind == 15 || next.kind == 12)
                    && ((ExprNode) next.children.getFirst()).kind == -10) {
                stmt.modify = true;
            }
        }
        // The right side is reduced without 0x80; any operands after it are reported at its end
        // and removed.
        next.parseFrom(parent, childFlags & ~0x80);
        if (next.kind == -10) {
            if (next.token == null) {
                next.reportErrorHere(decode(""));
            }
            children.remove();
        }
        String message;
        if (token.delimiter == '~') {
            message = decode("");
            if (Flags.active) {
                message = decode("");
            }
        } else {
            message = decode("");
        }
        ExprNode rest = (ExprNode) children.getNext();
        while (rest != null) {
            next.reportErrorAtEnd(message);
            children.remove();
            rest = (ExprNode) children.getNext();
        }
        if (first.kind == -10) {
            kind = -10;
        }
    }

    /**
     * Reduces kind 22 or 23 when 0x80 is absent: operands are reduced in order and empty ones
     * after the first are removed. The last operand alone gets bits 1 and 2, which let
     * evaluateChoice stop at a kind 1 or empty child; with Flags.active it is reduced again
     * without them.
     */
    void reduceChain(ExprNode parent, int parentFlags) {
        this.parent = parent;
        flags = parentFlags;
        int childFlags = parentFlags & 0x80 | 0x40;
        ((ExprNode) children.getFirst()).parseFrom(parent, childFlags);
        ExprNode next = (ExprNode) children.getNext();
        while (next != null) {
            if (!children.hasNext()) {
                next.parseFrom(parent, childFlags | 1 | 2);
                if (Flags.active) {
                    next.parseFrom(parent, childFlags);
                }
            } else {
                next.parseFrom(parent, childFlags);
            }
            if (next.kind == -10) {
                if (next.token == null) {
                    next.reportErrorHere(decode(""));
                }
                children.remove();
            }
            next = (ExprNode) children.getNext();
        }
    }

    /**
     * Reduces every child with this node's parent and flags unchanged, removing empty ones; an
     * empty child without a token is reported only when the list held more than one child at the
     * start.
     */
    void reduceAll(ExprNode parent, int parentFlags) {
        this.parent = parent;
        flags = parentFlags;
        int count = children.size();
        ExprNode child = (ExprNode) children.getFirst();
        while (child != null) {
            child.parseFrom(parent, parentFlags);
            if (child.kind == -10) {
                if (child.token == null && count > 1) {
                    child.reportErrorHere(decode(""));
                }
                children.remove();
            }
            child = (ExprNode) children.getNext();
        }
    }

    void evaluate() {
        evaluateFrom(null);
    }

    /**
     * Nodes below kind 24 evaluate themselves through tryEvaluate. For a kind 24 list each child
     * is evaluated with the same context and successful values are merged: the first becomes
     * value, later ones are added to it, and each child's value is cleared. releaseTempList may
     * flush storage once usage passes the mark taken before the loop.
     */
    void evaluateFrom(Zdd ls) {
        try {
            if (kind < 24) {
                tryEvaluate(ls);
                if (!Flags.active) {
                    return;
                }
            }
            Long1 mark = MemoryGuard.snapshotUsage();
            ExprNode child = (ExprNode) children.getFirst();
            while (child != null) {
                if (child.tryEvaluate(ls)) {
                    if (value == null) {
                        value = child.value;
                        if (Flags.active) {
                            value.addAll(child.value);
                        }
                    } else {
                        value.addAll(child.value);
                    }
                    child.value = null;
                }
                releaseTempList(mark, children);
                child = (ExprNode) children.getNext();
            }
        } catch (ZException x) {
            throw x;
        } catch (Exception x) {
            // Unexpected exceptions clear the subtree's values, record a Failure at start and
            // surface as ZException; evaluateWith does the same.
            x.printStackTrace();
            reset();
            new Failure(x, stmt, start);
            throw new ZException(x.toString());
        }
    }

    /**
     * A kind 21 node under flags exactly 128 whose last child is not kind -1 is not evaluated: a
     * compact ReportWriter runs on it instead and no value results.
     */
    boolean tryEvaluate(Zdd ls) {
        if (kind == 21 && flags == 128 && ((ExprNode) children.getLast()).kind != -1) {
            ReportWriter writer = new ReportWriter(decode(""), this);
            writer.compact = true;
            writer.run();
            return false;
        }
        return evaluateWith(ls);
    }

    boolean evaluateRoot() {
        return evaluateWith(null);
    }

    /**
     * Every node evaluation goes through here; db is refreshed from stmt.ss.db first because the
     * evaluation methods all use it.
     */
    boolean evaluateWith(Zdd ls) {
        db = stmt.ss.db;
        boolean ok;
        try {
            ok = evaluateNode(ls);
        } catch (ZException x) {
            throw x;
        } catch (Exception x) {
            x.printStackTrace();
            reset();
            new Failure(x, stmt, start);
            throw new ZException(x.toString());
        }
        if (!ok) {
            return false;
        }
        return true;
    }

    Zdd getValue() {
        return value;
    }

    /**
     * Dispatches on kind; false means the node produced no usable value. A -1 name only calls
     * modifyBaseInternal with the stmt.sNewBase stored during reduction, and -4 runs the
     * ReportWriter stored in stmt.proc.
     */
    boolean evaluateNode(Zdd ls) throws Exception {
        switch (kind) {
            case -10:
                return evaluateSingle(ls);
            case -5:
                return evaluateList(ls);
            case -4:
                return stmt.proc.run();
            case -3:
                return evaluateVariable(ls);
            case -1:
                stmt.ss.modifyBaseInternal(stmt.sNewBase);
                return false;
            case 1:
                return evaluateUnary(ls);
            case 2:
            case 3:
            case 4:
                return evaluateOperand(ls);
            case 5:
                return evaluateAlt(ls);
            case 6:
                return evaluateCompare(ls);
            case 7:
                return evaluateOr(ls);
            case 8:
                return evaluateAny(ls);
            case 12:
                return evaluateDispatch(ls);
            case 13:
                return evaluateCall(ls);
            case 14:
                return evaluateConcat(ls);
            case 15:
                return evaluateChoice(ls);
            case 16:
                return evaluateSequence(ls);
            case 17:
                return evaluateIter(ls);
            case 18:
                return evaluateOptional(ls);
            case 19:
                return evaluateNegate(ls);
            case 20:
                return evaluateNot(ls);
            case 21:
                return evaluateClose(ls);
            case 22:
                if ((flags & 0x80) == 0) {
                    return evaluateUnion(ls);
                }
                return evaluateJoin(ls);
            case 23:
                if ((flags & 0x80) == 0) {
                    return evaluateApply(ls);
                }
                return evaluateJoinAlt(ls);
            case 24:
                return evaluateStorage(ls);
            default:
                return false;
        }
    }

    /**
     * An empty node yields the context itself without 0x80; with 0x80 evaluateMixed may write a
     * new entry.
     */
    boolean evaluateSingle(Zdd ls) throws IOException {
        if ((flags & 0x80) == 0) {
            return evaluateFirst(ls);
        }
        return evaluateMixed(ls);
    }

    /**
     * In evaluate mode the context is returned as is; otherwise finish(true) collapses it and
     * reports when empty.
     */
    boolean evaluateFirst(Zdd ls) throws IOException {
        value = ls;
        if (evaluate) {
            return value.hasContent();
        }
        return finish(true);
    }

    /**
     * If the context, collapsed when its flag bits are 56, has no content, db.write(ls, null)
     * creates an entry; finishOrFail then reports if the result is still empty.
     */
    boolean evaluateMixed(Zdd ls) throws IOException {
        value = ls;
        if (!evaluateLast()) {
            value = db.write(ls, null);
        }
        return finishOrFail();
    }

    /**
     * Evaluates a -5 node through ScriptNodeParser, after which value is checked. Outside evaluate
     * mode, or when a context is given, the result is tied to the context: wrapCopy without 0x80
     * and joinTrees with it (also after wrapCopy when Flags.active is set). evaluateVariable,
     * evaluateAny and evaluateCall use the same step.
     */
    boolean evaluateList(Zdd ls) throws IOException {
        if (!new ScriptNodeParser(this).apply()) {
            return false;
        }
        if (value == null) {
            return failIfNull();
        }
        if (!evaluate || ls != null) {
            if ((flags & 0x80) == 0) {
                value = db.wrapCopy(ls, value);
                if (Flags.active) {
                    value = db.joinTrees(ls, value);
                }
            } else {
                value = db.joinTrees(ls, value);
            }
        }
        return finishOrFail();
    }

    /**
     * lookupVariable never returns null, so an unknown variable reaches failIfNull as an empty Zdd
     * and is reported there. In evaluate mode a context is extended with the variable's content
     * through concatWith at level 56, the fourth argument being whether the context's flag mark is
     * 0.
     */
    boolean evaluateVariable(Zdd ls) throws IOException {
        value = lookupVariable(rawText);
        if (!failIfNull()) {
            return false;
        }
        if (evaluate) {
            if (ls != null) {
                value = ls.concatWith(value, 56, 1, ls.getFlagMark() == 0, false, null);
            }
            return true;
        }
        if ((flags & 0x80) == 0) {
            value = db.wrapCopy(ls, value);
            if (Flags.active) {
                value = db.joinTrees(ls, value);
            }
        } else {
            value = db.joinTrees(ls, value);
        }
        return finishOrFail();
    }

    /**
     * Variables live in stmt.ss.vh.entries keyed by rawText. A missing one is created empty and
     * stored at once, so a later read or union works on the same object.
     */
    Zdd lookupVariable(String name) {
        Zdd stored = (Zdd) stmt.ss.vh.entries.get(name);
        if (stored == null) {
            stored = new Zdd();
            stmt.ss.vh.entries.put(name, stored);
        }
        return stored;
    }

    /**
     * Replaces the stored object, unlike lookupVariable, which reuses it.
     */
    void storeVariable(String name, Zdd stored) {
        stmt.ss.vh.entries.put(name, stored);
    }

    /**
     * Kind 1 takes db.readTree of the context.
     */
    boolean evaluateUnary(Zdd ls) throws IOException {
        value = db.readTree(ls);
        return finishOrFail();
    }

    /**
     * Evaluates kinds 2 to 4. A literal against a suitable context is matched directly; otherwise
     * a RuleEmitter, when RuleEmitter.create gives one, renders the value, render without 0x80 and
     * renderWith with it. With no emitter the literal is read from db, or written when 0x80 is
     * set.
     */
    boolean evaluateOperand(Zdd ls) throws IOException {
        if (evaluateMatch(ls)) {
            return true;
        }
        RuleEmitter emitter = RuleEmitter.create(ls, this);
        if (emitter != null) {
            if ((flags & 0x80) == 0) {
                value = emitter.render(db);
                if (!Flags.active) {
                    return finishOrFail();
                }
            }
            value = emitter.renderWith(db);
            if (!Flags.active) {
                return finishOrFail();
            }
        }
        if ((flags & 0x80) == 0) {
            value = db.read(ls, literal);
            if (Flags.active) {
                value = db.write(ls, literal);
            }
        } else {
            value = db.write(ls, literal);
        }
        return finishOrFail();
    }

    /**
     * Direct literal match, used when the node has a literal, is in evaluate mode, and the context
     * is absent or a finite, non-writable Zdd other than PN.aNull. With no context the value holds
     * just the literal; otherwise the context is added with addAll(ls, 56, 64, 0) and walked
     * against the literal, the fourth walkMatches argument being true only when the context's flag
     * mark is 0.
     */
    boolean evaluateMatch(Zdd ls) throws IOException {
        if (literal != null && evaluate && (ls == null || ls != PN.aNull && ls.isFinite() && !ls.isWritable())) {
            value = new Zdd();
            if (ls == null) {
                value.add(literal);
                if (!Flags.active) {
                    return true;
                }
            }
            value.addAll(ls, 56, 64, 0);
            if (ls.getFlagMark() != 0) {
                value.walkMatches(literal, 56, 1, false, false, null);
                if (!Flags.active) {
                    return true;
                }
            }
            value.walkMatches(literal, 56, 1, true, false, null);
            return true;
        }
        return false;
    }

    /**
     * Kind 5 with a plain literal is handled like an operand; otherwise the literal is read
     * through readEntry or, under 0x80, written with writeEntryNode.
     */
    boolean evaluateAlt(Zdd ls) throws IOException {
        if (literal.isPlain()) {
            return evaluateOperand(ls);
        }
        if (evaluateMatch(ls)) {
            return true;
        }
        if ((flags & 0x80) == 0) {
            value = db.readEntry(ls, literal, false);
            if (Flags.active) {
                value = db.writeEntryNode(ls, literal);
            }
        } else {
            value = db.writeEntryNode(ls, literal);
        }
        return finishOrFail();
    }

    /**
     * Kind 6 renders through a RuleEmitter unless the literal matches directly; render without
     * 0x80, renderWith with it.
     */
    boolean evaluateCompare(Zdd ls) throws IOException {
        if (evaluateMatch(ls)) {
            return true;
        }
        RuleEmitter emitter = new RuleEmitter(ls, this);
        if ((flags & 0x80) == 0) {
            value = emitter.render(db);
            if (Flags.active) {
                value = emitter.renderWith(db);
            }
        } else {
            value = emitter.renderWith(db);
        }
        return finishOrFail();
    }

    /**
     * Evaluates a kind 7 node: each child runs with the same context and this node's evaluate
     * mode, failing children are skipped, and results are merged. When the running value's offset
     * is not greater than the child's, the child is added into it at the child's offset, otherwise
     * the value goes into the child, which becomes the running value; offsets 1 and 3 give
     * value.addAll(child.value, 56, 64, 3). No failure is reported; the result is whether any
     * child succeeded.
     */
    boolean evaluateOr(Zdd ls) throws IOException {
        Long1 mark = MemoryGuard.snapshotUsage();
        for (ExprNode child = (ExprNode) children.getFirst(); child != null;
                child = (ExprNode) children.getNext()) {
            child.evaluate = evaluate;
            if (!child.evaluateWith(ls)) {
                continue;
            }
            if (value == null) {
                value = child.value;
            } else if (value.getOffset() <= child.value.getOffset()) {
                value.addAll(child.value, 56, 64, child.value.getOffset());
                if (Flags.active) {
                    child.value.addAll(value, 56, 64, value.getOffset());
                    value = child.value;
                }
            } else {
                child.value.addAll(value, 56, 64, value.getOffset());
                value = child.value;
            }
            child.value = null;
            releaseTempsWith(mark, ls);
        }
        return value != null;
    }

    /**
     * Kind 8: children run without context, and when this node has no context they are also put
     * out of evaluate mode. Results merge as in evaluateOr, then the union is tied to any context
     * as in evaluateList and an empty result is reported.
     */
    boolean evaluateAny(Zdd ls) throws IOException {
        Long1 mark = MemoryGuard.snapshotUsage();
        for (ExprNode child = (ExprNode) children.getFirst(); child != null;
                child = (ExprNode) children.getNext()) {
            if (ls == null) {
                child.evaluate = false;
            }
            if (!child.evaluateWith(null)) {
                continue;
            }
            if (value == null) {
                value = child.value;
            } else if (value.getOffset() <= child.value.getOffset()) {
                value.addAll(child.value, 56, 64, child.value.getOffset());
                if (Flags.active) {
                    child.value.addAll(value, 56, 64, value.getOffset());
                    value = child.value;
                }
            } else {
                child.value.addAll(value, 56, 64, value.getOffset());
                value = child.value;
            }
            child.value = null;
            releaseTempsWith(mark, ls);
        }
        if (value == null) {
            return false;
        }
        if (ls != null) {
            if ((flags & 0x80) == 0) {
                value = db.wrapCopy(ls, value);
                if (Flags.active) {
                    value = db.joinTrees(ls, value);
                }
            } else {
                value = db.joinTrees(ls, value);
            }
        }
        return finishOrFail();
    }

    /**
     * Passes a value whose flag mark is not yet 64 through db.buffer.unionEach(value, 56, 64, 0,
     * list) with one null entry keyed 56, then puts the original flags and offset on the result.
     */
    boolean finishValue() throws IOException {
        if (value.getFlagMark() == 64) {
            return true;
        }
        DataList list = new DataList();
        list.add(56, null);
        Zdd projected = db.buffer.unionEach(value, 56, 64, 0, list);
        projected.setFlags(value.getFlags());
        projected.setOffset(value.getOffset());
        value = projected;
        return finishOrFail();
    }

    /**
     * finish(false) collapses the value without reporting.
     */
    boolean evaluateLast() throws IOException {
        return finish(false);
    }

    /**
     * Only values whose flag bits are exactly 56 are collapsed through collectSublevels; others
     * are just tested for content. The saved offset is reapplied to the collapsed result. With z
     * true an empty result is reported through finishOrFail, otherwise emptiness is returned
     * silently.
     */
    boolean finish(boolean z) throws IOException {
        if (value.getFlagBits() != 56) {
            return value.hasContent();
        }
        int offset = value.getOffset();
        value = db.buffer.collectSublevels(value);
        value.setOffset(offset);
        if (z) {
            return finishOrFail();
        }
        if (value.hasContent()) {
            return true;
        }
        return false;
    }

    /**
     * Kind 12 evaluates through evaluatePlain without 0x80 and through evaluateSeqAlt with it.
     */
    boolean evaluateDispatch(Zdd ls) throws IOException {
        if ((flags & 0x80) == 0) {
            return evaluatePlain(ls);
        }
        return evaluateSeqAlt(ls);
    }

    /**
     * The first child is the head and each later child a group whose children are evaluated
     * without context into values, keyed 57, by evaluateAll; any failure aborts with no value. The
     * head's value is then filtered by those values through db.filterList and db.applyList. With
     * Flags.active clear, an empty head with no real context starts from an empty Zdd instead of
     * being evaluated.
     */
    boolean evaluatePlain(Zdd ls) throws IOException {
        ExprNode first = (ExprNode) children.getFirst();
        DataList values = new DataList();
        DataList nodes = new DataList();
        Long1 mark = MemoryGuard.snapshotUsage();
        ExprNode next = (ExprNode) children.getNext();
        boolean empty = next.children.isEmpty();
        while (next != null) {
            if (!evaluateAll(null, next.children, values, nodes)) {
                value = null;
                return false;
            }
            releaseTempList(mark, values);
            next = (ExprNode) children.getNext();
        }
        // When the first group has no children the head takes this node's evaluate mode; otherwise
        // it keeps its own.
        if (empty) {
            first.evaluate = evaluate;
        }
        if (first.kind == -10 && (ls == null || ls == PN.aNull)) {
            value = new Zdd();
            if (!Flags.active) {
                DataList keys = db.filterList(value, values);
                value = db.applyList(value, keys);
                return finishOrFail();
            }
        }
        if (!first.evaluateWith(ls)) {
            return false;
        }
        value = first.value;
        first.value = null;
        DataList keys = db.filterList(value, values);
        value = db.applyList(value, keys);
        return finishOrFail();
    }

    /**
     * Evaluates each node of a group, appending its value under key 57 to values and the node to
     * evaluated; the first failure returns false with earlier entries left in place. An empty
     * group adds one null entry so every group still has a slot in values. Unlike evaluateEach,
     * child values are not cleared here.
     */
    boolean evaluateAll(Zdd ls, DataList nodes, DataList values, DataList evaluated) throws IOException {
        Long1 mark = MemoryGuard.snapshotUsage();
        ExprNode child = (ExprNode) nodes.getFirst();
        while (child != null) {
            if (!child.evaluateWith(ls)) {
                return false;
            }
            values.add(57, child.value);
            evaluated.add(child);
            releaseTempList(mark, nodes);
            child = (ExprNode) nodes.getNext();
        }
        if (nodes.isEmpty()) {
            values.add(57, null);
        }
        return true;
    }

    /**
     * Kind 12 under 0x80. The head runs outside evaluate mode. An empty head lets the first group
     * build the value through evaluateGroup, and the loop below then continues from the group
     * after it; a non-empty head supplies value directly and the loop starts at the first group.
     * The collected values are written through writeCollectedTail, projectList and writeList.
     */
    boolean evaluateSeqAlt(Zdd ls) throws IOException {
        ExprNode first = (ExprNode) children.getFirst();
        first.evaluate = false;
        if (first.kind == -10) {
            if (!evaluateGroup(ls, ((ExprNode) children.getNext()).children)) {
                return false;
            }
            if (!children.hasNext()) {
                return true;
            }
        } else {
            if (!first.evaluateWith(ls)) {
                return false;
            }
            value = first.value;
            first.value = null;
        }
        DataList values = new DataList();
        DataList nodes = new DataList();
        Long1 mark = MemoryGuard.snapshotUsage();
        ExprNode next = (ExprNode) children.getNext();
        while (next != null) {
            if (!evaluateAll(null, next.children, values, nodes)) {
                value = null;
                return false;
            }
            releaseTempList(mark, values);
            next = (ExprNode) children.getNext();
        }
        db.writeCollectedTail(value, values);
        DataList rows = new DataList();
        Zdd extracted = db.projectList(value, values, rows);
        db.writeList(extracted, rows);
        return finishOrFail();
    }

    /**
     * Builds a value from one group. An empty group only writes an entry under the context.
     * Otherwise the group's values are combined through db.buffer.unionEach, using setSingle(37)
     * and level 45 when there is no real context; if that yields nothing, a new entry is written
     * and the values are written into it as in evaluateSeqAlt.
     */
    boolean evaluateGroup(Zdd ls, DataList nodes) throws IOException {
        if (nodes.isEmpty()) {
            value = db.write(ls, null);
            return true;
        }
        DataList values = new DataList();
        if (!evaluateAll(null, nodes, values, new DataList())) {
            return false;
        }
        if (ls == null || ls == PN.aNull) {
            db.buffer.setSingle(37);
            value = db.buffer.unionEach(45, values);
            db.buffer.resetHead();
            if (Flags.active) {
                value = db.buffer.unionEach(ls, values);
            }
        } else {
            value = db.buffer.unionEach(ls, values);
        }
        if (value.hasContent()) {
            return true;
        }
        value = db.write(ls, null);
        db.writeCollectedTail(value, values);
        DataList rows = new DataList();
        Zdd extracted = db.projectList(value, values, rows);
        db.writeList(extracted, rows);
        return finishOrFail();
    }

    /**
     * Evaluates kind 13 through the TreeEmitter built in runWalker. Exceptions from it do not
     * propagate: the subtree is reset and a Failure recorded, and a NullPointerException is
     * printed as well. A surviving value is tied to the context as in evaluateList; otherwise
     * failIfNull reports.
     */
    boolean evaluateCall(Zdd ls) throws Exception {
        try {
            walker.walkGroups(ls);
        } catch (NullPointerException x) {
            value = null;
            reset();
            new Failure(x, stmt, start);
            x.printStackTrace();
        } catch (Exception x) {
            value = null;
            reset();
            new Failure(x, stmt, start);
        }
        if (value != null && (!evaluate || ls != null)) {
            if ((flags & 0x80) == 0) {
                value = db.wrapCopy(ls, value);
                if (Flags.active) {
                    value = db.joinTrees(ls, value);
                }
            } else {
                value = db.joinTrees(ls, value);
            }
            return finishOrFail();
        }
        return failIfNull();
    }

    /**
     * Evaluates a kind 14 node from its two ends. Two empty ends give a copy of db.buffer without
     * a real context, or a copy of the context flagged 56 with one. When both ends are literal or
     * empty and the context is not PN.aNull, db.rangeIn works on the literals directly; otherwise
     * the non-empty ends are evaluated with the context and combined by db.span.
     */
    boolean evaluateConcat(Zdd ls) throws IOException {
        ExprNode first = (ExprNode) children.getFirst();
        first.evaluate = evaluate;
        ExprNode next = (ExprNode) children.getNext();
        next.evaluate = evaluate;
        if (first.kind == -10 && next.kind == -10) {
            if (ls == null || ls == PN.aNull) {
                value = db.buffer.copy();
                if (Flags.active) {
                    value = ls.copy();
                    value.setFlags(56);
                }
            } else {
                value = ls.copy();
                value.setFlags(56);
            }
            return finishOrFail();
        }
        if ((first.literal != null || first.kind == -10) && (next.literal != null || next.kind == -10)
                && (ls == null || ls != PN.aNull)) {
            value = db.rangeIn(ls, first.literal, next.literal);
            if (!Flags.active) {
                first.value = null;
                next.value = null;
                return finishOrFail();
            }
        }
        if (first.kind != -10 && !first.evaluateWith(ls)) {
            return false;
        }
        if (next.kind != -10 && !next.evaluateWith(ls)) {
            return false;
        }
        value = db.span(ls, first.value, next.value);
        first.value = null;
        next.value = null;
        return finishOrFail();
    }

    /**
     * Evaluates a kind 15 chain as a pipeline: each child runs with the previous child's result as
     * its context, so the second child sees what the first produced. An empty first child stands
     * for PN.aNull when no context was given. A following kind 1 child handles a few empty
     * combinations through db.mergeNodes, and otherwise the iteration steps back to it with
     * getBack. The final value joins the last result, everything collected from kind 12 steps, and
     * any real context.
     */
    boolean evaluateChoice(Zdd ls) throws IOException {
        ExprNode child = (ExprNode) children.getFirst();
        if (child.kind == -10) {
            if (ls == null) {
                ls = PN.aNull;
            }
            child = (ExprNode) children.getNext();
        }
        if (child.kind == 1) {
            ExprNode next = (ExprNode) children.getNext();
            if (next == null) {
                if (ls == PN.aNull) {
                    value = db.mergeNodes(PN.aNull, null);
                    return finishOrFail();
                }
            } else if (next.kind == -10) {
                if (ls == null) {
                    value = db.mergeNodes(null, PN.aNull);
                    return finishOrFail();
                }
                if (ls == PN.aNull) {
                    value = db.mergeNodes(PN.aNull, PN.aNull);
                    return finishOrFail();
                }
            }
            child = (ExprNode) children.getBack();
        }
        Long1 mark = MemoryGuard.snapshotUsage();
        Zdd current = ls;
        Zdd collected = new Zdd();
        while (child != null) {
            if (current != ls) {
                current.setFlags(56);
            }
            // Bits 2 and 1 in this node's flags, as set by reduceChain, applyToAll or reduceFirst,
            // stop the chain at an empty child or a kind 1 child.
            if (child.kind == -10 && (flags & 2) != 0 || child.kind == 1 && (flags & 1) != 0) {
                break;
            }
            // Once the context is PN.aNull, writable or contains level 34, or the child is empty,
            // this node's own evaluate field is cleared; that affects every later child of the
            // loop and stays cleared until something sets it again.
            if (current != null && (current == PN.aNull || current.isWritable() || current.containsLevel(34)) || child.kind == -10) {
                evaluate = false;
            }
            child.evaluate = evaluate;
            child.evaluateWith(current);
            current = child.value;
            child.value = null;
            if (value != null) {
                value.setFlags(64);
            }
            // A child with no result ends the chain, falling back to the kept kind 12 value or to
            // an empty Zdd.
            if (current == null) {
                if (value != null) {
                    current = value;
                } else {
                    current = new Zdd();
                }
                break;
            }
            if (value != null) {
                collected.addAll(value);
            }
            value = null;
            releaseTemps(mark);
            // A kind 12 step that is not last keeps its result in value; the next step flags it 64
            // and moves it into collected.
            if (child.kind == 12 && children.hasNext()) {
                value = current;
            }
            child = (ExprNode) children.getNext();
        }
        if (value != null) {
            current.releaseStore();
        }
        value = current;
        value.addAll(collected);
        // A real context is added back to the result; PN.aNull is not.
        if (ls != null && ls != PN.aNull) {
            value.addAll(ls);
        }
        return value.hasContent();
    }

    /**
     * True for a kind 12 node when some group after the head has no children.
     */
    boolean hasEmptyChildren() {
        if (kind != 12) {
            return false;
        }
        children.getFirst();
        ExprNode next = (ExprNode) children.getNext();
        while (next != null) {
            if (next.children.isEmpty()) {
                return true;
            }
            next = (ExprNode) children.getNext();
        }
        return false;
    }

    /**
     * Evaluates a kind 16 node of up to three children laid out by reduceSequence. With two
     * children, an empty second child applies db.findAll to the first child's result, and an empty
     * first child runs this node's children as a chain through evaluateChoice while db.target
     * collects extra output in sink, merged in afterwards. With three children the first child's
     * value, flagged 56, becomes the context of the third, again with db.target on sink; db.target
     * is set back to null after each such evaluation.
     */
    boolean evaluateSequence(Zdd ls) throws IOException {
        ExprNode first = (ExprNode) children.getFirst();
        ExprNode next = (ExprNode) children.getNext();
        ExprNode third = (ExprNode) children.getNext();
        Zdd sink = new Zdd();
        if (third == null) {
            if (next.kind == -10) {
                boolean ok = first.evaluateWith(ls);
                Zdd result = first.value;
                first.value = null;
                if (!ok) {
                    return false;
                }
                value = db.findAll(result);
                if (!Flags.active) {
                    return finishOrFail();
                }
            }
            if (first.kind == -10) {
                db.target = sink;
                boolean ok;
                if (ok = evaluateChoice(ls)) {
                    ok = finishValue();
                }
                db.target = null;
                if (!ok) {
                    return false;
                }
                if (!sink.hasContent()) {
                    return finishOrFail();
                }
                value = value.union(sink, 56, 64, 64, -1, 0);
                if (!Flags.active) {
                    return finishOrFail();
                }
            }
            if (!evaluateChoice(ls)) {
                return false;
            }
            boolean ok = first.evaluateWith(ls);
            Zdd result = first.value;
            first.value = null;
            if (ok) {
                value = value.union(result);
                if (Flags.active) {
                    value = null;
                }
            } else {
                value = null;
            }
            return finishOrFail();
        }
        // With both outer children empty the third is detached so evaluateChoice sees two
        // children, and it is appended again with the node's delimiter on every return path.
        if (first.kind == -10 && third.kind == -10) {
            children.remove();
            db.target = sink;
            boolean ok;
            if (ok = evaluateChoice(ls)) {
                ok = finishValue();
            }
            db.target = null;
            if (!ok) {
                children.add(token.delimiter, third);
                return false;
            }
            if (sink.hasContent()) {
                value = value.union(sink, 56, 64, 64, -1, 0);
            }
            if (!value.hasContent()) {
                finishOrFail();
                children.add(token.delimiter, third);
                return false;
            }
            children.add(token.delimiter, third);
            value = db.findAll(value);
            return finishOrFail();
        }
        if (!first.evaluateWith(ls)) {
            return false;
        }
        Zdd head = first.value;
        head.setFlags(56);
        first.value = null;
        db.target = sink;
        boolean ok = third.evaluateWith(head);
        db.target = null;
        if (!ok) {
            return false;
        }
        if (sink.hasContent()) {
            value = third.value.union(sink, 56, 64, 64, -1, 0);
        }
        third.value = null;
        // An empty result is reported with the first child detached, so the Failure text leaves it
        // out, and the child is inserted back before returning.
        if (!value.hasContent()) {
            children.getFirst();
            children.remove();
            finishOrFail();
            children.getFirst();
            children.insert(first);
            return false;
        }
        value = value.union(head);
        return finishOrFail();
    }

    /**
     * Evaluates a kind 17 node: only the last child is evaluated, and the delimiter stored with it
     * in the children list picks the adjustment. With an empty first child '\\' sets the offset to
     * -1 and '|' to 1; otherwise the value is replaced by selected(-1) or selected(1). Any other
     * delimiter leaves it unchanged.
     */
    boolean evaluateIter(Zdd ls) throws IOException {
        char type = '\0';
        ExprNode first = (ExprNode) children.getFirst();
        ExprNode next = (ExprNode) children.getNext();
        // walk to the last operand, remembering its operator
        while (next != null) {
            type = (char) children.getType();
            if (!children.hasNext()) {
                break;
            }
            next = (ExprNode) children.getNext();
        }
        if (!next.evaluateWith(ls)) {
            return false;
        }
        value = next.value;
        next.value = null;
        if (first.kind == -10) {
            if (type == '\\') {
                value.setOffset(-1);
            } else if (type == '|') {
                value.setOffset(1);
            }
        } else if (type == '\\') {
            value = value.selected(-1);
        } else if (type == '|') {
            value = value.selected(1);
        }
        if (evaluate) {
            return finishOrFail();
        }
        return finishWith(true);
    }

    /**
     * Like finish, but collapses the value whatever its flag bits and marks the node finished.
     */
    boolean finishWith(boolean z) throws IOException {
        finished = true;
        value = db.buffer.collectSublevels(value);
        if (z) {
            return finishOrFail();
        }
        if (value.hasContent()) {
            return true;
        }
        return false;
    }

    /**
     * Evaluates a kind 19 node: the first child runs without context and each later child
     * transforms the value through evaluateChildValue, stopping early once nothing is left. A
     * PN.aNull context counts as none. A child failure returns false without a Failure report
     * here.
     */
    boolean evaluateNegate(Zdd ls) throws IOException {
        ExprNode first = (ExprNode) children.getFirst();
        if (!first.evaluateWith(null)) {
            return false;
        }
        value = first.value;
        first.value = null;
        if (ls == PN.aNull) {
            ls = null;
        }
        ExprNode next = (ExprNode) children.getNext();
        while (next != null) {
            value = evaluateChildValue(ls, next);
            if (value == null) {
                return false;
            }
            if (!value.hasContent()) {
                break;
            }
            next = (ExprNode) children.getNext();
        }
        if (evaluate) {
            return finishOrFail();
        }
        return finishWith(true);
    }

    /**
     * The value is first replaced by value.selected(1). Without a context the child works on the
     * whole value, and an empty child returns it unchanged. With a context each matching term of
     * it gets its own scope in result (change(term) then pushLevel(56), undone by two pops), and
     * the child is evaluated into that scope.
     */
    Zdd evaluateChildValue(Zdd ls, ExprNode node) throws IOException {
        value = value.selected(1);
        Zdd result = new Zdd();
        if (ls == null) {
            if (node.kind == -10) {
                return value;
            }
            if (!evaluateChild(node, result)) {
                return null;
            }
            return result;
        }
        Long1 mark = MemoryGuard.snapshotUsage();
        CompoundName term = ls.firstMatch();
        while (term != null) {
            result.change(term).pushLevel(56);
            if (!evaluateChild(node, result)) {
                return null;
            }
            result.pop().pop();
            releaseTempsWith(mark, result);
            term = ls.nextMatch();
        }
        return result;
    }

    /**
     * A kind 7 child is an alternative: each of its children adds to the same result, and the step
     * succeeds when any of them does.
     */
    boolean evaluateChild(ExprNode node, Zdd result) throws IOException {
        boolean found = false;
        if (node.kind == 7) {
            DataList nodes = node.children;
            Long1 mark = MemoryGuard.snapshotUsage();
            ExprNode child = (ExprNode) nodes.getFirst();
            while (child != null) {
                found |= evaluateChildOne(child, result);
                releaseTempsWith(mark, result);
                child = (ExprNode) nodes.getNext();
            }
            return found;
        }
        found = evaluateChildOne(node, result);
        return found;
    }

    /**
     * Adds one child's contribution, taken from this node's value, to result. A literal adds
     * value's match for it; an empty or kind 1 child adds all of value at level 45; a kind 2 child
     * without a literal, a lone '#', adds the first entry under setSingle(37); a kind 6 child
     * emits through a RuleEmitter scoped to value; any other child is evaluated alone and its
     * selected(1) result used to collect sublevels from value.
     */
    boolean evaluateChildOne(ExprNode node, Zdd result) throws IOException {
        if (node.kind < 6) {
            if (node.literal != null) {
                result.add(value.getMatch(node.literal));
                if (!Flags.active) {
                    return true;
                }
            }
            if (node.kind == -10 || node.kind == 1) {
                result.addAll(value, 45);
                if (!Flags.active) {
                    return true;
                }
            }
            if (node.kind != 2) {
                return true;
            }
            value.setSingle(37);
            CompoundName current = value.firstMatch();
            value.resetHead();
            result.add(current);
            if (!Flags.active) {
                return true;
            }
        }
        if (node.kind == 6) {
            new RuleEmitter(null, node).emitScoped(value, result);
            if (!Flags.active) {
                return true;
            }
        }
        if (node.evaluateWith(null)) {
            node.value = node.value.selected(1);
            Zdd applied = value.collectSublevels(node.value);
            node.value = null;
            result.addAll(applied);
            if (!Flags.active) {
                return true;
            }
        }
        return false;
    }

    /**
     * Kind 18: like evaluateNegate, but each later child is applied through evaluateChildList, the
     * value is not replaced by selected(1) first, and a PN.aNull context is kept.
     */
    boolean evaluateOptional(Zdd ls) throws IOException {
        ExprNode first = (ExprNode) children.getFirst();
        if (!first.evaluateWith(null)) {
            return false;
        }
        value = first.value;
        first.value = null;
        ExprNode next = (ExprNode) children.getNext();
        while (next != null) {
            value = evaluateChildList(ls, next);
            if (value == null) {
                return false;
            }
            if (!value.hasContent()) {
                break;
            }
            next = (ExprNode) children.getNext();
        }
        if (evaluate) {
            return finishOrFail();
        }
        return finishWith(true);
    }

    /**
     * Without a context an empty child returns a flat copy of value. With a context each of its
     * terms gets its own scope in result, as in evaluateChildValue.
     */
    Zdd evaluateChildList(Zdd ls, ExprNode node) throws IOException {
        Zdd result = new Zdd();
        if (ls == null) {
            if (node.kind == -10) {
                return value.copyFlat();
            }
            if (!evaluateChildren(node, result)) {
                return null;
            }
            return result;
        }
        Long1 mark = MemoryGuard.snapshotUsage();
        CompoundName term = ls.firstMatch();
        while (term != null) {
            result.change(term).pushLevel(56);
            if (!evaluateChildren(node, result)) {
                return null;
            }
            result.pop().pop();
            releaseTempsWith(mark, result);
            term = ls.nextMatch();
        }
        return result;
    }

    boolean evaluateChildren(ExprNode node, Zdd result) throws IOException {
        boolean found = false;
        if (node.kind == 7) {
            DataList nodes = node.children;
            Long1 mark = MemoryGuard.snapshotUsage();
            ExprNode child = (ExprNode) nodes.getFirst();
            while (child != null) {
                found |= evaluateChildSingle(child, result);
                releaseTempsWith(mark, result);
                child = (ExprNode) nodes.getNext();
            }
            return found;
        }
        found = evaluateChildSingle(node, result);
        return found;
    }

    /**
     * Differs from evaluateChildOne in three ways: an empty child adds a flat copy of value, only
     * kind 1 adds value at level 45, and an expression child replaces this node's value with the
     * collected sublevels instead of adding to result.
     */
    boolean evaluateChildSingle(ExprNode node, Zdd result) throws IOException {
        if (node.kind < 6) {
            if (node.literal != null) {
                result.add(value.getMatch(node.literal));
                if (!Flags.active) {
                    return true;
                }
            }
            if (node.kind == -10) {
                result.addAll(value.copyFlat());
                if (!Flags.active) {
                    return true;
                }
            }
            if (node.kind == 1) {
                result.addAll(value, 45);
                if (!Flags.active) {
                    return true;
                }
            }
            if (node.kind != 2) {
                return true;
            }
            value.setSingle(37);
            CompoundName current = value.firstMatch();
            value.resetHead();
            result.add(current);
            if (!Flags.active) {
                return true;
            }
        }
        if (node.kind == 6) {
            new RuleEmitter(null, node).emitScoped(value, result);
            if (!Flags.active) {
                return true;
            }
        }
        if (node.evaluateWith(null)) {
            value = value.collectSublevels(node.value);
            node.value = null;
            if (!Flags.active) {
                return true;
            }
        }
        return false;
    }

    /**
     * Kind 21: a -1 operand calls closeBaseInternal for '~' or exploreBaseInternal otherwise, with
     * the name in stmt.sNewBase, and yields no value; any other operand's value is passed through.
     */
    boolean evaluateClose(Zdd ls) throws IOException {
        ExprNode last = (ExprNode) children.getLast();
        if (last.kind == -1) {
            if (token.delimiter == '~') {
                stmt.ss.closeBaseInternal(stmt.sNewBase);
                if (!Flags.active) {
                    return false;
                }
            }
            stmt.ss.exploreBaseInternal(stmt.sNewBase);
            return false;
        }
        if (!last.evaluateWith(ls)) {
            return false;
        }
        value = last.value;
        last.value = null;
        return true;
    }

    /**
     * Kind 20: a -1 operand calls clearBaseInternal for '~' or modifyBaseInternal otherwise. Any
     * other operand is evaluated outside evaluate mode; with '~' its result is marked, passed
     * through db.buffer.union(value, 56, 120), relinked and written, and the node returns false
     * with no value, otherwise the operand's value is passed on.
     */
    boolean evaluateNot(Zdd ls) throws IOException {
        ExprNode first = (ExprNode) children.getFirst();
        if (first.kind == -1) {
            if (token.delimiter == '~') {
                stmt.ss.clearBaseInternal(stmt.sNewBase);
                if (!Flags.active) {
                    return false;
                }
            }
            stmt.ss.modifyBaseInternal(stmt.sNewBase);
            return false;
        }
        first.evaluate = false;
        if (!first.evaluateWith(ls)) {
            return false;
        }
        value = first.value;
        first.value = null;
        if (token.delimiter == '~') {
            db.markAll(value);
            value = db.buffer.union(value, 56, 120);
            db.relinkMarked(value);
            db.writeOne(value);
            value = null;
            return false;
        }
        return true;
    }

    /**
     * Kind 22 under 0x80, left child first and right child next. A -3 name on the left takes the
     * right side through evaluateFirstNode and is evaluated against the context only when one is
     * given. Otherwise the left side is linked to the right: a kind 15 right side with a non-empty
     * head is evaluated without its last child, which is put back afterwards; an empty head takes
     * wrapLastOne for kind 15 or wrapAll for kind 12; everything else goes through
     * evaluateSeqWith.
     */
    boolean evaluateJoin(Zdd ls) throws IOException {
        ExprNode first = (ExprNode) children.getFirst();
        ExprNode next = (ExprNode) children.getNext();
        if (first.kind == -3) {
            first.evaluateFirstNode(next);
            if (ls != null && !first.evaluateWith(ls)) {
                return false;
            }
            value = first.value;
            first.value = null;
            return value.hasContent();
        }
        ExprNode head = (ExprNode) next.children.getFirst();
        ExprNode last = (ExprNode) next.children.getLast();
        if (next.kind == 15) {
            if (head != null && head.kind != -10) {
                next.children.remove();
                first.evaluateHeadWith(ls, next);
                next.children.getLast();
                next.children.insert(last);
            } else {
                if (!first.evaluateWith(ls)) {
                    return false;
                }
                if (head != null && head.kind == -10) {
                    first.wrapLastOne(next);
                } else {
                    first.evaluateSeqWith(ls, next);
                }
            }
        } else {
            if (!first.evaluateWith(ls)) {
                return false;
            }
            if (next.kind == 12 && head != null && head.kind == -10) {
                first.wrapAll(next);
                if (Flags.active) {
                    first.evaluateSeqWith(ls, next);
                }
            } else {
                first.evaluateSeqWith(ls, next);
            }
        }
        value = first.value;
        first.value = null;
        if (value != null && value.hasContent()) {
            return true;
        }
        return false;
    }

    /**
     * Kind 23 under 0x80. A -3 name on the left is replaced by the right side's value. A kind 15
     * right side ending in an empty child is joined through evaluateTailWith with that child
     * detached; a right side with an empty head goes through wrapFirst for kind 12 or wrapAllStrip
     * for kind 15, and all others through evaluateFirstWith.
     */
    boolean evaluateJoinAlt(Zdd ls) throws IOException {
        ExprNode first = (ExprNode) children.getFirst();
        ExprNode next = (ExprNode) children.getNext();
        if (first.kind == -3) {
            first.evaluateFirstNodeAlt(next);
            if (ls != null && !first.evaluateWith(ls)) {
                return false;
            }
            value = first.value;
            first.value = null;
            return value.hasContent();
        }
        ExprNode head = (ExprNode) next.children.getFirst();
        ExprNode last = (ExprNode) next.children.getLast();
        if (next.kind == 15 && last != null && last.kind == -10) {
            next.children.remove();
            first.evaluateTailWith(ls, next);
            next.children.getLast();
            next.children.insert(last);
            if (!Flags.active) {
                value = first.value;
                first.value = null;
                return value.hasContent();
            }
        }
        if (!first.evaluateWith(ls)) {
            return false;
        }
        if (next.kind == 12 && head != null && head.kind == -10) {
            first.wrapFirst(next);
            if (!Flags.active) {
                value = first.value;
                first.value = null;
                return value.hasContent();
            }
        }
        if (next.kind == 15 && head != null && head.kind == -10) {
            first.wrapAllStrip(next);
            if (Flags.active) {
                first.evaluateFirstWith(ls, next);
            }
        } else {
            first.evaluateFirstWith(ls, next);
        }
        value = first.value;
        first.value = null;
        return value.hasContent();
    }

    /**
     * Adds the right side into the stored variable. An empty right side, or a kind 7 or 8 node
     * with no children, replaces the variable with a new empty Zdd instead; a failing right side
     * leaves it as it was.
     */
    void evaluateFirstNode(ExprNode node) throws IOException {
        value = lookupVariable(rawText);
        if (node.kind == -10 || (node.kind == 7 || node.kind == 8) && node.children.isEmpty()) {
            value = new Zdd();
            storeVariable(rawText, value);
            if (!Flags.active) {
                return;
            }
        }
        if (node.evaluateWith(null)) {
            value.union(node.value);
            node.value = null;
        }
    }

    /**
     * Replaces the stored variable with the right side's value, or with a new empty Zdd when the
     * right side is an empty kind 7 or 8 node or fails.
     */
    void evaluateFirstNodeAlt(ExprNode node) throws IOException {
        if ((node.kind == 7 || node.kind == 8) && node.children.isEmpty()) {
            value = new Zdd();
            if (!Flags.active) {
                storeVariable(rawText, value);
                return;
            }
        }
        if (node.evaluateWith(null)) {
            value = node.value;
            node.value = null;
            if (!Flags.active) {
                storeVariable(rawText, value);
                return;
            }
        }
        value = new Zdd();
        storeVariable(rawText, value);
    }

    /**
     * Evaluates this node against the context, leaving out a trailing empty child of a kind 15
     * node meanwhile and flagging the result 56, then links node's value under it with
     * db.linkTree. If this node yields nothing, value becomes an empty Zdd and node is not
     * evaluated.
     */
    void evaluateHeadWith(Zdd ls, ExprNode node) throws IOException {
        boolean done = false;
        if (kind == 15) {
            children.getFirst();
            ExprNode last = (ExprNode) children.getLast();
            if (last != null && last.kind == -10) {
                children.remove();
                done = evaluateWith(ls);
                children.getLast();
                children.insert(last);
                if (!done) {
                    value = new Zdd();
                    return;
                }
                value.setFlags(56);
            }
        }
        if (!done && !evaluateWith(ls)) {
            value = new Zdd();
            return;
        }
        if (!node.evaluateWith(ls)) {
            return;
        }
        node.value.setFlags(56);
        db.linkTree(value, node.value);
    }

    /**
     * Same as evaluateHeadWith, but joins through db.relink and clears node's value afterwards.
     */
    void evaluateTailWith(Zdd ls, ExprNode node) throws IOException {
        boolean done = false;
        if (kind == 15) {
            children.getFirst();
            ExprNode last = (ExprNode) children.getLast();
            if (last != null && last.kind == -10) {
                children.remove();
                done = evaluateWith(ls);
                children.getLast();
                children.insert(last);
                if (!done) {
                    value = new Zdd();
                    return;
                }
                value.setFlags(56);
            }
        }
        if (!done && !evaluateWith(ls)) {
            value = new Zdd();
            return;
        }
        if (!node.evaluateWith(ls)) {
            return;
        }
        node.value.setFlags(56);
        db.relink(value, node.value);
        node.value = null;
    }

    /**
     * Links the groups of a kind 12 node into this node's value. A group without children means
     * the value is only marked and relinked. Otherwise every group's successful values are
     * projected with db.projectFlat, written, and linked with db.linkTrees.
     */
    void wrapAll(ExprNode node) throws IOException {
        DataList nodes = new DataList();
        DataList values = new DataList();
        node.children.getFirst();
        ExprNode next = (ExprNode) node.children.getNext();
        while (next != null) {
            if (next.children.isEmpty()) {
                db.markAll(value);
                db.relinkMarked(value);
                return;
            }
            evaluateEach(null, next.children, values, nodes);
            next = (ExprNode) node.children.getNext();
        }
        DataList columns = new DataList();
        Zdd extracted = db.projectFlat(value, values, columns);
        db.writeList(columns, extracted);
        db.linkTrees(value, values);
    }

    /**
     * Like evaluateAll, but a failing child is skipped instead of aborting, and each collected
     * child value is cleared from its node.
     */
    void evaluateEach(Zdd ls, DataList nodes, DataList values, DataList evaluated) throws IOException {
        Long1 mark = MemoryGuard.snapshotUsage();
        ExprNode child = (ExprNode) nodes.getFirst();
        while (child != null) {
            if (child.evaluateWith(ls)) {
                values.add(57, child.value);
                child.value = null;
                evaluated.add(child);
                releaseTempList(mark, values);
            }
            child = (ExprNode) nodes.getNext();
        }
        if (nodes.isEmpty()) {
            values.add(57, null);
        }
    }

    /**
     * Collects the groups after the head and writes them against value through writeCollectedTail,
     * projectList and writeList, as evaluateSeqAlt does.
     */
    void wrapFirst(ExprNode node) throws IOException {
        DataList nodes = node.children;
        nodes.getFirst();
        DataList values = new DataList();
        DataList evaluated = new DataList();
        ExprNode next = (ExprNode) nodes.getNext();
        while (next != null) {
            evaluateEach(null, next.children, values, evaluated);
            next = (ExprNode) nodes.getNext();
        }
        db.writeCollectedTail(value, values);
        DataList rows = new DataList();
        Zdd extracted = db.projectList(value, values, rows);
        db.writeList(extracted, rows);
    }

    /**
     * Evaluates node without its empty head, outside evaluate mode and with this value, flagged
     * 56, as context; the result is marked, passed through db.buffer.union(..., 56, 120), relinked
     * and written as in evaluateNot, and the head is inserted back.
     */
    void wrapLastOne(ExprNode node) throws IOException {
        ExprNode head = (ExprNode) node.children.getFirst();
        node.children.remove();
        node.evaluate = false;
        value.setFlags(56);
        if (node.evaluateWith(value)) {
            db.markAll(node.value);
            node.value = db.buffer.union(node.value, 56, 120);
            db.relinkMarked(node.value);
            db.writeOne(node.value);
            node.value = null;
        }
        node.children.getFirst();
        node.children.insert(head);
    }

    /**
     * Evaluates node without its empty head and joins the result into value; value's flags are set
     * to 56 only for the joinTrees call and then restored.
     */
    void wrapAllStrip(ExprNode node) throws IOException {
        ExprNode head = (ExprNode) node.children.getFirst();
        node.children.remove();
        if (node.evaluateWith(null)) {
            int saved = value.getFlags();
            value.setFlags(56);
            db.joinTrees(value, node.value);
            value.setFlags(saved);
            node.value = null;
        }
        node.children.getFirst();
        node.children.insert(head);
    }

    /**
     * Links node's value under this node's value with db.linkTree; nothing happens when node
     * fails.
     */
    void evaluateSeqWith(Zdd ls, ExprNode node) throws IOException {
        if (!node.evaluateWith(ls)) {
            return;
        }
        db.linkTree(value, node.value);
        node.value = null;
    }

    /**
     * Uses db.relinkTrees when this side is made only of literals (needsWrap) and node is not kind
     * 21, otherwise db.relink.
     */
    void evaluateFirstWith(Zdd ls, ExprNode node) throws IOException {
        if (!node.evaluateWith(ls)) {
            return;
        }
        if (needsWrap() && node.isNotCondition()) {
            db.relinkTrees(value, node.value);
            if (!Flags.active) {
                return;
            }
        }
        db.relink(value, node.value);
    }

    /**
     * True when this node has a literal or is kind 2. A kind 15 or 6 node qualifies when each
     * child has a literal, is kind 2, or is a kind 6 node whose children all have literals; for
     * example a kind 15 node with a kind 7 child gives false.
     */
    boolean needsWrap() throws IOException {
        if (literal == null && kind != 2) {
            if (kind != 15 && kind != 6) {
                return false;
            }
            ExprNode child = (ExprNode) children.getFirst();
            while (child != null) {
                if (child.literal == null && child.kind != 2) {
                    if (child.kind != 6) {
                        return false;
                    }
                    ExprNode grandChild = (ExprNode) child.children.getFirst();
                    while (grandChild != null) {
                        if (grandChild.literal == null) {
                            return false;
                        }
                        grandChild = (ExprNode) child.children.getNext();
                    }
                }
                child = (ExprNode) children.getNext();
            }
            return true;
        }
        return true;
    }

    /**
     * Kind 21 nodes are kept off the relinkTrees path of evaluateFirstWith.
     */
    boolean isNotCondition() throws IOException {
        if (kind != 21) {
            return true;
        }
        return false;
    }

    /**
     * Kind 22 without 0x80: operands are unioned into the first one's value, and failing operands
     * are skipped. For the last operand, when its value has flag bits and its last child is kind
     * 1, the union runs per term: value is scoped under each of the operand's terms at level 56
     * and unioned with the operand at level 45. An empty result after any step is reported and
     * ends evaluation.
     */
    boolean evaluateUnion(Zdd ls) throws IOException {
        ExprNode first = (ExprNode) children.getFirst();
        if (!first.evaluateWith(ls)) {
            return false;
        }
        value = first.value;
        first.value = null;
        Long1 mark = MemoryGuard.snapshotUsage();
        ExprNode next = (ExprNode) children.getNext();
        while (next != null) {
            if (next.evaluateWith(ls)) {
                if (!children.hasNext() && next.value.getFlagBits() != 0) {
                    if (((ExprNode) next.children.getLast()).kind == 1) {
                        CompoundName term = next.value.firstMatch();
                        while (term != null) {
                            value.change(term).pushLevel(56);
                            value.union(next.value, 45);
                            value.pop().pop();
                            releaseTempList(mark, children);
                            term = next.value.nextMatch();
                        }
                    } else {
                        value.union(next.value);
                        if (Flags.active) {
                            value.union(next.value);
                        }
                    }
                } else {
                    value.union(next.value);
                }
                next.value = null;
                if (!finishOrFail()) {
                    return false;
                }
                releaseTemps(mark);
            }
            next = (ExprNode) children.getNext();
        }
        if (evaluate) {
            return true;
        }
        return finishWith(false);
    }

    /**
     * Kind 23 without 0x80: each operand is applied to the running value through collectSublevels,
     * and a failing operand clears the value. In the per-term case for a last operand ending in
     * kind 1, the new result gets, for each term of the operand, value's level-45 content under
     * that term, and terms where value is empty are skipped.
     */
    boolean evaluateApply(Zdd ls) throws IOException {
        ExprNode first = (ExprNode) children.getFirst();
        if (!first.evaluateWith(ls)) {
            return false;
        }
        value = first.value;
        first.value = null;
        Long1 mark = MemoryGuard.snapshotUsage();
        ExprNode next = (ExprNode) children.getNext();
        while (next != null) {
            if (!next.evaluateWith(ls)) {
                value = null;
                return false;
            }
            if (!children.hasNext() && next.value.getFlagBits() != 0) {
                if (((ExprNode) next.children.getLast()).kind == 1) {
                    Zdd result = new Zdd();
                    Long1 innerMark = MemoryGuard.snapshotUsage();
                    CompoundName term = next.value.firstMatch();
                    while (term != null) {
                        value.change(term).pushLevel(56);
                        if (value.hasContent()) {
                            result.change(term).pushLevel(56);
                            result.addAll(value, 45);
                            result.pop().pop();
                        }
                        value.pop().pop();
                        releaseTempsAll(innerMark, value, result, children);
                        term = next.value.nextMatch();
                    }
                    value = result;
                } else {
                    value = value.collectSublevels(next.value);
                    if (Flags.active) {
                        value = value.collectSublevels(next.value);
                    }
                }
            } else {
                value = value.collectSublevels(next.value);
            }
            next.value = null;
            if (!finishOrFail()) {
                return false;
            }
            releaseTempList(mark, children);
            next = (ExprNode) children.getNext();
        }
        if (evaluate) {
            return true;
        }
        return finishWith(false);
    }

    /**
     * Kind 24: evaluate mode merges children as evaluateOr does, otherwise as evaluateAny does.
     */
    boolean evaluateStorage(Zdd ls) throws IOException {
        if (evaluate) {
            return evaluateOr(ls);
        }
        return evaluateAny(ls);
    }

    /**
     * The reportError methods record problems found while parsing and reducing as Error objects,
     * and the reportFailure methods record evaluation problems as Failure objects; constructing
     * the object is all that happens here. This variant puts the node's own text before the
     * message.
     */
    void reportError(String s) {
        StringBuffer buffer = new StringBuffer();
        describe(buffer);
        if (s.length() > 0) {
            buffer.append(decode(""));
            buffer.append(s);
        }
        new Error(stmt, start, buffer.toString());
    }

    void reportErrorHere(String s) {
        new Error(stmt, start, s);
    }

    void reportErrorAtEnd(String s) {
        new Error(stmt, end, s);
    }

    void reportErrorAt(String s, int p) {
        new Error(stmt, p, s);
    }

    void reportFailure(String s) {
        new Failure(stmt, start, s);
    }

    void reportFailureAtEnd(String s) {
        new Failure(stmt, end, s);
    }

    void reportFailureAt(String s, int p) {
        new Failure(stmt, p, s);
    }

    void reportFailureWithText(String s) {
        StringBuffer buffer = new StringBuffer();
        describe(buffer);
        if (s.length() > 0) {
            buffer.append(decode(""));
            buffer.append(s);
        }
        new Failure(stmt, start, buffer.toString());
    }

    /**
     * Puts the enclosing nodes from appendPrefix and this node's text before the message, so a
     * failure deep in a chain names the path to it.
     */
    void reportFailureFrom(ExprNode node, String s) {
        StringBuffer buffer = new StringBuffer();
        appendPrefix(buffer);
        describe(buffer);
        if (s.length() > 0) {
            buffer.append(decode(""));
            buffer.append(s);
        }
        new Failure(stmt, start, buffer.toString());
    }

    /**
     * Renders this node, the operator character padded with blanks and the other operand, then the
     * message.
     */
    void reportOperatorFailure(char ch, ExprNode that, String s) {
        StringBuffer buffer = new StringBuffer();
        appendPrefix(buffer);
        describe(buffer);
        buffer.append(new StringBuffer(" ").append(ch).append(" ").toString());
        that.describe(buffer);
        if (s.length() > 0) {
            buffer.append(decode(""));
            buffer.append(s);
        }
        new Failure(stmt, start, buffer.toString());
    }

    /**
     * Renders this node, s1, then each list element with a decoded separator between them, then s2
     * when given.
     */
    void reportListFailure(String s1, DataList list, String s2) {
        StringBuffer buffer = new StringBuffer();
        appendPrefix(buffer);
        describe(buffer);
        buffer.append(s1);
        buffer.append("");
        ExprNode child = (ExprNode) list.getFirst();
        while (child != null) {
            child.appendTo(buffer, false);
            if (list.hasNext()) {
                buffer.append(decode(""));
            }
            child = (ExprNode) list.getNext();
        }
        buffer.append(decode(""));
        if (s2.length() > 0) {
            buffer.append(decode(""));
            buffer.append(s2);
        }
        new Failure(stmt, start, buffer.toString());
    }

    /**
     * Describes the enclosing nodes, outermost first; walks up through the parent field.
     */
    void appendPrefix(StringBuffer buffer) {
        DataList chain = new DataList();
        ExprNode up = parent;
        while (up != null) {
            chain.insert(up);
            up = up.parent;
        }
        // The outermost ancestor is always described; further empty ancestors are skipped.
        boolean firstOne = true;
        for (ExprNode node = (ExprNode) chain.getFirst(); node != null; node = (ExprNode) chain.getNext()) {
            if (firstOne) {
                firstOne = false;
            } else if (node.kind == -10) {
                continue;
            }
            node.describe(buffer);
            buffer.append("");
        }
    }

    /**
     * Succeeds when value exists and has content. Otherwise value is dropped, a Failure naming
     * this node is recorded unless flags are exactly 128, and the subtree's values are cleared.
     * For example flags 0xC0 report while flags 0x80 stay silent.
     */
    boolean failIfNull() throws IOException {
        if (value != null && value.hasContent()) {
            return true;
        }
        value = null;
        if (flags != 128) {
            reportFailureWithText("");
        }
        reset();
        return false;
    }

    /**
     * Same as failIfNull, but the Failure text also names the enclosing nodes through
     * reportFailureFrom.
     */
    boolean finishOrFail() throws IOException {
        if (value != null && value.hasContent()) {
            return true;
        }
        value = null;
        if (flags != 128) {
            reportFailureFrom(parent, "");
        }
        reset();
        return false;
    }

    /**
     * Hands the usage mark taken before a loop, db.buffer and value (plus an extra Zdd in
     * releaseTempsWith) to MemoryGuard.compactIfNeeded.
     */
    void releaseTemps(Long1 mark) throws IOException {
        MemoryGuard.compactIfNeeded(mark, db.buffer, value);
    }

    void releaseTempsWith(Long1 mark, Zdd extra) throws IOException {
        MemoryGuard.compactIfNeeded(mark, db.buffer, value, extra);
    }

    /**
     * Does nothing until MemoryGuard.exceedsLimit(mark). Then db is flushed, flushHits runs on
     * value and on each listed node's value, and MemoryGuard.collectGarbage(mark) runs. The list
     * is cloned before walking it because callers are still iterating the original with getNext.
     */
    void releaseTempList(Long1 mark, DataList list) throws IOException {
        if (!MemoryGuard.exceedsLimit(mark)) {
            return;
        }
        db.flush();
        if (value != null) {
            value.flushHits();
        }
        DataList copy = (DataList) list.clone();
        for (ExprNode child = (ExprNode) copy.getFirst(); child != null; child = (ExprNode) copy.getNext()) {
            if (child.value != null) {
                child.value.flushHits();
            }
        }
        MemoryGuard.collectGarbage(mark);
    }

    /**
     * Same as releaseTempList, also flushing one or two extra Zdds when they are present.
     */
    void releaseTempsAndList(Long1 mark, Zdd extra, DataList list) throws IOException {
        if (!MemoryGuard.exceedsLimit(mark)) {
            return;
        }
        db.flush();
        if (value != null) {
            value.flushHits();
        }
        if (extra != null) {
            extra.flushHits();
        }
        DataList copy = (DataList) list.clone();
        for (ExprNode child = (ExprNode) copy.getFirst(); child != null; child = (ExprNode) copy.getNext()) {
            if (child.value != null) {
                child.value.flushHits();
            }
        }
        MemoryGuard.collectGarbage(mark);
    }

    void releaseTempsAll(Long1 mark, Zdd extra1, Zdd extra2, DataList list) throws IOException {
        if (!MemoryGuard.exceedsLimit(mark)) {
            return;
        }
        db.flush();
        if (value != null) {
            value.flushHits();
        }
        if (extra1 != null) {
            extra1.flushHits();
        }
        if (extra2 != null) {
            extra2.flushHits();
        }
        DataList copy = (DataList) list.clone();
        for (ExprNode child = (ExprNode) copy.getFirst(); child != null; child = (ExprNode) copy.getNext()) {
            if (child.value != null) {
                child.value.flushHits();
            }
        }
        MemoryGuard.collectGarbage(mark);
    }

    /**
     * Clears value for this node and, recursively, for every descendant.
     */
    void reset() {
        value = null;
        ExprNode child = (ExprNode) children.getFirst();
        while (child != null) {
            child.reset();
            child = (ExprNode) children.getNext();
        }
    }

    void describe(StringBuffer buffer) {
        appendTo(buffer, true);
    }

    /**
     * Rebuilds source-like text for messages and toString. Empty nodes print nothing. A leaf of
     * kind 0 or below prints '$', its type name and then its literal, in quotes when the source
     * ended in a quote, or else rawText; other leaves print their source slice. Compound nodes
     * print their children joined by a separator chosen by kind, closing with '}' or ')' for those
     * opening delimiters.
     */
    void appendTo(StringBuffer buffer, boolean z) {
        if (z) {
            z = false;
        }
        if (kind == -10) {
            return;
        }
        if (children.isEmpty() && kind != -4 && kind != -5) {
            if (kind <= 0) {
                buffer.append('$');
                if (typeName != null) {
                    buffer.append(typeName).append(" ");
                }
                if (end != 0 && (text.charAt(end - 1) == '"' || text.charAt(end - 1) == '\'')) {
                    buffer.append('"');
                    if (literal != null) {
                        buffer.append(literal.toString());
                    }
                    buffer.append('"');
                    if (!Flags.active) {
                        return;
                    }
                }
                if (literal != null) {
                    buffer.append(literal.toString());
                    if (!Flags.active) {
                        return;
                    }
                }
                if (rawText != null) {
                    buffer.append(rawText);
                }
                return;
            }
            buffer.append(text.substring(start, end));
            return;
        }
        String separator;
        // -4 and -5 print '$', the type name, rawText and the opening delimiter; kinds 7, 8 and 9
        // open with their delimiter.
        if (kind == -4 || kind == -5) {
            buffer.append('$');
            if (typeName != null) {
                buffer.append(typeName).append(" ");
            }
            buffer.append(rawText);
            buffer.append(token.delimiter);
            separator = decode("");
        } else if (kind == 8 || kind == 7 || kind == 9) {
            buffer.append(token.delimiter);
            separator = decode("");
        } else if (kind == 24) {
            separator = decode("");
            if (Flags.active) {
                separator = null;
            }
        } else {
            separator = null;
        }
        ExprNode child = (ExprNode) children.getFirst();
        if (child != null) {
            child.appendTo(buffer, z);
        }
        // Between children goes the chosen separator if any, a blank before each non-kind-1 child
        // of kind 6, a blank for kind 12, the operator padded with blanks for kinds 22 and 23
        // under 0x80, and the bare delimiter otherwise.
        while (children.hasNext()) {
            child = (ExprNode) children.getNext();
            char delimiter = token.delimiter;
            if (separator != null) {
                buffer.append(separator);
            } else if (kind == 6) {
                if (child.kind != 1) {
                    buffer.append(" ");
                }
            } else if (kind == 12) {
                buffer.append(" ");
            } else if ((kind == 23 || kind == 22) && (flags & 0x80) != 0) {
                buffer.append(" ").append(delimiter).append(" ");
                if (Flags.active) {
                    buffer.append(delimiter);
                }
            } else {
                buffer.append(delimiter);
            }
            child.appendTo(buffer, z);
        }
        if (token.delimiter == '[') {
            buffer.append("");
            if (!Flags.active) {
                return;
            }
        }
        if (token.delimiter == '{') {
            buffer.append('}');
            if (!Flags.active) {
                return;
            }
        }
        if (token.delimiter == '(') {
            buffer.append(')');
        }
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        appendTo(buffer, true);
        return buffer.toString();
    }

    /**
     * Reads the current range, which can differ from spelling once end has been widened by
     * wrapLast, reduceSingle and similar steps.
     */
    String getSpelling() {
        return text.substring(start, end);
    }

    /**
     * Searches the whole statement text from this node's start, so a match may lie past end.
     */
    int indexOfFrom(String s) {
        return text.indexOf(s, start);
    }

    /**
     * Unmasks a string stored XOR-ed with a repeating five-character key.
     */
    private static String decode(String s) {
        char[] cs = s.toCharArray();
        int length = cs.length;
        for (int i = 0; i < length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 5;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 102;
                    break;
                default:
                    key = 41;
                    break;
            }
            // XOR with the same key undoes itself, so one routine both masks and unmasks.
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs);
    }
}
