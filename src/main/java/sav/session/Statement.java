/*
 * Holds one statement of a script text, from a start position up to the next field boundary found
 * by Fielder or the end of the text, and builds an ExprNode tree for it by recursive descent.
 * analyse reads the first operand and operator, then calls parse until a ';' delimiter closes the
 * statement. parse recurses while the following operator binds tighter, then folds the operands
 * together through concat. Error objects are created against this statement while parsing, and
 * execute evaluates the tree. errList is reset by analyse and failList by execute, and errors(),
 * failures() and warnings() read both back as arrays.
 */
package sav.session;

import java.io.File;

import sav.outfit.DataList;
import sav.outfit.Fielder;
import sav.outfit.Lexis;

/**
 * Statement is a single expression until ";" or string end.
 */
public class Statement implements Lexis {

    /**
     *  Контекст исполнения.
     */
    Session ss;
    /** Родительская цепочка операторов.
     */
    Statement root;
    /** Зоильское выражение, от begin до end.
     */
    String text;
    /**
     * begin and end bound the statement within text, and pos is the position it was built from;
     * expressBegin and expressEnd narrow this to the parsed expression once one exists.
     */
    int begin, end, pos;

    /** Кэш для rightExpression().
     */
    String rightExpress;

    /** Находится рекурсивным спуском.
     */
    ExprNode expression;

    /** Текущий операнд разбора.
     */
    ExprNode express;
    /**
     * Operator token read after express; a ';' delimiter ends the statement, and the loops in
     * analyse and parse compare its kind with the current operator's.
     */
    Token copula;

    /** Номер строки.
     */
    int iLine;

    String sNewBase;

    /**
     * Set only by the constructors that take source and data positions; fData and pData are
     * returned by getFData and getPData.
     */
    int pSource;
    File fData;
    int pData;

    /** Список Ошибок и Нарушений.
     */
    DataList errList = new DataList();
    /**
     * Replaced with a new list at each execute, while errList is replaced at each analyse, so
     * warnings() combines the errors of the latest parse with the failures of the latest run.
     */
    DataList failList = new DataList();

    ReportWriter proc;
    /**
     * When set, analyse rejects the statement unless the session's scr_modify flag is on, marking
     * it kind -10 so that isEmpty is true and execute does nothing.
     */
    boolean modify;
    Script scr;

    /**
     * Starts the statement at position 0 of text.
     */
    Statement(String text) {
        this(text, 0);
    }

    Statement(int line, String text, int pos) {
        this(text, pos);
        setLineNumber(line);
    }

    /**
     * end is the position Fielder reports for the next field after begin, or the text length when
     * there is none; for example, with no further field in a 12-character text read from 0, the
     * statement spans 0 to 12.
     */
    Statement(String text, int pos) {
        this.text = text;
        this.pos = pos;

        begin = pos;
        Fielder fielder = new Fielder(text, begin);
        if (fielder.hasNext()) {
            end = fielder.nextPos();
        } else {
            end = text.length();
        }
    }

    /**
     * A non-null root makes analyse leave session.curStm untouched, so only the top-level
     * statement is recorded as current.
     */
    Statement(
        Statement root, int pSource, File fData, int pData, int line, String text, int pos) {
        this(pSource, fData, pData, text, pos);
        this.root = root;
        setLineNumber(line);
    }

    /**
     * Computes the span the same way as the text-only constructor and also records the source and
     * data positions.
     */
    Statement(int pSource, File fData, int pData, String text, int pos) {
        this.text = text;
        this.pos = pos;

        this.fData = fData;
        this.pData = pData;
        this.pSource = pSource;

        begin = pos;
        Fielder fielder = new Fielder(text, begin);
        if (fielder.hasNext()) {
            end = fielder.nextPos();
        } else {
            end = text.length();
        }
    }

    /** Synthax analyzer and parser.
     */
    void analyse(Session session) {
        analyse(session, null, 128);
    }

    /**
     * Clears the previous parse results, so the statement can be analysed again, for example for
     * another session; isAnalyzed compares ss to decide whether that is needed.
     */
    void analyse(Session session, ExprNode expr, int level) {

        this.ss = session;
        if (root == null) {
            session.curStm = this;
        }

        expression = null;
        rightExpress = null;
        errList = new DataList();
        express = new ExprNode(this);
        copula = new Token(this);

        // A leading operand of kind 1 to 5 that is not followed by a kind-6 operator is wrapped in
        // a node with a synthetic kind-6 token, with a blank delimiter, placed at the operand's
        // end.
        if (express.kind <= 5 && express.kind >= 1 && copula.kind != 6) {
            express =
                new ExprNode(this,
                    new Token(text, express.end, 6, ' '),
                    express);
        }

        // Each pass consumes one operator and its right side through parse, which leaves the next
        // operator in copula; the loop ends only at a ';' delimiter.
        while (true) {
            if (copula.delimiter == ';') {
                expression = express;
                expression.parseFrom(expr, level);
                if (this.modify && !session.scr_modify) {
                    expression.reportErrorHere(decode(""));
                    expression.kind = -10;
                }

                // Only a top-level statement clears the session's current statement, which matches
                // the assignment made at the start.
                if (root == null) {
                    session.curStm = null;
                }
                return;
            }

            // A kind-25 token in this position is reported at its start and then skipped by
            // reading a fresh token, so parsing continues after it.
            if (copula.kind == 25) {
                new Error(this, copula.start,
                    decode("")
                        + copula.delimiter
                        + decode("")
                );
                copula = new Token(this);
                continue;
            }
            parse(express, copula);
        }
    }

    /**
     * Arithmetic expression parser.
     */
    void parse(ExprNode left, Token opr) {

        // Reads the right operand and the operator after it into the shared fields, which is why
        // the caller's left node and operator are passed in as parameters.
        express = new ExprNode(this);
        copula = new Token(this);

        // Applies the same kind-6 wrapping as analyse, but only when neither the current operator
        // nor the next one is of kind 6.
        if (express.kind <= 5 && express.kind >= 1
            && opr.kind != 6 && copula.kind != 6) {
                express = new ExprNode(this,
                    new Token(text, express.end, 6, ' '),
                    express);
        }
        // Two kind-16 operators in a row are reported unless either side is already marked -10,
        // and the second one is rewritten as kind 15 with the delimiter ':'.
        if (copula.kind == 16 && copula.kind == opr.kind
                && left.kind != -10 && express.kind != -10) {
            new Error(this, copula.start, decode(""));
            copula.kind = 15;
            copula.delimiter = ':';
        }
        switch (opr.kind) {
        case 7:
        case 8:
        case 9:
            // read operands up to the closing bracket or the end of statement
            while (copula.kind < 25) {
                parse(express, copula);
            }
            // If the statement ends before the closing delimiter, the error is reported at the
            // opening token and end is pulled back to the ';'.
            if (copula.delimiter == ';') {
                new Error(this, opr.start,
                    decode("")
                         + opr.delimiter
                         + decode(""));
                end = copula.start;
            } else if ((char) (opr.delimiter + 2) != copula.delimiter
                && (char) (opr.delimiter + 1) != copula.delimiter) {
                // Otherwise the closer must be one or two code points above the opener: '(' (40)
                // matches ')' (41), and '[' (91) matches ']' (93).
                new Error(this, copula.start,
                    decode("")
                        + copula.delimiter
                        + decode(""));
            }
            // Contents of a kind below 24 are placed under a synthetic ',' token of kind 24 before
            // being attached to the bracket node.
            if (express.kind < 24) {
                express =
                    new ExprNode(this,
                        new Token(text, express.end, 24, ','),
                        express);
            }
            express = new ExprNode(this, left, opr, express);

            // Extends the node by one character to cover the closing delimiter, which is not there
            // when ';' cut the group short.
            if (copula.delimiter != ';') {
                express.end++;
            }

            // Reads the operator after the closer for the caller's loop to inspect.
            copula = new Token(this);
            return;
        default:
            // the following operator binds tighter: parse it first
            while (opr.kind > copula.kind) {
                parse(express, copula);
            }
            // With opr of kind 12 followed by an operator of kind 10, the loop first folds the
            // kind-10 operator into express, and concat then joins left with the result; a
            // following operator of equal or higher kind returns control to the caller.
            express = concat(left, opr, express);
            return;
        }

    }

    /** Соединить два зависимых узла дерева выражения,
     *  остальные подключить
     */
    ExprNode concat(ExprNode left, Token opr, ExprNode expr) {

        // Chains of one operator stay flat: a left node already of opr's kind gains another child,
        // so x op y op z becomes one node with three operands.
        if (left.kind == opr.kind) {
            left.appendChild(opr, expr);
            return left;
        } else if (opr.kind == expr.kind) {
            // move to the first child before retyping it
            expr.children.getFirst();
            expr.children.setType(opr.delimiter);
            // Inserting left as the first child keeps the operands in source order.
            expr.insertFirst(left);
            return expr;
        } else {
            return new ExprNode(this, left, opr, expr);
        }
    }

    /**
     * True only when a parse tree exists and was built for this same session.
     */
    boolean isAnalyzed(Session session) {
        if (expression != null && ss == session) {
            return true;
        }
        return false;
    }

    void execute(Session session) throws ZException, java.io.IOException {

        // Statements with no tree, or marked -10, return without touching failList or curStm.
        if (isEmpty()) {
            return;
        }

        failList = new DataList();
        session.curStm = this;

        Runtime.getRuntime().gc();

        ZException zex = null;
        // On a ZException, the session's dbh, vh and spec are synced, reset and reinitialised
        // before the exception is rethrown, and curStm then stays set to this statement.
        try {
            expression.evaluate();
        } catch (ZException z) {
            zex = z;
            session.dbh.syncAll();
            session.vh.resetAll();
            session.spec.init();
        }
        if (zex != null) {
            throw zex;
        }
        session.curStm = null;
    }

    public boolean isEmpty() {
        if (expression == null || expression.kind == -10) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * When the statement is unparsed, both ends fall back to begin, so express() returns an empty
     * string.
     */
    public int expressBegin() {
        if (expression == null) {
            return begin;
        }
        return expression.start;
    }
    public int expressEnd() {
        if (expression == null) {
            return begin;
        }
        return expression.end;
    }
    /**
     *  Оригинал, выражение
     */
    public String express() {
        return text.substring(expressBegin(), expressEnd());
    }

    public int begin() {
        return begin;
    }

    public int end() {
        return end;
    }

    public String toString() {
        return text.substring(begin(), end());
    }
    String getText() {
        return text;
    }

    /**
     * Needs a completed analyse, because expression is dereferenced directly; the same applies to
     * hasCopula.
     */
    int kind() {
        return expression.kind;
    }

    boolean hasCopula() {
        if (expression.token != null) {
            return true;
        }
        return false;
    }

    void setLineNumber(int num) {
        iLine = num;
    }
    public int getLineNumber() {
        return iLine;
    }
    File getFData() {
        return fData;
    }
    int getPData() {
        return pData;
    }


    /**
     *  Исходное обратное распознавание, правая часть
     */
    public String rightExpression() {
        // The describe output is cached until the next analyse sets rightExpress back to null.
        if (rightExpress != null) {
            return rightExpress;
        }
        if (expression == null) {
            return "";
        }

        StringBuffer buf = new StringBuffer();
        expression.describe(buf);
        rightExpress = buf.toString();
        return rightExpress;
    }

    /**
     * Были ошибки или нарушения.
     */
    public boolean hasWarnings() {
        if (!hasErrors() && !hasFailures()) {
            return false;
        }
        return true;
    }
    /**
     * Ошибки.
     */
    public boolean hasErrors() {
        return !errList.isEmpty();
    }
    /**
     * Нарушения.
     */
    public boolean hasFailures() {
        return !failList.isEmpty();
    }

    /**
     * Возвр. список ошибок и нарушений.
     */
    public Warning[] warnings() {

        // The array is sized from both list counts, and errors are placed before failures.
        Warning[] warnArr = new Warning[countWarnings()];

        int wp = 0;
        Error[] errArr = errors();
        for (int i = 0, n = errArr.length; i < n; i++) {
            warnArr[wp++] = errArr[i];
        }
        Failure[] failArr = failures();
        for (int i = 0, n = failArr.length; i < n; i++) {
            warnArr[wp++] = failArr[i];
        }

        return warnArr;
    }
    /**
     * Ошибки.
     */
    public Error[] errors() {

        int nerr = errList.size();
        Error[] arr = new Error[nerr];
        // Walks the DataList cursor from getFirst through getNext, with one call per counted
        // element.
        Error list = (Error) errList.getFirst();
        for (int i = 0; i < nerr; i++) {
            arr[i] = list;
            list = (Error) errList.getNext();
        }

        return arr;
    }
    /**
     * Нарушения.
     */
    public Failure[] failures() {

        int nfail = failList.size();
        Failure[] arr = new Failure[nfail];
        Failure list = (Failure) failList.getFirst();
        for (int i = 0; i < nfail; i++) {
            arr[i] = list;
            list = (Failure) failList.getNext();
        }

        return arr;
    }

    int countWarnings() {
        return countErrors() + countFailures();
    }
    int countErrors() {
        return errList.size();
    }
    int countFailures() {
        return failList.size();
    }

    /**
     * Восстанавливает закодированную строку.
     */
    private static String decode(String s) {
        // XORs each character with one of five keys chosen by its index modulo 5, so applying it
        // twice restores the input.
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
            case 0: key = 4; break;
            case 1: key = 84; break;
            case 2: key = 59; break;
            case 3: key = 17; break;
            default: key = 91; break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs);
    }
}
