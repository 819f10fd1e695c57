/*
 * Matches a source Flags tree against a target tree and grows the source with children that mirror
 * the target branches that match. All of this happens inside the constructor. It stores the
 * bounds, takes the source's store for every new node, links source to target and calls
 * matchDispatch, whose result lands in matched. matchDispatch sends an empty source to
 * matchAdvance and a non-empty one to matchComplex. Both walk the target's children with a
 * NodeWalker, build or reuse a source child under each child's label, recurse, and drop new
 * children whose match fails. When a target node passes its range check after its children run
 * out, the source node is marked.
 */
package sav.session;

import java.io.IOException;

class RuleMatcher
{

    /**
     * Lower length bound, passed to each NodeWalker and, together with limit and maxLen, to every
     * inRange check.
     */
    int minLen;
    int maxLen;
    Flags source;
    Flags target;
    int limit;
    /**
     * Result of the whole match, set once by run; true when some kept child or marking reported
     * progress.
     */
    boolean matched;
    /**
     * Store that backs every Flags node created during matching, taken from the source root.
     */
    PageStore context;
    /**
     * When set, target children labelled 56 are skipped wherever the target node already passes
     * its range check, and matchComplex removes a source child 56 after marking.
     */
    boolean lazy;

    /**
     * Matching runs eagerly here, so callers can read matched straight after construction; this
     * form leaves lazy off.
     */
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

    /**
     * Same as the other constructor, except that lazy is taken from the argument before run
     * starts.
     */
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
        // An empty target never matches. The count of la is taken but not used, and la goes to
        // matchAdvance without the emptiness test that matchDispatch applies.
        if(lb.count() == 0)
            return false;
        la.count();
        return matchAdvance(la, lb);
    }

    boolean matchDispatch(Flags la, Flags lb) throws IOException
    {
        // An empty target fails at once; otherwise the source's own emptiness picks the plain or
        // the level- and height-aligning matcher.
        if(lb.count() == 0)
            return false;
        if(la.count() == 0)
            return matchAdvance(la, lb);
        else
            return matchComplex(la, lb);
    }

    boolean matchAdvance(Flags la, Flags lb) throws IOException
    {
        boolean bCond = Flags.flag;
        // When the target has exactly one child and its lastKey equals the source's firstKey, that
        // target level is stepped over and matching continues in that child with the same source
        // node.
        if(lb.childCount == 1 && lb.lastKey == la.firstKey)
            return matchSeq(la, lb.child(la.firstKey));
        NodeWalker tree = new NodeWalker(lb, minLen);
        tree.left = la;
        boolean advanced = false;
        boolean atHead = !bCond;
        // With Flags.flag false the loop starts at the head: each pass pulls the next target
        // child, and when the walker runs dry the range check decides whether la is marked before
        // the accumulated progress is returned.
        while(true)
        {
            if(atHead)
            {
                boolean remaining = tree.hasNext();
                while(!remaining)
                {
                    remaining = lb.inRange(minLen, limit, maxLen);
                    if(!bCond)
                    {
                        if(remaining)
                            advanced |= la.mark();
                        return advanced;
                    }
                }
                atHead = false;
                continue;
            }
            Flags next = tree.nextNode();
            // In lazy mode a label 56 child is not explored when the target node already satisfies
            // the range check.
            if(lazy && next.label == 56 && lb.inRange(minLen, limit, maxLen))
            {
                atHead = true;
                continue;
            }
            // A fresh source child takes the target child's label as its key and is kept only if
            // matchSeq succeeds; otherwise it is removed, so failed branches add nothing to la.
            Flags child = new Flags(context, la.firstKey);
            la.putChild(next.label, child);
            if(matchSeq(child, next))
            {
                advanced = true;
                if(!bCond)
                {
                    atHead = true;
                    continue;
                }
            }
            la.removeChild(next.label);
            atHead = true;
        }
    }

    boolean matchComplex(Flags la, Flags lb) throws IOException
    {
        boolean bCond = Flags.flag;
        if(lb.childCount == 1 && lb.lastKey == la.firstKey)
            return matchDispatch(la, lb.child(la.firstKey));
        levels:
        {
            // Levels are aligned first. A shallower source is shrunk at its firstKey; a deeper
            // source descends into its child under the target's firstKey, creating it if absent,
            // and the target is matched against that child instead.
            if(la.level < lb.level)
            {
                la.shrink(la.firstKey);
                if(!bCond)
                    break levels;
            }
            if(la.level > lb.level)
            {
                Flags rest = la.child(lb.firstKey);
                if(rest == null)
                {
                    rest = new Flags(context, la.firstKey);
                    la.putChild(lb.firstKey, rest);
                }
                return matchDispatch(rest, lb);
            }
        }
        heights:
        {
            // Heights are reconciled only for source nodes labelled 37. For example, heights 2
            // against 5 grow la by 3, while 5 against 3 split off 2 and match the split-off part
            // against lb.
            if(la.label == 37)
            {
                int laHeight = la.height();
                int lbHeight = lb.height();
                if(laHeight < lbHeight)
                {
                    la.grow(lbHeight - laHeight);
                    if(!bCond)
                        break heights;
                }
                if(laHeight > lbHeight)
                {
                    Flags extra = la.split(laHeight - lbHeight);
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
                boolean remaining = tree.hasNext();
                while(!remaining)
                {
                    remaining = lb.inRange(minLen, limit, maxLen);
                    if(!bCond)
                    {
                        if(remaining)
                        {
                            advanced |= la.mark();
                            // After marking in lazy mode, a source child under label 56 is removed
                            // and that removal counts as progress.
                            if(lazy && la.hasChild(56))
                                advanced |= la.removeChild(56);
                        }
                        return advanced;
                    }
                }
                atHead = false;
                continue;
            }
            Flags next = tree.nextNode();
            if(lazy && next.label == 56 && lb.inRange(minLen, limit, maxLen))
            {
                atHead = true;
                continue;
            }
            // An existing source child is matched again through matchDispatch and its progress
            // accumulated. A missing one is built and tested as in matchAdvance, and with
            // Flags.flag false a newly built child never reaches matchDispatch.
            Flags child = la.child(next.label);
            if(child == null)
            {
                child = new Flags(context, la.firstKey);
                la.putChild(next.label, child);
                if(matchSeq(child, next))
                {
                    advanced = true;
                    if(!bCond)
                    {
                        atHead = true;
                        continue;
                    }
                }
                la.removeChild(next.label);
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
