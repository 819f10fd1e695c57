/*
 * Recursive-descent walk over a bracketed term syntax that reports what it finds through abstract
 * callbacks. parse fills the shared text, length and pos fields, wraps the whole input in a
 * startClass/endClass pair, and returns the position where it stopped. text and the Fielder are
 * cleared afterwards, so callbacks can read them only while parse is running. parseLevel handles
 * either one branch or a bracketed, comma-separated list of branches. parseBranch reads one term
 * and then dispatches on the next operator character.
 */
package sav.outfit;

public abstract class ZParser {

    protected String text;
    protected int length, pos;

    Fielder f;

    public int parse(String txt) {
        return parse(txt, 0);
    }

    public int parse(String txt, int n) {
        text = txt;
        length = txt.length();
        pos = n;

        f = new Fielder(text);

        startClass();

        parseLevel();

        endClass();

        text = null;
        f = null;
        return pos;
    }

    void parseLevel() {
        pos = f.passSpace(pos);
        if (pos == length)
            return;

        char div, sep = text.charAt(pos);
        if ((sep != '[') && (sep != '{') && (sep != '('))
            parseBranch();
        else {
            // closing bracket matching the opening one
            int l;
            if (sep == '[')
                l = ']';
            else if (sep == '{')
                l = '}';
            else
                l = ')';
            // Each pass steps over the opening bracket or a comma before parsing a branch, so [a,
            // b] gives two parseBranch calls.
            do {
                pos++;
                parseBranch();
                pos = f.passSpace(pos);
                if (pos == length)
                    return;
                div = text.charAt(pos);
            }
            while (div == ',');

            // The closer is consumed only if it matches the opener; any other character stays at
            // pos for the caller.
            if (div == l)
                pos++;
        }
    }

    void startMultiplication() {
    }

    void endMultiplication() {
    }

    void parseBranch() {
        pos = f.passSpace(pos);
        // passTerm gives the end of the term starting at pos; when nothing is read, element is not
        // called.
        int l = Fielder.passTerm(text, pos);
        if (l > pos) {
            String value = text.substring(pos, l);
            pos = l;
            element(value);
        }
        pos = f.passSpace(pos);
        if (pos == length) {
            object();
            return;
        }

        while (pos < length) {
            char operator = text.charAt(pos);

            if (operator == '(') {
                startRelation();

                // A parenthesis is handed to a VainParser at its own position, and parsing resumes
                // wherever that parser stopped.
                VainParser parserVain = new VainParser();
                pos = parserVain.parse(text, pos);

                endRelation();
            } else if (operator == ':') {
                // A colon opens a nested class scope around the following level and ends this
                // branch.
                startClass();

                pos++;
                parseLevel();

                endClass();
                break;
            } else if ((operator == ',') || (operator == ']') || (operator == '}') || (operator == ')') || (operator == ';')) {
                // A delimiter or closer ends the branch without being consumed, leaving it for the
                // list loop in parseLevel.
                object();
                break;
            } else {
                // Any other character is treated as an operator joining this term to the level
                // after it; both multiplication hooks do nothing unless a subclass overrides them.
                startMultiplication();

                pos++;
                parseLevel();

                endMultiplication();
            }

            pos = f.passSpace(pos);
        }

        if (DataList.ready)
            Fielder.skipFlag = !Fielder.skipFlag;
    }

    protected abstract void startClass();

    protected abstract void endClass();

    protected abstract void startRelation();

    protected abstract void endRelation();

    protected abstract void element(String value);

    protected abstract void object();

}
