/*
 * Turns a group of parsed statements into calls on objects: the statements are parsed and checked,
 * evaluated into Zdd path sets, then replayed against handlers looked up by path. applyPrefixes
 * parses every child of the context node and flags problems with the first one. walkGroups
 * evaluates them all and, only if every evaluation succeeds, moves the first statement's value
 * into context.value and runs processNode on each later statement. Each processNode pass reads
 * context.value as its input paths and replaces it with a fresh buffer, so one statement's output
 * feeds the next. handler, currentName, currentList, values and buffer are set by emitStatement
 * and read by emitChildren and flushArgs.
 */
package sav.session;

import java.io.IOException;
import java.util.Vector;

import sav.outfit.DataList;
import sav.outfit.Lexis;
import sav.outfit.Long1;

class TreeEmitter implements Lexis
{

    public static boolean enabled = true;
    /**
     * Node whose children are the statements; its value carries paths between statements, and it
     * receives failure reports.
     */
    ExprNode context;
    /**
     * Statement list, walked with its own getFirst/getNext cursor.
     */
    DataList nodes;
    int flags;
    /**
     * Object resolved for the statement being emitted; every field write and invocation goes to
     * it.
     */
    ObjectCell handler;
    /**
     * Method name in force while emitChildren builds argument combinations.
     */
    String currentName;
    /**
     * Argument nodes of the current call, walked with a shared cursor that emitChildren advances
     * and rewinds.
     */
    DataList currentList;
    /**
     * Argument strings chosen so far, one per parameter level, pushed and popped as the recursion
     * moves.
     */
    Vector values;
    /**
     * Output of the current processNode pass; it is passed to each write and invoke and becomes
     * the next pass's input.
     */
    Zdd buffer;
    boolean pending;

    TreeEmitter(ExprNode context)
    {
        this.context = context;
        nodes = context.children;
        flags = context.flags;
        flags &= ~ 0x80;
        // Whatever context.flags holds, flags ends as 0x40: for example 0xC5 becomes 0x45 once bit
        // 0x80 is cleared, and 0x45 & 0x80 is 0, so only 0x40 remains.
        flags = flags & 0x80 | 0x40;
    }

    void applyPrefixes()
    {
        boolean bCond = Flags.flag;
        boolean flag = false;
        ExprNode stmt = (ExprNode)nodes.getFirst();
        boolean atHead = !bCond;
        while(true)
        {
            int kind;
            int expected;
            if(atHead)
            {
                if(stmt != null)
                {
                    atHead = false;
                    continue;
                }
                // Once the list is exhausted, only the first statement is inspected again, to
                // decide whether it needs the tag prefix.
                boolean prefixed = false;
                stmt = (ExprNode)nodes.getFirst();
                String s = stmt.spelling;
                kind = stmt.kind;
                expected = 5;
                if(!bCond)
                {
                    label2:
                    {
                        // A kind 5 statement gets the tag prefix. With tag T, a spelling Tx
                        // becomes T x, and a spelling x becomes T x.
                        if(kind == expected)
                        {
                            label3:
                            {
                                if(s.startsWith(ObjectCell.tag))
                                {
                                    s = (new StringBuffer(String.valueOf(s.substring(0, ObjectCell.tag.length())))).append(" ").append(s.substring(ObjectCell.tag.length())).toString();
                                    if(!bCond)
                                        break label3;
                                }
                                s = (new StringBuffer(String.valueOf(ObjectCell.tag))).append(" ").append(s).toString();
                            }
                            prefixed = true;
                            if(!bCond)
                                break label2;
                        }
                        if(stmt.kind == 6)
                        {
                            ExprNode func = (ExprNode)stmt.children.getFirst();
                            // A kind 6 statement is prefixed only when its first child is not kind
                            // 1 and its spelling is a proper prefix of the tag.
                            if(func.kind != 1 && !func.spelling.equals(ObjectCell.tag) && ObjectCell.tag.startsWith(func.spelling))
                            {
                                label4:
                                {
                                    if(s.startsWith(ObjectCell.tag))
                                    {
                                        s = (new StringBuffer(String.valueOf(s.substring(0, ObjectCell.tag.length())))).append(" ").append(s.substring(ObjectCell.tag.length())).toString();
                                        if(!bCond)
                                            break label4;
                                    }
                                    s = (new StringBuffer(String.valueOf(ObjectCell.tag))).append(" ").append(s).toString();
                                }
                                prefixed = true;
                            }
                        }
                    }
                    // A prefixed first statement is reported at its own position, with the
                    // rewritten spelling s in the message.
                    if(prefixed)
                        stmt.reportErrorHere((new StringBuffer(String.valueOf(xorDecode("")))).append(s).append(xorDecode("")).toString());
                    // The context becomes kind -10 when any statement parsed to -10 or when the
                    // first one needed a prefix.
                    if(flag || prefixed)
                        context.kind = -10;
                    return;
                }
            } else
            {
                // With Flags.flag false this branch runs for every statement. Each is parsed with
                // flags, and any that parses to kind -10 sets flag; if it also lacks a token, an
                // error is reported.
                stmt.parseFrom(null, flags);
                kind = stmt.kind;
                expected = -10;
            }
            if(kind == expected)
            {
                if(stmt.token == null)
                    stmt.reportErrorHere(xorDecode(""));
                flag = true;
            }
            stmt = (ExprNode)nodes.getNext();
            atHead = true;
        }
    }

    /**
     * Phase one evaluates every statement and only records failures, so all errors surface before
     * any output; phase two runs only when every evaluation succeeded.
     */
    void walkGroups(Zdd t)
        throws Exception
    {
        boolean bCond = Flags.flag;
        boolean allOk = true;
        ExprNode stmt = (ExprNode)nodes.getFirst();
        stmt.evaluate = true;
        if(!stmt.evaluateWith(null))
            allOk = false;
        ExprNode next = (ExprNode)nodes.getNext();
        boolean atHead = !bCond;
        while(true)
        {
            int kind;
            if(atHead)
            {
                if(next != null)
                {
                    atHead = false;
                    continue;
                }
                kind = allOk ? 1 : 0;
                if(!bCond)
                {
                    if(!allOk)
                        return;
                    // The first statement's paths seed the chain through context.value, and its
                    // own value is cleared once handed over.
                    ExprNode head = (ExprNode)nodes.getFirst();
                    context.value = head.value;
                    head.value = null;
                    ExprNode group = (ExprNode)nodes.getNext();
                    boolean groupHead = !bCond;
                    while(true)
                    {
                        if(groupHead)
                        {
                            if(group == null)
                                return;
                            groupHead = false;
                            continue;
                        }
                        processNode(group);
                        group = (ExprNode)nodes.getNext();
                        groupHead = true;
                    }
                }
            } else
            {
                kind = next.kind;
            }
            label3:
            {
                // A statement of any kind other than 12 is evaluated whole. For kind 12, its first
                // child (the name) and each child of its second child (the body) are evaluated
                // separately.
                if(kind != 12)
                {
                    next.evaluate = true;
                    if(next.evaluateWith(null))
                        break label3;
                    allOk = false;
                    if(!bCond)
                        break label3;
                }
                ExprNode name = (ExprNode)next.children.getFirst();
                name.evaluate = true;
                label4:
                {
                    // A name with no token is given a one-element Zdd holding a fixed string
                    // instead of being evaluated.
                    if(name.token == null)
                    {
                        name.value = new Zdd();
                        name.value.add(xorDecode(""));
                        if(!bCond)
                            break label4;
                    }
                    if(!name.evaluateWith(null))
                        allOk = false;
                }
                ExprNode body = (ExprNode)next.children.getNext();
                ExprNode found = (ExprNode)body.children.getFirst();
                boolean foundHead = !bCond;
                while(true)
                {
                    if(foundHead)
                    {
                        if(found == null)
                            break;
                        foundHead = false;
                    } else
                    {
                        found.evaluate = true;
                        // A body child that fails counts against allOk only when it has a token.
                        if(!found.evaluateWith(null) && found.token != null)
                            allOk = false;
                        found = (ExprNode)body.children.getNext();
                        foundHead = true;
                    }
                }
            }
            next = (ExprNode)nodes.getNext();
            atHead = true;
        }
    }

    /**
     * The previous context.value, either the first statement's paths or the last pass's buffer,
     * becomes this statement's input before a new buffer takes its place.
     */
    void processNode(ExprNode stmt)
        throws Exception
    {
        Zdd markedPaths = context.value;
        buffer = new Zdd();
        context.value = buffer;
        emitBlock(markedPaths, stmt);
    }

    void emitBlock(Zdd markedPaths, ExprNode stmt)
        throws Exception
    {
        boolean bCond = Flags.flag;
        // The usage snapshot is taken once per call, so each compaction check compares against the
        // usage at entry.
        Long1 snapshot = MemoryGuard.snapshotUsage();
        // Each path matched at level 45 is one emission target, visited through matchLevel and
        // then nextMatchLevel until null.
        CompoundName marker = markedPaths.matchLevel(45);
        boolean atHead = !bCond;
        while(true)
        {
            if(atHead)
            {
                if(marker == null)
                    return;
                atHead = false;
                continue;
            }
            markedPaths.peek();
            // A marker with a level 56 beneath it descends one level and recurses, so nested 56
            // levels are handled depth-first; with Flags.flag false only markers without a 56
            // level reach emitStatement.
            if(markedPaths.hasLevel(56))
            {
                markedPaths.pushLevel(56);
                emitBlock(markedPaths, stmt);
                markedPaths.pop();
                if(bCond)
                    emitStatement(marker, stmt);
            } else
            {
                emitStatement(marker, stmt);
            }
            markedPaths.pop();
            // Memory is checked after each marker, so a large path set can be compacted while it
            // is still being walked.
            MemoryGuard.compactIfNeeded(snapshot, markedPaths);
            marker = markedPaths.nextMatchLevel(45);
            atHead = true;
        }
    }

    void emitStatement(CompoundName target, ExprNode stmt)
        throws IOException
    {
        boolean bCond = Flags.flag;
        String label = target.toString();
        try
        {
            // The handler is resolved from the marker's text; a failed lookup is reported and the
            // statement is skipped for this marker only.
            handler = context.stmt.ss.pob.lookupPath(label);
        }
        catch(Exception e)
        {
            context.reportFailure(e.toString());
            return;
        }
        // A statement of any kind other than 12 only writes fields: each leaf path of its value is
        // written into buffer, and a failed write is reported without stopping the remaining
        // fields.
        if(stmt.kind != 12)
        {
            Zdd leafPaths = stmt.value;
            CompoundName field = leafPaths.firstMatch();
            boolean atHead = !bCond;
            while(true)
            {
                if(atHead)
                {
                    if(field == null)
                        return;
                    atHead = false;
                    continue;
                }
                String fieldName = field.toString();
                try
                {
                    handler.writeField(fieldName, buffer);
                }
                catch(Exception e)
                {
                    context.reportFailure((new StringBuffer(String.valueOf(handler))).append(xorDecode("")).append(e.toString()).toString());
                }
                field = leafPaths.nextMatch();
                atHead = true;
            }
        }
        // For kind 12, every method name is combined with every choice of argument per parameter.
        // For example, method m with parameter sets {a1, a2} and {b1} yields m(a1, b1) and m(a2,
        // b1).
        Zdd methodPaths = ((ExprNode)stmt.children.getFirst()).value;
        currentList = ((ExprNode)stmt.children.getNext()).children;
        // The cursor is reset so that getFirst and the recursion in emitChildren start from the
        // first argument node.
        currentList.init();
        CompoundName method = methodPaths.firstMatch();
        boolean atHead = !bCond;
        while(true)
        {
            if(atHead)
            {
                if(method == null)
                    return;
                atHead = false;
                continue;
            }
            currentName = method.toString();
            values = new Vector();
            ExprNode par = (ExprNode)currentList.getFirst();
            if(par != null)
            {
                Zdd leafPaths = par.value;
                CompoundName arg = leafPaths.firstMatch();
                boolean argHead = !bCond;
                while(true)
                {
                    if(argHead)
                    {
                        if(arg == null)
                            break;
                        argHead = false;
                    } else
                    {
                        values.addElement(arg.toString());
                        emitChildren();
                        values.removeAllElements();
                        arg = leafPaths.nextMatch();
                        argHead = true;
                    }
                }
            } else
            {
                // With no parameter nodes, each method is called once with an empty argument
                // array.
                flushArgs();
            }
            method = methodPaths.nextMatch();
            atHead = true;
        }
    }

    /**
     * Recurses once per remaining parameter node and calls flushArgs when none are left. A
     * parameter whose path set is empty produces no call at all for that combination.
     */
    void emitChildren()
        throws IOException
    {
        if(!currentList.hasNext())
        {
            flushArgs();
            return;
        }
        ExprNode par = (ExprNode)currentList.getNext();
        Zdd leafPaths = par.value;
        CompoundName target = leafPaths.firstMatch();
        boolean atHead = !Flags.flag;
        while(true)
        {
            if(atHead)
            {
                if(target == null)
                {
                    // Stepping the cursor back undoes this level's getNext, so the caller's next
                    // alternative reads the same parameter node again.
                    currentList.getBack();
                    return;
                }
                atHead = false;
                continue;
            }
            values.addElement(target.toString());
            emitChildren();
            // Only the last element is removed, restoring the prefix chosen by outer levels before
            // the next alternative is tried.
            values.removeElementAt(values.size() - 1);
            target = leafPaths.nextMatch();
            atHead = true;
        }
    }

    /**
     * Makes one call with the current argument combination. A failure is reported with the
     * handler's text, and emission continues.
     */
    void flushArgs()
    {
        String values[] = new String[this.values.size()];
        values = (String[])this.values.toArray(values);
        try
        {
            // One particular name produced by xorDecode selects a plain invoke; every other name
            // goes through invokeNamed.
            if(currentName.equals(xorDecode("")))
            {
                handler.invoke(values, buffer);
                if(!Flags.flag)
                    return;
            }
            handler.invokeNamed(currentName, values, buffer);
        }
        catch(Exception e)
        {
            context.reportFailure((new StringBuffer(String.valueOf(handler))).append(xorDecode("")).append(e.toString()).toString());
        }
    }

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String xorDecode(String s)
    {
        char buf[] = s.toCharArray();
        int i = 0;
        int len = buf.length;
        do
        {
            if(i >= len)
                break;
            char c = buf[i];
            int mask;
            // The index modulo 5 picks the mask, so index 7 uses the third value, 62. Applying XOR
            // twice restores a character, so the same routine both masks and unmasks.
            switch(i % 5)
            {
            case 0:
                mask = 10;
                break;

            case 1:
                mask = 57;
                break;

            case 2:
                mask = 62;
                break;

            case 3:
                mask = 65;
                break;

            default:
                mask = 83;
                break;
            }
            buf[i] = (char)(c ^ mask);
            i++;
        } while(true);
        return new String(buf);
    }

}
