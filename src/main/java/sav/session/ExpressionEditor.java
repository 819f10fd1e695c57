/*
 * ExpressionEditor keeps one Zdd buffer, opened from a file path or created empty, and offers
 * operations that read, copy, link, number and move keyed entries held in nested levels of that
 * buffer. Almost every method walks a Zdd with a matchLevel/nextMatchLevel or firstMatch/nextMatch
 * cursor pair and steers the buffer with change, pushLevel, peek, pop and reset. The buffer's
 * position is therefore shared state: most methods bring it back before returning, and checkAccess
 * resets after lookupAccess, which returns without doing so. Part lists under level '9' carry
 * numbers and a stored total, which writeCount, writeTailValues, copyMarker, moveMarker and
 * writeVirtualMarker keep in step. Flags.state is read at the start of each method to choose its
 * branches, and moveEntry inverts it when DataList.ready is set.
 */
package sav.session;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import sav.outfit.DataList;
import sav.outfit.Lexis;
import sav.outfit.Long1;

class ExpressionEditor implements Lexis
{
   /**
    * Its pob member is asked for object paths through lookupPath in saveObject and removeObject,
    * and its curStm is passed to Failure when that call throws.
    */
   Session                        S;
   /**
    * Every operation navigates this one Zdd, so its cursor position is shared between methods; a
    * method that moves it with change or pushLevel undoes that with pop or reset before another
    * method relies on it.
    */
   Zdd                          buffer;
   boolean                      modified;
   /**
    * Holds File.getPath of the path after any suffix is added, or an empty path for a buffer
    * created without a file; getPath returns it.
    */
   String                       path;
   /**
    * When non-null, mergeNodes, readTree, mergeEntry and readEntry add the keys they visit to this
    * Zdd, and wrapCopy replaces it with a union; when null, none of them collect anything.
    */
   Zdd                          target;
   /**
    * Holds the most recent code from accessOf; checkAccess returns the same value.
    */
   int                          result;
   Options                      options = new Options();
   Listener                     listener;
   interface Listener { void record(CompoundName name); }
   //////////////////////////////////////////
   static String resolvePath(String P,String path)
   {
      // An empty path is returned untouched, before any suffix or base directory is applied.
      if(path.length() == 0) return path;
      // The test looks for a '.' anywhere in the path, so a dot in a directory name also
      // suppresses the decodeText suffix.
      if(path.indexOf('.') < 0) path += decodeText("");
      File F = new File(path);
      String p = F.getPath();
      // An absolute path is returned in absolute form; a relative one is prefixed with P and the
      // value of the system property that decodeText names.
      if(F.isAbsolute()) return F.getAbsolutePath();
      else return P+System.getProperty(decodeText(""))+p;
   }
   //////////////////////////////////////////
   ExpressionEditor(Session S)
   {
      this.S = S;
      // A buffer built this way has no backing file, so getPath returns an empty path.
      path = "";
      buffer = new Zdd();
   }
   //////////////////////////////////////////
   ExpressionEditor(Session S,String path) throws IOException { this(S,path,true); }
   /**
    * An empty base directory makes new File(P).getAbsolutePath() in the full constructor resolve
    * against the current working directory.
    */
   ExpressionEditor(Session S,String path,boolean check) throws IOException  { this(S,"",path,check); }
   //////////////////////////////////////////
   ExpressionEditor(Session S,String P,String path) throws IOException  { this(S,P,path,true); }
   /**
    * Full constructor: the path is normalised and, unless absolute with Flags.state false, joined
    * onto the absolute form of P before the Zdd opens it.
    */
   ExpressionEditor(Session S,String P,String path,boolean check) throws IOException
   {
      this.S = S;
      // Same suffix rule as resolvePath: a path without any '.' gets the decodeText suffix.
      if(path.indexOf('.') < 0) path += decodeText("");
      File F = new File(path);
      this.path = F.getPath();
      // With Flags.state false an absolute path is kept as given; otherwise the stored path is
      // appended to the absolute form of P, joined by the value of the system property that
      // decodeText names, so with Flags.state true even an absolute path is placed under P.
      String p = F.isAbsolute() && !Flags.state?F.getAbsolutePath():new File(P).getAbsolutePath()+System.getProperty(decodeText(""))+this.path;
      // check is handed to the Zdd constructor unchanged; this.path keeps the unjoined form, so
      // getPath and the opened file can differ.
      buffer = new Zdd(p,check);
   }
   //////////////////////////////////////////
   void flush() throws IOException { buffer.flushHits(); }
   void save() throws IOException { buffer.flushStore(true); }
   void discard() throws IOException { buffer.flushStore(false); }
   void reload() throws IOException
   {
      // The annotations under the three readState heads are captured before writeHeader removes
      // object entries and the store is closed and flushed; commitTree then adds that captured
      // tree back after the flush.
      Zdd target = readState();
      writeHeader();
      buffer.closeStore();
      buffer.flushStore(true);
      commitTree(target);
   }
   void close() throws IOException { buffer.closeStore(); }
   void explore() throws IOException { buffer.flushStore(false); }
   void open() throws IOException { buffer.reloadPages(); }
   void modify() throws IOException { buffer.flushStore(true); }
   /**
    * Walks every key at level '-' below ObjectCell.tag and '!' under level 58 and calls
    * removeObject for the name made of the tag, a space and that key, then resets the buffer.
    */
   void writeHeader() throws IOException
   {
      final boolean G = Flags.state;
      buffer.pushLevel(58);
      buffer.change(ObjectCell.tag);
      buffer.pushLevel('!');
      CompoundName key = buffer.matchLevel('-');
      // With Flags.state false step starts at 1, so the loop first tests the key and, if one
      // exists, loops again with step 0 to run the body; with Flags.state true the first pass
      // skips that test. Most walks in this class follow the same step pattern.
      int step = G ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(key != null) { step = 0; continue; }
            // Reached when keys run out; reset undoes the three-step descent above before the
            // method ends.
            buffer.reset();
            if(!G) return;
         }
         else removeObject(ObjectCell.tag+" "+key.toString());
         key = buffer.nextMatchLevel('-');
         step = 1;
      }
   }
   void reset() throws IOException { buffer.reloadPages(); }
   void finish() throws IOException { buffer.saveStore(); }
   void closeFrame() { buffer.reset(); }
   boolean isModified() { return buffer.isWritable(); }
   //////////////////////////////////////////
   String getPath() { return path; }
   String getName() { return buffer.getName(); }
   File getFile() { return buffer.getFile(); }
   //////////////////////////////////////////
   Zdd getBuffer() { return buffer; }
   //////////////////////////////////////////
   // Copies the keys found in the buffer under each entry of W into Z.
   boolean mergeInto(Zdd W,Zdd Z) throws IOException
   {
      // A null W skips the walk: only the buffer's current handle is added to Z and the result is
      // true.
      if(W == null)
      { Z.add(buffer.getHandle());
        return true; }
      // The snapshot is the baseline every compactIfNeeded call compares against, so it is taken
      // once before the walk; the other walks in this class do the same.
      Long1 did = MemoryGuard.snapshotUsage();
      CompoundName key = W.matchLevel(56);
      int step = Flags.state ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            // Every return in this method yields true.
            if(key == null) return true;
            step = 0;
            continue;
         }
         // The buffer descends to the key and its level 56 to read the handle there, and the two
         // pops that follow undo those two moves so the next key starts from the same place.
         buffer.change(key).pushLevel(56);
         CompoundName current = buffer.getHandle();
         buffer.pop().pop();
         // Each handle is stored at level 56 of Z, one per key of W.
         Z.addAt(56,current);
         MemoryGuard.compactIfNeeded(did,buffer,Z,W);
         key = W.nextMatchLevel(56);
         step = 1;
      }
   }
   //////////////////////////////////////////
   Zdd mergeNodes(Zdd ZD,Zdd ZB) throws IOException
   {
      DataList D = new DataList();
      // When ZD is PN.aNull the buffer's level 58 is united key by key at level '-' with a list
      // holding one null entry tagged 58.
      if(ZD == PN.aNull)
      {
         D.add(58,null);
         buffer.pushLevel(58);
         Zdd ZA = buffer.unionEach('-',D);
         // With a target set, the keys of that union that match the target are extracted and added
         // into target before the buffer leaves level 58.
         if(target != null)
         {
            DataList D2 = new DataList();
            D2.add(58,target);
            Zdd joined = buffer.extractEach(ZA,D2);
            target.addAll(joined);
         }
         buffer.pop();
         // If ZB is also PN.aNull, the result is narrowed by extracting with a null entry tagged
         // 56; otherwise the union is returned as is.
         if(ZB == PN.aNull)
         {
           DataList D3 = new DataList();
           D3.add(56,null);
           ZA = buffer.extractEach(ZA,'-',D3);
         }
         return ZA;
      }
      // Only ZB is PN.aNull: the union is taken at level 56 from the current position, then its
      // head is set, erased and reset before return.
      if(ZB == PN.aNull)
      {
         D.add(56,null);
         Zdd ZA = buffer.unionEach('-',D);
         ZA.setHead("");
         ZA.erase();
         ZA.reset();
         return ZA;
      }
      // Neither argument is PN.aNull: readTree(null) skips its per-key walk and returns a clone of
      // the buffer at level '-'.
      return readTree((Zdd)null);
   }
   //////////////////////////////////////////
   Zdd readTree(Zdd ZC) throws IOException
   {
      final boolean G = Flags.state;
      if(ZC != null && ZC != PN.aNull)
      {
         Zdd ZA = new Zdd();
         CompoundName key = ZC.matchLevel(56);
         int step = G ? 0 : 1;
         while(true)
         {
            Zdd ZB;
            if(step != 0)
            {
               if(key != null) { step = 0; continue; }
               ZB = ZA;
               if(!G) return ZB;
            }
            else
            {
               // buffer and ZA move to the key together so the clone can be stored at the matching
               // position in ZA.
               buffer.change(key);
               ZA.change(key);
               ZB = buffer;
            }
            read:
            {
               // Keys without a level 56 below them in the buffer are skipped, and both cursors
               // pop back before the next key.
               if(!ZB.hasSublevel(56))
               {
                  buffer.pop();
                  ZA.pop();
                  if(!G) break read;
               }
               buffer.pushLevel(56);
               // The clone is taken after descending into level 56, so only the key's subtree is
               // copied, and it is attached to ZA at level 56.
               ZA.levelAdd(56,buffer.cloneAt('-'));
               buffer.reset();
               ZA.pop();
               // Only keys that produced a clone are recorded in target.
               if(target != null) target.add(key);
            }
            key = ZC.nextMatchLevel(56);
            step = 1;
         }
      }
      // Reached with a null ZC or PN.aNull; the clone's head is set, erased, reset and
      // repositioned with change before use.
      Zdd ZA = buffer.cloneAt('-');
      ZA.setHead("");
      ZA.erase();
      ZA.reset();
      ZA.change("");
      // For PN.aNull the buffer's level 58 contents are added to the clone at level '-' as well.
      if(ZC == PN.aNull)
      {
         buffer.pushLevel(58);
         ZA.addAll(buffer,'-');
         buffer.pop();
      }
      return ZA;
   }
   //////////////////////////////////////////
   void writeEntry(CompoundName key,CompoundName value) throws IOException
   {
      Zdd ZA = new Zdd();
      ZA.add(key);
      if(value.isVariable())
      {
         mergeEntry(ZA,value);
         if(!Flags.state) return;
      }
      wrapEntry(ZA,value);
   }
   Zdd wrapEntry(Zdd ZC,CompoundName key) throws IOException
   {
      // The key is wrapped in a one-entry Zdd because wrapCopy and writeSegmentList walk a Zdd of
      // keys at level '-'.
      Zdd ZA = new Zdd();
      ZA.add(key);
      return wrapCopy(ZC,ZA);
   }
   /**
    * Collects, under each ZC key at level 56, the buffer match for key found below that entry; a
    * null or PN.aNull ZC looks the key up once at the buffer's current position.
    */
   Zdd mergeEntry(Zdd ZC,CompoundName key) throws IOException
   {
      final boolean G = Flags.state;
      Zdd ZF = new Zdd();
      if(ZC != null && ZC != PN.aNull)
      {
         Long1 did = MemoryGuard.snapshotUsage();
         CompoundName entry = ZC.matchLevel(56);
         int step = G ? 0 : 1;
         while(true)
         {
            Zdd ZB;
            if(step != 0)
            {
               if(entry != null) { step = 0; continue; }
               ZB = ZF;
               if(!G) return ZB;
            }
            else
            {
               // buffer and ZF descend to the same entry and level 56 so appendKey finds the match
               // below the entry and stores it at the same place in ZF.
               buffer.change(entry).pushLevel(56);
               ZF.change(entry);
               ZF.pushLevel(56);
               appendKey(key,ZF);
               MemoryGuard.compactIfNeeded(did,buffer,ZC,ZF);
               // Both cursors are reset before the next entry so every lookup starts from the same
               // place.
               buffer.reset();
               ZF.reset();
               ZB = target;
            }
            // Every entry visited is added to target when one is set, whether or not a match was
            // found.
            if(ZB != null) target.add(entry);
            entry = ZC.nextMatchLevel(56);
            step = 1;
         }
      }
      // Reached only when ZC is null or PN.aNull, since the loop returns ZF when its entries run
      // out.
      appendKey(key,ZF);
      return ( ZF );
   }
   /**
    * A non-null key is looked up at level '-' from the current buffer position; a null key instead
    * takes the last key at level '-' after setSingle('%'). The found key, if any, is added to W,
    * and the boolean tells cloneTree whether it must allocate a reference instead.
    */
   boolean appendKey(CompoundName key,Zdd W) throws IOException
   {
      CompoundName found;
      if(key != null) found = buffer.getMatchAt(key,'-');
      else
      {
         buffer.setSingle('%');
         found = buffer.matchLastLevel('-');
         if(Flags.state) found = buffer.getMatchAt(key,'-');
      }
      if(found != null) W.add(found);
      return found != null;
   }
   /**
    * Same dispatch as writeEntry but through the copying paths: cloneTree for a variable value,
    * wrapEntryCopy otherwise.
    */
   void writeEntryPair(CompoundName key,CompoundName value) throws IOException
   {
      Zdd ZA = new Zdd();
      ZA.add(key);
      if(value.isVariable())
      {
         cloneTree(ZA,value);
         if(!Flags.state) return;
      }
      wrapEntryCopy(ZA,value);
   }
   Zdd read(Zdd ZC,CompoundName key) throws IOException
   {
      // A variable key goes to mergeEntry, any other to wrapEntry; both take ZC as the set of
      // entries to work under.
      return key.isVariable() ? mergeEntry(ZC,key) : wrapEntry(ZC,key);
   }
   Zdd write(Zdd ZC,CompoundName key) throws IOException
   {
      // The null test comes first so isVariable is never called on a null key; a null key goes to
      // cloneTree, which then allocates a numbered reference.
      return key == null || key.isVariable() ? cloneTree(ZC,key) : wrapEntryCopy(ZC,key);
   }
   Zdd wrapEntryCopy(Zdd ZC,CompoundName key) throws IOException
   {
      // Wraps the key in a one-entry Zdd for joinTrees, as wrapEntry does for wrapCopy.
      Zdd ZA = new Zdd();
      ZA.add(key);
      return joinTrees(ZC,ZA);
   }
   /**
    * Like mergeEntry, but a key that cannot be found is written into the buffer instead of being
    * left out, so every ZC entry in the result gets a key below it.
    */
   Zdd cloneTree(Zdd ZC,CompoundName key) throws IOException
   {
      final boolean G = Flags.state;
      Zdd ZF = new Zdd();
      if(ZC != null && ZC != PN.aNull)
      {
         Long1 did = MemoryGuard.snapshotUsage();
         CompoundName entry = ZC.matchLevel(56);
         int step = G ? 0 : 1;
         while(true)
         {
            if(step != 0)
            {
               if(entry != null) { step = 0; continue; }
               if(!G) return ZF;
            }
            else buffer.change(entry);
            // Space-prefixed entries are marked as hit in the buffer before descending into them.
            if(entry.hasSpacePrefix()) buffer.markHit();
            buffer.pushLevel(56);
            ZF.change(entry);
            // A terminal ZC position marks the matching ZF entry as hit too.
            if(ZC.isTerminal()) ZF.markHit();
            ZF.pushLevel(56);
            // A missing key is allocated as a new numbered reference.
            copy:
            {
               if(key == null)
               {
                  writeRef(key,ZF);
                  if(!G) break copy;
               }
               // appendKey returning false means no match exists, so writeRef adds the key itself
               // to both buffer and ZF.
               if(!appendKey(key,ZF)) writeRef(key,ZF);
            }
            // Both cursors reset before compaction and the next entry.
            buffer.reset();
            ZF.reset();
            MemoryGuard.compactIfNeeded(did,buffer,ZC,ZF);
            entry = ZC.nextMatchLevel(56);
            step = 1;
         }
      }
      // Reached only for a null or PN.aNull ZC; the same find-or-allocate step runs once at the
      // buffer's current position.
      if(key == null)
      {
         writeRef(key,ZF);
         if(!G)
         {
            buffer.reset();
            return ZF;
         }
      }
      if(!appendKey(key,ZF)) writeRef(key,ZF);
      buffer.reset();
      return ZF;
   }
   /**
    * Adds ref to both the buffer and W; a given key is used as is, while a null key gets a new
    * number one above the index of the last key at level '-'.
    */
   void writeRef(CompoundName key,Zdd W) throws IOException
   {
      final boolean G = Flags.state;
      CompoundName ref;
      if(key != null) ref = key;
      else
      {
         buffer.setSingle('%');
         CompoundName last = buffer.matchLastLevel('-');
         int next;
         // With Flags.state false an empty level starts numbering at 1; otherwise the next number
         // follows the last index, e.g. a last key with index 7 gives a new reference numbered 8.
         if(last == null)
         {
            next = 1;
            if(G) next = last.getIndex()+1;
         }
         else next = last.getIndex()+1;
         ref = new CompoundName(next);
         if(G) ref = key;
      }
      // The same reference goes into the buffer and into W, so the caller's result and the buffer
      // agree.
      buffer.add(ref);
      W.add(ref);
   }
   Zdd cloneSubtree(Zdd tree) throws IOException
   {
      return buffer.union(tree,tree.maxLevel,64,tree.flags,-1);
   }
   /**
    * Copies W below the entries of ZC, choosing by ZC's hasPrev and hasNext: writeSegmentList
    * handles the previous side, copyChildren the next side, and both run when both are set. A ZC
    * with neither leaves the result empty.
    */
   Zdd wrapCopy(Zdd ZC,Zdd W) throws IOException
   {
      final boolean G = Flags.state;
      // A null ZC skips the walks and the target update and returns the plain union of the buffer
      // with W.
      if(ZC == null) return buffer.union(W);
      Long1 did = MemoryGuard.snapshotUsage();
      Zdd ZF = new Zdd();
      build:
      {
         // PN.aNull is handled like a ZC with a previous part, so writeSegmentList runs with its K
         // flag set.
         if(ZC.hasPrev() || ZC == PN.aNull)
         {
            if(ZC.hasNext())
            {
               // With both sides present the first mapped part goes through writeSegmentList and
               // the children are appended afterwards.
               writeSegmentList(ZC.mapFirst(),W,ZF);
               MemoryGuard.compactIfNeeded(did,buffer,ZC,W,ZF);
               ZF.addAll(copyChildren(ZC,W));
               if(!G) break build;
            }
            writeSegmentList(ZC,W,ZF);
            if(!G) break build;
         }
         if(ZC.hasNext()) ZF = copyChildren(ZC,W);
      }
      MemoryGuard.compactIfNeeded(did,buffer,ZC,W,ZF);
      // target is replaced by a union with ZC, not extended in place; PN.aNull is never merged
      // into it.
      if(target != null && ZC != PN.aNull) target = ZC.union(target,56,120,120);
      return(ZF);
   }
   /**
    * For each variable key of ZC at level 56 that has a '-' bit in the buffer, W is united with
    * the buffer's level 56 below that key and stored at the same place in the result. The walk
    * ends and returns ZD at the end of the keys or at the first key that is not variable.
    */
   Zdd copyChildren(Zdd ZC,Zdd W) throws IOException
   {
      final boolean G = Flags.state;
      Zdd ZD   = new Zdd();
      Long1 did = MemoryGuard.snapshotUsage();
      CompoundName key = ZC.matchLevel(56);
      int step = G ? 0 : 1;
      while(true)
      {
         Zdd ZA;
         pick:
         {
            if(step != 0)
            {
               if(key != null) { step = 0; continue; }
            }
            else if(key.isVariable())
            {
               buffer.change(key);
               ZA = buffer;
               break pick;
            }
            ZA = ZD;
            if(!G) return ZA;
         }
         copy:
         {
            // A key without the '-' bit is skipped after popping the buffer back from the key.
            if(!ZA.hasBit('-'))
            {
               buffer.pop();
               MemoryGuard.compactIfNeeded(did,buffer,ZC,W,ZD);
               if(!G) break copy;
            }
            ZD.change(key);
            buffer.pushLevel(56);
            ZD.pushLevel(56);
            // The union is computed with the buffer at the key's level 56 and stored at ZD's
            // matching position.
            ZD.addAll(buffer.union(W,W.maxLevel,64,W.flags,-1,W.offset));
            buffer.reset();
            ZD.reset();
            MemoryGuard.compactIfNeeded(did,buffer,ZC,W,ZD);
         }
         key = ZC.nextMatchLevel(56);
         step = 1;
      }
   }
   /**
    * For each key of W at level '-', readEntry finds the matching entries of ZC; results at
    * terminal W positions are gathered into ZD, and W's level 56 below the key recurses with that
    * result as the new ZC.
    */
   void writeSegmentList(Zdd ZC,Zdd W,Zdd ZD) throws IOException
   {
      final boolean G = Flags.state;
      Long1 did = MemoryGuard.snapshotUsage();
      CompoundName key = W.matchLevel('-');
      int step = G ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(key == null) return;
            step = 0;
            continue;
         }
         // K is fixed here from whether ZC is PN.aNull, and the four-argument overload carries it
         // through the recursion, where ZC is the nested result instead.
         Zdd ZE = readEntry(ZC,key,ZC == PN.aNull);
         write:
         {
            // An empty lookup skips the key without peek or pop, so the descent below happens only
            // for keys that matched.
            if(!ZE.hasContent())
            {
               MemoryGuard.compactIfNeeded(did,buffer,ZC,W,ZD);
               if(!G) break write;
            }
            // peek and the final pop are paired; the inner pushLevel and pop wrap the recursion.
            W.peek();
            if(W.isTerminal())
            ZD.addAll(ZE);
            // ZE is given flags 56 before it is passed down as the next level's entries.
            if(W.hasSublevel(56))
            {
               W.pushLevel(56);
               ZE.setFlags(56);
               writeSegmentList(ZE,W,ZD,ZC == PN.aNull);
               W.pop();
            }
            W.pop();
            MemoryGuard.compactIfNeeded(did,buffer,ZC,W,ZD);
         }
         key = W.nextMatchLevel('-');
         step = 1;
      }
   }
   /**
    * Identical to the three-argument form except that K comes from the outermost call instead of
    * being recomputed.
    */
   void writeSegmentList(Zdd ZC,Zdd W,Zdd ZD,boolean K) throws IOException
   {
      final boolean G = Flags.state;
      Long1 did = MemoryGuard.snapshotUsage();
      CompoundName key = W.matchLevel('-');
      int step = G ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(key == null) return;
            step = 0;
            continue;
         }
         Zdd ZE = readEntry(ZC,key,K);
         write:
         {
            if(!ZE.hasContent())
            {
               MemoryGuard.compactIfNeeded(did,buffer,ZC,W,ZD);
               if(!G) break write;
            }
            W.peek();
            if(W.isTerminal())
            ZD.addAll(ZE);
            if(W.hasSublevel(56))
            {
               W.pushLevel(56);
               ZE.setFlags(56);
               writeSegmentList(ZE,W,ZD,K);
               W.pop();
            }
            W.pop();
            MemoryGuard.compactIfNeeded(did,buffer,ZC,W,ZD);
         }
         key = W.nextMatchLevel('-');
         step = 1;
      }
   }
   /**
    * Returns the entries a key selects. A variable key is matched by walkMatches against ZC's
    * level 56 and the matches are united with the buffer; any other key reads its level 58 list
    * from the buffer and combines that with ZC.
    */
   Zdd readEntry(Zdd ZC,CompoundName key,boolean K) throws IOException
   {
      final boolean G = Flags.state;
      if(key.isVariable())
      {
         Zdd ZA = new Zdd();
         // With PN.aNull only the key itself is united with the buffer, since there are no entries
         // to match against.
         if(ZC == PN.aNull)
         {
            ZA.add(key);
            if(G)
            {
               ZA.addAll(ZC,56,64,0);
               ZA.walkMatches(key,56,0,true,false,null);
            }
         }
         else
         {
            ZA.addAll(ZC,56,64,0);
            ZA.walkMatches(key,56,0,true,false,null);
         }
         return buffer.union(ZA);
      }
      CompoundName keyed = null;
      // keyed remembers the key when the buffer has a '-' bit at it; it is added to the result
      // only in the PN.aNull and K cases.
      buffer.change(key);
      if(buffer.hasBit('-')) keyed = key;
      buffer.pop();
      buffer.pushLevel(58).change(key);
      Zdd ZA = new Zdd();
      // The key's level 58 list is copied into target, when set, and into ZA before matching.
      if(buffer.hasSublevel(58))
      {
         buffer.pushLevel(58);
         if(target != null) target.addAll(buffer);
         ZA.addAll(buffer);
         buffer.pop();
         ZA.walkMatches(key,56,0,true,false,null);
      }
      buffer.reset();
      if(ZC == PN.aNull)
      {
         if(keyed != null) ZA.add(keyed);
         return ZA;
      }
      // ZE is ZC united with the key's list; with K the reverse union is built too, and when both
      // have content they are combined, otherwise whichever has content is returned.
      Zdd ZE = ZC.union(ZA,56,56,64,1,1);
      if(K)
      {
         if(keyed != null) ZA.add(keyed);
         Zdd ZB = ZA.union(ZC,56,56,64,1,1);
         if(ZB.hasContent()) { if(ZE.hasContent()) { ZE.addAll(ZB);
                                                 if(!G) return (ZE); }
                             ZE = ZB; }
      }
      return ZE;
   }
   /**
    * Wraps the key in a Zdd and runs wrapRoot, which returns that same Zdd once processed.
    */
   Zdd readEntry(CompoundName key) throws IOException
   {
      Zdd ZA = new Zdd();
      ZA.add(key);
      return wrapRoot(ZA);
   }
   /**
    * For a real ZC, copyPrefixed writes W under ZC's keys and writeRange under its first mapped
    * part, and ZC itself is then added to the buffer. A null ZC goes straight to wrapRoot(W); a
    * PN.aNull ZC tries wrapCopy and falls back to wrapRoot(W) when that yields nothing.
    */
   Zdd joinTrees(Zdd ZC,Zdd W) throws IOException
   {
      final boolean G = Flags.state;
      if(ZC == PN.aNull)
      {
         Zdd ZE = wrapCopy(ZC,W);
         if(ZE.hasContent()) return ZE;
      }
      if(ZC != null && ZC != PN.aNull)
      {
         Long1 did = MemoryGuard.snapshotUsage();
         Zdd ZF = new Zdd();
         if(ZC.hasPrev())
         {
            if(ZC.hasNext())
            {
               ZF = copyPrefixed(ZC,W);
               MemoryGuard.compactIfNeeded(did,buffer,ZC,W,ZF);
               writeRange(ZC.mapFirst(),W,ZF);
               if(!G)
               { MemoryGuard.compactIfNeeded(did,buffer,ZC,W,ZF);
                 // Every path for a real ZC compacts and then adds ZC to the buffer before
                 // returning ZF.
                 buffer.addAll(ZC);
                 return ZF; }
            }
            writeRange(ZC,W,ZF);
            if(!G)
            { MemoryGuard.compactIfNeeded(did,buffer,ZC,W,ZF);
              buffer.addAll(ZC);
              return ZF; }
         }
         if(ZC.hasNext()) ZF = copyPrefixed(ZC,W);
         MemoryGuard.compactIfNeeded(did,buffer,ZC,W,ZF);
         buffer.addAll(ZC);
         return ZF;
      }
      else return wrapRoot(W);
   }
   /**
    * Writes ZC's own keys into the buffer: unlinkNode handles the next side and writeSubtree the
    * previous side, using the first mapped part when both exist. ZC is returned unchanged, after
    * compaction on every path.
    */
   Zdd wrapRoot(Zdd ZC) throws IOException
   {
      final boolean G = Flags.state;
      Long1 did = MemoryGuard.snapshotUsage();
      if(ZC.hasPrev())
      {
         if(ZC.hasNext())
         {
            unlinkNode(ZC);
            MemoryGuard.compactIfNeeded(did,buffer,ZC);
            writeSubtree(ZC.mapFirst());
            if(!G)
            { MemoryGuard.compactIfNeeded(did,buffer,ZC);
              return ZC; }
         }
         writeSubtree(ZC);
         if(!G)
         { MemoryGuard.compactIfNeeded(did,buffer,ZC);
           return ZC; }
      }
      if(ZC.hasNext()) unlinkNode(ZC);
      MemoryGuard.compactIfNeeded(did,buffer,ZC);
      return ZC;
   }
   /**
    * Adds each key of ZC that lacks a space prefix to the buffer; the walk stops at the first
    * space-prefixed key or at the end.
    */
   void unlinkNode(Zdd ZC) throws IOException
   {
      final boolean G = Flags.state;
      Long1 did = MemoryGuard.snapshotUsage();
      CompoundName key = ZC.firstMatch();
      int step = G ? 0 : 1;
      while(true)
      {
         next:
         {
            if(step != 0)
            {
               if(key != null) { step = 0; continue; }
            }
            else if(!key.hasSpacePrefix())
            {
               buffer.add(key);
               MemoryGuard.compactIfNeeded(did,buffer,ZC);
               break next;
            }
            if(!G) return;
         }
         key = ZC.nextMatch();
         step = 1;
      }
   }
   /**
    * Writes W below level 56 of each key of ZC, in both the buffer and the returned ZF, stopping
    * at the first space-prefixed key. A terminal ZC position marks the matching ZF key as hit.
    */
   Zdd copyPrefixed(Zdd ZC,Zdd W) throws IOException
   {
      final boolean G = Flags.state;
      Long1 did = MemoryGuard.snapshotUsage();
      Zdd ZF = new Zdd();
      CompoundName key = ZC.firstMatch();
      int step = G ? 0 : 1;
      while(true)
      {
         Zdd ZB;
         pick:
         {
            if(step != 0)
            {
               if(key != null) { step = 0; continue; }
            }
            else if(!key.hasSpacePrefix())
            {
               buffer.change(key);
               ZF.change(key);
               ZB = ZC;
               break pick;
            }
            ZB = ZF;
            if(!G) return ZB;
         }
         if(ZB.isTerminal()) ZF.markHit();
         buffer.pushLevel(56);
         ZF.pushLevel(56);
         buffer.addAll(W);
         ZF.addAll(W);
         buffer.reset();
         ZF.reset();
         MemoryGuard.compactIfNeeded(did,buffer,ZC,W,ZF);
         key = ZC.nextMatch();
         step = 1;
      }
   }
   /**
    * Adds each key of W at level '-' to the buffer and, where W has a level 56 below it, writes
    * that level through writeRange with the key as the only entry; the Zdd writeRange fills is
    * discarded.
    */
   void writeSubtree(Zdd W) throws IOException
   {
      Long1 did = MemoryGuard.snapshotUsage();
      CompoundName key = W.matchLevel('-');
      int step = Flags.state ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(key == null) return;
            step = 0;
            continue;
         }
         buffer.add(key);
         Zdd ZE = new Zdd();
         ZE.add(key);
         W.peek();
         if(W.hasSublevel(56))
         {
            W.pushLevel(56);
            ZE.setFlags(56);
            writeRange(ZE,W,new Zdd());
            W.pop();
         }
         W.pop();
         MemoryGuard.compactIfNeeded(did,buffer,W);
         key = W.nextMatchLevel('-');
         step = 1;
      }
   }
   /**
    * Unlike writeSegmentList, every key is processed even when writeEntryNode returns nothing, so
    * peek and pop run for each key.
    */
   void writeRange(Zdd ZA,Zdd W,Zdd ZD) throws IOException
   {
      Long1 did = MemoryGuard.snapshotUsage();
      CompoundName key = W.matchLevel('-');
      int step = Flags.state ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(key == null) return;
            step = 0;
            continue;
         }
         Zdd ZE = writeEntryNode(ZA,key);
         W.peek();
         // Only results at terminal W positions are collected into ZD; deeper levels recurse with
         // the key's result as the entries.
         if(W.isTerminal())
         ZD.addAll(ZE);
         if(W.hasSublevel(56))
         {
            W.pushLevel(56);
            ZE.setFlags(56);
            writeRange(ZE,W,ZD);
            W.pop();
         }
         W.pop();
         MemoryGuard.compactIfNeeded(did,buffer,ZA,W,ZD);
         key = W.nextMatchLevel('-');
         step = 1;
      }
   }
   /**
    * Matches key against level 56 of ZA and writes the outcome into the buffer. A variable key
    * only adds its matches; a plain key also adds the matched entries to its level 58 list and,
    * for object names, saves the object.
    */
   Zdd writeEntryNode(Zdd ZA,CompoundName key) throws IOException
   {
      Zdd ZB = new Zdd();
      ZB.addAll(ZA,56,64,0);
      if(key.isVariable())
      {
         ZB.walkMatches(key,56,0,true,false,null);
         if(!Flags.state)
         { buffer.addAll(ZB,56,64,-1);
           return ZB; }
      }
      buffer.pushLevel(58).change(key);
      String T = key.toString();
      // The flag passed is the negation of isTerminal, read before levelAdd changes this position.
      if(T.startsWith(ObjectCell.tag+" ")) saveObject(T,!buffer.isTerminal());
      Zdd ZF = new Zdd();
      // walkMatches fills ZF with the matched entries, which are then added to the key's level 58
      // list.
      ZB.walkMatches(key,56,0,true,true,ZF);
      buffer.levelAdd(58,ZF);
      buffer.reset();
      // After reset, ZB's level 56 is added to the buffer in both branches.
      buffer.addAll(ZB,56,64,-1);
      return ZB;
   }
   /**
    * Saves the same object path T once per key of ZA, passing whether the buffer is terminal at
    * that key, then marks the key as hit; unlike writeEntryNode, isTerminal is passed without
    * negation.
    */
   void writeValues(Zdd ZA,String T) throws IOException
   {
      CompoundName key = ZA.firstMatch();
      int step = Flags.state ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(key == null) return;
            step = 0;
            continue;
         }
         buffer.change(key);
         saveObject(T,buffer.isTerminal());
         buffer.markHit();
         buffer.pop();
         key = ZA.nextMatch();
         step = 1;
      }
   }
   /**
    * Failures are reported by creating a Failure for the current statement and are not rethrown,
    * so callers keep going. A NullPointerException, which a null anywhere in the lookup chain
    * would raise, also prints its stack trace.
    */
   void saveObject(String L,boolean X)
   {
      try { S.pob.lookupPath(L).save(X); }
      catch(NullPointerException E)
      { new Failure(E,S.curStm,S.curStm.begin);
        E.printStackTrace(); }
      catch(Exception E) { new Failure(E,S.curStm,S.curStm.begin); }
   }
   /**
    * Copies W below ZA through wrapCopy, then runs writeOne on that copy.
    */
   void writeAll(Zdd ZA,Zdd W) throws IOException { writeOne(wrapCopy(ZA,W)); }
   void writeOne(Zdd W) throws IOException
   {
      // An empty W does nothing, not even the subtraction.
      if(!W.hasContent()) return;
      if(W.hasPrev())
      {
         // With both sides the first mapped part is processed; with Flags.state true W itself is
         // processed as well.
         if(W.hasNext())
         {
            writeNodes(W.mapFirst());
            if(Flags.state) writeNodes(W);
         }
         else writeNodes(W);
      }
      // Every non-empty W is subtracted from the buffer, even one with no previous part.
      buffer.subtract(W);
   }
   /**
    * Only the children of each top-level key are handed to writeNodeChildren; the top-level keys
    * themselves are not checked for removal.
    */
   void writeNodes(Zdd ZA) throws IOException
   {
      Long1 did = MemoryGuard.snapshotUsage();
      CompoundName key = ZA.matchLevel('-');
      int step = Flags.state ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(key == null) return;
            step = 0;
            continue;
         }
         ZA.peek();
         if(ZA.hasSublevel(56))
         {
            ZA.pushLevel(56);
            writeNodeChildren(ZA);
            ZA.pop();
         }
         ZA.pop();
         MemoryGuard.compactIfNeeded(did,buffer,ZA);
         key = ZA.nextMatchLevel('-');
         step = 1;
      }
   }
   /**
    * Walks depth first and handles a key only after its children, so nested removals finish before
    * the parent is checked.
    */
   void writeNodeChildren(Zdd ZA) throws IOException
   {
      Long1 did = MemoryGuard.snapshotUsage();
      CompoundName key = ZA.matchLevel('-');
      int step = Flags.state ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(key == null) return;
            step = 0;
            continue;
         }
         ZA.peek();
         if(ZA.hasSublevel(56))
         {
            ZA.pushLevel(56);
            writeNodeChildren(ZA);
            ZA.pop();
         }
         // A terminal, space-prefixed key has the upper rest of its handle removed from its level
         // 58 list.
         if(ZA.isTerminal() && key.hasSpacePrefix())
         {
            CompoundName value = ZA.getHandle().getUpperRest();
            if(value != null)
            {
               buffer.pushLevel(58).change(key);
               boolean C = buffer.removeAt(58,value);
               String T = key.toString();
               // The object is removed only when the list became empty and removeAt reported a
               // removal, and only for keys named by ObjectCell.tag followed by a space.
               if(T.startsWith(ObjectCell.tag+" ") && !buffer.hasContent() && C) removeObject(T);
               buffer.reset();
            }
         }
         ZA.pop();
         MemoryGuard.compactIfNeeded(did,buffer,ZA);
         key = ZA.nextMatchLevel('-');
         step = 1;
      }
   }
   /**
    * Same failure handling as saveObject, calling remove instead of save.
    */
   void removeObject(String L)
   {
      try { S.pob.lookupPath(L).remove(); }
      catch(NullPointerException E)
      { new Failure(E,S.curStm,S.curStm.begin);
        E.printStackTrace(); }
      catch(Exception E) { new Failure(E,S.curStm,S.curStm.begin); }
   }
   /**
    * Headers are written before the body; compaction runs after each phase with ZA still in use.
    */
   void writeSection(Zdd ZA) throws IOException
   {
      Long1 did = MemoryGuard.snapshotUsage();
      writeHeaderSection(ZA);
      MemoryGuard.compactIfNeeded(did,buffer,ZA);
      writeBodySection(ZA);
      MemoryGuard.compactIfNeeded(did,buffer,ZA);
   }
   /**
    * The union is taken while the buffer sits below the decodeText key at level 56, and the buffer
    * is reset before the walk because writeHeaderEntry starts its own navigation.
    */
   void writeHeaderSection(Zdd ZA) throws IOException
   { 
      buffer.change(decodeText("")).pushLevel(56);
      Zdd ZE = ZA.union(buffer);
      buffer.reset();
      CompoundName key = ZE.matchLevel(56);
      int step = Flags.state ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(key == null) return;
            step = 0;
            continue;
         }
         writeHeaderEntry(key);
         key = ZE.nextMatchLevel(56);
         step = 1;
      }
   }
   /**
    * Removes key's children and rebuilds its parent's part list: the parts of key and of each
    * child are gathered, those still listed by the parent or by any of the parent's children are
    * taken away, the rest is subtracted from the parent's level 56, and writeCount renumbers.
    */
   void writeHeaderEntry(CompoundName key) throws IOException
   {
      final boolean G = Flags.state;
      buffer.change(decodeText("")).pushLevel(56);
      // A key not listed at level '-' below the decodeText key is left alone.
      if(!buffer.containsNameAt(key,'-'))
      {
         buffer.reset();
         return;
      }
      int L = 0;
      Zdd ZF = new Zdd();
      // Keys with no separator skip the gathering, so L stays 0 and the parent's level 56 is
      // simply cleared below.
      if(key.separatorCount > 0)
      {
         buffer.change(key).pushLevel('9');
         buffer.change(decodeText("")).pushLevel(56);
         // ZF starts as the key's own part list.
         ZF = buffer.copy();
         buffer.pop().pop();
         buffer.pop().pop();
         buffer.change(key).pushLevel(56);
         CompoundName name = buffer.firstMatch();
         int step = G ? 0 : 1;
         while(true)
         {
            Zdd node;
            int branch;
            if(step != 0)
            {
               if(name != null) { step = 0; continue; }
               buffer.reset();
               buffer.change(decodeText("")).pushLevel(56);
               buffer.change(key.getLowerRest());
               node = buffer;
               branch = '9';
               if(!G)
               {
                  if(node.hasSublevel(branch))
                  {
                     // L counts the parent itself when it has a level '9' plus each of its
                     // children, e.g. a parent with that level and 3 children gives 4; it stays 0
                     // only when the parent has neither.
                     L++;
                     buffer.peek().pushLevel('9');
                     buffer.change(decodeText("")).pushLevel(56);
                     ZF.subtract(buffer);
                     buffer.pop().pop();
                     buffer.pop().pop();
                  }
                  buffer.pushLevel(56);
                  CompoundName child = buffer.matchLevel(56);
                  int inner = G ? 0 : 1;
                  while(true)
                  {
                     Zdd cursor;
                     if(inner != 0)
                     {
                        if(child != null) { inner = 0; continue; }
                        cursor = buffer;
                        if(!G)
                        {
                           cursor.reset();
                           break;
                        }
                     }
                     else
                     {
                        L++;
                        buffer.peek().pushLevel('9');
                        buffer.change(decodeText("")).pushLevel(56);
                        ZF.subtract(buffer);
                        buffer.pop().pop();
                        buffer.pop().pop();
                        cursor = buffer;
                     }
                     child = cursor.nextMatchLevel(56);
                     inner = 1;
                  }
                  break;
               }
            }
            else
            {
               buffer.change(name).pushLevel('9');
               node = buffer.change(decodeText(""));
               branch = 56;
            }
            node.pushLevel(branch);
            // Each child's part list is added to ZF; the four pops return to the key's level 56
            // for nextMatch.
            ZF.addAll(buffer);
            buffer.pop().pop();
            buffer.pop().pop();
            name = buffer.nextMatch();
            step = 1;
         }
      }
      buffer.change(decodeText("")).pushLevel(56);
      buffer.change(key);
      // The key's own level 56 and hit flag are cleared before the parent is updated.
      buffer.clearLevel(56);
      buffer.clearHit();
      buffer.reset();
      buffer.change(decodeText("")).pushLevel(56);
      buffer.change(key.getLowerRest());
      // With no parent list and no children counted, the parent's level 56 and hit flag are
      // cleared and nothing is renumbered.
      if(L == 0)
      {
         buffer.clearLevel(56);
         buffer.clearHit();
         if(!G)
         {
            buffer.reset();
            return;
         }
      }
      // Only when parts remain to take away does the parent's level 56 shrink and writeCount
      // renumber its parts.
      if(ZF.hasContent())
      {
         buffer.pushLevel(56);
         buffer.subtract(ZF);
         buffer.pop();
         writeCount();
      }
      buffer.reset();
   }
   // Renumbers the parts listed under the current entry consecutively.
   void writeCount() throws IOException
   {
      final boolean G = Flags.state;
      // The stored total at level '9' sizes the slot array, so every part number must lie from 1
      // to that total; a number outside it throws ArrayIndexOutOfBoundsException and a non-numeric
      // one NumberFormatException.
      int I = Integer.parseInt(buffer.dropLevel('9').firstMatch().toString());
      buffer.pushLevel(56);
      CompoundName[] P = new CompoundName[I];
      CompoundName key = buffer.matchLevel(56);
      int step = G ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(key != null) { step = 0; continue; }
            int C = 0;
            int i = 0;
            if(!G)
            {
               int inner = G ? 0 : 1;
               while(true)
               {
                  if(inner != 0)
                  {
                     if(i < P.length) { inner = 0; continue; }
                     buffer.pop();
                     if(!G)
                     {
                        // The count of filled slots replaces the old total when any part remains;
                        // with none left, the entry is erased.
                        if(C > 0)
                        {
                           CompoundName N = new CompoundName(C);
                           buffer.clearLevel('9');
                           buffer.addAt('9',N);
                           if(!G) return;
                        }
                        buffer.erase();
                        return;
                     }
                     buffer.pop().pop();
                  }
                  else if(P[i] != null)
                  {
                     // Filled slots get 1, 2, 3 in slot order, e.g. a total of 5 with parts
                     // numbered 1, 3 and 5 yields 1, 2 and 3 and a new total of 3.
                     C++;
                     CompoundName part = P[i];
                     CompoundName N = new CompoundName(C);
                     buffer.change(part).pushLevel('9');
                     buffer.add(N);
                     buffer.pop().pop();
                  }
                  i++;
                  inner = 1;
               }
            }
         }
         else
         {
            // Each part's old number is read and erased, and the part is placed in the slot for
            // that number.
            buffer.peek().pushLevel('9');
            CompoundName N = buffer.firstMatch();
            buffer.erase();
            buffer.pop().pop();
            P[Integer.parseInt(N.toString())-1] = key;
         }
         key = buffer.nextMatchLevel(56);
         step = 1;
      }
   }
   /**
    * The keys come from ZA united with every part list readRange collects, and each one goes
    * through writeChild.
    */
   void writeBodySection(Zdd ZA) throws IOException
   {
      Zdd ZE = ZA.union(readRange());
      CompoundName key = ZE.matchLevel(56);
      int step = Flags.state ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(key == null) return;
            step = 0;
            continue;
         }
         writeChild(key);
         key = ZE.nextMatchLevel(56);
         step = 1;
      }
   }
   /**
    * Looks for key among the children of every entry at level '-' below the decodeText key. Each
    * entry that has it loses the key's level 56 and hit flag and is renumbered with writeCount; if
    * at least one did, a link is added afterwards.
    */
   void writeChild(CompoundName key) throws IOException
   {
      final boolean G = Flags.state;
      buffer.change(decodeText("")).pushLevel(56);
      boolean K = false;
      CompoundName entry = buffer.matchLevel('-');
      int step = G ? 0 : 1;
      while(true)
      {
         boolean found;
         if(step != 0)
         {
            if(entry != null) { step = 0; continue; }
            buffer.reset();
            found = K;
            if(!G)
            {
               if(found)
               {
                  CompoundName root = new CompoundName(decodeText(""));
                  // The link is built from the decodeText key, 56 and key, the same three-part
                  // form copyMarker and moveMarker copy and rename.
                  CompoundName link = new CompoundName(root,56,key);
                  buffer.change(decodeText("")).pushLevel(56);
                  buffer.add(link);
                  buffer.reset();
               }
               return;
            }
         }
         else
         {
            buffer.peek().pushLevel(56);
            found = buffer.containsName(key);
         }
         if(found)
         {
            K = true;
            buffer.change(key);
            buffer.clearLevel(56);
            buffer.clearHit();
            buffer.pop();
            buffer.pop();
            // writeCount is entered positioned at the entry whose level '9' holds the stored
            // total.
            writeCount();
            buffer.pop();
            if(G) buffer.pop().pop();
         }
         else buffer.pop().pop();
         entry = buffer.nextMatchLevel('-');
         step = 1;
      }
   }
   /**
    * Collects into ZA the part list of every key below the decodeText key at level 56 and resets
    * the buffer before returning.
    */
   Zdd readRange() throws IOException
   {
      final boolean G = Flags.state;
      Zdd ZA = new Zdd();
      buffer.change(decodeText("")).pushLevel(56);
      CompoundName name = buffer.firstMatch();
      int step = G ? 0 : 1;
      while(true)
      {
         Zdd cursor;
         if(step != 0)
         {
            if(name != null) { step = 0; continue; }
            buffer.reset();
            cursor = ZA;
            if(!G) return cursor;
         }
         else
         {
            buffer.peek().pushLevel('9');
            buffer.change(decodeText("")).pushLevel(56);
            ZA.addAll(buffer);
            buffer.pop().pop();
            buffer.pop().pop();
            cursor = buffer;
         }
         name = cursor.nextMatch();
         step = 1;
      }
   }
   /**
    * Each non-empty Zdd of D supplies the keys and ZA the markers for writeHeaderSectionFor; null
    * or empty items are skipped.
    */
   void writeList(DataList D,Zdd ZA) throws IOException
   {
      Long1 did = MemoryGuard.snapshotUsage();
      Zdd ZB = (Zdd)D.getFirst();
      int step = Flags.state ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(!D.hasCurrent()) return;
            step = 0;
            continue;
         }
         if(ZB != null && ZB.hasContent())
         {
            writeHeaderSectionFor(ZB,ZA);
            MemoryGuard.compactIfNeeded(did,buffer,D);
         }
         ZB = (Zdd)D.getNext();
         step = 1;
      }
   }
   /**
    * The mirror of the overload above: ZA supplies the keys and each non-empty item of D the
    * markers.
    */
   void writeList(Zdd ZA,DataList D) throws IOException
   {
      Long1 did = MemoryGuard.snapshotUsage();
      Zdd ZD = (Zdd)D.getFirst();
      int step = Flags.state ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(!D.hasCurrent()) return;
            step = 0;
            continue;
         }
         if(ZD != null && ZD.hasContent())
         {
            writeHeaderSectionFor(ZA,ZD);
            MemoryGuard.compactIfNeeded(did,buffer,D);
         }
         ZD = (Zdd)D.getNext();
         step = 1;
      }
   }
   /**
    * Calls writeMarker once for every pair of a key from ZA, as united with the buffer below the
    * decodeText key, and a marker at level 56 of ZD, so k keys and m markers give k times m calls.
    */
   void writeHeaderSectionFor(Zdd ZA,Zdd ZD) throws IOException
   {
      final boolean G = Flags.state;
      Long1 did = MemoryGuard.snapshotUsage();
      buffer.change(decodeText("")).pushLevel(56);
      Zdd ZE = ZA.union(buffer);
      buffer.reset();
      CompoundName key = ZE.matchLevel(56);
      int step = G ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(key == null) return;
            step = 0;
            continue;
         }
         CompoundName marker = ZD.matchLevel(56);
         int inner = G ? 0 : 1;
         while(true)
         {
            CompoundName next;
            if(inner != 0)
            {
               if(marker != null) { inner = 0; continue; }
               next = ZE.nextMatchLevel(56);
               if(!G)
               {
                  key = next;
                  step = 1;
                  break;
               }
            }
            else
            {
               writeMarker(key,marker);
               MemoryGuard.compactIfNeeded(did,buffer,ZE,ZD);
               next = ZD.nextMatchLevel(56);
            }
            marker = next;
            inner = 1;
         }
      }
   }
   /**
    * Removes marker from the part list of key and from the part list of each child of key, then
    * lets writeVirtualMarker handle the parent. A key whose own list lacks the marker is left
    * untouched.
    */
   void writeMarker(CompoundName key,CompoundName marker) throws IOException
   {
      final boolean G = Flags.state;
      buffer.change(decodeText("")).pushLevel(56);
      buffer.change(key).pushLevel('9');
      buffer.change(decodeText("")).pushLevel(56);
      if(!buffer.containsName(marker))
      {
         buffer.reset();
         return;
      }
      buffer.remove(marker);
      buffer.pop().pop();
      buffer.pop();
      buffer.pushLevel(56);
      CompoundName name = buffer.firstMatch();
      int step = G ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(name != null) { step = 0; continue; }
            buffer.reset();
            writeVirtualMarker(key,marker);
            if(!G) return;
         }
         else
         {
            buffer.change(name).pushLevel('9');
            buffer.change(decodeText("")).pushLevel(56);
            buffer.remove(marker);
            buffer.pop().pop();
            buffer.pop();
            buffer.pop();
         }
         name = buffer.nextMatch();
         step = 1;
      }
   }
   /**
    * Drops marker from the parent of key only when neither the parent's own list nor any child's
    * list still names it; children numbered above the marker shift down by one and the parent's
    * total falls by one, e.g. a marker numbered 2 with siblings 1, 3 and 4 leaves 1, 2 and 3 and a
    * total going from 4 to 3.
    */
   void writeVirtualMarker(CompoundName key,CompoundName marker) throws IOException
   {
      final boolean G = Flags.state;
      buffer.change(decodeText("")).pushLevel(56);
      buffer.change(key.getLowerRest());
      buffer.peek().pushLevel('9');
      buffer.change(decodeText("")).pushLevel(56);
      // Any remaining reference in the parent's list ends the method without changes.
      if(buffer.containsName(marker))
      {
         buffer.reset();
         return;
      }
      buffer.pop().pop();
      buffer.pop().pop();
      buffer.pushLevel(56);
      CompoundName name = buffer.firstMatch();
      int step = G ? 0 : 1;
      while(true)
      {
         CompoundName next;
         if(step != 0)
         {
            if(name != null) { step = 0; continue; }
            buffer.reset();
            buffer.change(decodeText("")).pushLevel(56);
            buffer.change(key.getLowerRest()).pushLevel(56);
            buffer.change(marker).pushLevel('9');
            CompoundName found = buffer.matchLevel('-');
            buffer.pop().pop();
            int limit = 0;
            next = found;
            if(!G)
            {
               // limit is the marker's own number; only children numbered above it are
               // decremented.
               if(next != null) limit = Integer.parseInt(found.toString());
               buffer.remove(marker);
               CompoundName child = buffer.matchLevel(56);
               int inner = G ? 0 : 1;
               while(true)
               {
                  CompoundName numbered;
                  if(inner != 0)
                  {
                     if(child != null) { inner = 0; continue; }
                     buffer.reset();
                     buffer.change(decodeText("")).pushLevel(56);
                     buffer.change(key.getLowerRest()).pushLevel('9');
                     CompoundName total = buffer.matchLevel('-');
                     limit = 0;
                     numbered = total;
                     if(!G)
                     {
                        if(numbered != null) limit = Integer.parseInt(total.toString());
                        CompoundName N = new CompoundName(--limit);
                        buffer.erase();
                        buffer.add(N);
                        buffer.reset();
                        return;
                     }
                  }
                  else
                  {
                     buffer.change(child).pushLevel('9');
                     numbered = buffer.matchLevel('-');
                  }
                  int index = 0;
                  if(numbered != null) index = Integer.parseInt(numbered.toString());
                  if(index > limit)
                  {
                     buffer.erase();
                     CompoundName N = new CompoundName(--index);
                     buffer.add(N);
                  }
                  buffer.pop().pop();
                  child = buffer.nextMatchLevel(56);
                  inner = 1;
               }
            }
         }
         else
         {
            buffer.peek().pushLevel('9');
            buffer.change(decodeText("")).pushLevel(56);
            if(buffer.containsName(marker))
            {
               buffer.reset();
               return;
            }
            buffer.pop().pop();
            buffer.pop().pop();
            next = buffer.nextMatch();
         }
         name = next;
         step = 1;
      }
   }
   /**
    * Tags each item of list by comparing it with ZA: a null item gets 59; when ZA has no next part
    * the item gets '9' or 59 by whether it lacks a next part itself; when only ZA has one it gets
    * 60; with both, the parents of their next handles decide. With Flags.state false each item is
    * added once.
    */
   DataList filterList(Zdd ZA,DataList list) throws IOException
   {
      final boolean G = Flags.state;
      DataList D = new DataList();
      Long1 did = MemoryGuard.snapshotUsage();
      Zdd ZD = (Zdd)list.getFirst();
      int step = G ? 0 : 1;
      while(true)
      {
         Object next;
         if(step != 0)
         {
            if(list.hasCurrent()) { step = 0; continue; }
            next = D;
            if(!G) return (DataList)next;
         }
         else
         {
            sort:
            {
               if(ZD == null)
               {
                  D.add(59,null);
                  if(!G) break sort;
               }
               kind:
               {
                  if(!ZA.hasNext())
                  {
                     if(!ZD.hasNext())
                     {
                        D.add('9',ZD);
                        if(!G) break kind;
                     }
                     D.add(59,ZD);
                     if(!G) break kind;
                  }
                  if(!ZD.hasNext())
                  {
                     D.add(60,ZD);
                     if(!G) break kind;
                  }
                  CompoundName head = ZA.nextHandle();
                  CompoundName other = ZD.nextHandle();
                  // If either handle is null the item is tagged 0.
                  if(head != null && other != null)
                  {
                     CompoundName headParent = head.getLowerRest();
                     CompoundName otherParent = other.getLowerRest();
                     buffer.change(decodeText("")).pushLevel(56);
                     known:
                     {
                        // Both parents listed below the decodeText key give 0, only ZA's parent
                        // gives 59, only the item's parent gives 60, and neither gives 0.
                        if(buffer.containsNameAt(headParent,'-'))
                        {
                           if(buffer.containsNameAt(otherParent,'-'))
                           {
                              D.add(0,ZD);
                              if(!G) break known;
                           }
                           D.add(59,ZD);
                           if(!G) break known;
                        }
                        if(buffer.containsNameAt(otherParent,'-'))
                        {
                           D.add(60,ZD);
                           if(G) D.add(0,ZD);
                        }
                        else D.add(0,ZD);
                     }
                     buffer.reset();
                     if(G) D.add(0,ZD);
                  }
                  else D.add(0,ZD);
               }
               MemoryGuard.compactIfNeeded(did,buffer,list);
            }
            next = list.getNext();
         }
         ZD = (Zdd)next;
         step = 1;
      }
   }
   /**
    * Entries whose Zdd has a '"' level are left alone; otherwise the collected parts and values
    * are written and then any new parts are numbered.
    */
   void writeCollected(Zdd ZB,DataList D,String X,Vector<String> A) throws IOException
   {
      if(ZB.hasSublevel('"')) return;
      writeCollectedBody(ZB,D,X,A);
      writeTailValues(ZB,D);
   }
   /**
    * For each key of ZB at level 56, adds every part of every item in D to the key's list and,
    * where A holds a non-empty value at the same index, stores that value as the part's only
    * value. X, when non-empty, replaces the key's own value.
    */
   void writeCollectedBody(Zdd ZB,DataList D,String X,Vector<String> A) throws IOException
   {
      final boolean G = Flags.state;
      buffer.change(decodeText(""));
      buffer.addAt('9',decodeText(""));
      buffer.pushLevel(56);
      Object entry = ZB.matchLevel(56);
      int step = G ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(entry != null) { step = 0; continue; }
            buffer.reset();
            if(!G) return;
         }
         else
         {
            buffer.change((CompoundName)entry);
            buffer.pushLevel('9');
         }
         // An empty D marks the key as hit.
         if(D.isEmpty()) buffer.markHit();
         if(X.length() > 0)
         {
            buffer.change(decodeText("")).pushLevel(56);
            if(buffer.hasContent()) buffer.erase();
            buffer.add(X);
            buffer.pop().pop();
         }
         buffer.change(decodeText("")).pushLevel(56);
         int i = 0;
         Zdd ZD = (Zdd)D.getFirst();
         int inner = G ? 0 : 1;
         while(true)
         {
            Object next;
            if(inner != 0)
            {
               if(ZD != null) { inner = 0; continue; }
               buffer.pop().pop();
               buffer.pop().pop();
               next = ZB.nextMatchLevel(56);
               if(!G)
               {
                  entry = next;
                  step = 1;
                  break;
               }
            }
            else
            {
               buffer.addAll(ZD,56,64);
               // i restarts for each key and A is read in step with D, so A needs at least as many
               // elements as D has items, or Vector.get throws ArrayIndexOutOfBoundsException;
               // collectMarkers builds D and its values in this one-to-one order.
               next = A.get(i++);
            }
            String value = (String)next;
            if(value != null && value.length() > 0)
            {
               CompoundName name = ZD.firstMatch();
               int walk = G ? 0 : 1;
               while(true)
               {
                  if(walk != 0)
                  {
                     if(name == null) break;
                     walk = 0;
                  }
                  else
                  {
                     buffer.change(name).pushLevel('9');
                     buffer.change(decodeText("")).pushLevel(56);
                     // Any old value is erased first, so each part ends with one value.
                     if(buffer.hasContent()) buffer.erase();
                     buffer.add(value);
                     buffer.pop().pop();
                     buffer.pop().pop();
                     name = ZD.nextMatch();
                     walk = 1;
                  }
               }
            }
            ZD = (Zdd)D.getNext();
            inner = 1;
         }
      }
   }
   /**
    * Like writeCollected but without values: writeTail adds the parts, then writeTailValues
    * numbers new ones.
    */
   void writeCollectedTail(Zdd ZB,DataList D) throws IOException
   {
      if(ZB.hasSublevel('"')) return;
      writeTail(ZB,D);
      writeTailValues(ZB,D);
   }
   /**
    * Same walk as writeCollectedBody without X and the per-item values; only D's level 56 contents
    * are added under each key.
    */
   void writeTail(Zdd ZB,DataList D) throws IOException
   {
      final boolean G = Flags.state;
      buffer.change(decodeText(""));
      buffer.addAt('9',decodeText(""));
      buffer.pushLevel(56);
      Object entry = ZB.matchLevel(56);
      int step = G ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(entry != null) { step = 0; continue; }
            buffer.reset();
            if(!G) return;
         }
         else
         {
            buffer.change((CompoundName)entry);
            buffer.pushLevel('9');
         }
         if(D.isEmpty()) buffer.markHit();
         buffer.change(decodeText("")).pushLevel(56);
         Zdd ZD = (Zdd)D.getFirst();
         int inner = G ? 0 : 1;
         while(true)
         {
            Object next;
            if(inner != 0)
            {
               if(ZD != null) { inner = 0; continue; }
               buffer.pop().pop();
               buffer.pop().pop();
               next = ZB.nextMatchLevel(56);
               if(!G)
               {
                  entry = next;
                  step = 1;
                  break;
               }
            }
            else
            {
               buffer.addAll(ZD,56,64);
               next = D.getNext();
            }
            ZD = (Zdd)next;
            inner = 1;
         }
      }
   }
   // Numbers every listed part that has no number yet and stores the new highest number.
   void writeTailValues(Zdd ZB,DataList D) throws IOException
   {
      final boolean G = Flags.state;
      buffer.change(decodeText(""));
      buffer.markHit();
      buffer.pushLevel(56);
      CompoundName entry = ZB.matchLevel('-');
      int step = G ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(entry != null) { step = 0; continue; }
            buffer.reset();
            if(!G) return;
         }
         else
         {
            buffer.change(entry);
            buffer.pushLevel('9');
         }
         // The key's stored number at level '9' is where numbering continues; with none, numbering
         // starts after 0.
         CompoundName last = buffer.matchLevel('-');
         buffer.pop();
         int start = 0;
         if(last != null) start = last.getIndex();
         int index = start;
         buffer.pushLevel(56);
         CompoundName numbered = null;
         Zdd ZD = (Zdd)D.getFirst();
         while(true)
         {
            Zdd source;
            if(ZD == null)
            {
               source = buffer.pop();
               if(!G)
               {
                  // The total is rewritten only if some part was numbered, e.g. 4 becomes 6 after
                  // two new parts.
                  if(start != index)
                  {
                     if(last != null) buffer.removeAt('9',last);
                     buffer.addAt('9',numbered);
                  }
                  buffer.pop();
                  entry = ZB.nextMatchLevel('-');
                  step = 1;
                  break;
               }
            }
            else source = ZD;
            CompoundName name = source.matchLevel(56);
            int inner = G ? 0 : 1;
            while(true)
            {
               Zdd cursor;
               if(inner != 0)
               {
                  if(name != null) { inner = 0; continue; }
                  cursor = (Zdd)D.getNext();
                  if(!G)
                  {
                     ZD = cursor;
                     break;
                  }
               }
               else
               {
                  buffer.change(name).pushLevel('9');
                  cursor = buffer;
               }
               // A part with nothing under its level '9' has no number and takes the next one,
               // e.g. a total of 4 and two new parts gives them 5 and 6.
               if(!cursor.hasContent())
               {
                  numbered = new CompoundName(++index);
                  buffer.add(numbered);
               }
               buffer.pop().pop();
               name = ZD.nextMatchLevel(56);
               inner = 1;
            }
         }
      }
   }
   /**
    * Combines ZA with each item of the sorted list in turn. Each item is first tried with joinOne
    * unless its type or size sends it to the batch path; an empty join returns at once for types
    * '9' and 60, falls back to uniteOne for type 0, and otherwise switches to the batch path. Any
    * empty intermediate result is returned immediately.
    */
   Zdd applyList(Zdd ZA,DataList D) throws IOException
   {
      final boolean G = Flags.state;
      DataList sorted = sortList(D);
      // An empty list leaves ZA unchanged, and an empty ZA is handled by joining every item with
      // it separately.
      if(sorted.isEmpty()) return ZA;
      if(!ZA.hasContent()) return joinEach(sorted,ZA);
      Zdd current = ZA;
      // kind is ZA's original flags; when non-zero the current result is normalized before each
      // item is combined.
      int kind = ZA.getFlags();
      Long1 did = MemoryGuard.snapshotUsage();
      Zdd item = (Zdd)sorted.getFirst();
      int step = G ? 0 : 1;
      while(true)
      {
         int phase;
         if(step != 0)
         {
            if(item != null) { step = 0; continue; }
            phase = 1;
         }
         else if(kind != 0)
         {
            current.normalize();
            phase = 0;
         }
         else phase = 0;
         Zdd result;
         while(true)
         {
            if(phase != 0)
            {
               // Gathers the remaining plain entries and unites them in one pass.
               DataList pending = new DataList();
               if(!G)
               {
                  int gather = G ? 0 : 1;
                  while(true)
                  {
                     int type = 0;
                     int test;
                     if(gather != 0)
                     {
                        if(item != null) { gather = 0; continue; }
                        test = 1;
                     }
                     else
                     {
                        type = sorted.getType();
                        test = 0;
                     }
                     while(true)
                     {
                        if(test != 0)
                        {
                           type = pending.isEmpty() ? 1 : 0;
                           if(!G)
                           {
                              if(type == 0)
                              {
                                 // Items with a non-zero type were gathered into pending until a
                                 // type-0 item or the end; pending is united with the current
                                 // result in one unionEach call.
                                 current = buffer.unionEach(current,pending);
                                 if(!current.hasContent()) return current;
                              }
                              while(true)
                              {
                                 Zdd joined;
                                 if(item == null)
                                 {
                                    current.setFlags(64);
                                    joined = current;
                                    if(!G) return joined;
                                 }
                                 else
                                 {
                                    if(kind != 0) current.normalize();
                                    // From here each remaining item is united one at a time, with
                                    // joinOne tried when that union is empty; once items run out
                                    // the result is flagged 64 and returned.
                                    joined = uniteOne(current,item);
                                 }
                                 Zdd merged = joined;
                                 if(!merged.hasContent()) merged = joinOne(item,current);
                                 current = merged;
                                 if(!current.hasContent()) return current;
                                 MemoryGuard.compactIfNeeded(did,current,buffer,sorted);
                                 item = (Zdd)sorted.getNext();
                              }
                           }
                           test = 0;
                           continue;
                        }
                        if(type != 0)
                        {
                           // A non-zero type joins the batch and the next item is read.
                           pending.add('9',item);
                           item = (Zdd)sorted.getNext();
                           gather = 1;
                           break;
                        }
                        test = 1;
                     }
                  }
               }
               phase = 0;
               continue;
            }
            int type = sorted.getType();
            // Type 59 always takes the batch path.
            if(type == 59)
            {
               phase = 1;
               continue;
            }
            long count = current.count();
            long currentSize;
            measure:
            {
               // A flagged Zdd with under 100 entries is sized exactly with buffer.count; a larger
               // flagged one is estimated at ten times its count, e.g. 150 gives 1500, and an
               // unflagged one uses its count.
               if(current.getFlags() != 0)
               {
                  if(count < 100L)
                  {
                     currentSize = buffer.count(current);
                     if(!G) break measure;
                  }
                  currentSize = count*10L;
                  if(G) currentSize = count;
               }
               else currentSize = count;
            }
            long itemCount = item.count();
            long itemSize;
            measureItem:
            {
               if(item.getFlags() != 0)
               {
                  if(itemCount < 100L)
                  {
                     itemSize = buffer.count(item);
                     if(!G) break measureItem;
                  }
                  itemSize = itemCount*10L;
                  if(G) itemSize = itemCount;
               }
               else itemSize = itemCount;
            }
            // The batch path is also taken when the current result is smaller than the item or the
            // item is empty, except for type 60, which is always joined directly.
            if(type != 60 && (currentSize < itemSize || itemSize == 0L))
            {
               phase = 1;
               continue;
            }
            result = joinOne(item,current);
            if(result.hasContent()) break;
            if(type == '9' || type == 60) return result;
            if(type != 0)
            {
               phase = 1;
               continue;
            }
            result = uniteOne(current,item);
            if(!result.hasContent()) return result;
            break;
         }
         current = result;
         MemoryGuard.compactIfNeeded(did,current,buffer,sorted);
         item = (Zdd)sorted.getNext();
         step = 1;
      }
   }
   // Orders the list into seven groups by entry type and size.
   DataList sortList(DataList D) throws IOException
   {
      final boolean G = Flags.state;
      if(D.isEmpty()) return D;
      int[] counts = new int[7];
      Zdd item = (Zdd)D.getFirst();
      int step = G ? 0 : 1;
      while(true)
      {
         count:
         {
            int type;
            if(step != 0)
            {
               if(D.hasCurrent()) { step = 0; continue; }
               type = counts[0];
               if(!G)
               {
                  // All counts zero means every item was null, and a new empty list is returned;
                  // an empty D is returned itself.
                  if(type == 0 && counts[1] == 0 && counts[2] == 0 && counts[3] == 0 && counts[4] == 0 && counts[5] == 0 && counts[6] == 0)
                     return new DataList();
                  int[][] types = new int[7][];
                  Zdd[][] items = new Zdd[7][];
                  // The first pass only counts per group, so the second can size each group's
                  // arrays exactly; both passes must put an item into the same group.
                  if(counts[0] > 0) { types[0] = new int[counts[0]]; items[0] = new Zdd[counts[0]]; }
                  if(counts[1] > 0) { types[1] = new int[counts[1]]; items[1] = new Zdd[counts[1]]; }
                  if(counts[2] > 0) { types[2] = new int[counts[2]]; items[2] = new Zdd[counts[2]]; }
                  if(counts[3] > 0) { types[3] = new int[counts[3]]; items[3] = new Zdd[counts[3]]; }
                  if(counts[4] > 0) { types[4] = new int[counts[4]]; items[4] = new Zdd[counts[4]]; }
                  if(counts[5] > 0) { types[5] = new int[counts[5]]; items[5] = new Zdd[counts[5]]; }
                  if(counts[6] > 0) { types[6] = new int[counts[6]]; items[6] = new Zdd[counts[6]]; }
                  Zdd index = new Zdd();
                  CompoundName[] groups = new CompoundName[7];
                  groups[0] = new CompoundName(0);
                  groups[1] = new CompoundName(1);
                  groups[2] = new CompoundName(2);
                  groups[3] = new CompoundName(3);
                  groups[4] = new CompoundName(4);
                  groups[5] = new CompoundName(5);
                  groups[6] = new CompoundName(6);
                  int[] filled = new int[7];
                  Zdd entry = (Zdd)D.getFirst();
                  int walk = G ? 0 : 1;
                  while(true)
                  {
                     place:
                     {
                        if(walk != 0)
                        {
                           if(D.hasCurrent()) { walk = 0; continue; }
                           DataList sorted = new DataList();
                           int slotGroup = 0;
                           if(!G)
                           {
                              int emit = G ? 0 : 1;
                              while(true)
                              {
                                 if(emit != 0)
                                 {
                                    // Groups are emitted 0 through 6, and within a group in the
                                    // order the index yields its weight keys, each item keeping
                                    // its original type.
                                    if(slotGroup >= 7) return sorted;
                                    emit = 0;
                                    continue;
                                 }
                                 if(filled[slotGroup] != 0)
                                 {
                                    index.change(groups[slotGroup]).pushLevel('9');
                                    CompoundName weightKey = index.matchLevel('-');
                                    int scan = G ? 0 : 1;
                                    while(true)
                                    {
                                       Zdd bucket;
                                       if(scan != 0)
                                       {
                                          if(weightKey != null) { scan = 0; continue; }
                                          bucket = index;
                                          if(!G)
                                          {
                                             bucket.reset();
                                             break;
                                          }
                                       }
                                       else
                                       {
                                          index.peek();
                                          bucket = index.dropLevel('9');
                                       }
                                       Zdd slots = bucket;
                                       CompoundName slot = slots.matchLevel('-');
                                       int take = G ? 0 : 1;
                                       while(true)
                                       {
                                          CompoundName next;
                                          if(take != 0)
                                          {
                                             if(slot != null) { take = 0; continue; }
                                             index.pop();
                                             next = index.nextMatchLevel('-');
                                             if(!G)
                                             {
                                                weightKey = next;
                                                scan = 1;
                                                break;
                                             }
                                          }
                                          else
                                          {
                                             sorted.add(types[slotGroup][slot.getIndex()],items[slotGroup][slot.getIndex()]);
                                             next = slots.nextMatchLevel('-');
                                          }
                                          slot = next;
                                          take = 1;
                                       }
                                    }
                                 }
                                 slotGroup++;
                                 emit = 1;
                              }
                           }
                        }
                        else if(entry == null) break place;
                        int listType = D.getType();
                        // The weight is the item's count, replaced for group 3 by the buffer's
                        // count of the item and for group 1 by the buffer's count below the item's
                        // first key at level '9'; the cast to int keeps only the low 32 bits of a
                        // larger count.
                        int weight = (int)entry.count();
                        int group;
                        choose:
                        {
                           // Types 0, 59 and 60 go to groups 6, 5 and 0 whatever their size; other
                           // items go to 4 or 3 when flagged 56 and to 2 or 1 otherwise, the
                           // higher group when the count exceeds 1, e.g. a '9'-typed item with
                           // flags 56 and count 3 lands in group 4.
                           if(listType == 0)
                           {
                              group = 6;
                              if(!G) break choose;
                           }
                           if(listType == 59)
                           {
                              group = 5;
                              if(!G) break choose;
                           }
                           if(listType == 60)
                           {
                              group = 0;
                              if(!G) break choose;
                           }
                           if(entry.getFlags() == 56)
                           {
                              if(weight > 1)
                              {
                                 group = 4;
                                 if(!G) break choose;
                              }
                              group = 3;
                              weight = (int)buffer.count(entry);
                              if(!G) break choose;
                           }
                           if(weight > 1)
                           {
                              group = 2;
                              if(!G) break choose;
                           }
                           group = 1;
                           CompoundName head = entry.matchLevel(56);
                           buffer.change(head);
                           buffer.pushLevel('9');
                           weight = (int)buffer.count();
                           buffer.pop();
                           buffer.pop();
                        }
                        // The index records each item's slot under its group and weight, so items
                        // of equal weight share a weight key and keep separate slots.
                        index.change(groups[group]).pushLevel('9').change(new CompoundName(weight));
                        index.addAt('9',new CompoundName(filled[group]));
                        index.reset();
                        types[group][filled[group]] = listType;
                        items[group][filled[group]] = entry;
                        filled[group]++;
                     }
                     entry = (Zdd)D.getNext();
                     walk = 1;
                  }
               }
            }
            else
            {
               // Null items are skipped in both passes.
               if(item == null) break count;
               type = D.getType();
            }
            int kind = type;
            if(kind == 0)
            {
               counts[6]++;
               if(!G) break count;
            }
            if(kind == 59)
            {
               counts[5]++;
               if(!G) break count;
            }
            if(kind == 60)
            {
               counts[0]++;
               if(!G) break count;
            }
            int size = (int)item.count();
            if(item.getFlags() == 56)
            {
               if(size > 1)
               {
                  counts[4]++;
                  if(!G) break count;
               }
               counts[3]++;
               if(!G) break count;
            }
            if(size > 1)
            {
               counts[2]++;
               if(G) counts[1]++;
            }
            else counts[1]++;
         }
         item = (Zdd)D.getNext();
         step = 1;
      }
   }
   /**
    * Joins each item of D with ZA and unites the results, taking the first as is. An empty running
    * result stops the walk, and a D that yields no item gives null.
    */
   Zdd joinEach(DataList D,Zdd ZA) throws IOException
   {
      final boolean G = Flags.state;
      Zdd joined = null;
      Long1 did = MemoryGuard.snapshotUsage();
      Zdd item = (Zdd)D.getFirst();
      while(true)
      {
         Zdd part;
         if(item == null)
         {
            part = joined;
            if(!G) return part;
         }
         else part = joinOne(item,ZA);
         Zdd piece = part;
         if(joined == null)
         {
            joined = piece;
            if(G) joined = joined.union(piece,56,120,120);
         }
         else joined = joined.union(piece,56,120,120);
         MemoryGuard.compactIfNeeded(did,joined,buffer,D);
         if(!joined.hasContent()) return joined;
         item = (Zdd)D.getNext();
      }
   }
   /**
    * Wraps item in a one-entry list tagged '9' for unionEach.
    */
   Zdd uniteOne(Zdd ZA,Zdd item) throws IOException
   {
      DataList D = new DataList();
      D.add('9',item);
      return buffer.unionEach(ZA,D);
   }
   /**
    * The first argument is the Zdd extracted from and the second goes in the list; applyList calls
    * it as joinOne(item,current).
    */
   Zdd joinOne(Zdd ZA,Zdd item) throws IOException
   {
      DataList D = new DataList();
      D.add('9',item);
      return buffer.extractEach(ZA,D);
   }
   /**
    * linkKey, linkKeys and linkTree only wrap their arguments in a Zdd or a list for linkTrees.
    */
   void linkKey(CompoundName key,CompoundName other) throws IOException
   {
      Zdd ZA = new Zdd();
      ZA.add(other);
      linkKeys(key,ZA);
   }
   void linkKeys(CompoundName key,Zdd ZD) throws IOException
   {
      Zdd ZA = new Zdd();
      ZA.add(key);
      linkTree(ZA,ZD);
   }
   void linkTree(Zdd ZA,Zdd ZD) throws IOException
   {
      DataList D = new DataList();
      // A null ZD leaves the list empty, so linkTrees' walk has nothing to visit.
      if(ZD != null) D.add('9',ZD);
      linkTrees(ZA,D);
   }
   /**
    * Adds links from ZA to every item of D, then, for each non-empty item with a previous part,
    * adds links from that item, or its first mapped part when it also has a next part, back to ZA.
    */
   void linkTrees(Zdd ZA,DataList D) throws IOException
   {
      buffer.addEach(ZA,D);
      DataList self = new DataList();
      self.add('9',ZA);
      Long1 did = MemoryGuard.snapshotUsage();
      Zdd item = (Zdd)D.getFirst();
      int step = Flags.state ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(!D.hasCurrent()) return;
            step = 0;
            continue;
         }
         if(item != null && item.hasContent() && item.hasPrev())
         {
            if(item.hasNext()) item = item.mapFirst();
            buffer.addEach(item,self);
            MemoryGuard.compactIfNeeded(did,ZA,buffer,D);
         }
         item = (Zdd)D.getNext();
         step = 1;
      }
   }
   /**
    * Runs markKey for each key of ZA, compacting between keys.
    */
   void markAll(Zdd ZA) throws IOException
   {
      Long1 did = MemoryGuard.snapshotUsage();
      CompoundName key = ZA.firstMatch();
      int step = Flags.state ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(key == null) return;
            step = 0;
            continue;
         }
         markKey(key);
         MemoryGuard.compactIfNeeded(did,ZA,buffer);
         key = ZA.nextMatch();
         step = 1;
      }
   }
   /**
    * Copies the key's annotations into ZA before suppressing the key, so the loop works from that
    * copy, then calls removeKeyWhere for each copied name with ZA at that name's level '9'.
    */
   void markKey(CompoundName key) throws IOException
   {
      Long1 did = MemoryGuard.snapshotUsage();
      buffer.change(key);
      Zdd ZA = new Zdd();
      ZA.change(key);
      buffer.copyAnnotations(ZA,true);
      buffer.setSuppressed(true);
      buffer.reset();
      ZA.reset();
      CompoundName name = ZA.firstMatch();
      int step = Flags.state ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(name == null) return;
            step = 0;
            continue;
         }
         ZA.peek();
         ZA.pushLevel('9');
         buffer.removeKeyWhere(ZA,name);
         ZA.pop();
         ZA.pop();
         MemoryGuard.compactIfNeeded(did,ZA,buffer);
         name = ZA.nextMatch();
         step = 1;
      }
   }
   /**
    * The counterpart of linkTrees, calling removeEach from ZA to D and from each qualifying item
    * back to ZA.
    */
   void unlinkTrees(Zdd ZA,DataList D) throws IOException
   {
      buffer.removeEach(ZA,D);
      DataList self = new DataList();
      self.add('9',ZA);
      Long1 did = MemoryGuard.snapshotUsage();
      Zdd item = (Zdd)D.getFirst();
      int step = Flags.state ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(!D.hasCurrent()) return;
            step = 0;
            continue;
         }
         if(item != null && item.hasContent() && item.hasPrev())
         {
            buffer.removeEach(item,self);
            MemoryGuard.compactIfNeeded(did,ZA,buffer,D);
         }
         item = (Zdd)D.getNext();
         step = 1;
      }
   }
   /**
    * Copies markers from ZB's keys to ZA's, links ZA with the trees collected from ZB and, when ZB
    * is flagged 56, copies the level 56 annotations of ZB's keys into each ZA key and passes them
    * to relinkMarks.
    */
   void relink(Zdd ZA,Zdd ZB) throws IOException
   {
      final boolean G = Flags.state;
      Long1 did = MemoryGuard.snapshotUsage();
      copyMarkers(ZA,ZB);
      MemoryGuard.compactIfNeeded(did,buffer,ZA,ZB);
      DataList D = new DataList();
      D.add('9',null);
      linkTrees(ZA,buffer.collectEach(ZB,56,64,D));
      MemoryGuard.compactIfNeeded(did,buffer,ZA,ZB);
      if(ZB.getFlags() != 56) return;
      // A ZA not flagged 56 is linked to the last tree collected at level 56 and is itself given
      // flags 56, a change the caller sees.
      if(ZA.getFlags() != 56 && ZB.getFlags() == 56)
      {
         DataList D2 = new DataList();
         D2.add(56,null);
         Zdd last = (Zdd)buffer.collectEach(ZB,56,64,D2).getLast();
         ZA.setFlags(56);
         linkTree(ZA,last);
         MemoryGuard.compactIfNeeded(did,buffer,ZA,ZB);
      }
      CompoundName key = ZA.matchLevel(56);
      int step = G ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(key == null) return;
            step = 0;
            continue;
         }
         buffer.change(key);
         link:
         {
            if(!buffer.hasSublevel(56))
            {
               buffer.pop();
               MemoryGuard.compactIfNeeded(did,buffer,ZA,ZB);
               if(!G) break link;
            }
            // source is the key's level 56, used as the filter when each ZB key's level 56
            // annotations are copied into ZF.
            Zdd source = buffer.dropLevel(56);
            buffer.pop();
            Zdd ZF = new Zdd();
            ZF.change(key).pushLevel(56);
            CompoundName other = ZB.matchLevel(56);
            int inner = G ? 0 : 1;
            while(true)
            {
               if(inner != 0)
               {
                  if(other == null)
                  {
                     ZF.reset();
                     buffer.reset();
                     if(ZF.hasContent()) relinkMarks(ZF);
                     MemoryGuard.compactIfNeeded(did,buffer,ZA,ZB);
                     break;
                  }
                  inner = 0;
               }
               else
               {
                  buffer.change(other);
                  copy:
                  {
                     if(!buffer.hasSublevel(56))
                     {
                        buffer.pop();
                        MemoryGuard.compactIfNeeded(did,buffer,ZA,ZB,ZF);
                        if(!G) break copy;
                     }
                     buffer.pushLevel(56);
                     buffer.copyAnnotationsWhere(source,ZF,false);
                     buffer.pop();
                     buffer.pop();
                     MemoryGuard.compactIfNeeded(did,buffer,ZA,ZB,ZF);
                  }
                  other = ZB.nextMatchLevel(56);
                  inner = 1;
               }
            }
         }
         key = ZA.nextMatchLevel(56);
         step = 1;
      }
   }
   /**
    * Adds ZA's annotations to the buffer, then for each name whose level '9' has content and a
    * previous part links it to that name.
    */
   void relinkMarks(Zdd ZA) throws IOException
   {
      Long1 did = MemoryGuard.snapshotUsage();
      buffer.addAnnotationsFrom(ZA,false);
      MemoryGuard.compactIfNeeded(did,buffer,ZA);
      CompoundName name = ZA.firstMatch();
      int step = Flags.state ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(name == null) return;
            step = 0;
            continue;
         }
         ZA.peek();
         ZA.pushLevel('9');
         if(ZA.hasContent() && ZA.hasPrev())
         {
            DataList D = new DataList();
            D.add('9',new Zdd().add(name));
            buffer.addEach(ZA,D);
         }
         ZA.pop();
         ZA.pop();
         MemoryGuard.compactIfNeeded(did,buffer,ZA);
         name = ZA.nextMatch();
         step = 1;
      }
   }
   /**
    * Pairs every ZA key with every ZB key at level 56 and copies markers from the ZB key to the ZA
    * key; keys starting with '"' are skipped on either side.
    */
   void copyMarkers(Zdd ZA,Zdd ZB) throws IOException
   {
      final boolean G = Flags.state;
      CompoundName key = ZB.matchLevel(56);
      int step = G ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(key == null) return;
            step = 0;
            continue;
         }
         if(key.firstChar() != '"')
         {
            CompoundName other = ZA.matchLevel(56);
            int inner = G ? 0 : 1;
            while(true)
            {
               if(inner != 0)
               {
                  if(other == null) break;
                  inner = 0;
               }
               else
               {
                  if(other.firstChar() != '"') copyMarker(other,key);
                  other = ZA.nextMatchLevel(56);
                  inner = 1;
               }
            }
         }
         key = ZB.nextMatchLevel(56);
         step = 1;
      }
   }
   /**
    * Copies from's markers to to: each marker is collected with its parts and values and written
    * under its copy, the from link is then copied to a to link, and in each entry listing from the
    * copied parts receive numbers.
    */
   void copyMarker(CompoundName to,CompoundName from) throws IOException
   {
      final boolean G = Flags.state;
      // Copying a key onto a matching key does nothing.
      if(to.matches(from)) return;
      buffer.change(decodeText("")).pushLevel(56);
      buffer.change(from);
      Zdd markers = new Zdd();
      markers.change(from);
      markers.addAll(buffer);
      buffer.reset();
      Zdd copies = new Zdd();
      copies.change(to);
      copies.addAll(markers);
      markers.reset();
      copies.reset();
      // copies is filled from markers while positioned at to, and the two are stepped together so
      // the i-th marker pairs with the i-th copy.
      CompoundName marker = markers.firstMatch();
      CompoundName copy = copies.firstMatch();
      int step = G ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(marker == null)
            {
               CompoundName root = new CompoundName(decodeText(""));
               CompoundName fromLink = new CompoundName(root,56,from);
               CompoundName toLink = new CompoundName(root,56,to);
               buffer.change(decodeText("")).pushLevel(56);
               // copyKey duplicates the link for from as one for to, in the three-part form
               // writeChild adds.
               buffer.copyKey(fromLink,toLink);
               buffer.reset();
               buffer.change(decodeText("")).pushLevel(56);
               CompoundName entry = buffer.matchLevel('-');
               int scan = G ? 0 : 1;
               while(true)
               {
                  if(scan != 0)
                  {
                     if(entry != null) { scan = 0; continue; }
                     buffer.reset();
                     if(!G) return;
                  }
                  else
                  {
                     buffer.peek();
                     buffer.pushLevel(56);
                  }
                  update:
                  {
                     if(!buffer.containsNameAt(from,'-'))
                     {
                        buffer.pop().pop();
                        if(!G) break update;
                     }
                     buffer.pop();
                     int total = Integer.parseInt(buffer.dropLevel('9').firstMatch().toString());
                     buffer.pushLevel(56);
                     int next = total;
                     buffer.change(from);
                     Zdd fromParts = new Zdd();
                     Zdd toParts = new Zdd();
                     fromParts.change(from);
                     toParts.change(to);
                     buffer.copyAnnotations(fromParts,true);
                     toParts.addAll(fromParts);
                     buffer.pop();
                     fromParts.reset();
                     toParts.reset();
                     CompoundName fromName = fromParts.firstMatch();
                     CompoundName toName = toParts.firstMatch();
                     int walk = G ? 0 : 1;
                     while(true)
                     {
                        if(walk != 0)
                        {
                           if(fromName != null) { walk = 0; continue; }
                           buffer.pop();
                           if(!G)
                           {
                              // The entry's total is rewritten only if some part was renumbered.
                              if(next != total)
                              {
                                 buffer.clearLevel('9');
                                 CompoundName N = new CompoundName(next);
                                 buffer.addAt('9',N);
                              }
                              buffer.pop();
                              break;
                           }
                        }
                        else buffer.change(toName);
                        // A copied part without a number takes the original's number and the
                        // original moves to the next number after the total, e.g. with total 3 and
                        // an original numbered 2 the copy gets 2, the original 4, and the total
                        // becomes 4.
                        if(buffer.dropLevel('9').firstMatch() == null)
                        {
                           buffer.pop();
                           buffer.change(fromName);
                           CompoundName number = buffer.dropLevel('9').firstMatch();
                           CompoundName N = new CompoundName(++next);
                           buffer.clearLevel('9');
                           buffer.addAt('9',N);
                           buffer.pop();
                           buffer.change(toName);
                           buffer.addAt('9',number);
                        }
                        buffer.pop();
                        fromName = fromParts.nextMatch();
                        toName = toParts.nextMatch();
                        walk = 1;
                     }
                  }
                  entry = buffer.nextMatchLevel('-');
                  scan = 1;
               }
            }
            step = 0;
            continue;
         }
         DataList D = new DataList();
         Vector<String> values = new Vector<>();
         collectMarkers(marker,D,values);
         Zdd single = new Zdd();
         single.add(copy);
         writeCollected(single,D,"",values);
         marker = markers.nextMatch();
         copy = copies.nextMatch();
         step = 1;
      }
   }
   /**
    * Adds each numbered part of marker, in number order, as a one-key Zdd to D and its first
    * value, or an empty string when it has none, to values, so D and values stay index-aligned for
    * writeCollectedBody. A marker not found leaves both unchanged.
    */
   void collectMarkers(CompoundName marker,DataList D,Vector<String> values) throws IOException
   {
      final boolean G = Flags.state;
      buffer.change(decodeText("")).pushLevel(56);
      if(!buffer.containsName(marker))
      {
         buffer.reset();
         return;
      }
      buffer.change(marker).pushLevel('9');
      buffer.change(decodeText("")).pushLevel(56);
      Zdd parts = buffer.copy();
      buffer.reset();
      CompoundName[] ordered = orderedKeys(marker,parts);
      buffer.change(decodeText("")).pushLevel(56);
      buffer.change(marker).pushLevel('9');
      buffer.change(decodeText("")).pushLevel(56);
      int i = 0;
      int step = G ? 0 : 1;
      while(true)
      {
         skip:
         {
            if(step != 0)
            {
               if(i < ordered.length) { step = 0; continue; }
               buffer.reset();
               if(!G) return;
            }
            else
            {
               // Empty slots from gaps in numbering add nothing to either list.
               if(ordered[i] == null) break skip;
               Zdd entry = new Zdd();
               entry.add(ordered[i]);
               D.add('9',entry);
               buffer.change(ordered[i]).pushLevel('9');
               buffer.change(decodeText("")).pushLevel(56);
            }
            CompoundName value = buffer.firstMatch();
            if(value == null)
            {
               values.add("");
               if(G) values.add(value.toString());
            }
            else values.add(value.toString());
            buffer.pop().pop();
            buffer.pop().pop();
         }
         i++;
         step = 1;
      }
   }
   /**
    * Positions the buffer below the decodeText key for orderKeys, using key's parent, and resets
    * afterwards.
    */
   CompoundName[] orderedKeys(CompoundName key,Zdd parts) throws IOException
   {
      buffer.change(decodeText("")).pushLevel(56);
      CompoundName[] ordered = orderKeys(key.getLowerRest(),parts);
      buffer.reset();
      return ordered;
   }
   // Places each part at the slot given by its stored number.
   CompoundName[] orderKeys(CompoundName key,Zdd parts) throws IOException
   {
      final boolean G = Flags.state;
      buffer.change(key).pushLevel('9');
      // The stored total sizes the array; parts without a number are left out and gaps stay null,
      // e.g. total 3 with x numbered 3 and y numbered 1 gives [y, null, x]. A number outside 1 to
      // the total throws ArrayIndexOutOfBoundsException.
      int index = Integer.parseInt(buffer.firstMatch().toString());
      CompoundName[] ordered = new CompoundName[index];
      buffer.pop();
      buffer.pushLevel(56);
      CompoundName name = parts.firstMatch();
      int step = G ? 0 : 1;
      while(true)
      {
         CompoundName[] slots;
         if(step != 0)
         {
            if(name != null) { step = 0; continue; }
            buffer.pop().pop();
            slots = ordered;
            if(!G) return slots;
            slots[index] = name;
         }
         else
         {
            buffer.change(name).pushLevel('9');
            CompoundName number = buffer.firstMatch();
            buffer.pop().pop();
            if(number != null)
            {
               index = Integer.parseInt(number.toString())-1;
               slots = ordered;
               slots[index] = name;
            }
         }
         name = parts.nextMatch();
         step = 1;
      }
   }
   /**
    * Same as orderedKeys, but orderNames takes the parts from the buffer's own level 56 below key
    * instead of a given Zdd.
    */
   CompoundName[] orderedNames(CompoundName key) throws IOException
   {
      buffer.change(decodeText("")).pushLevel(56);
      CompoundName[] ordered = orderNames(key.getLowerRest());
      buffer.reset();
      return ordered;
   }
   CompoundName[] orderNames(CompoundName key) throws IOException
   {
      final boolean G = Flags.state;
      buffer.change(key).pushLevel('9');
      int index = Integer.parseInt(buffer.firstMatch().toString());
      CompoundName[] ordered = new CompoundName[index];
      buffer.pop();
      buffer.pushLevel(56);
      CompoundName name = buffer.firstMatch();
      int step = G ? 0 : 1;
      while(true)
      {
         CompoundName[] slots;
         if(step != 0)
         {
            if(name != null) { step = 0; continue; }
            buffer.pop().pop();
            slots = ordered;
            if(!G) return slots;
            slots[index] = name;
         }
         else
         {
            buffer.peek().pushLevel('9');
            CompoundName number = buffer.firstMatch();
            buffer.pop().pop();
            if(number != null)
            {
               index = Integer.parseInt(number.toString())-1;
               slots = ordered;
               slots[index] = name;
            }
         }
         name = buffer.nextMatch();
         step = 1;
      }
   }
   /**
    * For every pair of a ZA key and a ZB key at level 56, moves the ZB key's entry and then its
    * markers to the ZA key.
    */
   void moveMarkers(Zdd ZA,Zdd ZB) throws IOException
   {
      final boolean G = Flags.state;
      Long1 did = MemoryGuard.snapshotUsage();
      CompoundName key = ZB.matchLevel(56);
      int step = G ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(key == null) return;
            step = 0;
            continue;
         }
         CompoundName other = ZA.matchLevel(56);
         int inner = G ? 0 : 1;
         while(true)
         {
            CompoundName next;
            if(inner != 0)
            {
               if(other != null) { inner = 0; continue; }
               next = ZB.nextMatchLevel(56);
               if(!G)
               {
                  key = next;
                  step = 1;
                  break;
               }
            }
            else
            {
               moveEntry(other,key);
               moveMarker(other,key);
               MemoryGuard.compactIfNeeded(did,buffer,ZA,ZB);
               next = ZA.nextMatchLevel(56);
            }
            other = next;
            inner = 1;
         }
      }
   }
   /**
    * Moves from's level '9' annotations to to, clearing from's level 56 and hit flag. The parts
    * they list then move from from's parent to to's parent, the from link becomes a to link, and
    * each entry listing from passes part numbers to the matching parts under to where those lack
    * one.
    */
   void moveMarker(CompoundName to,CompoundName from) throws IOException
   {
      final boolean G = Flags.state;
      if(to.matches(from)) return;
      buffer.change(decodeText("")).pushLevel(56);
      buffer.change(from);
      Zdd markers = new Zdd();
      buffer.copyAnnotations('9',markers,true);
      buffer.clearLevel(56);
      buffer.clearHit();
      buffer.pop();
      buffer.change(to);
      buffer.addAnnotationsFrom('9',markers,true);
      buffer.reset();
      Zdd parts = new Zdd();
      CompoundName name = markers.firstMatch();
      int step = G ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(name == null)
            {
               CompoundName fromParent = from.getLowerRest();
               CompoundName toParent = to.getLowerRest();
               buffer.change(decodeText("")).pushLevel(56);
               // Nothing moves between parents when both keys share a parent or from's parent is
               // not listed.
               if(!fromParent.matches(toParent) && buffer.containsName(fromParent))
               {
                  move:
                  {
                     // If to's parent exists, moved parts it lacks are numbered after its total,
                     // e.g. total 5 with parts p and q gives 6 and 7 and a new total of 7; if it
                     // does not, from's parent's annotations are copied to create it.
                     if(buffer.containsName(toParent))
                     {
                        CompoundName[] ordered = orderKeys(fromParent,parts);
                        buffer.change(toParent);
                        CompoundName total = buffer.dropLevel('9').firstMatch();
                        int count = Integer.parseInt(total.toString());
                        buffer.pushLevel(56);
                        int i = 0;
                        int walk = G ? 0 : 1;
                        while(true)
                        {
                           if(walk != 0)
                           {
                              if(i >= ordered.length)
                              {
                                 buffer.pop();
                                 buffer.clearLevel('9');
                                 buffer.addAt('9',total);
                                 if(G) break;
                                 break move;
                              }
                              walk = 0;
                           }
                           else
                           {
                              CompoundName part = ordered[i];
                              if(part != null && !buffer.containsName(part))
                              {
                                 buffer.change(part).pushLevel('9');
                                 total = new CompoundName(++count);
                                 buffer.add(total);
                                 buffer.pop().pop();
                              }
                              i++;
                              walk = 1;
                           }
                        }
                     }
                     buffer.change(fromParent);
                     Zdd copied = new Zdd();
                     buffer.copyAnnotations(copied,true);
                     buffer.pop();
                     buffer.change(toParent);
                     buffer.addAnnotationsFrom(copied,true);
                  }
                  buffer.pop();
                  buffer.change(fromParent).pushLevel(56);
                  // The moved parts are taken out of from's parent, which is removed once empty.
                  buffer.subtract(parts);
                  if(!buffer.hasContent())
                  {
                     buffer.pop().pop();
                     buffer.remove(fromParent);
                  }
               }
               buffer.reset();
               CompoundName root = new CompoundName(decodeText(""));
               CompoundName fromLink = new CompoundName(root,56,from);
               CompoundName toLink = new CompoundName(root,56,to);
               buffer.change(decodeText("")).pushLevel(56);
               // moveKey renames the from link to the to link rather than copying it as copyMarker
               // does.
               buffer.moveKey(fromLink,toLink);
               buffer.reset();
               buffer.change(decodeText("")).pushLevel(56);
               CompoundName entry = buffer.matchLevel('-');
               int scan = G ? 0 : 1;
               while(true)
               {
                  if(scan != 0)
                  {
                     if(entry != null) { scan = 0; continue; }
                     buffer.reset();
                     if(!G) return;
                  }
                  else
                  {
                     buffer.peek();
                     buffer.pushLevel(56);
                  }
                  update:
                  {
                     if(!buffer.containsNameAt(from,'-'))
                     {
                        buffer.pop().pop();
                        if(!G) break update;
                     }
                     buffer.pop();
                     buffer.pushLevel(56);
                     Zdd fromParts = new Zdd();
                     Zdd toParts = new Zdd();
                     fromParts.change(from);
                     toParts.change(to);
                     buffer.change(from);
                     buffer.copyAnnotations(fromParts,true);
                     toParts.addAll(fromParts);
                     buffer.pop();
                     fromParts.reset();
                     toParts.reset();
                     CompoundName fromName = fromParts.firstMatch();
                     CompoundName toName = toParts.firstMatch();
                     int walk = G ? 0 : 1;
                     while(true)
                     {
                        Zdd cursor;
                        if(walk != 0)
                        {
                           if(fromName != null) { walk = 0; continue; }
                           buffer.pop();
                           cursor = buffer.pop();
                           if(!G) break;
                        }
                        else
                        {
                           buffer.change(fromName);
                           cursor = buffer.dropLevel('9');
                        }
                        CompoundName number = cursor.firstMatch();
                        buffer.clearHit();
                        buffer.pop();
                        buffer.change(toName);
                        // A part under to keeps any number it already has; only missing ones are
                        // copied.
                        if(!buffer.hasSublevel('9')) buffer.addAt('9',number);
                        buffer.pop();
                        fromName = fromParts.nextMatch();
                        toName = toParts.nextMatch();
                        walk = 1;
                     }
                  }
                  entry = buffer.nextMatchLevel('-');
                  scan = 1;
               }
            }
            step = 0;
            continue;
         }
         markers.peek().pushLevel('9');
         markers.change(decodeText("")).pushLevel(56);
         parts.addAll(markers);
         markers.pop().pop();
         markers.pop().pop();
         name = markers.nextMatch();
         step = 1;
      }
   }
   /**
    * Moves the entry from to to: every reference key found under from's parent, or linked from it,
    * has from renamed to to; from's annotations are then removed through writeOne and rebuilt
    * under to.
    */
   void moveEntry(CompoundName to,CompoundName from) throws IOException
   {
      final boolean G = Flags.state;
      new Zdd().add(from);
      Long1 did = MemoryGuard.snapshotUsage();
      Zdd refs = readMarkers(from);
      gatherMarkers(from,refs);
      CompoundName ref = refs.matchLevel('-');
      int step = G ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(ref == null)
            {
               buffer.change(from);
               Zdd moved = new Zdd();
               moved.change(from);
               buffer.copyAnnotations(moved,true);
               buffer.reset();
               moved.reset();
               // writeOne subtracts the copied annotations from the buffer before they are rebuilt
               // under to.
               writeOne(moved);
               MemoryGuard.compactIfNeeded(did,buffer,moved);
               Zdd dest = new Zdd();
               dest.add(to);
               // wrapRoot places to in the buffer before joinTrees writes the moved subtree below
               // it with flags 56.
               wrapRoot(dest);
               dest.setFlags(56);
               moved.change(from).pushLevel(56);
               joinTrees(dest,moved);
               moved.pop();
               buffer.change(to);
               buffer.addAnnotationsFrom(moved,true);
               buffer.reset();
               MemoryGuard.compactIfNeeded(did,buffer);
               // When DataList.ready is set, Flags.state is set to the opposite of the value this
               // call read, which changes the branches every later method takes.
               if(DataList.ready) Flags.state = !G;
               return;
            }
            step = 0;
            continue;
         }
         buffer.change(ref);
         // moveKey with true renames from to to below each reference key.
         buffer.moveKey(from,to,true);
         buffer.pop();
         MemoryGuard.compactIfNeeded(did,buffer,refs);
         ref = refs.nextMatchLevel('-');
         step = 1;
      }
   }
   /**
    * Returns a copy of the children of key's parent below the decodeText key, resetting the
    * buffer.
    */
   Zdd readMarkers(CompoundName key) throws IOException
   {
      CompoundName parent = key.getLowerRest();
      buffer.change(decodeText("")).pushLevel(56).change(parent).pushLevel(56);
      Zdd ZA = buffer.copy();
      buffer.reset();
      return ZA;
   }
   /**
    * Adds to refs the keys the buffer holds for the link built from the decodeText key, 56 and
    * key's parent.
    */
   void gatherMarkers(CompoundName key,Zdd refs) throws IOException
   {
      CompoundName link = new CompoundName(new CompoundName(decodeText("")),56,key.getLowerRest());
      buffer.change(decodeText("")).pushLevel(56);
      buffer.copyWithKeys(link,link,refs,false);
      buffer.reset();
   }
   /**
    * Returns the union of the buffer below the decodeText key with ZA, plus ZA's own keys, and for
    * each item of D adds to result the collected markers united with the item, keeping the item's
    * type. A ZA with a '"' level yields an empty Zdd and leaves result alone.
    */
   Zdd projectList(Zdd ZA,DataList D,DataList result) throws IOException
   {
      final boolean G = Flags.state;
      if(ZA.hasSublevel('"')) return new Zdd();
      new Zdd();
      Zdd markers = new Zdd();
      Zdd projected = projectMarkers(ZA,markers);
      addMissing(ZA,projected);
      Zdd item = (Zdd)D.getFirst();
      int step = G ? 0 : 1;
      while(true)
      {
         Zdd checked;
         if(step != 0)
         {
            if(D.hasCurrent()) { step = 0; continue; }
            checked = projected;
            if(!G) return checked;
         }
         else checked = item;
         // Null items and items with a '"' level are skipped.
         if(checked != null && !item.hasSublevel('"'))
         {
            Zdd part = markers.union(item,56,64,item.flags,-1);
            addMissing(item,part);
            result.add(D.getType(),part);
         }
         item = (Zdd)D.getNext();
         step = 1;
      }
   }
   /**
    * Besides returning the union, gathers into markers the part lists of every name it contains.
    */
   Zdd projectMarkers(Zdd ZA,Zdd markers) throws IOException
   {
      final boolean G = Flags.state;
      buffer.change(decodeText("")).pushLevel(56);
      Zdd projected = buffer.union(ZA,56,64,ZA.flags,-1);
      CompoundName name = projected.firstMatch();
      int step = G ? 0 : 1;
      while(true)
      {
         Zdd cursor;
         if(step != 0)
         {
            if(name != null) { step = 0; continue; }
            buffer.reset();
            cursor = projected;
            if(!G) return cursor;
         }
         else
         {
            buffer.change(name).pushLevel('9');
            buffer.change(decodeText("")).pushLevel(56);
            markers.addAll(buffer);
            buffer.pop().pop();
            buffer.pop().pop();
            cursor = projected;
         }
         name = cursor.nextMatch();
         step = 1;
      }
   }
   /**
    * A key already present at level '-' is not added again.
    */
   void addMissing(Zdd ZA,Zdd ZB) throws IOException
   {
      CompoundName key = ZA.matchLevel('-');
      int step = Flags.state ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(key == null) return;
            step = 0;
            continue;
         }
         if(!ZB.containsNameAt(key,'-')) ZB.add(key);
         key = ZA.nextMatchLevel('-');
         step = 1;
      }
   }
   /**
    * Like projectList but uses fixed union arguments and does not add missing keys back.
    */
   Zdd projectFlat(Zdd ZA,DataList D,DataList result) throws IOException
   {
      final boolean G = Flags.state;
      if(ZA.hasSublevel('"')) return new Zdd();
      new Zdd();
      Zdd markers = new Zdd();
      Zdd projected = projectFlatMarkers(ZA,markers);
      Zdd item = (Zdd)D.getFirst();
      int step = G ? 0 : 1;
      while(true)
      {
         Zdd checked;
         if(step != 0)
         {
            if(D.hasCurrent()) { step = 0; continue; }
            checked = projected;
            if(!G) return checked;
         }
         else checked = item;
         if(checked != null && !item.hasSublevel('"'))
         {
            Zdd part = markers.union(item,56,64,120,0);
            result.add(D.getType(),part);
         }
         item = (Zdd)D.getNext();
         step = 1;
      }
   }
   Zdd projectFlatMarkers(Zdd ZA,Zdd markers) throws IOException
   {
      final boolean G = Flags.state;
      buffer.change(decodeText("")).pushLevel(56);
      Zdd projected = buffer.union(ZA,56,64,120,0);
      CompoundName name = projected.firstMatch();
      int step = G ? 0 : 1;
      while(true)
      {
         Zdd cursor;
         if(step != 0)
         {
            if(name != null) { step = 0; continue; }
            buffer.reset();
            cursor = projected;
            if(!G) return cursor;
         }
         else
         {
            buffer.change(name).pushLevel('9');
            buffer.change(decodeText("")).pushLevel(56);
            markers.addAll(buffer);
            buffer.pop().pop();
            buffer.pop().pop();
            cursor = projected;
         }
         name = cursor.nextMatch();
         step = 1;
      }
   }
   /**
    * The unlinking counterpart of relink: when both Zdds carry flag mark 64, ZA is unlinked from
    * the trees collected from ZB, and for a ZB flagged 56 the collected level 56 annotations go to
    * relinkMarked.
    */
   void relinkTrees(Zdd ZA,Zdd ZB) throws IOException
   {
      final boolean G = Flags.state;
      DataList D = new DataList();
      Long1 did = MemoryGuard.snapshotUsage();
      if(ZA.getFlagMark() == 64 && ZB.getFlagMark() == 64)
      {
         D.add('9',null);
         unlinkTrees(ZA,buffer.collectEach(ZB,56,64,D));
         MemoryGuard.compactIfNeeded(did,buffer,ZA,ZB);
      }
      if(ZB.getFlags() != 56) return;
      CompoundName key = ZA.matchLevel(56);
      int step = G ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(key == null) return;
            step = 0;
            continue;
         }
         buffer.change(key);
         link:
         {
            if(!buffer.hasSublevel(56))
            {
               buffer.pop();
               if(!G) break link;
            }
            Zdd source = buffer.dropLevel(56);
            buffer.pop();
            Zdd ZF = new Zdd();
            ZF.change(key).pushLevel(56);
            CompoundName other = ZB.matchLevel(56);
            int inner = G ? 0 : 1;
            while(true)
            {
               boolean present;
               if(inner != 0)
               {
                  if(other != null) { inner = 0; continue; }
                  present = ZF.hasContent();
                  if(!G)
                  {
                     if(present) relinkMarked(ZF);
                     MemoryGuard.compactIfNeeded(did,buffer,ZA,ZB);
                     break;
                  }
               }
               else
               {
                  buffer.change(other);
                  present = buffer.hasSublevel(56);
               }
               copy:
               {
                  if(!present)
                  {
                     buffer.pop();
                     MemoryGuard.compactIfNeeded(did,buffer,ZA,ZB,ZF);
                     if(!G) break copy;
                  }
                  buffer.pushLevel(56);
                  buffer.copyAnnotationsWhere(source,ZF,false);
                  buffer.pop();
                  buffer.pop();
                  MemoryGuard.compactIfNeeded(did,buffer,ZA,ZB,ZF);
               }
               other = ZB.nextMatchLevel(56);
               inner = 1;
            }
         }
         key = ZA.nextMatchLevel(56);
         step = 1;
      }
   }
   /**
    * Walks depth first; each selected position unlinks its handle from the keys listed under its
    * level '9'.
    */
   void relinkMarked(Zdd ZA) throws IOException
   {
      final boolean G = Flags.state;
      Long1 did = MemoryGuard.snapshotUsage();
      CompoundName key = ZA.matchLevel('-');
      int step = G ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(key == null) return;
            step = 0;
            continue;
         }
         ZA.peek();
         if(ZA.hasSublevel(56))
         {
            ZA.pushLevel(56);
            relinkMarked(ZA);
            ZA.pop();
         }
         value:
         {
            if(!ZA.isSelected(56))
            {
               ZA.pop();
               MemoryGuard.compactIfNeeded(did,buffer,ZA);
               if(!G) break value;
            }
            CompoundName current = ZA.getHandle();
            Zdd linked = ZA.dropLevel('9');
            ZA.pop();
            if(linked.hasContent()) unlinkKeys(current,linked);
            MemoryGuard.compactIfNeeded(did,buffer,ZA);
         }
         key = ZA.nextMatchLevel('-');
         step = 1;
      }
   }
   /**
    * Wrappers that mirror linkKey, linkKeys and linkTree for unlinking.
    */
   void unlinkKey(CompoundName key,CompoundName other) throws IOException
   {
      Zdd ZA = new Zdd();
      ZA.add(other);
      unlinkKeys(key,ZA);
   }
   void unlinkKeys(CompoundName key,Zdd ZD) throws IOException
   {
      Zdd ZA = new Zdd();
      ZA.add(key);
      unlinkTree(ZA,ZD);
   }
   void unlinkTree(Zdd ZA,Zdd ZD) throws IOException
   {
      DataList D = new DataList();
      D.add('9',ZD);
      unlinkTrees(ZA,D);
   }
   /**
    * A null ZC collects the range at the buffer's current position; otherwise the range is
    * collected below level 56 of each ZC key and stored at the same place in the result.
    */
   Zdd rangeIn(Zdd ZC,CompoundName from,CompoundName to) throws IOException
   {
      final boolean G = Flags.state;
      Zdd ZF = new Zdd();
      if(ZC == null)
      {
         collectRange(from,to,ZF);
         return ZF;
      }
      Long1 did = MemoryGuard.snapshotUsage();
      CompoundName key = ZC.matchLevel(56);
      int step = G ? 0 : 1;
      while(true)
      {
         Zdd cursor;
         if(step != 0)
         {
            if(key != null) { step = 0; continue; }
            cursor = ZF;
            if(!G) return cursor;
         }
         else
         {
            buffer.change(key).pushLevel(56);
            ZF.change(key).pushLevel(56);
            collectRange(from,to,ZF);
            buffer.pop().pop();
            ZF.pop().pop();
            MemoryGuard.compactIfNeeded(did,buffer,ZC,ZF);
            cursor = ZC;
         }
         key = cursor.nextMatchLevel(56);
         step = 1;
      }
   }
   // Adds the buffer keys lying between from and to; a null bound is open.
   void collectRange(CompoundName from,CompoundName to,Zdd ZD) throws IOException
   {
      final boolean G = Flags.state;
      Long1 did = MemoryGuard.snapshotUsage();
      if(from != null && to != null)
      {
         // Both bounds are inclusive, and reversed bounds give nothing.
         if(compareKeys(from,to) > 0) return;
         CompoundName key = buffer.getMatch(from);
         // If from itself is not a key, keys are skipped until one compares not below from.
         if(key == null)
         {
            key = buffer.nextMatchLevel('-');
            int step = G ? 0 : 1;
            while(true)
            {
               CompoundName next;
               advance:
               {
                  if(step != 0)
                  {
                     if(key != null) { step = 0; continue; }
                  }
                  else if(compareKeys(key,from) < 0)
                  {
                     MemoryGuard.compactIfNeeded(did,buffer,ZD);
                     next = buffer.nextMatchLevel('-');
                     break advance;
                  }
                  next = key;
                  if(!G)
                  {
                     if(next == null) return;
                     break;
                  }
               }
               key = next;
               step = 1;
            }
         }
         // Keys are added until one compares above to, e.g. keys a, c, e and g with from b and to
         // e give c and e.
         for(;key != null;key = buffer.nextMatchLevel('-'))
         {
            if(compareKeys(key,to) > 0) return;
            ZD.add(key);
            MemoryGuard.compactIfNeeded(did,buffer,ZD);
         }
         return;
      }
      if(from == null)
      {
         CompoundName key = buffer.matchLevel('-');
         int step = G ? 0 : 1;
         while(true)
         {
            if(step != 0)
            {
               if(key == null) return;
               step = 0;
               continue;
            }
            // Only the from-null branch skips prefixed keys.
            if(!key.isPrefixed())
            {
               if(compareKeys(key,to) > 0) return;
               ZD.add(key);
               MemoryGuard.compactIfNeeded(did,buffer,ZD);
            }
            key = buffer.nextMatchLevel('-');
            step = 1;
         }
      }
      // With to null every key from from onward is added.
      CompoundName key = buffer.getMatch(from);
      if(key == null)
      {
         key = buffer.nextMatchLevel('-');
         int step = G ? 0 : 1;
         while(true)
         {
            if(step != 0)
            {
               if(key == null) break;
               step = 0;
            }
            else
            {
               if(compareKeys(key,from) >= 0) break;
               MemoryGuard.compactIfNeeded(did,buffer,ZD);
               key = buffer.nextMatchLevel('-');
               step = 1;
            }
         }
      }
      for(;key != null;key = buffer.nextMatchLevel('-'))
      {
         ZD.add(key);
         MemoryGuard.compactIfNeeded(did,buffer,ZD);
      }
   }
   /**
    * With both bounds, returns low and high plus every buffer key at level 56 strictly between
    * low's last key and high's first, e.g. low ending at c, high starting at f and buffer keys c,
    * d, e, f add d and e. Overlapping bounds return the plain union and equal ends add nothing.
    */
   Zdd span(Zdd ZC,Zdd low,Zdd high) throws IOException
   {
      final boolean G = Flags.state;
      Zdd ZF = new Zdd();
      Long1 did = MemoryGuard.snapshotUsage();
      if(low != null && high != null)
      {
         CompoundName last = low.matchLastLevel(56);
         CompoundName first = high.matchLevel(56);
         int order = compareKeys(last,first);
         if(order > 0) return low.union(high);
         ZF.addAll(low).addAll(high);
         if(order == 0) return ZF;
         buffer.getMatch(last);
         CompoundName key = buffer.nextMatchLevel(56);
         int step = G ? 0 : 1;
         while(true)
         {
            if(step != 0)
            {
               if(key != null && !key.matches(first)) { step = 0; continue; }
               return ZF;
            }
            ZF.add(key);
            MemoryGuard.compactIfNeeded(did,buffer,ZF,low,high);
            key = buffer.nextMatchLevel(56);
            step = 1;
         }
      }
      // With only low, keys after low's last key are added, under each ZC key that has a level 56
      // or, for a null or PN.aNull ZC, at the top level.
      if(low != null)
      {
         ZF.addAll(low);
         if(ZC != null && ZC != PN.aNull)
         {
            CompoundName key = ZC.matchLevel(56);
            int step = G ? 0 : 1;
            while(true)
            {
               Zdd cursor;
               if(step != 0)
               {
                  if(key != null) { step = 0; continue; }
                  cursor = ZF;
                  if(!G) return cursor;
               }
               else
               {
                  buffer.change(key);
                  cursor = buffer;
               }
               if(cursor.hasSublevel(56))
               {
                  buffer.pushLevel(56);
                  low.change(key).pushLevel(56);
                  CompoundName last = low.matchLastLevel(56);
                  if(last != null)
                  {
                     ZF.change(key).pushLevel(56);
                     collectAfter(last,ZF);
                  }
               }
               buffer.reset();
               low.reset();
               ZF.reset();
               MemoryGuard.compactIfNeeded(did,buffer,ZF,low);
               key = ZC.nextMatchLevel(56);
               step = 1;
            }
         }
         collectAfter(low.matchLastLevel(56),ZF);
         return ZF;
      }
      // With only high, keys before high's first key are added in the same way.
      ZF.addAll(high);
      if(ZC != null && ZC != PN.aNull)
      {
         CompoundName key = ZC.matchLevel(56);
         int step = G ? 0 : 1;
         while(true)
         {
            Zdd cursor;
            if(step != 0)
            {
               if(key != null) { step = 0; continue; }
               cursor = ZF;
               if(!G) return cursor;
            }
            else
            {
               buffer.change(key);
               cursor = buffer;
            }
            if(cursor.hasSublevel(56))
            {
               buffer.pushLevel(56);
               high.change(key).pushLevel(56);
               CompoundName first = high.matchLevel(56);
               ZF.change(key).pushLevel(56);
               collectBefore(first,ZF);
            }
            buffer.reset();
            high.reset();
            ZF.reset();
            MemoryGuard.compactIfNeeded(did,buffer,ZF,high);
            key = ZC.nextMatchLevel(56);
            step = 1;
         }
      }
      collectBefore(high.matchLevel(56),ZF);
      return ZF;
   }
   /**
    * Adds every key at level 56 that follows key; a null key adds nothing.
    */
   void collectAfter(CompoundName key,Zdd ZD) throws IOException
   {
      if(key == null) return;
      buffer.getMatchAt(key,56);
      Long1 did = MemoryGuard.snapshotUsage();
      CompoundName next = buffer.nextMatchLevel(56);
      int step = Flags.state ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(next == null) return;
            step = 0;
            continue;
         }
         ZD.add(next);
         MemoryGuard.compactIfNeeded(did,buffer,ZD);
         next = buffer.nextMatchLevel(56);
         step = 1;
      }
   }
   /**
    * Adds keys at level 56 from the first one up to but not including key; if key never appears,
    * all are added.
    */
   void collectBefore(CompoundName key,Zdd ZD) throws IOException
   {
      if(key == null) return;
      buffer.getMatchAt(key,56);
      Long1 did = MemoryGuard.snapshotUsage();
      CompoundName next = buffer.matchLevel(56);
      int step = Flags.state ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(next == null) return;
            step = 0;
            continue;
         }
         if(next.matches(key)) return;
         ZD.add(next);
         MemoryGuard.compactIfNeeded(did,buffer,ZD);
         next = buffer.nextMatchLevel(56);
         step = 1;
      }
   }
   /**
    * Negative, zero or positive as first sorts before, with or after second, by
    * CompoundName.compareTo.
    */
   int compareKeys(CompoundName first,CompoundName second)
   {
      return first.compareTo(second);
   }
   Zdd findAll(Zdd ZA) throws IOException
   {
      DataList D = new DataList();
      D.add(56,new Zdd());
      return buffer.unionEach(ZA,56,D);
   }
   /**
    * The JVM makes no promise about when, or whether, finalize runs; close() makes the same
    * closeStore call directly.
    */
   protected void finalize() throws IOException
   {
      buffer.closeStore();
   }
   boolean hasHeader() throws IOException
   {
      return buffer.contains(decodeText(""));
   }
   /**
    * Gathers into one Zdd the annotations under three heads set with setHead, then resets;
    * commitTree adds such a tree back.
    */
   Zdd readState() throws IOException
   {
      Zdd ZA = new Zdd();
      buffer.setHead(decodeText(""));
      buffer.copyAnnotations(ZA,false);
      buffer.setHead(decodeText(""));
      buffer.copyAnnotations(ZA,false);
      buffer.setHead(decodeText(""));
      buffer.copyAnnotations(ZA,false);
      buffer.reset();
      return ZA;
   }
   void commitTree(Zdd ZA) throws IOException
   {
      buffer.addAnnotationsFrom(ZA,false);
   }
   /**
    * Quotes both names with Name.toQuote before lookup and resets the buffer afterwards, since
    * lookupAccess returns without resetting.
    */
   int checkAccess(String user,String item) throws IOException
   {
      result = lookupAccess(new CompoundName(Name.toQuote(user)),new CompoundName(Name.toQuote(item)));
      buffer.reset();
      return result;
   }
   /**
    * Returns 5 when the decodeText list is empty. An unknown user gets -2 when the fallback level
    * '9' is empty, else the access of its first entry. A known user whose non-empty item list
    * lacks the item gets -1; an empty list skips that test and the access comes from the entry
    * below.
    */
   int lookupAccess(CompoundName user,CompoundName item) throws IOException
   {
      buffer.change(decodeText("")).pushLevel(56);
      if(!buffer.hasContent()) return 5;
      if(!buffer.containsName(user))
      {
         buffer.change(decodeText("")).pushLevel('9');
         if(!buffer.hasContent()) return -2;
         buffer.change(decodeText("")).pushLevel(56);
         return accessOf(buffer.firstMatch());
      }
      buffer.change(user).pushLevel('9');
      buffer.change(decodeText("")).pushLevel(56);
      if(buffer.hasContent() && !buffer.containsName(item)) return -1;
      buffer.pop().pop();
      buffer.change(decodeText("")).pushLevel(56);
      return accessOf(buffer.firstMatch());
   }
   /**
    * A null key gives -10, also stored in result. Otherwise, when either prefix test passes, one
    * character is cut from each end, so a 7-character string keeps its 5 inner ones, and
    * User.access maps the string to the code stored in result.
    */
   int accessOf(CompoundName key)
   {
      if(key == null)
      {
         result = -10;
         if(!Flags.state) return result;
      }
      String s = key.toString();
      if(s.startsWith("") || s.startsWith("")) s = s.substring(1,s.length()-1);
      result = User.access(s);
      return result;
   }

   // XOR-decodes a string constant with a repeating five-value key.
   private static String decodeText(String text) {
       char[] characters = text.toCharArray();
       for (int index = 0; index < characters.length; index++) {
           // The key cycles with the index, e.g. index 7 uses 7 % 5 = 2 and so 0x2A; since XOR
           // with the same value undoes itself, applying the method twice returns the input.
           characters[index] = (char) (characters[index] ^ (index % 5 == 0 ? 0x56 : index % 5 == 1 ? 0x2A : index % 5 == 2 ? 0x2A : index % 5 == 3 ? 0x27 : 0x33));
       }
       return new String(characters);
   }
}
