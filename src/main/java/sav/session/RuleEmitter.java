/*
 * Compiles a parsed search pattern, a list of ExprNode parts, into lookups against the shared
 * context.buffer Zdd and gathers the matching names into a result Zdd. The constructor runs
 * analyze, which fixes hasHead, bare, combinator, state and text from the parts; render then picks
 * renderDirect, renderSpaced or renderCombined from those flags, while renderWith instead builds a
 * name from the parts through renderPlain or renderChildOf. The render methods walk the roots of
 * target at level 56, or the unrooted buffer when target is null or PN.aNull, and pass candidates
 * to emitPrefixed, emitPair or emitPairRoot, most of which filter them through emitScoped.
 * emitScoped tests each candidate label against the parts in order, and the mode set just before
 * decides between its positional walk and the word test in matchesText. context.buffer is shared
 * mutable state: each step changes, pushes or sets its head and must reset, pop or resetHead
 * before the next candidate.
 */
package sav.session;

import java.io.IOException;
import java.util.Vector;

import sav.outfit.DataList;
import sav.outfit.Lexis;
import sav.outfit.Long1;

class RuleEmitter implements Lexis {

  static boolean verbose = false;
  /**
   * Length bound for index keys: emitRootOf cuts a key's inner text to this many characters, and
   * buildHead treats a quoted key shorter than maxLength + 2, which is 10, as short enough to
   * expand one match at a time.
   */
  static int maxLength = 8;

  /*
   * Search modes
   */
  static int MODE_DEFAULT = 0;
  /**
   * Each renderer stores one of these in mode before emitting; emitScoped only tells
   * MODE_DESCENDANT, which sends labels to matchesText, apart from the others, which use the
   * part-by-part walk.
   */
  static int MODE_CHILD = 1;
  static int MODE_DESCENDANT = 2;
  static int MODE_SIBLING = 3;
  /*
   * "parts" is the ExprNode list
   */
  Zdd target;
  DataList parts;
  /**
   * When set and target is null, the renderers return their result directly instead of passing it
   * through wrapCopy or joinTrees. Both the ExprNode constructor and create assign it from
   * evaluate after analyze has run.
   */
  boolean complete;
  /**
   * Set by render and renderWith; every method that touches context.buffer depends on it having
   * been stored first.
   */
  ExpressionEditor context;
  /**
   * Fixed by analyze from the first part reaching its selection step: 2, 3 or 4 copy that part's
   * kind, -1 marks a variable literal and 1 covers anything else. emitQuote and emitScoped read it
   * as the quoting style of the pattern.
   */
  int combinator;
  /**
   * True once analyze sees a part with no literal whose kind is not 1; renderScoped and emitPair
   * then resolve names through a buffer lookup instead of using the joined name directly.
   */
  boolean bare;
  /**
   * True when some part has no literal and kind 1; renderers then iterate the matches of the
   * joined name as candidate heads.
   */
  boolean hasHead;
  /**
   * Kind of the first part analyze records; render sends state 2 to renderDirect, and emitScoped
   * starts its quote state from it, where 5 changes how quoted terms are matched.
   */
  int state;
  /**
   * Text of the first part's literal, or null; the emit methods apply a quote style only when it
   * is set and combinator is above 1.
   */
  String text;
  // search mode
  int mode;

  /**
   * Builds an emitter over the node's children, then overwrites complete, whatever analyze left in
   * it, with the node's own evaluate flag.
   */
  RuleEmitter(Zdd target, ExprNode info)
  {
    this(target, info.children);
    complete = info.evaluate;
  }

  /**
   * Stores the parts and classifies them at once, so every field analyze sets is ready before any
   * render call.
   */
  RuleEmitter(Zdd target, DataList parts)
  {
    this.target = target;
    this.parts = parts;
    analyze();
  }

  /**
   * Makes one pass over parts. For example, a literal-less kind-1 part followed by a kind-3
   * literal gives hasHead true, combinator 3 and state 3, since the state test below passes
   * whenever combinator is not 4.
   */
  void analyze()
  {
    boolean _f = Flags.active;
    ExprNode ex = (ExprNode) parts.getFirst();
    int check;
    if (ex.literal != null)
    {
      text = ex.literal.toString();
      // check 1 makes the loop test ex for null before reading it; with Flags.active set it starts
      // at 0 and enters the body directly.
      check = _f ? 0 : 1;
    }
    else
      check = 1;

    while (true)
    {
    scan:
      {
        int value;
        if (check != 0)
        {
          if (ex != null)
          {
            check = 0;
            continue;
          }
          // Parts are exhausted: complete is cleared if the pattern held a head or a bare part.
          value = hasHead ? 1 : 0;
          if (!_f)
          {
            if (value != 0 || bare)
              complete = false;
            return;
          }
        }
        else
        {
          if (ex.literal == null)
          {
            // A literal-less kind-1 part only marks the head and skips the combinator and state
            // steps for that part.
            if (ex.kind == 1)
            {
              hasHead = true;
              if (!_f)
                break scan;
            }
            // Any other literal-less part marks the pattern bare and still reaches the combinator
            // step.
            bare = true;
          }
          value = combinator;
        }
      pick:
        {
          // combinator is chosen once, by the first part arriving here while it is still 0; later
          // parts leave it unchanged.
          if (value == 0)
          {
            if (ex.kind == 2)
            {
              combinator = 2;
              if (!_f)
                break pick;
            }
            if (ex.kind == 3)
            {
              combinator = 3;
              if (!_f)
                break pick;
            }
            if (ex.kind == 4)
            {
              combinator = 4;
              if (!_f)
                break pick;
            }
            // -1 flags a variable literal; renderCombined tests for a negative combinator when
            // deciding whether to bypass its root loop.
            if (ex.literal != null && ex.literal.isVariable())
            {
              combinator = -1;
              if (_f)
                combinator = 1;
            }
            else
            {
              combinator = 1;
            }
          }
        }
        // state keeps the kind of the first part that passes this test; with a head and combinator
        // 4 the outcome also depends on the literal's text.
        if (state == 0 && (!hasHead || combinator != 4 || ex.literal.toString().equals(xorTransform(""))))
          state = ex.kind;
      }
      ex = (ExprNode) parts.getNext();
      check = 1;
    }
  }
  /*
   * Static Methods
   */
   /**
    * Returns an emitter for "info" alone, or null
    * if "info" is not simple enough for that.
    */
  static RuleEmitter create(Zdd target, ExprNode info)
  {
    // Only a lone kind-3 or kind-4 literal with at least two inner runs qualifies; any other node
    // gives null and no emitter is built.
    if (isSimple(info) == false)
      return null;

    // A one-element list lets the regular constructor run analyze on the single node.
    DataList parts = new DataList();
    parts.add(info);
    RuleEmitter emitter = new RuleEmitter(target, parts);
    emitter.complete = info.evaluate;
    return emitter;
  }

  /**
   * Counts alternating runs in a quoted literal's inner text, from index 1 up to the closing
   * character, and succeeds at the second run. Separators are controls, space and ASCII
   * punctuation; word characters are ASCII letters, digits and anything above 126. For "'a-b'"
   * limit is 4: the word run a makes count 1 and the separator - makes count 2, giving true, while
   * "'abc'" has one run, reaches limit and gives false.
   */
  static boolean isSimple(ExprNode info)
  {
    boolean _f = Flags.active;
    // Kinds other than 3 and 4 fail before the literal is read.
    if (info.kind != 3 && info.kind != 4)
      return false;

    String value = info.literal.toString();
    // limit is the index of the last character, taken as the closing quote; a literal of three
    // characters or fewer has at most one inner character and fails here.
    int limit = value.length() - 1;
    if (limit <= 2)
      return false;

    int count = 0;
    int start = 1;
    int check = _f ? 0 : 1;
  outer:
    while (true)
    {
      int from;
      if (check != 0)
      {
        if (start < limit)
        {
          check = 0;
          continue;
        }
        // The whole inner text was consumed with fewer than two runs, so the method returns false.
        from = 0;
        if (!_f)
          return from != 0;
      }
      else
        from = start;
      int pos = from;
      int scan = _f ? 0 : 1;
      while (true)
      {
        int ch = 0;
        int stop;
        if (scan != 0)
        {
          if (pos < limit)
          {
            scan = 0;
            continue;
          }
          stop = 1;
        }
        else
        {
          ch = value.charAt(pos);
          stop = 0;
        }
        while (true)
        {
          if (stop != 0)
          {
            ch = pos;
            if (!_f)
            {
              // a run of separators counts as one part
              if (ch > start && ++count > 1)
                return true;
              int wordStart = pos;
              int scanWord = _f ? 0 : 1;
              while (true)
              {
                int wordCh = 0;
                int stopWord;
                if (scanWord != 0)
                {
                  if (pos < limit)
                  {
                    scanWord = 0;
                    continue;
                  }
                  stopWord = 1;
                }
                else
                {
                  wordCh = value.charAt(pos);
                  stopWord = 0;
                }
                while (true)
                {
                  if (stopWord != 0)
                  {
                    wordCh = pos;
                    if (!_f)
                    {
                      // so does a run of word characters
                      if (wordCh > wordStart && ++count > 1)
                        return true;
                      start = pos;
                      check = 1;
                      continue outer;
                    }
                    stopWord = 0;
                    continue;
                  }
                  int code = wordCh;
                  if (code >= 48 && (code <= 57 || code >= 65) && (code <= 90 || code >= 97)
                        && (code <= 122 || code > 126))
                  {
                    pos++;
                    scanWord = 1;
                    break;
                  }
                  stopWord = 1;
                }
              }
            }
            stop = 0;
            continue;
          }
          int code = ch;
          // Separator class: below '0', between '9' and 'A', between 'Z' and 'a', or from '{' to
          // '~'; everything else, including characters above 126, belongs to word runs.
          if (code < 48 || code > 57 && code < 65 || code > 90 && code < 97
                || code > 122 && code <= 126)
          {
            pos++;
            scan = 1;
            break;
          }
          stop = 1;
        }
      }
    }
  }

  /*
   * Render Methods
   */
  Zdd render(ExpressionEditor context) throws IOException
  {
    // context must be stored first, because every render path reads context.buffer and
    // context.options.
    this.context = context;

    // State 2 goes to renderDirect, which takes names straight from the buffer and never filters
    // labels through emitScoped.
    if (state == 2)
      return renderDirect();

    // The spaced path needs the spacedSearch option, a head, no recorded state, no leading literal
    // text, and buffer content at level 60, which buildHead reads.
    if (context.options.spacedSearch && hasHead && state == 0
          && text == null && context.buffer.containsLevel(60))
    {
      return renderSpaced();
    }
    return renderCombined();
  }

  Zdd renderDirect() throws IOException
  {
    boolean _f = Flags.active;
    // Per root, adds the buffer's match for the first part's literal, or the whole level-37
    // selection of the buffer when that literal is null.
    mode = MODE_DEFAULT;
    Zdd g = target;
    Zdd out = new Zdd();
    CompoundName head = ((ExprNode) parts.getFirst()).literal;

    // With Flags.active false this loop returns out as soon as the roots run out, so the blocks
    // below only serve a null target or PN.aNull.
    if (target != null && target != PN.aNull)
    {
      Long1 start = MemoryGuard.snapshotUsage();
      CompoundName root = g.matchLevel(56);
      int check = _f ? 0 : 1;

      while (true)
      {
        if (check != 0)
        {
          if (root != null)
          {
            check = 0;
            continue;
          }
          if (!_f)
            return out;
        }
        else
        {
          // Buffer and out are scoped to the same root so added names land under it; both are
          // reset before the next root.
          context.buffer.change(root).pushLevel(56);
          out.change(root).pushLevel(56);
        }

        if (head != null)
        {
          out.add(context.buffer.getMatch(head));
          if (_f)
          {
            context.buffer.setSingle(37);
            out.addAll(context.buffer);
          }
        }
        else
        {
          context.buffer.setSingle(37);
          out.addAll(context.buffer);
        }

        context.buffer.reset();
        out.reset();
        MemoryGuard.compactIfNeeded
          (start, context.buffer, g, out);
        root = g.nextMatchLevel(56);
        check = 1;
      }
    }

    // Only PN.aNull gets this extra lookup under level 58; the following block then repeats the
    // lookup unscoped for both null and PN.aNull.
    if (target != null)
    {
      context.buffer.pushLevel(58);
      if (head != null)
      {
        out.add(context.buffer.getMatch(head));
        if (_f)
        {
          context.buffer.setSingle(37);
          out.addAll(context.buffer);
        }
      }
      else
      {
        context.buffer.setSingle(37);
        out.addAll(context.buffer);
      }
      context.buffer.reset();
    }

    if (target == null || target == PN.aNull)
    {
      if (head != null)
      {
        out.add(context.buffer.getMatch(head));
        if (_f)
        {
          context.buffer.setSingle(37);
          out.addAll(context.buffer);
          context.buffer.resetHead();
        }
      }
      else
      {
        context.buffer.setSingle(37);
        out.addAll(context.buffer);
        context.buffer.resetHead();
      }
    }

    // A complete pattern with no target returns its names as they are; every other case is wrapped
    // against target by context.wrapCopy.
    if (complete && target == null)
      return out;

    return context.wrapCopy(target, out);
  }

  Zdd renderCombined() throws IOException
  {
    boolean _f = Flags.active;
    // Joins the leading literals once, then either works without roots or walks the roots of g at
    // level 56, where g may be replaced by target.mapFirst() first.
    mode = MODE_CHILD;
    CompoundName joined = joinParts();
    Zdd g = target;
    Zdd out = new Zdd();

    Long1 start = MemoryGuard.snapshotUsage();

    // Besides a null target or PN.aNull, the rootless path also takes a pattern with no head, no
    // bare part and a variable first literal (combinator -1) when target.hasNext() holds.
    if (target == null || target == PN.aNull
          || (hasHead == false && this.bare == false && combinator < 0
                && target.hasNext()))
    {
      // With a head, each name matching joined is tried as the head for emitPrefixed; a null
      // joined means the first part has no literal, so emitPrefixed runs once with no head.
      if (hasHead)
      {
        if (target != null)
        {
          context.buffer.pushLevel(58);
          if (joined != null)
          {
            Zdd nodes = context.buffer.matchAny(joined);
            CompoundName head = nodes.firstMatch();
            int check = _f ? 0 : 1;
            while (true)
            {
              if (check != 0)
              {
                if (head == null)
                  break;
                check = 0;
              }
              else
              {
                emitPrefixed(head, out);
                MemoryGuard.compactIfNeeded
                  (start, context.buffer, out);
                head = nodes.nextMatch();
                check = 1;
              }
            }
          }
          else
          {
            emitPrefixed((CompoundName) null, out);
            MemoryGuard.compactIfNeeded
              (start, context.buffer, out);
          }
          context.buffer.reset();
        }

        if (target == null || target == PN.aNull)
        {
          if (joined != null)
          {
            Zdd nodes = context.buffer.matchAny(joined);
            CompoundName head = nodes.firstMatch();
            int check = _f ? 0 : 1;
            while (true)
            {
              if (check != 0)
              {
                if (head == null)
                  break;
                check = 0;
              }
              else
              {
                emitPrefixed(head, out);
                MemoryGuard.compactIfNeeded
                  (start, context.buffer, out);
                head = nodes.nextMatch();
                check = 1;
              }
            }
          }
          else
          {
            emitPrefixed((CompoundName) null, out);
            MemoryGuard.compactIfNeeded
              (start, context.buffer, out);

            if (_f)
              out = renderScoped(joined);
          }
        }
      }
      else
      {
        // Without a head the joined name is resolved by renderScoped, which returns it unchanged
        // unless the pattern is bare.
        out = renderScoped(joined);
      }

      if (complete && target == null)
        return out;

      // When target has a previous element, the result is wrapped against target.mapNext() and the
      // root loop below then runs over target.mapFirst() instead of target.
      if (target == null || !target.hasPrev())
        return context.wrapCopy(g, out);

      Zdd target0 = target.mapNext();
      out = context.wrapCopy(target0, out);
      g = target.mapFirst();
    }

    CompoundName root = g.matchLevel(56);
    int check = _f ? 0 : 1;
    while (true)
    {
      if (check != 0)
      {
        if (root != null)
        {
          check = 0;
          continue;
        }
        if (!_f)
          return out;
      }
      else
      {
        context.buffer.change(root).pushLevel(56);
        out.change(root).pushLevel(56);
      }

      // Heads are matched under each root as in the rootless case, but through emitPairRoot, so
      // the listener learns which roots produced output.
      if (hasHead)
      {
        if (joined != null)
        {
          Zdd nodes = context.buffer.matchAny(joined);
          CompoundName head = nodes.firstMatch();
          int next = _f ? 0 : 1;
          while (true)
          {
            if (next != 0)
            {
              if (head == null)
                break;
              next = 0;
            }
            else
            {
              emitPairRoot(root, head, out);
              MemoryGuard.compactIfNeeded(start, context.buffer, out);
              head = nodes.nextMatch();
              next = 1;
            }
          }
        }
        else
        {
          emitPairRoot(root, null, out);
          MemoryGuard.compactIfNeeded(start, context.buffer, out);
          if (_f)
            emitPair(root, joined, out);
        }
      }
      else
      {
        // Without a head, emitPair resolves joined under the root once.
        emitPair(root, joined, out);
      }

      context.buffer.reset();
      out.reset();
      MemoryGuard.compactIfNeeded(start, context.buffer, out);
      root = g.nextMatchLevel(56);
      check = 1;
    }
  }

  Zdd renderSpaced() throws IOException
  {
    boolean _f = Flags.active;
    // buildHead collects candidate heads from the level-60 word index; found receives the full
    // text of the one literal that produced a key when the other did not, and that text is matched
    // as key before the heads.
    mode = MODE_DESCENDANT;

    Vector found = new Vector<>();
    Long1 start = MemoryGuard.snapshotUsage();
    Zdd heads = buildHead(found);

    MemoryGuard.compactIfNeeded
      (start, context.buffer, heads);

    CompoundName key = null;
    if (found.isEmpty() == false)
      key = (CompoundName) found.get(0);

    // Nothing to search: the empty heads set is returned as is, without wrapping.
    if (heads.hasContent() == false && key == null)
      return heads;

    Zdd out = new Zdd();

    if (target != null && target != PN.aNull)
    {
      // Roots come from context.buffer.union(target, 56, 64) rather than from target itself.
      Zdd g = context.buffer.union(target, 56, 64);
      CompoundName root = g.matchLevel(56);
      int check = _f ? 0 : 1;

      while (true)
      {
        if (check != 0)
        {
          if (root != null)
          {
            check = 0;
            continue;
          }
          if (!_f)
            return out;
        }
        else
        {
          context.buffer.change(root).pushLevel(56);
          out.change(root).pushLevel(56);
        }

        if (key != null)
        {
          Zdd nodes = context.buffer.matchAny(key);
          CompoundName head = nodes.firstMatch();
          int next = _f ? 0 : 1;
          while (true)
          {
            if (next != 0)
            {
              if (head == null)
                break;
              next = 0;
            }
            else
            {
              emitPairRoot(root, head, out);
              MemoryGuard.compactIfNeeded
                (start, context.buffer, out, heads);
              head = nodes.nextMatch();
              next = 1;
            }
          }
        }

        CompoundName head = heads.firstMatch();
        int next = _f ? 0 : 1;
        while (true)
        {
          CompoundName following;
          if (next != 0)
          {
            if (head != null)
            {
              next = 0;
              continue;
            }
            // After the last head of a root both sets are reset and the next root is fetched; out
            // is returned when none is left.
            context.buffer.reset();
            out.reset();
            following = g.nextMatchLevel(56);
            if (!_f)
            {
              root = following;
              check = 1;
              break;
            }
          }
          else
          {
            emitPairRoot(root, head, out);
            MemoryGuard.compactIfNeeded
              (start, context.buffer, out, heads);
            following = heads.nextMatch();
          }
          head = following;
          next = 1;
        }
      }
    }

    // Rootless passes: a non-null target, which here can only be PN.aNull, gets a level-58 pass,
    // and both null and PN.aNull then get an unscoped pass.
    if (target != null)
    {
      context.buffer.pushLevel(58);
      if (key != null)
      {
        Zdd nodes = context.buffer.matchAny(key);
        CompoundName head = nodes.firstMatch();
        int check = _f ? 0 : 1;
        while (true)
        {
          if (check != 0)
          {
            if (head == null)
              break;
            check = 0;
          }
          else
          {
            emitPrefixed(head, out);
            MemoryGuard.compactIfNeeded
              (start, context.buffer, out, heads);
            head = nodes.nextMatch();
            check = 1;
          }
        }
      }

      CompoundName head = heads.firstMatch();
      int check = _f ? 0 : 1;
      while (true)
      {
        Zdd source;
        if (check != 0)
        {
          if (head != null)
          {
            check = 0;
            continue;
          }
          // The level-58 scope is dropped by reset before the unscoped pass can start.
          source = context.buffer;
          if (!_f)
          {
            source.reset();
            break;
          }
        }
        else
        {
          emitPrefixed(head, out);
          MemoryGuard.compactIfNeeded(start, context.buffer, out, heads);
          source = heads;
        }
        head = source.nextMatch();
        check = 1;
      }
    }

    if (target == null || target == PN.aNull)
    {
      if (key != null)
      {
        Zdd nodes = context.buffer.matchAny(key);
        CompoundName head = nodes.firstMatch();
        int check = _f ? 0 : 1;
        while (true)
        {
          if (check != 0)
          {
            if (head == null)
              break;
            check = 0;
          }
          else
          {
            emitPrefixed(head, out);
            MemoryGuard.compactIfNeeded(start, context.buffer, out, heads);
            head = nodes.nextMatch();
            check = 1;
          }
        }
      }

      CompoundName head = heads.firstMatch();
      int check = _f ? 0 : 1;
      while (true)
      {
        if (check != 0)
        {
          if (head == null)
            break;
          check = 0;
        }
        else
        {
          emitPrefixed(head, out);
          MemoryGuard.compactIfNeeded(start, context.buffer, out, heads);
          head = heads.nextMatch();
          check = 1;
        }
      }
    }

    if (complete && target == null)
      return out;

    return context.wrapCopy(target, out);
  }

  Zdd buildHead(Vector found) throws IOException
  {
    // Takes the first literal longer than two characters and the last such literal after it.
    // emitPrefixedOf reduces each to its last word as a quoted key, and the level-60 entries under
    // that key form its candidate set. One key returns its own set, two keys return their union
    // plus cross matches.
    boolean _f = Flags.active;
    String firstText = null;
    String secondText = null;
    // cleared when a wildcard separates the two texts
    int adjacent = 1;

    ExprNode ex = (ExprNode) parts.getFirst();
    while (true)
    {
    scan:
      {
        String t;
        if (ex == null)
        {
          Zdd none = new Zdd();
          t = firstText;
          if (!_f)
          {
            // No literal long enough to index: an empty set is returned and found stays empty.
            if (t == null)
              return none;

            // The key lookups run under a level-60 scope that is popped again before the sets are
            // combined.
            context.buffer.pushLevel(60);
            CompoundName firstKey = emitPrefixedOf(tokenize(firstText));
            Zdd firstSet = new Zdd();

            if (firstKey != null)
            {
              context.buffer.change(firstKey);
              // If a wildcard separated the texts or a second text exists, the set is built per
              // level-45 item under the key, pushing level 60 for each; otherwise the key's
              // level-60 subtree is duplicated at once.
              if (adjacent == 0 || secondText != null)
              {
                CompoundName item = context.buffer.matchLevel(45);
                int check = _f ? 0 : 1;
                while (true)
                {
                  if (check != 0)
                  {
                    if (item == null)
                      break;
                    check = 0;
                  }
                  else
                  {
                    context.buffer.peek().pushLevel(60);
                    firstSet.addAll(context.buffer);
                    context.buffer.pop().pop();
                    item = context.buffer.nextMatchLevel(45);
                    check = 1;
                  }
                }
              }
              else
              {
                context.buffer.pushLevel(60);
                firstSet = context.buffer.duplicate();
                context.buffer.pop();
              }
              context.buffer.pop();
            }

            Zdd secondSet = new Zdd();
            CompoundName secondKey = null;

            if (secondText != null)
            {
              secondKey = emitPrefixedOf(tokenize(secondText));
              if (secondKey != null)
              {
                context.buffer.change(secondKey);
                // Unlike the first text, the second is expanded per item only when a wildcard
                // separated the two texts.
                if (adjacent == 0)
                {
                  CompoundName item = context.buffer.matchLevel(45);
                  int check = _f ? 0 : 1;
                  while (true)
                  {
                    if (check != 0)
                    {
                      if (item == null)
                        break;
                      check = 0;
                    }
                    else
                    {
                      context.buffer.peek().pushLevel(60);
                      secondSet.addAll(context.buffer);
                      context.buffer.pop().pop();
                      item = context.buffer.nextMatchLevel(45);
                      check = 1;
                    }
                  }
                }
                else
                {
                  context.buffer.pushLevel(60);
                  secondSet = context.buffer.duplicate();
                  context.buffer.pop();
                }
                context.buffer.pop();
              }
            }

            // The buffer scope is cleared before the sets are combined, so the returned sets no
            // longer depend on buffer position.
            context.buffer.reset();

            if (firstKey == null && secondKey == null)
              return none;

            // With only one key, that literal's full text goes to found so renderSpaced also
            // matches it directly.
            if (firstKey == null)
            {
              found.add(new CompoundName(secondText));
              return secondSet;
            }

            if (secondKey == null)
            {
              found.add(new CompoundName(firstText));
              return firstSet;
            }

            // Both keys: start from the union, then add the entries of each set that also match
            // the other set's key.
            Zdd result = firstSet.union(secondSet);
            Zdd firstRest = firstSet.matchAny(secondKey);

            // A key like 'lamp' has length 6, below 10, so each item of firstRest becomes the head
            // of firstSet and the whole set is added; a key of ten or more characters adds
            // firstRest alone.
            if (secondKey.toString().length() < maxLength + 2)
            {
              CompoundName item = firstRest.firstMatch();
              int check = _f ? 0 : 1;
              while (true)
              {
                if (check != 0)
                {
                  if (item == null)
                    break;
                  check = 0;
                }
                else
                {
                  firstSet.setHead(item);
                  result.addAll(firstSet);
                  item = firstRest.nextMatch();
                  check = 1;
                }
              }
            }
            else
            {
              result.addAll(firstRest);
            }

            Zdd secondRest = secondSet.matchAny(firstKey);

            // Mirror step for the second set; in the short-key case the loop returns result when
            // its items run out, so the addAll below runs only for a long first key.
            if (firstKey.toString().length() < maxLength + 2)
            {
              CompoundName item = secondRest.firstMatch();
              int check = _f ? 0 : 1;
              while (true)
              {
                if (check != 0)
                {
                  if (item == null)
                    return result;
                  check = 0;
                }
                else
                {
                  secondSet.setHead(item);
                  result.addAll(secondSet);
                  item = secondRest.nextMatch();
                  check = 1;
                }
              }
            }

            result.addAll(secondRest);
            return result;
          }
        }
        else
        {
          // A kind-1 part before any text is ignored; after the first text it clears adjacent and
          // is otherwise skipped.
          if (ex.kind == 1)
          {
            if (firstText == null)
              break scan;
            adjacent = 0;
            if (!_f)
              break scan;
          }
          t = ex.literal.toString();
        }

        String value = t;
        // Only literals longer than two characters count; each later one overwrites secondText, so
        // the last qualifying literal wins.
        if (value.length() > 2)
        {
          if (firstText == null)
          {
            firstText = value;
            if (_f)
            {
              secondText = value;
              adjacent = 1;
            }
          }
          else
          {
            secondText = value;
          }
        }
      }
      ex = (ExprNode) parts.getNext();
    }
  }

  String[] splitArgs(String text)
  {
    boolean _f = Flags.active;
    // tokenize yields separator and word runs in pairs, so odd indexes hold the words. For "big
    // red ball" the tokens are "", big, space, red, space, ball, and the result is big, red, ball.
    Vector tokens = tokenize(text);
    int count = tokens.size();
    if (count < 2)
      return new String[0];

    // The token count is even, so half of it is the number of word runs.
    String[] args = new String[count / 2];
    int i = 0;
    int check = _f ? 0 : 1;
    while (true)
    {
      if (check != 0)
      {
        if (i < args.length)
        {
          check = 0;
          continue;
        }
        if (!_f)
          return args;
      }
      // args[i] takes token 2i+1, the i-th word run, which may be empty when the text ends in
      // separators.
      args[i] = (String) tokens.get(i * 2 + 1);
      i++;
      check = 1;
    }
  }

  /**
   * Splits text into alternating runs of separators and word characters.
   */
  Vector tokenize(String text)
  {
    boolean _f = Flags.active;
    // A leading single or double quote marks a quoted literal, and one character is cut from each
    // end whatever the last character is.
    char c = text.charAt(0);

    if (c == '\'' || c == '"')
      text = text.substring(1, text.length() - 1);

    int len = text.length();
    Vector tokens = new Vector<>();
    int pos = 0;
    int check = _f ? 0 : 1;
  outer:
    while (true)
    {
      if (check != 0)
      {
        if (pos >= len)
          return tokens;
        check = 0;
        continue;
      }
      // Each outer pass appends exactly two tokens, a separator run then a word run, either
      // possibly empty: "ab cd" gives "", ab, space, cd, and "-x" gives -, x.
      int end = pos;
      int scan = _f ? 0 : 1;
      while (true)
      {
        int stop;
        if (scan != 0)
        {
          if (end < len)
          {
            scan = 0;
            continue;
          }
          stop = 1;
        }
        else
        {
          c = text.charAt(end);
          stop = 0;
        }
        while (true)
        {
          if (stop != 0)
          {
            // The separator run is stored even when empty, which keeps word runs at odd indexes.
            tokens.add(text.substring(pos, end));
            pos = end;
            if (_f)
            {
              stop = 0;
              continue;
            }
            while (true)
            {
              int code = 0;
              int done;
              if (end >= len)
              {
                done = 1;
              }
              else
              {
                c = text.charAt(end);
                code = c;
                done = 0;
              }
              while (true)
              {
                if (done != 0)
                {
                  tokens.add(text.substring(pos, end));
                  code = end;
                  if (!_f)
                  {
                    pos = code;
                    check = 1;
                    continue outer;
                  }
                  done = 0;
                  continue;
                }
                // Word class matches isSimple: ASCII digits and letters plus any character above
                // '~'.
                if (code >= 48 && (c <= '9' || c >= 'A') && (c <= 'Z' || c >= 'a')
                      && (c <= 'z' || c > '~'))
                {
                  end++;
                  break;
                }
                done = 1;
              }
            }
          }
          if (c < '0' || c > '9' && c < 'A' || c > 'Z' && c < 'a'
                || c > 'z' && c <= '~')
          {
            end++;
            scan = 1;
            break;
          }
          stop = 1;
        }
      }
    }
  }

  /**
   * Returns the last non-empty word token, lowercased and wrapped in single quotes, or null if
   * every word run is empty. It steps back two at a time from the final index, which tokenize's
   * pairing makes a word run. For the tokens of "Foo bar." ("", Foo, space, bar, ., "") it passes
   * the empty word at 5 and returns 'bar'.
   */
  CompoundName emitPrefixedOf(Vector tokens)
  {
    int quote = '\'';
    int i = tokens.size() - 1;
    int check = Flags.active ? 0 : 1;
    while (true)
    {
      if (check != 0)
      {
        if (i <= 0)
          return null;
        check = 0;
        continue;
      }
      String part = (String) tokens.get(i);
      if (part.length() != 0)
        return new CompoundName(""+(char)quote
              +part.toLowerCase()+(char)quote);
      i -= 2;
      check = 1;
    }
  }

  /**
   * Joins the leading expressions of the parts, up to the first part without one.
   */
  CompoundName joinParts()
  {
    boolean _f = Flags.active;
    CompoundName joined = null;

    ExprNode ex = (ExprNode) parts.getFirst();
    while (true)
    {
      CompoundName part = null;
      int stop;
      if (ex == null)
        stop = 1;
      else
      {
        part = ex.literal;
        stop = 0;
      }
      while (true)
      {
        if (stop != 0)
        {
          part = joined;
          if (!_f)
            return part;
          stop = 0;
          continue;
        }
        if (part != null)
          break;
        stop = 1;
      }
    join:
      {
        if (joined == null)
        {
          joined = ex.literal;
          if (!_f)
            break join;
        }
        // Each further literal is nested under the names joined so far with level 33; null is
        // returned when the first part has no literal.
        joined = new CompoundName(joined, 33, ex.literal);
      }
      ex = (ExprNode) parts.getNext();
    }
  }

  /*
   * Emit methods
   */
  Zdd renderScoped(CompoundName h) throws IOException
  {
    // A pattern without bare parts needs no lookup: the joined name itself is the result.
    Zdd out = new Zdd();
    if (this.bare == false)
    {
      out.add(h);
      return out;
    }
    // Any non-null target gets the level-58 lookup, and null or PN.aNull get the unscoped one, so
    // PN.aNull runs both; emitName resets the buffer each time.
    if (target != null)
    {
      context.buffer.pushLevel(58);
      emitName(h, out);
    }

    if (target == null || target == PN.aNull)
    {
      emitName(h, out);
    }
    return out;
  }

  void emitName(CompoundName h, Zdd out)
          throws IOException
  {
    // Takes the first level-45 entry of the level-37 selection under h, or from the buffer's
    // current position when h is null, and adds it to out under the same path; the buffer is reset
    // whether or not an entry exists.
    context.buffer.change(h);
    if (h != null){
      context.buffer.pushLevel(33);}
    context.buffer.setSingle(37);
    CompoundName id = context.buffer.matchLevel(45);
    context.buffer.reset();

    if (id != null)
    {
      out.change(h);
      if (h != null){
        out.pushLevel(33);}
      out.add(id);
      out.reset();
    }
  }

  void emitPrefixed(CompoundName head, Zdd out) throws IOException
  {
  // A head becomes the buffer's head; without one, the quote style of combinator is applied only
  // if the first part had literal text. emitScoped then filters the buffer into out, and resetHead
  // runs only when a head was set.
  enter:
    {
      if (head != null)
      {
        context.buffer.setHead(head);
        if (!Flags.active)
          break enter;
      }
      if (head == null && combinator > 1 && text != null)
        emitQuote(context.buffer, combinator);
    }

    emitScoped(context.buffer, out);
    if (head != null)
      context.buffer.resetHead();
  }

  /**
   * Kind 2 selects level 37, kind 4 level 36 and kind 3 sets a double-quote head; other kinds
   * change nothing. With Flags.active set, kinds 2 and 3 also go on to set that head and select
   * level 36.
   */
  void emitQuote(Zdd source, int kind)
  {
    boolean _f = Flags.active;
    switch (kind)
    {
      case 2:
        source.setSingle(37);
        if (_f)
          break;
        return;

      case 3:
        break;

      case 4:
        source.setSingle(36);
        return;

      default:
        return;
    }
    source.setHead("\"");
    if (!_f)
      return;
    source.setSingle(36);
  }

  /**
   * With no bare part the id comes straight from getMatchAt on head at level 45; otherwise it is
   * the first level-45 entry of the level-37 selection under head, with out scoped to head too. A
   * found id is added and root is reported to the listener, if one is registered.
   */
  void emitPair(CompoundName root, CompoundName head, Zdd out) throws IOException
  {
    CompoundName id;

  resolved:
    {
      if (!bare)
      {
        id = context.buffer.getMatchAt(head, 45);
        if (!Flags.active)
          break resolved;
      }
      if (head != null)
      {
        context.buffer.change(head);
        context.buffer.pushLevel(33);
        out.change(head);
        out.pushLevel(33);
      }
      context.buffer.setSingle(37);
      id = context.buffer.matchLevel(45);
    }

    if (id != null)
    {
      out.add(id);
      if (context.listener != null)
        context.listener.record(root);
    }
  }

  /**
   * Prepares the buffer like emitPrefixed, but skips emitScoped when the buffer is empty and
   * reports root to the listener only when emitScoped found a match.
   */
  void emitPairRoot(CompoundName root, CompoundName head, Zdd out) throws IOException
  {
  enter:
    {
      if (head != null)
      {
        context.buffer.setHead(head);
        if (!Flags.active)
          break enter;
      }
      if (head == null && combinator > 1 && text != null)
        emitQuote(context.buffer, combinator);
    }

    if (context.buffer.hasContent())
    {
      boolean res = emitScoped(context.buffer, out);
      if (context.listener != null && res){
        context.listener.record(root);
      }
    }
    if (head != null)
      context.buffer.resetHead();
  }

  Zdd renderWith(ExpressionEditor context) throws IOException
  {
    boolean _f = Flags.active;
    // A head pattern first tries the normal render; only an empty result falls through to building
    // a name from the parts.
    this.context = context;

    if (hasHead)
    {
      Zdd out = render(context);
      if (out.hasContent())
        return out;
    }

    // Each root of target at level 56 gets its own name from renderChildOf and all results are
    // merged into the first; if target has no such root, null is returned.
    if (target != null && target != PN.aNull)
    {
      Zdd out = null;
      Long1 start = MemoryGuard.snapshotUsage();
      CompoundName root = target.matchLevel(56);

      while (true)
      {
        Zdd part;
        if (root == null)
        {
          part = out;
          if (!_f)
            return part;
        }
        else
        {
          part = renderChildOf(root);
        }

        if (out == null)
        {
          out = part;
          if (_f)
            out.addAll(part);
        }
        else
        {
          out.addAll(part);
        }
        MemoryGuard.compactIfNeeded
          (start, context.buffer, target, out);
        root = target.nextMatchLevel(56);
      }
    }

    // Without usable roots the parts yield one name through renderPlain, joined to target unless
    // the pattern is complete and target is null.
    Zdd out = renderPlain();
    if (target == null && complete)
      return out;

    return context.joinTrees(target, out);
  }

  Zdd renderPlain() throws IOException
  {
    boolean _f = Flags.active;
    // h is the name built so far, root the open literal that later parts are spliced into, and
    // absRoot the name that stood in front of that literal.
    CompoundName h = null;
    CompoundName absRoot = null;
    CompoundName root = null;

    ExprNode ex = (ExprNode) parts.getFirst();
    while (true)
    {
      int type;
      if (ex == null)
      {
        // At the end a literal result is also indexed by emitRootOf before it is returned as a
        // one-name set.
        type = h.isLiteral() ? 1 : 0;
        if (!_f)
        {
          if (type != 0)
            emitRootOf(h);
          Zdd out = new Zdd();
          out.add(h);
          return out;
        }
      }
      else
        type = ex.kind;

      if (type != 1)
      {
        CompoundName part = ex.literal;
        // A kind-2 part without a literal is numbered one past the index of the first level-45
        // entry of the level-37 selection under h, or 1 when there is none.
        if (ex.kind == 2 && part == null)
        {
          if (h != null){
            context.buffer.change(h).pushLevel(33);}
          int index = 1;
          context.buffer.setSingle(37);
          CompoundName id = context.buffer.matchLevel(45);
          if (id != null)
            index = id.getIndex() + 1;
          part = new CompoundName(index);
          context.buffer.reset();
        }

        CompoundName previous = h;
      join:
        {
          if (h == null)
          {
            h = part;
            if (!_f)
              break join;
          }
          // Until a literal opens, parts are nested under h with level 33.
          if (root == null)
          {
            h = new CompoundName(previous, 33, part);
            if (!_f)
              break join;
          }
          // merge the quoted text into the open literal
          String merged = root.toString();
          // For root 'ab' and part 'cd', the root loses its closing quote and the part its opening
          // one, giving 'abcd'; h is then that literal, nested under absRoot when one exists.
          String quoted = part.toString();
          merged = merged.substring(0, merged.length() - 1)
                + quoted.substring(1);
          root = new CompoundName(merged);
          if (absRoot == null)
          {
            h = root;
            if (!_f)
              break join;
          }
          h = new CompoundName(absRoot, 33, root);
        }

        // The first literal or plain part opens root and records the name before it in absRoot;
        // once root is set this test cannot pass again.
        if ((part.isLiteral()
            || part.isPlain()) && root == null)
        {
          absRoot = previous;
          root = part;
        }
      }
      ex = (ExprNode) parts.getNext();
    }
  }

  void emitRootOf(CompoundName h) throws IOException
  {
    boolean _f = Flags.active;
    // Indexes literal h under level 60: one key is added beneath each word token of h, and each
    // token is lowercased and wrapped in h's own first character. The key is the first separator
    // and word, or, if those total fewer than maxLength characters, the inner text cut to
    // maxLength.
    String text = h.toString();
    Vector tokens = tokenize(text);
    int len = tokens.size();
    context.buffer.pushLevel(60);
    char q = text.charAt(0);

    String lead = (String) tokens.get(0);
    String word = (String) tokens.get(1);
    String head = lead + word;

    if (head.length() < maxLength)
    {
      String inner = text.substring(1, text.length() - 1);
      if (inner.length() > maxLength)
      {
        head = inner.substring(0, maxLength);
        if (_f)
          head = inner;
      }
      else
        head = inner;
    }

    CompoundName key = new CompoundName(q + head + q);

    // With no leading separator the first word at index 1 is skipped and indexing begins at 3. For
    // 'hello big world', "hello" has 5 characters, so the key becomes 'hello bi' and is added
    // under 'big' and 'world'.
    int pos = 3;
    if (lead.length() > 0)
      pos = 1;

    int check = _f ? 0 : 1;
    while (true)
    {
      Object item;
      if (check != 0)
      {
        if (pos < len)
        {
          check = 0;
          continue;
        }
        // The final pop closes the level-60 scope pushed at the start.
        item = context.buffer.pop();
        if (!_f)
          return;
      }
      else
        item = tokens.get(pos);
      String val = (String) item;
      CompoundName t = new CompoundName(q + val.toLowerCase() + q);
      context.buffer.change(t).pushLevel(60);
      context.buffer.add(key);
      context.buffer.pop().pop();
      pos += 2;
      check = 1;
    }
  }

  Zdd renderChildOf(CompoundName absHead)
          throws IOException
  {
    boolean _f = Flags.active;
    // Builds one name for root absHead from the parts, much as renderPlain does, and returns it
    // joined under absHead, whose set is flagged with 56.
    CompoundName head = null;

    ExprNode ex = (ExprNode) parts.getFirst();
    while (true)
    {
      int type;
      if (ex == null)
      {
        // A literal result is indexed by emitRootOf before the join.
        type = head.isLiteral() ? 1 : 0;
        if (!_f)
        {
          if (type != 0)
            emitRootOf(head);
          Zdd y = new Zdd();
          y.add(absHead);
          y.setFlags(56);
          Zdd z = new Zdd();
          z.add(head);
          return context.joinTrees(y, z);
        }
      }
      else
        type = ex.kind;

    node:
      {
        if (type != 1)
        {
          CompoundName part = ex.literal;

          if (ex.kind == 2 && part == null)
          {
            // Numbering is computed under this root and the name built so far, so each root
            // numbers its children on its own.
            context.buffer.change(absHead).pushLevel(56);
            if (head != null){
              context.buffer.change(head).pushLevel(33);
            }
            int index = 1;
            context.buffer.setSingle(37);
            CompoundName id = context.buffer.matchLevel(45);
            if (id != null)
              index = id.getIndex() + 1;
            part = new CompoundName(index);
            context.buffer.reset();
            if (head == null)
            {
              head = part;
              if (!_f)
                break node;
            }
            head = new CompoundName(head, 33, part);
            if (!_f)
              break node;
          }

          ExprNode next = null;
          int step;
          // A part whose first index is 36 absorbs the literals of every following part, passing
          // over kind-1 parts; step 1 fetches the next part, step 0 splices it in and step 2
          // appends the finished part to head.
          if (part.firstIndex() == 36)
          {
            next = (ExprNode) parts.getNext();
            step = _f ? 0 : 1;
          }
          else
          {
            step = 2;
          }

        merge:
          while (true)
          {
          skip:
            {
              CompoundName info;
              switch (step)
              {
                case 0:
                  if (next.kind == 1)
                    break skip;
                  info = next.literal;
                  break;

                case 1:
                  if (next == null)
                  {
                    step = 2;
                    continue;
                  }
                  step = 0;
                  continue;

                default:
                  info = head;
                  if (!_f)
                  {
                    if (info == null)
                    {
                      head = part;
                      if (!_f)
                        break merge;
                    }
                    head = new CompoundName(head, 33, part);
                    break merge;
                  }
                  break;
              }

              // Same splice as renderPlain: 'ab' followed by 'cd' loses the quotes between them
              // and becomes 'abcd'.
              String current = part.toString();
              String merged = info.toString();
              merged = current.substring(0, current.length() - 1)
                      + merged.substring(1);
              part = new CompoundName(merged);
            }
            next = (ExprNode) parts.getNext();
            step = 1;
          }
        }
      }
      ex = (ExprNode) parts.getNext();
    }
  }

  /*
   * Search
   */
  boolean emitScoped(Zdd source, Zdd out) throws IOException
  {
    boolean _f = Flags.active;
    // With no parts, every level-45 entry of source is copied, and the result is whether source
    // had any content.
    if (parts.size() == 0)
    {
      out.addAll(source, 45);
      return source.hasContent();
    }
    boolean matched = false;

    Long1 start = MemoryGuard.snapshotUsage();

    // Each level-45 entry of source is a candidate: its label is stripped of tags, lowercased and
    // tested against the parts, and matches are added to out.
    CompoundName item = source.matchLevel(45);
    int check = _f ? 0 : 1;
    while (true)
    {
      if (check != 0)
      {
        if (item == null)
          return matched;
        check = 0;
        continue;
      }

      MemoryGuard.compactIfNeeded(start, source, out);
      String label = item.toString();
      int end = label.length();
      int tail = 0;
      int tagStart = label.indexOf('<', tail);

      // markup tags are dropped before matching
      if (tagStart >= 0)
      {
        // For "a<b>c" only the text outside tags is kept, giving "ac"; an unclosed '<' and
        // everything after it is kept as it stands.
        StringBuffer sb = new StringBuffer();
        do
        {
          int tagEnd = label.indexOf('>', tagStart + 1);
          if (tagEnd < 0)
          {
            sb.append(label.substring(tail));
            if (!_f)
              break;
          }
          else
          {
            if (tagStart > tail)
              sb.append(label.substring(tail, tagStart));
            tail = tagEnd + 1;
          }
          if (tail == end)
            break;
          tagStart = label.indexOf('<', tail);
          if (tagStart < 0)
          {
            sb.append(label.substring(tail));
            if (!_f)
              break;
          }
        }
        while (!_f);

        label = sb.toString();
        end = label.length();
      }

      String lower = label.toLowerCase();

    match:
      {
        // Quoted combinators need a label quoted the same way, single for 4 and double for 3, and
        // match against its inner text; a shorter or differently quoted label is skipped.
        if (combinator == 4 || combinator == 3)
        {
          if (lower.length() < 2)
            break match;
          char c = lower.charAt(0);
          if (combinator == 4 && c != '\'' || combinator == 3 && c != '"')
            break match;
          lower = lower.substring(1, lower.length() - 1);
          end = lower.length();
        }

        // Descendant mode uses the word test in matchesText in place of the positional walk below.
        if (mode == MODE_DESCENDANT)
        {
          matched |= matchesText(lower, item, out);
          if (!_f)
            break match;
        }

        // pos is the match position in lower, floating lets the next term occur anywhere from pos
        // on, anchor is the position just past the last opening quote, and quoteState starts from
        // state.
        int quoteState = state;
        int floating = 0;
        int anchor = 0;
        int pos = 0;
        ExprNode ex = (ExprNode) parts.getFirst();
        int leading = 0;
        // A leading kind-1 part lets the first term float.
        if (ex.kind == 1)
        {
          floating = 1;
          leading = 1;
          ex = (ExprNode) parts.getNext();
        }
        String term = null;

      walk:
        while (true)
        {
          ExprNode node = null;
          int failed;
          if (ex == null)
            failed = 1;
          else
          {
            node = ex;
            failed = 0;
          }

        attempt:
          while (true)
          {
            if (failed == 0)
            {
            advance:
              {
                if (node.kind == 1)
                {
                  floating = 1;
                  // A kind-1 part makes the next term float; when the pattern began with one, pos
                  // also moves back to anchor.
                  if (leading == 0)
                    break advance;
                  pos = anchor;
                  if (!_f)
                    break advance;
                }
                if (pos == end)
                {
                  failed = 1;
                  continue;
                }
                // A fixed term after the start of the label must follow exactly one space, which
                // is consumed.
                if (floating == 0 && pos > 0)
                {
                  if (lower.charAt(pos) != ' ')
                  {
                    failed = 1;
                    continue;
                  }
                  pos++;
                }

                CompoundName part = ex.literal;

                // A kind-2 part matches the number found by findIndex: it must start at or after
                // pos, exactly at pos unless floating, and equal the part's literal when the part
                // has one.
                if (ex.kind == 2)
                {
                  int index = findIndex(lower);
                  if (index < pos || floating == 0 && index - pos != 0)
                  {
                    failed = 1;
                    continue;
                  }
                  String token;
                  if (index == 0)
                  {
                    token = CompoundName.tryParse(lower.substring(index), true);
                    if (_f)
                      token = CompoundName.parseOrNull(lower.substring(index));
                  }
                  else
                    token = CompoundName.parseOrNull(lower.substring(index));

                  if (token == null
                          || (part != null
                          && !part.toString().equals(token)))
                  {
                    failed = 1;
                    continue;
                  }
                  ex = (ExprNode) parts.getNext();

                  // A '#' or '$' marker is stepped over before adding the parsed token's length.
                  if (lower.charAt(index) == '#'
                          || lower.charAt(index) == '$')
                  {
                    index++;
                  }
                  pos = index + token.length();
                  if (!_f)
                  {
                    failed = 1;
                    continue;
                  }
                }

                term = part.toString().toLowerCase();

              quoted:
                {
                  // Non-kind-5 terms lose their quotes; while quoteState is 5 they must also meet
                  // their opening quote in the label, first scanning to the next character 34 or
                  // 39 when floating, after which quoteState becomes the part's kind.
                  if (ex.kind != 5)
                  {
                    char q = term.charAt(0);
                    term = term.substring(1, term.length() - 1);
                    if (quoteState != 5)
                      break quoted;

                    if (floating != 0)
                    {
                      int scan = pos + 1;
                      int next = _f ? 0 : 1;
                    seek:
                      while (true)
                      {
                        int ch = 0;
                        int stop;
                        if (next != 0)
                        {
                          if (scan < end)
                          {
                            next = 0;
                            continue;
                          }
                          stop = 1;
                        }
                        else
                        {
                          ch = lower.charAt(scan);
                          stop = 0;
                        }
                        while (true)
                        {
                          if (stop != 0)
                          {
                            ch = scan;
                            if (!_f)
                            {
                              if (ch == end)
                              {
                                failed = 1;
                                continue attempt;
                              }
                              pos = scan;
                              break seek;
                            }
                            stop = 0;
                          }
                          else
                          {
                            int code = ch;
                            if (code != 34 && code != 39)
                            {
                              scan++;
                              next = 1;
                              break;
                            }
                            stop = 1;
                          }
                        }
                      }
                    }

                    if (lower.charAt(pos) != q)
                    {
                      failed = 1;
                      continue;
                    }
                    pos++;
                    anchor = pos;
                    quoteState = ex.kind;
                    if (!_f)
                      break quoted;
                  }
                  // A kind-5 part only matches while quoteState is 5.
                  if (quoteState != 5)
                  {
                    failed = 1;
                    continue;
                  }
                }

                // An empty term matches the rest of the label at once.
                if (term.length() == 0)
                {
                  pos = lower.length();
                  if (!_f)
                    break advance;
                }

              located:
                {
                  // For label 'foo bar' under combinator 4 with parts 'foo' and 'bar', the inner
                  // text foo bar is used: foo matches at 0 leaving pos 3, the space is consumed,
                  // bar matches at 4 and pos reaches end 7.
                  if (floating == 0)
                  {
                    if (!lower.startsWith(term, pos))
                    {
                      failed = 1;
                      continue;
                    }
                  }
                  else
                  {
                    int found = lower.indexOf(term, pos);
                    if (found < 0)
                    {
                      failed = 1;
                      continue;
                    }
                    // A floating kind-5 term may not pass a character 34 or 39 on its way to the
                    // found position; meeting one fails the candidate.
                    if (ex.kind == 5)
                    {
                      while (true)
                      {
                        int ch = 0;
                        int stop;
                        if (pos >= found)
                        {
                          stop = 1;
                        }
                        else
                        {
                          ch = lower.charAt(pos);
                          stop = 0;
                        }
                        while (true)
                        {
                          if (stop != 0)
                          {
                            ch = pos;
                            if (!_f)
                            {
                              if (ch < found)
                              {
                                failed = 1;
                                continue attempt;
                              }
                              break located;
                            }
                            stop = 0;
                          }
                          else
                          {
                            int code = ch;
                            if (code != 34 && code != 39)
                            {
                              pos++;
                              break;
                            }
                            stop = 1;
                          }
                        }
                      }
                    }
                    pos = found;
                  }
                }

                // After a match the next term is fixed again until another kind-1 part appears.
                pos += term.length();
                floating = 0;
              }
              ex = (ExprNode) parts.getNext();
              break;
            }

            node = ex;
            if (!_f)
            {
              if (node == null)
              {
                // All parts consumed: a trailing kind-1 part accepts any remainder; otherwise pos
                // must be at the end or the label must end with the last term.
                if (((ExprNode) parts.getLast()).kind != 1)
                {
                  if (pos != end && !lower.endsWith(term))
                    break walk;
                  out.add(item);
                  matched = true;
                  if (!_f)
                    break walk;
                }
                out.add(item);
                matched = true;
              }
              break walk;
            }
            failed = 0;
          }
        }
      }
      item = source.nextMatchLevel(45);
      check = 1;
    }
  }

  boolean matchesText(String text, CompoundName item, Zdd out) throws IOException
  {
    boolean _f = Flags.active;
    // Word-level test for descendant mode: the first part's inner text must begin the label, the
    // last must end it, and each middle part must start some word when it is made only of word
    // characters, or occur anywhere otherwise. Kind-1 parts and literals of two characters or
    // fewer are not checked. For "big red ball" with parts 'big', 're' and 'ball', every check
    // passes and item is added.
    String[] args = splitArgs(text);
    ExprNode last = (ExprNode) parts.getLast();
    ExprNode first = (ExprNode) parts.getFirst();
    ExprNode ex = first;

    int check = _f ? 0 : 1;
    while (true)
    {
      int type;
      if (check != 0)
      {
        if (ex != null)
        {
          check = 0;
          continue;
        }
        out.add(item);
        type = 1;
        if (!_f)
          return type != 0;
      }
      else
        type = ex.kind;

    next:
      {
        if (type != 1)
        {
          String value = ex.literal.toString();
          int slen = value.length();
          if (slen > 2)
          {
            String term = value.substring(1, slen - 1).toLowerCase();

            // first and last are compared by identity; with a single part they coincide, so only
            // the prefix test runs.
            if (ex == first)
            {
              if (!text.startsWith(term))
                return false;
            }
            else if (ex == last)
            {
              if (!text.endsWith(term))
                return false;
            }
            else
            {
              if (isWordChars(term))
              {
                int i = 0;
                int scan = _f ? 0 : 1;
                while (true)
                {
                  int relevant = 0;
                  int stop;
                  if (scan != 0)
                  {
                    if (i < args.length)
                    {
                      scan = 0;
                      continue;
                    }
                    stop = 1;
                  }
                  else
                  {
                    relevant = args[i].startsWith(term) ? 1 : 0;
                    stop = 0;
                  }
                  while (true)
                  {
                    if (stop == 0)
                    {
                      if (relevant != 0)
                      {
                        stop = 1;
                        continue;
                      }
                      i++;
                      scan = 1;
                      break;
                    }
                    // i equal to args.length means no word began with the term.
                    relevant = i;
                    if (!_f)
                    {
                      if (relevant == args.length)
                        return false;
                      break next;
                    }
                    stop = 0;
                  }
                }
              }
              if (text.indexOf(term) < 0)
                return false;
            }
          }
        }
      }
      ex = (ExprNode) parts.getNext();
      check = 1;
    }
  }

  boolean isWordChars(String text)
  {
    boolean _f = Flags.active;
    // Uses the same classes as tokenize and returns false at the first separator character.
    int len = text.length();
    int i = 0;
    int check = _f ? 0 : 1;
    while (true)
    {
      char c;
      if (check != 0)
      {
        if (i < len)
        {
          check = 0;
          continue;
        }
        c = 1;
        if (!_f)
          return c != 0;
      }
      else
        c = text.charAt(i);
      if (c < '0' || c > '9' && c < 'A' || c > 'Z' && c < 'a'
              || c > 'z' && c <= '~')
      {
        return false;
      }
      i++;
      check = 1;
    }
  }

  /**
   * Returns where the trailing number of text starts, at its '#' or '$'
   * marker if it has one, or -1.
   */
  int findIndex(String text)
  {
    // For "x#1.5" the digit 5 stops at '.', the digit 1 before it stops at '#' at index 1, which
    // is returned; "42" runs off the front and gives 0; "a 12" stops on the space and gives -1.
    boolean _f = Flags.active;
    char[] cc = new char[text.length()];
    text.getChars(0, text.length(), cc, 0);
    int len = cc.length - 1;
    int i = len;

    int check = _f ? 0 : 1;
    while (true)
    {
      int left = 0;
      int right = 0;
      int stop;
      if (check != 0)
      {
        if (i >= 0)
        {
          check = 0;
          continue;
        }
        stop = 1;
      }
      else
      {
        left = cc[i];
        right = 48;
        stop = 0;
      }
      while (true)
      {
        if (stop != 0)
        {
          left = i;
          right = len;
          if (!_f)
          {
            // The text does not end in a digit.
            if (left == right)
              return -1;

            // a decimal point may split the trailing digits
            if (i > 0 && cc[i] == '.' && i < len)
            {
              int j = i - 1;
              int scan = _f ? 0 : 1;
            digits:
              while (true)
              {
                int value = 0;
                int bound = 0;
                int done;
                if (scan != 0)
                {
                  if (j >= 0)
                  {
                    scan = 0;
                    continue;
                  }
                  done = 1;
                }
                else
                {
                  value = cc[j];
                  bound = 48;
                  done = 0;
                }
                while (true)
                {
                  if (done != 0)
                  {
                    value = j;
                    bound = i - 1;
                    if (!_f)
                    {
                      // A decimal point with no digit directly before it does not form a number.
                      if (value == bound)
                        return -1;
                      i = j;
                      break digits;
                    }
                    done = 0;
                  }
                  else
                  {
                    if (value >= bound && cc[j] <= '9')
                    {
                      j--;
                      scan = 1;
                      break;
                    }
                    done = 1;
                  }
                }
              }
            }

            // The digits reached the start of the text, so the number begins at 0.
            if (i < 0)
            {
              i++;
              return i;
            }

            if (cc[i] != '#' && cc[i] != '$')
              return -1;

            return i;
          }
          stop = 0;
          continue;
        }
        if (left >= right && cc[i] <= '9')
        {
          i--;
          check = 1;
          break;
        }
        stop = 1;
      }
    }
  }

  Zdd renderSpacedWith(Zdd source) throws IOException
  {
    boolean _f = Flags.active;
    mode = MODE_SIBLING;
    // Filters a caller-supplied set instead of context.buffer; state 2 returns a copy of source's
    // level-37 selection without any matching.
    if (state == 2)
    {
      source.setSingle(37);
      Zdd out = source.duplicate();
      source.resetHead();
      return out;
    }

    CompoundName joined = joinParts();

    Zdd out = new Zdd();

    // With a head, each match of joined in source becomes its head in turn and the results pool in
    // out; without a joined name, the quote style of combinator is applied when there was leading
    // text, else source is filtered as it stands. Without a head, the joined name is the result.
    if (hasHead)
    {
      if (joined != null)
      {
        Zdd nodes = source.matchAny(joined);
        CompoundName head = nodes.firstMatch();
        int check = _f ? 0 : 1;
        while (true)
        {
          if (check != 0)
          {
            if (head != null)
            {
              check = 0;
              continue;
            }
            source.resetHead();
            if (!_f)
            {
              if (_f)
                break;
              return out;
            }
          }
          else
          {
            source.setHead(head);
            emitScoped(source, out);
          }
          head = nodes.nextMatch();
          check = 1;
        }
      }
      if (combinator > 1 && text != null)
      {
        emitQuote(source, combinator);
        emitScoped(source, out);
        source.resetHead();
        if (!_f)
          return out;
      }
      emitScoped(source, out);
      if (!_f)
        return out;
    }
    out.add(joined);
    return out;
  }

  void emitChildrenOf(Zdd source, Zdd out) throws IOException
  {
    boolean _f = Flags.active;
    // Same selection as renderSpacedWith, but results go into the caller's out and nothing is
    // returned.
    mode = MODE_SIBLING;
    if (state == 2)
    {
      source.setSingle(37);
      out.addAll(source);
      source.resetHead();
      return;
    }

    CompoundName joined = joinParts();

    if (hasHead)
    {
      if (joined != null)
      {
        Zdd nodes = source.matchAny(joined);
        CompoundName head = nodes.firstMatch();
        int check = _f ? 0 : 1;
        while (true)
        {
          if (check != 0)
          {
            if (head != null)
            {
              check = 0;
              continue;
            }
            source.resetHead();
            if (!_f)
            {
              if (_f)
                break;
              return;
            }
          }
          else
          {
            source.setHead(head);
            emitScoped(source, out);
          }
          head = nodes.nextMatch();
          check = 1;
        }
      }
      if (combinator > 1 && text != null)
      {
        emitQuote(source, combinator);
        emitScoped(source, out);
        source.resetHead();
        if (!_f)
          return;
      }

      emitScoped(source, out);
      if (!_f)
        return;
    }

    out.add(joined);
  }

  /**
   * XORs text with a five-value key
   */
  private static String xorTransform(String text)
  {
    // Key positions repeat every five characters, and the result has the same length as text.
    char[] chars = text.toCharArray();
    int len = chars.length;
    for (int i = 0; i < len; i ++)
    {
      chars[i] ^= (keyAt(i % 5));
    }

    return new String(chars);
  }

  private static int keyAt(int r)
  {
    // Residues 0 to 3 have their own value; residue 4, and any other argument, falls to the final
    // return.
    switch(r)
    {
      case 0:
        return 88;

      case 1:
        return 108;

      case 2:
        return 93;

      case 3:
        return 71;

    }

    return 93;
  }
}
