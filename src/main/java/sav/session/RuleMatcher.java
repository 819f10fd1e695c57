package sav.session;

import java.io.IOException;

class RuleMatcher
{

    int minLen;
    int maxLen;
    Flags source;
    Flags target;
    int limit;
    boolean matched;
    PageStore context;
    boolean lazy;

    RuleMatcher(Flags source, Flags target, int minLen, int maxLen, int limit) throws IOException
    {
        lazy = false;
        this.source = source;
        this.target = target;
        this.minLen = minLen;
        this.maxLen = maxLen;
        this.limit = limit;
        context = source.store;
        run();
    }

    RuleMatcher(Flags source, Flags target, int minLen, int maxLen, int limit, boolean lazy) throws IOException
    {
        this.lazy = false;
        this.source = source;
        this.target = target;
        this.minLen = minLen;
        this.maxLen = maxLen;
        this.limit = limit;
        this.lazy = lazy;
        context = source.store;
        run();
    }

    void run() throws IOException
    {
        source.link(target);
        matched = matchDispatch(source, target);
    }

    boolean matchSeq(Flags la, Flags lb) throws IOException
    {
        if(lb.countRefs() == 0)
            return false;
        la.countRefs();
        return matchAdvance(la, lb);
    }

    boolean matchDispatch(Flags la, Flags lb) throws IOException
    {
        if(lb.countRefs() == 0)
            return false;
        if(la.countRefs() == 0)
            return matchAdvance(la, lb);
        else
            return matchComplex(la, lb);
    }

    boolean matchAdvance(Flags la, Flags lb) throws IOException
    {
        boolean bCond = Flags.flag;
        if(lb.arity == 1 && lb.head == la.index)
            return matchSeq(la, lb.childAt(la.index));
        NodeWalker tree = new NodeWalker(lb, minLen);
        tree.left = la;
        boolean advanced = false;
        boolean atHead = !bCond;
        while(true)
        {
            if(atHead)
            {
                boolean remaining = tree.run();
                while(!remaining)
                {
                    remaining = lb.advance(minLen, limit, maxLen);
                    if(!bCond)
                    {
                        if(remaining)
                            advanced |= la.commit();
                        return advanced;
                    }
                }
                atHead = false;
                continue;
            }
            Flags next = tree.nextNode();
            if(lazy && next.symbol == 56 && lb.advance(minLen, limit, maxLen))
            {
                atHead = true;
                continue;
            }
            Flags child = new Flags(context, la.index);
            la.setChild(next.symbol, child);
            if(matchSeq(child, next))
            {
                advanced = true;
                if(!bCond)
                {
                    atHead = true;
                    continue;
                }
            }
            la.unbind(next.symbol);
            atHead = true;
        }
    }

    boolean matchComplex(Flags la, Flags lb) throws IOException
    {
        boolean bCond = Flags.flag;
        if(lb.arity == 1 && lb.head == la.index)
            return matchDispatch(la, lb.childAt(la.index));
        label1:
        {
            if(la.depth < lb.depth)
            {
                la.shrink(la.index);
                if(!bCond)
                    break label1;
            }
            if(la.depth > lb.depth)
            {
                Flags rest = la.childAt(lb.index);
                if(rest == null)
                {
                    rest = new Flags(context, la.index);
                    la.setChild(lb.index, rest);
                }
                return matchDispatch(rest, lb);
            }
        }
        label2:
        {
            if(la.symbol == 37)
            {
                int la_width = la.width();
                int lb_width = lb.width();
                if(la_width < lb_width)
                {
                    la.grow(lb_width - la_width);
                    if(!bCond)
                        break label2;
                }
                if(la_width > lb_width)
                {
                    Flags extra = la.split(la_width - lb_width);
                    return matchDispatch(extra, lb);
                }
            }
        }
        NodeWalker tree = new NodeWalker(lb, minLen);
        tree.left = la;
        boolean advanced = false;
        boolean atHead = !bCond;
        while(true)
        {
            if(atHead)
            {
                boolean remaining = tree.run();
                while(!remaining)
                {
                    remaining = lb.advance(minLen, limit, maxLen);
                    if(!bCond)
                    {
                        if(remaining)
                        {
                            advanced |= la.commit();
                            if(lazy && la.has(56))
                                advanced |= la.remove(56);
                        }
                        return advanced;
                    }
                }
                atHead = false;
                continue;
            }
            Flags next = tree.nextNode();
            if(lazy && next.symbol == 56 && lb.advance(minLen, limit, maxLen))
            {
                atHead = true;
                continue;
            }
            Flags child = la.childAt(next.symbol);
            if(child == null)
            {
                child = new Flags(context, la.index);
                la.setChild(next.symbol, child);
                if(matchSeq(child, next))
                {
                    advanced = true;
                    if(!bCond)
                    {
                        atHead = true;
                        continue;
                    }
                }
                la.unbind(next.symbol);
                if(!bCond)
                {
                    atHead = true;
                    continue;
                }
            }
            advanced |= matchDispatch(child, next);
            atHead = true;
        }
    }
}
