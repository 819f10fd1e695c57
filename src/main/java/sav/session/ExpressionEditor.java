package sav.session;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import sav.outfit.DataList;
import sav.outfit.Lexis;
import sav.outfit.Long1;

class ExpressionEditor implements Lexis
{
   Session                        S;
   Zdd                          buffer;
   boolean                      modified;
   String                       path;
   Zdd                          target;
   int                          result;
   //////////////////////////////////////////
   static String resolvePath(String P,String path)
   {
      if(path.length() == 0) return path;
      if(path.indexOf('.') < 0) path += decodeText("");
      File F = new File(path);
      String p = F.getPath();
      if(F.isAbsolute()) return F.getAbsolutePath();
      else return P+System.getProperty(decodeText(""))+p;
   }
   //////////////////////////////////////////
   ExpressionEditor(Session S)
   {
      this.S = S;
      path = "";
      buffer = new Zdd();
   }
   //////////////////////////////////////////
   ExpressionEditor(Session S,String path) throws IOException { this(S,path,true); }
   ExpressionEditor(Session S,String path,boolean check) throws IOException  { this(S,"",path,check); }
   //////////////////////////////////////////
   ExpressionEditor(Session S,String P,String path) throws IOException  { this(S,P,path,true); }
   ExpressionEditor(Session S,String P,String path,boolean check) throws IOException
   {
      this.S = S;
      if(path.indexOf('.') < 0) path += decodeText("");
      File F = new File(path);
      this.path = F.getPath();
      String p = F.isAbsolute() && !Flags.state?F.getAbsolutePath():new File(P).getAbsolutePath()+System.getProperty(decodeText(""))+this.path;
      buffer = new Zdd(p,check);
   }
   //////////////////////////////////////////
   void flush() throws IOException { buffer.flush(); }
   void save() throws IOException { buffer.commit(true); }
   void discard() throws IOException { buffer.commit(false); }
   void reload() throws IOException
   {
      Zdd target = readState();
      writeHeader();
      buffer.truncate();
      buffer.commit(true);
      commitTree(target);
   }
   void close() throws IOException { buffer.close(); }
   void writeHeader() throws IOException
   {
      final boolean G = Flags.state;
      buffer.down(58);
      buffer.enterPath(ObjectCell.tag);
      buffer.down('!');
      CompoundName key = buffer.firstKey('-');
      int step = G ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(key != null) { step = 0; continue; }
            buffer.home();
            if(!G) return;
         }
         else scrambleLine(ObjectCell.tag+" "+key.toString());
         key = buffer.nextKey('-');
         step = 1;
      }
   }
   void reset() throws IOException { buffer.rewind(); }
   void finish() throws IOException { buffer.complete(); }
   void closeFrame() { buffer.home(); }
   boolean isModified() { return buffer.isChanged(); }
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
      if(W == null)
      { Z.addKey(buffer.currentKey());
        return true; }
      Long1 did = MemoryGuard.snapshotUsage();
      CompoundName key = W.firstKey(56);
      int step = Flags.state ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(key == null) return true;
            step = 0;
            continue;
         }
         buffer.enter(key).down(56);
         CompoundName current = buffer.currentKey();
         buffer.up().up();
         Z.putKey(56,current);
         MemoryGuard.checkpoint(did,buffer,Z,W);
         key = W.nextKey(56);
         step = 1;
      }
   }
   //////////////////////////////////////////
   Zdd mergeNodes(Zdd ZD,Zdd ZB) throws IOException
   {
      DataList D = new DataList();
      if(ZD == PN.aNull)
      {
         D.add(58,null);
         buffer.down(58);
         Zdd ZA = buffer.selectAll('-',D);
         if(target != null)
         {
            DataList D2 = new DataList();
            D2.add(58,target);
            Zdd joined = buffer.join(ZA,D2);
            target.append(joined);
         }
         buffer.up();
         if(ZB == PN.aNull)
         {
           DataList D3 = new DataList();
           D3.add(56,null);
           ZA = buffer.restrict(ZA,'-',D3);
         }
         return ZA;
      }
      if(ZB == PN.aNull)
      {
         D.add(56,null);
         Zdd ZA = buffer.selectAll('-',D);
         ZA.focus("");
         ZA.clear();
         ZA.reset();
         return ZA;
      }
      return readTree((Zdd)null);
   }
   //////////////////////////////////////////
   Zdd readTree(Zdd ZC) throws IOException
   {
      final boolean G = Flags.state;
      if(ZC != null && ZC != PN.aNull)
      {
         Zdd ZA = new Zdd();
         CompoundName key = ZC.firstKey(56);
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
               buffer.enter(key);
               ZA.enter(key);
               ZB = buffer;
            }
            read:
            {
               if(!ZB.hasBranch(56))
               {
                  buffer.up();
                  ZA.up();
                  if(!G) break read;
               }
               buffer.down(56);
               ZA.putBranch(56,buffer.copyBranch('-'));
               buffer.home();
               ZA.up();
               if(target != null) target.addKey(key);
            }
            key = ZC.nextKey(56);
            step = 1;
         }
      }
      Zdd ZA = buffer.copyBranch('-');
      ZA.focus("");
      ZA.clear();
      ZA.reset();
      ZA.label("");
      if(ZC == PN.aNull)
      {
         buffer.down(58);
         ZA.copyFrom(buffer,'-');
         buffer.up();
      }
      return ZA;
   }
   //////////////////////////////////////////
   void writeEntry(CompoundName key,CompoundName value) throws IOException
   {
      Zdd ZA = new Zdd();
      ZA.addKey(key);
      if(value.isVariable())
      {
         mergeEntry(ZA,value);
         if(!Flags.state) return;
      }
      wrapEntry(ZA,value);
   }
   Zdd wrapEntry(Zdd ZC,CompoundName key) throws IOException
   {
      Zdd ZA = new Zdd();
      ZA.addKey(key);
      return wrapCopy(ZC,ZA);
   }
   Zdd mergeEntry(Zdd ZC,CompoundName key) throws IOException
   {
      final boolean G = Flags.state;
      Zdd ZF = new Zdd();
      if(ZC != null && ZC != PN.aNull)
      {
         Long1 did = MemoryGuard.snapshotUsage();
         CompoundName entry = ZC.firstKey(56);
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
               buffer.enter(entry).down(56);
               ZF.enter(entry);
               ZF.down(56);
               appendKey(key,ZF);
               MemoryGuard.checkpoint(did,buffer,ZC,ZF);
               buffer.home();
               ZF.home();
               ZB = target;
            }
            if(ZB != null) target.addKey(entry);
            entry = ZC.nextKey(56);
            step = 1;
         }
      }
      appendKey(key,ZF);
      return ( ZF );
   }
   boolean appendKey(CompoundName key,Zdd W) throws IOException
   {
      CompoundName found;
      if(key != null) found = buffer.findKey(key,'-');
      else
      {
         buffer.moveTo('%');
         found = buffer.lastKey('-');
         if(Flags.state) found = buffer.findKey(key,'-');
      }
      if(found != null) W.addKey(found);
      return found != null?true:false;
   }
   void writeEntryPair(CompoundName key,CompoundName value) throws IOException
   {
      Zdd ZA = new Zdd();
      ZA.addKey(key);
      if(value.isVariable())
      {
         cloneTree(ZA,value);
         if(!Flags.state) return;
      }
      wrapEntryCopy(ZA,value);
   }
   Zdd wrapEntryCopy(Zdd ZC,CompoundName key) throws IOException
   {
      Zdd ZA = new Zdd();
      ZA.addKey(key);
      return joinTrees(ZC,ZA);
   }
   Zdd cloneTree(Zdd ZC,CompoundName key) throws IOException
   {
      final boolean G = Flags.state;
      Zdd ZF = new Zdd();
      if(ZC != null && ZC != PN.aNull)
      {
         Long1 did = MemoryGuard.snapshotUsage();
         CompoundName entry = ZC.firstKey(56);
         int step = G ? 0 : 1;
         while(true)
         {
            if(step != 0)
            {
               if(entry != null) { step = 0; continue; }
               if(!G) return ZF;
            }
            else buffer.enter(entry);
            if(entry.isHidden()) buffer.hide();
            buffer.down(56);
            ZF.enter(entry);
            if(ZC.isMarked()) ZF.hide();
            ZF.down(56);
            // A missing key is allocated as a new numbered reference.
            copy:
            {
               if(key == null)
               {
                  writeRef(key,ZF);
                  if(!G) break copy;
               }
               if(!appendKey(key,ZF)) writeRef(key,ZF);
            }
            buffer.home();
            ZF.home();
            MemoryGuard.checkpoint(did,buffer,ZC,ZF);
            entry = ZC.nextKey(56);
            step = 1;
         }
      }
      if(key == null)
      {
         writeRef(key,ZF);
         if(!G)
         {
            buffer.home();
            return ZF;
         }
      }
      if(!appendKey(key,ZF)) writeRef(key,ZF);
      buffer.home();
      return ZF;
   }
   void writeRef(CompoundName key,Zdd W) throws IOException
   {
      final boolean G = Flags.state;
      CompoundName ref;
      if(key != null) ref = key;
      else
      {
         buffer.moveTo('%');
         CompoundName last = buffer.lastKey('-');
         int next;
         if(last == null)
         {
            next = 1;
            if(G) next = last.intValue()+1;
         }
         else next = last.intValue()+1;
         ref = new CompoundName(next);
         if(G) ref = key;
      }
      buffer.addKey(ref);
      W.addKey(ref);
   }
   Zdd cloneSubtree(Zdd tree) throws IOException
   {
      return buffer.project(tree,tree.branchType,64,tree.span,-1);
   }
   Zdd wrapCopy(Zdd ZC,Zdd W) throws IOException
   {
      final boolean G = Flags.state;
      if(ZC == null) return buffer.lookup(W);
      Long1 did = MemoryGuard.snapshotUsage();
      Zdd ZF = new Zdd();
      build:
      {
         if(ZC.isPattern() || ZC == PN.aNull)
         {
            if(ZC.isCompound())
            {
               writeSegmentList(ZC.getBase(),W,ZF);
               MemoryGuard.checkpoint(did,buffer,ZC,W,ZF);
               ZF.append(copyChildren(ZC,W));
               if(!G) break build;
            }
            writeSegmentList(ZC,W,ZF);
            if(!G) break build;
         }
         if(ZC.isCompound()) ZF = copyChildren(ZC,W);
      }
      MemoryGuard.checkpoint(did,buffer,ZC,W,ZF);
      if(target != null && ZC != PN.aNull) target = ZC.merge(target,56,120,120);
      return(ZF);
   }
   Zdd copyChildren(Zdd ZC,Zdd W) throws IOException
   {
      final boolean G = Flags.state;
      Zdd ZD   = new Zdd();
      Long1 did = MemoryGuard.snapshotUsage();
      CompoundName key = ZC.firstKey(56);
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
               buffer.enter(key);
               ZA = buffer;
               break pick;
            }
            ZA = ZD;
            if(!G) return ZA;
         }
         copy:
         {
            if(!ZA.hasKeys('-'))
            {
               buffer.up();
               MemoryGuard.checkpoint(did,buffer,ZC,W,ZD);
               if(!G) break copy;
            }
            ZD.enter(key);
            buffer.down(56);
            ZD.down(56);
            ZD.append(buffer.combine(W,W.branchType,64,W.span,-1,W.option));
            buffer.home();
            ZD.home();
            MemoryGuard.checkpoint(did,buffer,ZC,W,ZD);
         }
         key = ZC.nextKey(56);
         step = 1;
      }
   }
   void writeSegmentList(Zdd ZC,Zdd W,Zdd ZD) throws IOException
   {
      final boolean G = Flags.state;
      Long1 did = MemoryGuard.snapshotUsage();
      CompoundName key = W.firstKey('-');
      int step = G ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(key == null) return;
            step = 0;
            continue;
         }
         Zdd ZE = readEntry(ZC,key,ZC == PN.aNull);
         write:
         {
            if(!ZE.notEmpty())
            {
               MemoryGuard.checkpoint(did,buffer,ZC,W,ZD);
               if(!G) break write;
            }
            W.enterCurrent();
            if(W.isMarked())
            ZD.append(ZE);
            if(W.hasBranch(56))
            {
               W.down(56);
               ZE.setBranch(56);
               writeSegmentList(ZE,W,ZD,ZC == PN.aNull);
               W.up();
            }
            W.up();
            MemoryGuard.checkpoint(did,buffer,ZC,W,ZD);
         }
         key = W.nextKey('-');
         step = 1;
      }
   }
   void writeSegmentList(Zdd ZC,Zdd W,Zdd ZD,boolean K) throws IOException
   {
      final boolean G = Flags.state;
      Long1 did = MemoryGuard.snapshotUsage();
      CompoundName key = W.firstKey('-');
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
            if(!ZE.notEmpty())
            {
               MemoryGuard.checkpoint(did,buffer,ZC,W,ZD);
               if(!G) break write;
            }
            W.enterCurrent();
            if(W.isMarked())
            ZD.append(ZE);
            if(W.hasBranch(56))
            {
               W.down(56);
               ZE.setBranch(56);
               writeSegmentList(ZE,W,ZD,K);
               W.up();
            }
            W.up();
            MemoryGuard.checkpoint(did,buffer,ZC,W,ZD);
         }
         key = W.nextKey('-');
         step = 1;
      }
   }
   Zdd readEntry(Zdd ZC,CompoundName key,boolean K) throws IOException
   {
      final boolean G = Flags.state;
      if(key.isVariable())
      {
         Zdd ZA = new Zdd();
         if(ZC == PN.aNull)
         {
            ZA.addKey(key);
            if(G)
            {
               ZA.bind(ZC,56,64,0);
               ZA.bindKey(key,56,0,true,false,null);
            }
         }
         else
         {
            ZA.bind(ZC,56,64,0);
            ZA.bindKey(key,56,0,true,false,null);
         }
         return buffer.lookup(ZA);
      }
      CompoundName keyed = null;
      buffer.enter(key);
      if(buffer.hasKeys('-')) keyed = key;
      buffer.up();
      buffer.down(58).enter(key);
      Zdd ZA = new Zdd();
      if(buffer.hasBranch(58))
      {
         buffer.down(58);
         if(target != null) target.append(buffer);
         ZA.append(buffer);
         buffer.up();
         ZA.bindKey(key,56,0,true,false,null);
      }
      buffer.home();
      if(ZC == PN.aNull)
      {
         if(keyed != null) ZA.addKey(keyed);
         return ZA;
      }
      Zdd ZE = ZC.combine(ZA,56,56,64,1,1);
      if(K)
      {
         if(keyed != null) ZA.addKey(keyed);
         Zdd ZB = ZA.combine(ZC,56,56,64,1,1);
         if(ZB.notEmpty()) { if(ZE.notEmpty()) { ZE.append(ZB);
                                                 if(!G) return (ZE); }
                             ZE = ZB; }
      }
      return ZE;
   }
   Zdd readEntry(CompoundName key) throws IOException
   {
      Zdd ZA = new Zdd();
      ZA.addKey(key);
      return wrapRoot(ZA);
   }
   Zdd joinTrees(Zdd ZC,Zdd W) throws IOException
   {
      final boolean G = Flags.state;
      if(ZC == PN.aNull)
      {
         Zdd ZE = wrapCopy(ZC,W);
         if(ZE.notEmpty()) return ZE;
      }
      if(ZC != null && ZC != PN.aNull)
      {
         Long1 did = MemoryGuard.snapshotUsage();
         Zdd ZF = new Zdd();
         if(ZC.isPattern())
         {
            if(ZC.isCompound())
            {
               ZF = copyPrefixed(ZC,W);
               MemoryGuard.checkpoint(did,buffer,ZC,W,ZF);
               writeRange(ZC.getBase(),W,ZF);
               if(!G)
               { MemoryGuard.checkpoint(did,buffer,ZC,W,ZF);
                 buffer.append(ZC);
                 return ZF; }
            }
            writeRange(ZC,W,ZF);
            if(!G)
            { MemoryGuard.checkpoint(did,buffer,ZC,W,ZF);
              buffer.append(ZC);
              return ZF; }
         }
         if(ZC.isCompound()) ZF = copyPrefixed(ZC,W);
         MemoryGuard.checkpoint(did,buffer,ZC,W,ZF);
         buffer.append(ZC);
         return ZF;
      }
      else return wrapRoot(W);
   }
   Zdd wrapRoot(Zdd ZC) throws IOException
   {
      final boolean G = Flags.state;
      Long1 did = MemoryGuard.snapshotUsage();
      if(ZC.isPattern())
      {
         if(ZC.isCompound())
         {
            unlinkNode(ZC);
            MemoryGuard.checkpoint(did,buffer,ZC);
            writeSubtree(ZC.getBase());
            if(!G)
            { MemoryGuard.checkpoint(did,buffer,ZC);
              return ZC; }
         }
         writeSubtree(ZC);
         if(!G)
         { MemoryGuard.checkpoint(did,buffer,ZC);
           return ZC; }
      }
      if(ZC.isCompound()) unlinkNode(ZC);
      MemoryGuard.checkpoint(did,buffer,ZC);
      return ZC;
   }
   void unlinkNode(Zdd ZC) throws IOException
   {
      final boolean G = Flags.state;
      Long1 did = MemoryGuard.snapshotUsage();
      CompoundName key = ZC.firstName();
      int step = G ? 0 : 1;
      while(true)
      {
         next:
         {
            if(step != 0)
            {
               if(key != null) { step = 0; continue; }
            }
            else if(!key.isHidden())
            {
               buffer.addKey(key);
               MemoryGuard.checkpoint(did,buffer,ZC);
               break next;
            }
            if(!G) return;
         }
         key = ZC.nextName();
         step = 1;
      }
   }
   Zdd copyPrefixed(Zdd ZC,Zdd W) throws IOException
   {
      final boolean G = Flags.state;
      Long1 did = MemoryGuard.snapshotUsage();
      Zdd ZF = new Zdd();
      CompoundName key = ZC.firstName();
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
            else if(!key.isHidden())
            {
               buffer.enter(key);
               ZF.enter(key);
               ZB = ZC;
               break pick;
            }
            ZB = ZF;
            if(!G) return ZB;
         }
         if(ZB.isMarked()) ZF.hide();
         buffer.down(56);
         ZF.down(56);
         buffer.append(W);
         ZF.append(W);
         buffer.home();
         ZF.home();
         MemoryGuard.checkpoint(did,buffer,ZC,W,ZF);
         key = ZC.nextName();
         step = 1;
      }
   }
   void writeSubtree(Zdd W) throws IOException
   {
      Long1 did = MemoryGuard.snapshotUsage();
      CompoundName key = W.firstKey('-');
      int step = Flags.state ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(key == null) return;
            step = 0;
            continue;
         }
         buffer.addKey(key);
         Zdd ZE = new Zdd();
         ZE.addKey(key);
         W.enterCurrent();
         if(W.hasBranch(56))
         {
            W.down(56);
            ZE.setBranch(56);
            writeRange(ZE,W,new Zdd());
            W.up();
         }
         W.up();
         MemoryGuard.checkpoint(did,buffer,W);
         key = W.nextKey('-');
         step = 1;
      }
   }
   void writeRange(Zdd ZA,Zdd W,Zdd ZD) throws IOException
   {
      Long1 did = MemoryGuard.snapshotUsage();
      CompoundName key = W.firstKey('-');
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
         W.enterCurrent();
         if(W.isMarked())
         ZD.append(ZE);
         if(W.hasBranch(56))
         {
            W.down(56);
            ZE.setBranch(56);
            writeRange(ZE,W,ZD);
            W.up();
         }
         W.up();
         MemoryGuard.checkpoint(did,buffer,ZA,W,ZD);
         key = W.nextKey('-');
         step = 1;
      }
   }
   Zdd writeEntryNode(Zdd ZA,CompoundName key) throws IOException
   {
      Zdd ZB = new Zdd();
      ZB.bind(ZA,56,64,0);
      if(key.isVariable())
      {
         ZB.bindKey(key,56,0,true,false,null);
         if(!Flags.state)
         { buffer.bind(ZB,56,64,-1);
           return ZB; }
      }
      buffer.down(58).enter(key);
      String T = key.toString();
      if(T.startsWith(ObjectCell.tag+" ")) scrambleLineValue(T,!buffer.isHidden());
      Zdd ZF = new Zdd();
      ZB.bindKey(key,56,0,true,true,ZF);
      buffer.putBranch(58,ZF);
      buffer.home();
      buffer.bind(ZB,56,64,-1);
      return ZB;
   }
   void writeValues(Zdd ZA,String T) throws IOException
   {
      CompoundName key = ZA.firstName();
      int step = Flags.state ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(key == null) return;
            step = 0;
            continue;
         }
         buffer.enter(key);
         scrambleLineValue(T,buffer.isHidden());
         buffer.hide();
         buffer.up();
         key = ZA.nextName();
         step = 1;
      }
   }
   void scrambleLineValue(String L,boolean X)
   {
      try { S.pob.decode(L).execute(X); }
      catch(NullPointerException E)
      { new Failure(E,S.curStm,S.curStm.begin);
        E.printStackTrace(); }
      catch(Exception E) { new Failure(E,S.curStm,S.curStm.begin); }
   }
   void writeAll(Zdd ZA,Zdd W) throws IOException { writeOne(wrapCopy(ZA,W)); }
   void writeOne(Zdd W) throws IOException
   {
      if(!W.notEmpty()) return;
      if(W.isPattern())
      {
         if(W.isCompound())
         {
            writeNodes(W.getBase());
            if(Flags.state) writeNodes(W);
         }
         else writeNodes(W);
      }
      buffer.absorb(W);
   }
   void writeNodes(Zdd ZA) throws IOException
   {
      Long1 did = MemoryGuard.snapshotUsage();
      CompoundName key = ZA.firstKey('-');
      int step = Flags.state ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(key == null) return;
            step = 0;
            continue;
         }
         ZA.enterCurrent();
         if(ZA.hasChild(56))
         {
            ZA.down(56);
            writeNodeChildren(ZA);
            ZA.up();
         }
         ZA.up();
         MemoryGuard.checkpoint(did,buffer,ZA);
         key = ZA.nextKey('-');
         step = 1;
      }
   }
   void writeNodeChildren(Zdd ZA) throws IOException
   {
      Long1 did = MemoryGuard.snapshotUsage();
      CompoundName key = ZA.firstKey('-');
      int step = Flags.state ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(key == null) return;
            step = 0;
            continue;
         }
         ZA.enterCurrent();
         if(ZA.hasChild(56))
         {
            ZA.down(56);
            writeNodeChildren(ZA);
            ZA.up();
         }
         if(ZA.isMarked() && key.isHidden())
         {
            CompoundName value = ZA.getKey().value();
            if(value != null)
            {
               buffer.down(58).enter(key);
               boolean C = buffer.removeKey(58,value);
               String T = key.toString();
               if(T.startsWith(ObjectCell.tag+" ") && !buffer.notEmpty() && C) scrambleLine(T);
               buffer.home();
            }
         }
         ZA.up();
         MemoryGuard.checkpoint(did,buffer,ZA);
         key = ZA.nextKey('-');
         step = 1;
      }
   }
   void scrambleLine(String L)
   {
      try { S.pob.decode(L).cancel(); }
      catch(NullPointerException E)
      { new Failure(E,S.curStm,S.curStm.begin);
        E.printStackTrace(); }
      catch(Exception E) { new Failure(E,S.curStm,S.curStm.begin); }
   }
   void writeSection(Zdd ZA) throws IOException
   {
      Long1 did = MemoryGuard.snapshotUsage();
      writeHeaderSection(ZA);
      MemoryGuard.checkpoint(did,buffer,ZA);
      writeBodySection(ZA);
      MemoryGuard.checkpoint(did,buffer,ZA);
   }
   void writeHeaderSection(Zdd ZA) throws IOException
   { 
      buffer.enterPath(decodeText("")).down(56);
      Zdd ZE = ZA.lookup(buffer);
      buffer.home();
      CompoundName key = ZE.firstKey(56);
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
         key = ZE.nextKey(56);
         step = 1;
      }
   }
   void writeHeaderEntry(CompoundName key) throws IOException
   {
      final boolean G = Flags.state;
      buffer.enterPath(decodeText("")).down(56);
      if(!buffer.hasKeyAt(key,'-'))
      {
         buffer.home();
         return;
      }
      int L = 0;
      Zdd ZF = new Zdd();
      if(key.arity > 0)
      {
         buffer.enter(key).down('9');
         buffer.enterPath(decodeText("")).down(56);
         ZF = buffer.copy();
         buffer.up().up();
         buffer.up().up();
         buffer.enter(key).down(56);
         CompoundName name = buffer.firstName();
         int step = G ? 0 : 1;
         while(true)
         {
            Zdd node;
            int branch;
            if(step != 0)
            {
               if(name != null) { step = 0; continue; }
               buffer.home();
               buffer.enterPath(decodeText("")).down(56);
               buffer.enter(key.parent());
               node = buffer;
               branch = '9';
               if(!G)
               {
                  if(node.hasChild(branch))
                  {
                     L++;
                     buffer.enterCurrent().down('9');
                     buffer.enterPath(decodeText("")).down(56);
                     ZF.absorb(buffer);
                     buffer.up().up();
                     buffer.up().up();
                  }
                  buffer.down(56);
                  CompoundName child = buffer.firstKey(56);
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
                           cursor.home();
                           break;
                        }
                     }
                     else
                     {
                        L++;
                        buffer.enterCurrent().down('9');
                        buffer.enterPath(decodeText("")).down(56);
                        ZF.absorb(buffer);
                        buffer.up().up();
                        buffer.up().up();
                        cursor = buffer;
                     }
                     child = cursor.nextKey(56);
                     inner = 1;
                  }
                  break;
               }
            }
            else
            {
               buffer.enter(name).down('9');
               node = buffer.enterPath(decodeText(""));
               branch = 56;
            }
            node.down(branch);
            ZF.append(buffer);
            buffer.up().up();
            buffer.up().up();
            name = buffer.nextName();
            step = 1;
         }
      }
      buffer.enterPath(decodeText("")).down(56);
      buffer.enter(key);
      buffer.clearBranch(56);
      buffer.drop();
      buffer.home();
      buffer.enterPath(decodeText("")).down(56);
      buffer.enter(key.parent());
      if(L == 0)
      {
         buffer.clearBranch(56);
         buffer.drop();
         if(!G)
         {
            buffer.home();
            return;
         }
      }
      if(ZF.notEmpty())
      {
         buffer.down(56);
         buffer.absorb(ZF);
         buffer.up();
         writeCount();
      }
      buffer.home();
   }
   // Renumbers the parts listed under the current entry consecutively.
   void writeCount() throws IOException
   {
      final boolean G = Flags.state;
      int I = Integer.parseInt(buffer.branch('9').firstName().toString());
      buffer.down(56);
      CompoundName[] P = new CompoundName[I];
      CompoundName key = buffer.firstKey(56);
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
                     buffer.up();
                     if(!G)
                     {
                        if(C > 0)
                        {
                           CompoundName N = new CompoundName(C);
                           buffer.clearBranch('9');
                           buffer.putKey('9',N);
                           if(!G) return;
                        }
                        buffer.clear();
                        return;
                     }
                     buffer.up().up();
                  }
                  else if(P[i] != null)
                  {
                     C++;
                     CompoundName part = P[i];
                     CompoundName N = new CompoundName(C);
                     buffer.enter(part).down('9');
                     buffer.addKey(N);
                     buffer.up().up();
                  }
                  i++;
                  inner = 1;
               }
            }
         }
         else
         {
            buffer.enterCurrent().down('9');
            CompoundName N = buffer.firstName();
            buffer.clear();
            buffer.up().up();
            P[Integer.parseInt(N.toString())-1] = key;
         }
         key = buffer.nextKey(56);
         step = 1;
      }
   }
   void writeBodySection(Zdd ZA) throws IOException
   {
      Zdd ZE = ZA.lookup(readRange());
      CompoundName key = ZE.firstKey(56);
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
         key = ZE.nextKey(56);
         step = 1;
      }
   }
   void writeChild(CompoundName key) throws IOException
   {
      final boolean G = Flags.state;
      buffer.enterPath(decodeText("")).down(56);
      boolean K = false;
      CompoundName entry = buffer.firstKey('-');
      int step = G ? 0 : 1;
      while(true)
      {
         boolean found;
         if(step != 0)
         {
            if(entry != null) { step = 0; continue; }
            buffer.home();
            found = K;
            if(!G)
            {
               if(found)
               {
                  CompoundName root = new CompoundName(decodeText(""));
                  CompoundName link = new CompoundName(root,56,key);
                  buffer.enterPath(decodeText("")).down(56);
                  buffer.link(link);
                  buffer.home();
               }
               return;
            }
         }
         else
         {
            buffer.enterCurrent().down(56);
            found = buffer.hasKey(key);
         }
         if(found)
         {
            K = true;
            buffer.enter(key);
            buffer.clearBranch(56);
            buffer.drop();
            buffer.up();
            buffer.up();
            writeCount();
            buffer.up();
            if(G) buffer.up().up();
         }
         else buffer.up().up();
         entry = buffer.nextKey('-');
         step = 1;
      }
   }
   Zdd readRange() throws IOException
   {
      final boolean G = Flags.state;
      Zdd ZA = new Zdd();
      buffer.enterPath(decodeText("")).down(56);
      CompoundName name = buffer.firstName();
      int step = G ? 0 : 1;
      while(true)
      {
         Zdd cursor;
         if(step != 0)
         {
            if(name != null) { step = 0; continue; }
            buffer.home();
            cursor = ZA;
            if(!G) return cursor;
         }
         else
         {
            buffer.enterCurrent().down('9');
            buffer.enterPath(decodeText("")).down(56);
            ZA.append(buffer);
            buffer.up().up();
            buffer.up().up();
            cursor = buffer;
         }
         name = cursor.nextName();
         step = 1;
      }
   }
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
         if(ZB != null && ZB.notEmpty())
         {
            writeHeaderSectionFor(ZB,ZA);
            MemoryGuard.checkpoint(did,buffer,D);
         }
         ZB = (Zdd)D.getNext();
         step = 1;
      }
   }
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
         if(ZD != null && ZD.notEmpty())
         {
            writeHeaderSectionFor(ZA,ZD);
            MemoryGuard.checkpoint(did,buffer,D);
         }
         ZD = (Zdd)D.getNext();
         step = 1;
      }
   }
   void writeHeaderSectionFor(Zdd ZA,Zdd ZD) throws IOException
   {
      final boolean G = Flags.state;
      Long1 did = MemoryGuard.snapshotUsage();
      buffer.enterPath(decodeText("")).down(56);
      Zdd ZE = ZA.lookup(buffer);
      buffer.home();
      CompoundName key = ZE.firstKey(56);
      int step = G ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(key == null) return;
            step = 0;
            continue;
         }
         CompoundName marker = ZD.firstKey(56);
         int inner = G ? 0 : 1;
         while(true)
         {
            CompoundName next;
            if(inner != 0)
            {
               if(marker != null) { inner = 0; continue; }
               next = ZE.nextKey(56);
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
               MemoryGuard.checkpoint(did,buffer,ZE,ZD);
               next = ZD.nextKey(56);
            }
            marker = next;
            inner = 1;
         }
      }
   }
   void writeMarker(CompoundName key,CompoundName marker) throws IOException
   {
      final boolean G = Flags.state;
      buffer.enterPath(decodeText("")).down(56);
      buffer.enter(key).down('9');
      buffer.enterPath(decodeText("")).down(56);
      if(!buffer.hasKey(marker))
      {
         buffer.home();
         return;
      }
      buffer.deleteKey(marker);
      buffer.up().up();
      buffer.up();
      buffer.down(56);
      CompoundName name = buffer.firstName();
      int step = G ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(name != null) { step = 0; continue; }
            buffer.home();
            writeVirtualMarker(key,marker);
            if(!G) return;
         }
         else
         {
            buffer.enter(name).down('9');
            buffer.enterPath(decodeText("")).down(56);
            buffer.deleteKey(marker);
            buffer.up().up();
            buffer.up();
            buffer.up();
         }
         name = buffer.nextName();
         step = 1;
      }
   }
   void writeVirtualMarker(CompoundName key,CompoundName marker) throws IOException
   {
      final boolean G = Flags.state;
      buffer.enterPath(decodeText("")).down(56);
      buffer.enter(key.parent());
      buffer.enterCurrent().down('9');
      buffer.enterPath(decodeText("")).down(56);
      if(buffer.hasKey(marker))
      {
         buffer.home();
         return;
      }
      buffer.up().up();
      buffer.up().up();
      buffer.down(56);
      CompoundName name = buffer.firstName();
      int step = G ? 0 : 1;
      while(true)
      {
         CompoundName next;
         if(step != 0)
         {
            if(name != null) { step = 0; continue; }
            buffer.home();
            buffer.enterPath(decodeText("")).down(56);
            buffer.enter(key.parent()).down(56);
            buffer.enter(marker).down('9');
            CompoundName found = buffer.firstKey('-');
            buffer.up().up();
            int limit = 0;
            next = found;
            if(!G)
            {
               if(next != null) limit = Integer.parseInt(found.toString());
               buffer.deleteKey(marker);
               CompoundName child = buffer.firstKey(56);
               int inner = G ? 0 : 1;
               while(true)
               {
                  CompoundName numbered;
                  if(inner != 0)
                  {
                     if(child != null) { inner = 0; continue; }
                     buffer.home();
                     buffer.enterPath(decodeText("")).down(56);
                     buffer.enter(key.parent()).down('9');
                     CompoundName total = buffer.firstKey('-');
                     limit = 0;
                     numbered = total;
                     if(!G)
                     {
                        if(numbered != null) limit = Integer.parseInt(total.toString());
                        CompoundName N = new CompoundName(--limit);
                        buffer.clear();
                        buffer.addKey(N);
                        buffer.home();
                        return;
                     }
                  }
                  else
                  {
                     buffer.enter(child).down('9');
                     numbered = buffer.firstKey('-');
                  }
                  CompoundName current = numbered;
                  int index = 0;
                  if(current != null) index = Integer.parseInt(current.toString());
                  if(index > limit)
                  {
                     buffer.clear();
                     CompoundName N = new CompoundName(--index);
                     buffer.addKey(N);
                  }
                  buffer.up().up();
                  child = buffer.nextKey(56);
                  inner = 1;
               }
            }
         }
         else
         {
            buffer.enterCurrent().down('9');
            buffer.enterPath(decodeText("")).down(56);
            if(buffer.hasKey(marker))
            {
               buffer.home();
               return;
            }
            buffer.up().up();
            buffer.up().up();
            next = buffer.nextName();
         }
         name = next;
         step = 1;
      }
   }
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
                  if(!ZA.isCompound())
                  {
                     if(!ZD.isCompound())
                     {
                        D.add('9',ZD);
                        if(!G) break kind;
                     }
                     D.add(59,ZD);
                     if(!G) break kind;
                  }
                  if(!ZD.isCompound())
                  {
                     D.add(60,ZD);
                     if(!G) break kind;
                  }
                  CompoundName head = ZA.getHead();
                  CompoundName other = ZD.getHead();
                  if(head != null && other != null)
                  {
                     CompoundName headParent = head.parent();
                     CompoundName otherParent = other.parent();
                     buffer.enterPath(decodeText("")).down(56);
                     known:
                     {
                        if(buffer.hasKeyAt(headParent,'-'))
                        {
                           if(buffer.hasKeyAt(otherParent,'-'))
                           {
                              D.add(0,ZD);
                              if(!G) break known;
                           }
                           D.add(59,ZD);
                           if(!G) break known;
                        }
                        if(buffer.hasKeyAt(otherParent,'-'))
                        {
                           D.add(60,ZD);
                           if(G) D.add(0,ZD);
                        }
                        else D.add(0,ZD);
                     }
                     buffer.home();
                     if(G) D.add(0,ZD);
                  }
                  else D.add(0,ZD);
               }
               MemoryGuard.checkpoint(did,buffer,list);
            }
            next = list.getNext();
         }
         ZD = (Zdd)next;
         step = 1;
      }
   }
   void writeCollected(Zdd ZB,DataList D,String X,Vector<String> A) throws IOException
   {
      if(ZB.hasChild('"')) return;
      writeCollectedBody(ZB,D,X,A);
      writeTailValues(ZB,D);
   }
   void writeCollectedBody(Zdd ZB,DataList D,String X,Vector<String> A) throws IOException
   {
      final boolean G = Flags.state;
      buffer.enterPath(decodeText(""));
      buffer.putText('9',decodeText(""));
      buffer.down(56);
      Object entry = ZB.firstKey(56);
      int step = G ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(entry != null) { step = 0; continue; }
            buffer.home();
            if(!G) return;
         }
         else
         {
            buffer.enter((CompoundName)entry);
            buffer.down('9');
         }
         if(D.isEmpty()) buffer.hide();
         if(X.length() > 0)
         {
            buffer.enterPath(decodeText("")).down(56);
            if(buffer.notEmpty()) buffer.clear();
            buffer.addText(X);
            buffer.up().up();
         }
         buffer.enterPath(decodeText("")).down(56);
         int i = 0;
         Zdd ZD = (Zdd)D.getFirst();
         int inner = G ? 0 : 1;
         while(true)
         {
            Object next;
            if(inner != 0)
            {
               if(ZD != null) { inner = 0; continue; }
               buffer.up().up();
               buffer.up().up();
               next = ZB.nextKey(56);
               if(!G)
               {
                  entry = next;
                  step = 1;
                  break;
               }
            }
            else
            {
               buffer.place(ZD,56,64);
               next = A.get(i++);
            }
            String value = (String)next;
            if(value != null && value.length() > 0)
            {
               CompoundName name = ZD.firstName();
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
                     buffer.enter(name).down('9');
                     buffer.enterPath(decodeText("")).down(56);
                     if(buffer.notEmpty()) buffer.clear();
                     buffer.addText(value);
                     buffer.up().up();
                     buffer.up().up();
                     name = ZD.nextName();
                     walk = 1;
                  }
               }
            }
            ZD = (Zdd)D.getNext();
            inner = 1;
         }
      }
   }
   void writeCollectedTail(Zdd ZB,DataList D) throws IOException
   {
      if(ZB.hasChild('"')) return;
      writeTail(ZB,D);
      writeTailValues(ZB,D);
   }
   void writeTail(Zdd ZB,DataList D) throws IOException
   {
      final boolean G = Flags.state;
      buffer.enterPath(decodeText(""));
      buffer.putText('9',decodeText(""));
      buffer.down(56);
      Object entry = ZB.firstKey(56);
      int step = G ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(entry != null) { step = 0; continue; }
            buffer.home();
            if(!G) return;
         }
         else
         {
            buffer.enter((CompoundName)entry);
            buffer.down('9');
         }
         if(D.isEmpty()) buffer.hide();
         buffer.enterPath(decodeText("")).down(56);
         Zdd ZD = (Zdd)D.getFirst();
         int inner = G ? 0 : 1;
         while(true)
         {
            Object next;
            if(inner != 0)
            {
               if(ZD != null) { inner = 0; continue; }
               buffer.up().up();
               buffer.up().up();
               next = ZB.nextKey(56);
               if(!G)
               {
                  entry = next;
                  step = 1;
                  break;
               }
            }
            else
            {
               buffer.place(ZD,56,64);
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
      buffer.enterPath(decodeText(""));
      buffer.hide();
      buffer.down(56);
      CompoundName entry = ZB.firstKey('-');
      int step = G ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(entry != null) { step = 0; continue; }
            buffer.home();
            if(!G) return;
         }
         else
         {
            buffer.enter(entry);
            buffer.down('9');
         }
         CompoundName last = buffer.firstKey('-');
         buffer.up();
         int start = 0;
         if(last != null) start = last.intValue();
         int index = start;
         buffer.down(56);
         CompoundName numbered = null;
         Zdd ZD = (Zdd)D.getFirst();
         while(true)
         {
            Zdd source;
            if(ZD == null)
            {
               source = buffer.up();
               if(!G)
               {
                  if(start != index)
                  {
                     if(last != null) buffer.removeKey('9',last);
                     buffer.putKey('9',numbered);
                  }
                  buffer.up();
                  entry = ZB.nextKey('-');
                  step = 1;
                  break;
               }
            }
            else source = ZD;
            CompoundName name = source.firstKey(56);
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
                  buffer.enter(name).down('9');
                  cursor = buffer;
               }
               if(!cursor.notEmpty())
               {
                  numbered = new CompoundName(++index);
                  buffer.addKey(numbered);
               }
               buffer.up().up();
               name = ZD.nextKey(56);
               inner = 1;
            }
         }
      }
   }
   Zdd applyList(Zdd ZA,DataList D) throws IOException
   {
      final boolean G = Flags.state;
      DataList sorted = sortList(D);
      if(sorted.isEmpty()) return ZA;
      if(!ZA.notEmpty()) return joinEach(sorted,ZA);
      Zdd current = ZA;
      int kind = ZA.getKind();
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
                                 current = buffer.unite(current,pending);
                                 if(!current.notEmpty()) return current;
                              }
                              while(true)
                              {
                                 Zdd joined;
                                 if(item == null)
                                 {
                                    current.setBranch(64);
                                    joined = current;
                                    if(!G) return joined;
                                 }
                                 else
                                 {
                                    if(kind != 0) current.normalize();
                                    joined = uniteOne(current,item);
                                 }
                                 Zdd merged = joined;
                                 if(!merged.notEmpty()) merged = joinOne(item,current);
                                 current = merged;
                                 if(!current.notEmpty()) return current;
                                 MemoryGuard.checkpoint(did,current,buffer,sorted);
                                 item = (Zdd)sorted.getNext();
                              }
                           }
                           test = 0;
                           continue;
                        }
                        int selected = type;
                        if(selected != 0)
                        {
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
            if(type == 59)
            {
               phase = 1;
               continue;
            }
            long count = current.count();
            long currentSize;
            measure:
            {
               if(current.getKind() != 0)
               {
                  if(count < 100L)
                  {
                     currentSize = buffer.size(current);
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
               if(item.getKind() != 0)
               {
                  if(itemCount < 100L)
                  {
                     itemSize = buffer.size(item);
                     if(!G) break measureItem;
                  }
                  itemSize = itemCount*10L;
                  if(G) itemSize = itemCount;
               }
               else itemSize = itemCount;
            }
            if(type != 60 && (currentSize < itemSize || itemSize == 0L))
            {
               phase = 1;
               continue;
            }
            result = joinOne(item,current);
            if(result.notEmpty()) break;
            if(type == '9' || type == 60) return result;
            if(type != 0)
            {
               phase = 1;
               continue;
            }
            result = uniteOne(current,item);
            if(!result.notEmpty()) return result;
            break;
         }
         current = result;
         MemoryGuard.checkpoint(did,current,buffer,sorted);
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
                  if(type == 0 && counts[1] == 0 && counts[2] == 0 && counts[3] == 0 && counts[4] == 0 && counts[5] == 0 && counts[6] == 0)
                     return new DataList();
                  int[][] types = new int[7][];
                  Zdd[][] items = new Zdd[7][];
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
                                    if(slotGroup >= 7) return sorted;
                                    emit = 0;
                                    continue;
                                 }
                                 if(filled[slotGroup] != 0)
                                 {
                                    index.enter(groups[slotGroup]).down('9');
                                    CompoundName weightKey = index.firstKey('-');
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
                                             bucket.home();
                                             break;
                                          }
                                       }
                                       else
                                       {
                                          index.enterCurrent();
                                          bucket = index.branch('9');
                                       }
                                       Zdd slots = bucket;
                                       CompoundName slot = slots.firstKey('-');
                                       int take = G ? 0 : 1;
                                       while(true)
                                       {
                                          CompoundName next;
                                          if(take != 0)
                                          {
                                             if(slot != null) { take = 0; continue; }
                                             index.up();
                                             next = index.nextKey('-');
                                             if(!G)
                                             {
                                                weightKey = next;
                                                scan = 1;
                                                break;
                                             }
                                          }
                                          else
                                          {
                                             sorted.add(types[slotGroup][slot.intValue()],items[slotGroup][slot.intValue()]);
                                             next = slots.nextKey('-');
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
                        int weight = (int)entry.count();
                        int group;
                        choose:
                        {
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
                           if(entry.getKind() == 56)
                           {
                              if(weight > 1)
                              {
                                 group = 4;
                                 if(!G) break choose;
                              }
                              group = 3;
                              weight = (int)buffer.size(entry);
                              if(!G) break choose;
                           }
                           if(weight > 1)
                           {
                              group = 2;
                              if(!G) break choose;
                           }
                           group = 1;
                           CompoundName head = entry.firstIn(56);
                           buffer.enter(head);
                           buffer.down('9');
                           weight = (int)buffer.count();
                           buffer.up();
                           buffer.up();
                        }
                        index.enter(groups[group]).down('9').enter(new CompoundName(weight));
                        index.putKey('9',new CompoundName(filled[group]));
                        index.home();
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
            if(item.getKind() == 56)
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
            if(G) joined = joined.merge(piece,56,120,120);
         }
         else joined = joined.merge(piece,56,120,120);
         MemoryGuard.checkpoint(did,joined,buffer,D);
         if(!joined.notEmpty()) return joined;
         item = (Zdd)D.getNext();
      }
   }
   Zdd uniteOne(Zdd ZA,Zdd item) throws IOException
   {
      DataList D = new DataList();
      D.add('9',item);
      return buffer.unite(ZA,D);
   }
   Zdd joinOne(Zdd ZA,Zdd item) throws IOException
   {
      DataList D = new DataList();
      D.add('9',item);
      return buffer.join(ZA,D);
   }
   void linkKey(CompoundName key,CompoundName other) throws IOException
   {
      Zdd ZA = new Zdd();
      ZA.addKey(other);
      linkKeys(key,ZA);
   }
   void linkKeys(CompoundName key,Zdd ZD) throws IOException
   {
      Zdd ZA = new Zdd();
      ZA.addKey(key);
      linkTree(ZA,ZD);
   }
   void linkTree(Zdd ZA,Zdd ZD) throws IOException
   {
      DataList D = new DataList();
      if(ZD != null) D.add('9',ZD);
      linkTrees(ZA,D);
   }
   void linkTrees(Zdd ZA,DataList D) throws IOException
   {
      buffer.attach(ZA,D);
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
         if(item != null && item.notEmpty() && item.isPattern())
         {
            if(item.isCompound()) item = item.getBase();
            buffer.attach(item,self);
            MemoryGuard.checkpoint(did,ZA,buffer,D);
         }
         item = (Zdd)D.getNext();
         step = 1;
      }
   }
   void markAll(Zdd ZA) throws IOException
   {
      Long1 did = MemoryGuard.snapshotUsage();
      CompoundName key = ZA.firstName();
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
         MemoryGuard.checkpoint(did,ZA,buffer);
         key = ZA.nextName();
         step = 1;
      }
   }
   void markKey(CompoundName key) throws IOException
   {
      Long1 did = MemoryGuard.snapshotUsage();
      buffer.enter(key);
      Zdd ZA = new Zdd();
      ZA.enter(key);
      buffer.read(ZA,true);
      buffer.setMarked(true);
      buffer.home();
      ZA.home();
      CompoundName name = ZA.firstName();
      int step = Flags.state ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(name == null) return;
            step = 0;
            continue;
         }
         ZA.enterCurrent();
         ZA.down('9');
         buffer.unbind(ZA,name);
         ZA.up();
         ZA.up();
         MemoryGuard.checkpoint(did,ZA,buffer);
         name = ZA.nextName();
         step = 1;
      }
   }
   void unlinkTrees(Zdd ZA,DataList D) throws IOException
   {
      buffer.detach(ZA,D);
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
         if(item != null && item.notEmpty() && item.isPattern())
         {
            buffer.release(item,self);
            MemoryGuard.checkpoint(did,ZA,buffer,D);
         }
         item = (Zdd)D.getNext();
         step = 1;
      }
   }
   void relink(Zdd ZA,Zdd ZB) throws IOException
   {
      final boolean G = Flags.state;
      Long1 did = MemoryGuard.snapshotUsage();
      copyMarkers(ZA,ZB);
      MemoryGuard.checkpoint(did,buffer,ZA,ZB);
      DataList D = new DataList();
      D.add('9',null);
      linkTrees(ZA,buffer.collect(ZB,56,64,D));
      MemoryGuard.checkpoint(did,buffer,ZA,ZB);
      if(ZB.getKind() != 56) return;
      if(ZA.getKind() != 56 && ZB.getKind() == 56)
      {
         DataList D2 = new DataList();
         D2.add(56,null);
         Zdd last = (Zdd)buffer.collect(ZB,56,64,D2).getLast();
         ZA.setBranch(56);
         linkTree(ZA,last);
         MemoryGuard.checkpoint(did,buffer,ZA,ZB);
      }
      CompoundName key = ZA.firstKey(56);
      int step = G ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(key == null) return;
            step = 0;
            continue;
         }
         buffer.enter(key);
         link:
         {
            if(!buffer.hasBranch(56))
            {
               buffer.up();
               MemoryGuard.checkpoint(did,buffer,ZA,ZB);
               if(!G) break link;
            }
            Zdd source = buffer.branch(56);
            buffer.up();
            Zdd ZF = new Zdd();
            ZF.enter(key).down(56);
            CompoundName other = ZB.firstKey(56);
            int inner = G ? 0 : 1;
            while(true)
            {
               if(inner != 0)
               {
                  if(other == null)
                  {
                     ZF.home();
                     buffer.home();
                     if(ZF.notEmpty()) relinkMarks(ZF);
                     MemoryGuard.checkpoint(did,buffer,ZA,ZB);
                     break;
                  }
                  inner = 0;
               }
               else
               {
                  buffer.enter(other);
                  copy:
                  {
                     if(!buffer.hasBranch(56))
                     {
                        buffer.up();
                        MemoryGuard.checkpoint(did,buffer,ZA,ZB,ZF);
                        if(!G) break copy;
                     }
                     buffer.down(56);
                     buffer.copyInto(source,ZF,false);
                     buffer.up();
                     buffer.up();
                     MemoryGuard.checkpoint(did,buffer,ZA,ZB,ZF);
                  }
                  other = ZB.nextKey(56);
                  inner = 1;
               }
            }
         }
         key = ZA.nextKey(56);
         step = 1;
      }
   }
   void relinkMarks(Zdd ZA) throws IOException
   {
      Long1 did = MemoryGuard.snapshotUsage();
      buffer.write(ZA,false);
      MemoryGuard.checkpoint(did,buffer,ZA);
      CompoundName name = ZA.firstName();
      int step = Flags.state ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(name == null) return;
            step = 0;
            continue;
         }
         ZA.enterCurrent();
         ZA.down('9');
         if(ZA.notEmpty() && ZA.isPattern())
         {
            DataList D = new DataList();
            D.add('9',new Zdd().addKey(name));
            buffer.attach(ZA,D);
         }
         ZA.up();
         ZA.up();
         MemoryGuard.checkpoint(did,buffer,ZA);
         name = ZA.nextName();
         step = 1;
      }
   }
   void copyMarkers(Zdd ZA,Zdd ZB) throws IOException
   {
      final boolean G = Flags.state;
      CompoundName key = ZB.firstKey(56);
      int step = G ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(key == null) return;
            step = 0;
            continue;
         }
         if(key.charAt(0) != '"')
         {
            CompoundName other = ZA.firstKey(56);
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
                  if(other.charAt(0) != '"') copyMarker(other,key);
                  other = ZA.nextKey(56);
                  inner = 1;
               }
            }
         }
         key = ZB.nextKey(56);
         step = 1;
      }
   }
   void copyMarker(CompoundName to,CompoundName from) throws IOException
   {
      final boolean G = Flags.state;
      if(to.sameAs(from)) return;
      buffer.enterPath(decodeText("")).down(56);
      buffer.enter(from);
      Zdd markers = new Zdd();
      markers.enter(from);
      markers.append(buffer);
      buffer.home();
      Zdd copies = new Zdd();
      copies.enter(to);
      copies.append(markers);
      markers.home();
      copies.home();
      CompoundName marker = markers.firstName();
      CompoundName copy = copies.firstName();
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
               buffer.enterPath(decodeText("")).down(56);
               buffer.copyKey(fromLink,toLink);
               buffer.home();
               buffer.enterPath(decodeText("")).down(56);
               CompoundName entry = buffer.firstKey('-');
               int scan = G ? 0 : 1;
               while(true)
               {
                  if(scan != 0)
                  {
                     if(entry != null) { scan = 0; continue; }
                     buffer.home();
                     if(!G) return;
                  }
                  else
                  {
                     buffer.enterCurrent();
                     buffer.down(56);
                  }
                  update:
                  {
                     if(!buffer.hasKeyAt(from,'-'))
                     {
                        buffer.up().up();
                        if(!G) break update;
                     }
                     buffer.up();
                     int total = Integer.parseInt(buffer.branch('9').firstName().toString());
                     buffer.down(56);
                     int next = total;
                     buffer.enter(from);
                     Zdd fromParts = new Zdd();
                     Zdd toParts = new Zdd();
                     fromParts.enter(from);
                     toParts.enter(to);
                     buffer.read(fromParts,true);
                     toParts.append(fromParts);
                     buffer.up();
                     fromParts.home();
                     toParts.home();
                     CompoundName fromName = fromParts.firstName();
                     CompoundName toName = toParts.firstName();
                     int walk = G ? 0 : 1;
                     while(true)
                     {
                        if(walk != 0)
                        {
                           if(fromName != null) { walk = 0; continue; }
                           buffer.up();
                           if(!G)
                           {
                              if(next != total)
                              {
                                 buffer.clearBranch('9');
                                 CompoundName N = new CompoundName(next);
                                 buffer.putKey('9',N);
                              }
                              buffer.up();
                              break;
                           }
                        }
                        else buffer.enter(toName);
                        if(buffer.branch('9').firstName() == null)
                        {
                           buffer.up();
                           buffer.enter(fromName);
                           CompoundName number = buffer.branch('9').firstName();
                           CompoundName N = new CompoundName(++next);
                           buffer.clearBranch('9');
                           buffer.putKey('9',N);
                           buffer.up();
                           buffer.enter(toName);
                           buffer.putKey('9',number);
                        }
                        buffer.up();
                        fromName = fromParts.nextName();
                        toName = toParts.nextName();
                        walk = 1;
                     }
                  }
                  entry = buffer.nextKey('-');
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
         single.addKey(copy);
         writeCollected(single,D,"",values);
         marker = markers.nextName();
         copy = copies.nextName();
         step = 1;
      }
   }
   void collectMarkers(CompoundName marker,DataList D,Vector<String> values) throws IOException
   {
      final boolean G = Flags.state;
      buffer.enterPath(decodeText("")).down(56);
      if(!buffer.hasKey(marker))
      {
         buffer.home();
         return;
      }
      buffer.enter(marker).down('9');
      buffer.enterPath(decodeText("")).down(56);
      Zdd parts = buffer.copy();
      buffer.home();
      CompoundName[] ordered = orderedKeys(marker,parts);
      buffer.enterPath(decodeText("")).down(56);
      buffer.enter(marker).down('9');
      buffer.enterPath(decodeText("")).down(56);
      int i = 0;
      int step = G ? 0 : 1;
      while(true)
      {
         skip:
         {
            if(step != 0)
            {
               if(i < ordered.length) { step = 0; continue; }
               buffer.home();
               if(!G) return;
            }
            else
            {
               if(ordered[i] == null) break skip;
               Zdd entry = new Zdd();
               entry.addKey(ordered[i]);
               D.add('9',entry);
               buffer.enter(ordered[i]).down('9');
               buffer.enterPath(decodeText("")).down(56);
            }
            CompoundName value = buffer.firstName();
            if(value == null)
            {
               values.add("");
               if(G) values.add(value.toString());
            }
            else values.add(value.toString());
            buffer.up().up();
            buffer.up().up();
         }
         i++;
         step = 1;
      }
   }
   CompoundName[] orderedKeys(CompoundName key,Zdd parts) throws IOException
   {
      buffer.enterPath(decodeText("")).down(56);
      CompoundName[] ordered = orderKeys(key.parent(),parts);
      buffer.home();
      return ordered;
   }
   // Places each part at the slot given by its stored number.
   CompoundName[] orderKeys(CompoundName key,Zdd parts) throws IOException
   {
      final boolean G = Flags.state;
      buffer.enter(key).down('9');
      int index = Integer.parseInt(buffer.firstName().toString());
      CompoundName[] ordered = new CompoundName[index];
      buffer.up();
      buffer.down(56);
      CompoundName name = parts.firstName();
      int step = G ? 0 : 1;
      while(true)
      {
         CompoundName[] slots;
         if(step != 0)
         {
            if(name != null) { step = 0; continue; }
            buffer.up().up();
            slots = ordered;
            if(!G) return slots;
            slots[index] = name;
         }
         else
         {
            buffer.enter(name).down('9');
            CompoundName number = buffer.firstName();
            buffer.up().up();
            if(number != null)
            {
               index = Integer.parseInt(number.toString())-1;
               slots = ordered;
               slots[index] = name;
            }
         }
         name = parts.nextName();
         step = 1;
      }
   }
   CompoundName[] orderedNames(CompoundName key) throws IOException
   {
      buffer.enterPath(decodeText("")).down(56);
      CompoundName[] ordered = orderNames(key.parent());
      buffer.home();
      return ordered;
   }
   CompoundName[] orderNames(CompoundName key) throws IOException
   {
      final boolean G = Flags.state;
      buffer.enter(key).down('9');
      int index = Integer.parseInt(buffer.firstName().toString());
      CompoundName[] ordered = new CompoundName[index];
      buffer.up();
      buffer.down(56);
      CompoundName name = buffer.firstName();
      int step = G ? 0 : 1;
      while(true)
      {
         CompoundName[] slots;
         if(step != 0)
         {
            if(name != null) { step = 0; continue; }
            buffer.up().up();
            slots = ordered;
            if(!G) return slots;
            slots[index] = name;
         }
         else
         {
            buffer.enterCurrent().down('9');
            CompoundName number = buffer.firstName();
            buffer.up().up();
            if(number != null)
            {
               index = Integer.parseInt(number.toString())-1;
               slots = ordered;
               slots[index] = name;
            }
         }
         name = buffer.nextName();
         step = 1;
      }
   }
   void moveMarkers(Zdd ZA,Zdd ZB) throws IOException
   {
      final boolean G = Flags.state;
      Long1 did = MemoryGuard.snapshotUsage();
      CompoundName key = ZB.firstKey(56);
      int step = G ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(key == null) return;
            step = 0;
            continue;
         }
         CompoundName other = ZA.firstKey(56);
         int inner = G ? 0 : 1;
         while(true)
         {
            CompoundName next;
            if(inner != 0)
            {
               if(other != null) { inner = 0; continue; }
               next = ZB.nextKey(56);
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
               MemoryGuard.checkpoint(did,buffer,ZA,ZB);
               next = ZA.nextKey(56);
            }
            other = next;
            inner = 1;
         }
      }
   }
   void moveMarker(CompoundName to,CompoundName from) throws IOException
   {
      final boolean G = Flags.state;
      if(to.sameAs(from)) return;
      buffer.enterPath(decodeText("")).down(56);
      buffer.enter(from);
      Zdd markers = new Zdd();
      buffer.readBranch('9',markers,true);
      buffer.clearBranch(56);
      buffer.drop();
      buffer.up();
      buffer.enter(to);
      buffer.writeBranch('9',markers,true);
      buffer.home();
      Zdd parts = new Zdd();
      CompoundName name = markers.firstName();
      int step = G ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(name == null)
            {
               CompoundName fromParent = from.parent();
               CompoundName toParent = to.parent();
               buffer.enterPath(decodeText("")).down(56);
               if(!fromParent.sameAs(toParent) && buffer.hasKey(fromParent))
               {
                  move:
                  {
                     if(buffer.hasKey(toParent))
                     {
                        CompoundName[] ordered = orderKeys(fromParent,parts);
                        buffer.enter(toParent);
                        CompoundName total = buffer.branch('9').firstName();
                        int count = Integer.parseInt(total.toString());
                        buffer.down(56);
                        int i = 0;
                        int walk = G ? 0 : 1;
                        while(true)
                        {
                           if(walk != 0)
                           {
                              if(i >= ordered.length)
                              {
                                 buffer.up();
                                 buffer.clearBranch('9');
                                 buffer.putKey('9',total);
                                 if(G) break;
                                 break move;
                              }
                              walk = 0;
                           }
                           else
                           {
                              CompoundName part = ordered[i];
                              if(part != null && !buffer.hasKey(part))
                              {
                                 buffer.enter(part).down('9');
                                 total = new CompoundName(++count);
                                 buffer.addKey(total);
                                 buffer.up().up();
                              }
                              i++;
                              walk = 1;
                           }
                        }
                     }
                     buffer.enter(fromParent);
                     Zdd copied = new Zdd();
                     buffer.read(copied,true);
                     buffer.up();
                     buffer.enter(toParent);
                     buffer.write(copied,true);
                  }
                  buffer.up();
                  buffer.enter(fromParent).down(56);
                  buffer.absorb(parts);
                  if(!buffer.notEmpty())
                  {
                     buffer.up().up();
                     buffer.deleteKey(fromParent);
                  }
               }
               buffer.home();
               CompoundName root = new CompoundName(decodeText(""));
               CompoundName fromLink = new CompoundName(root,56,from);
               CompoundName toLink = new CompoundName(root,56,to);
               buffer.enterPath(decodeText("")).down(56);
               buffer.moveKey(fromLink,toLink);
               buffer.home();
               buffer.enterPath(decodeText("")).down(56);
               CompoundName entry = buffer.firstKey('-');
               int scan = G ? 0 : 1;
               while(true)
               {
                  if(scan != 0)
                  {
                     if(entry != null) { scan = 0; continue; }
                     buffer.home();
                     if(!G) return;
                  }
                  else
                  {
                     buffer.enterCurrent();
                     buffer.down(56);
                  }
                  update:
                  {
                     if(!buffer.hasKeyAt(from,'-'))
                     {
                        buffer.up().up();
                        if(!G) break update;
                     }
                     buffer.up();
                     buffer.down(56);
                     Zdd fromParts = new Zdd();
                     Zdd toParts = new Zdd();
                     fromParts.enter(from);
                     toParts.enter(to);
                     buffer.enter(from);
                     buffer.read(fromParts,true);
                     toParts.append(fromParts);
                     buffer.up();
                     fromParts.home();
                     toParts.home();
                     CompoundName fromName = fromParts.firstName();
                     CompoundName toName = toParts.firstName();
                     int walk = G ? 0 : 1;
                     while(true)
                     {
                        Zdd cursor;
                        if(walk != 0)
                        {
                           if(fromName != null) { walk = 0; continue; }
                           buffer.up();
                           cursor = buffer.up();
                           if(!G) break;
                        }
                        else
                        {
                           buffer.enter(fromName);
                           cursor = buffer.branch('9');
                        }
                        CompoundName number = cursor.firstName();
                        buffer.drop();
                        buffer.up();
                        buffer.enter(toName);
                        if(!buffer.hasChild('9')) buffer.putKey('9',number);
                        buffer.up();
                        fromName = fromParts.nextName();
                        toName = toParts.nextName();
                        walk = 1;
                     }
                  }
                  entry = buffer.nextKey('-');
                  scan = 1;
               }
            }
            step = 0;
            continue;
         }
         markers.enterCurrent().down('9');
         markers.enterPath(decodeText("")).down(56);
         parts.append(markers);
         markers.up().up();
         markers.up().up();
         name = markers.nextName();
         step = 1;
      }
   }
   void moveEntry(CompoundName to,CompoundName from) throws IOException
   {
      final boolean G = Flags.state;
      new Zdd().addKey(from);
      Long1 did = MemoryGuard.snapshotUsage();
      Zdd refs = readMarkers(from);
      gatherMarkers(from,refs);
      CompoundName ref = refs.firstKey('-');
      int step = G ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(ref == null)
            {
               buffer.enter(from);
               Zdd moved = new Zdd();
               moved.enter(from);
               buffer.read(moved,true);
               buffer.home();
               moved.home();
               writeOne(moved);
               MemoryGuard.checkpoint(did,buffer,moved);
               Zdd dest = new Zdd();
               dest.addKey(to);
               wrapRoot(dest);
               dest.setBranch(56);
               moved.enter(from).down(56);
               joinTrees(dest,moved);
               moved.up();
               buffer.enter(to);
               buffer.write(moved,true);
               buffer.home();
               MemoryGuard.checkpoint(did,buffer);
               if(DataList.guard) Flags.state = !G;
               return;
            }
            step = 0;
            continue;
         }
         buffer.enter(ref);
         buffer.replace(from,to,true);
         buffer.up();
         MemoryGuard.checkpoint(did,buffer,refs);
         ref = refs.nextKey('-');
         step = 1;
      }
   }
   Zdd readMarkers(CompoundName key) throws IOException
   {
      CompoundName parent = key.parent();
      buffer.enterPath(decodeText("")).down(56).enter(parent).down(56);
      Zdd ZA = buffer.copy();
      buffer.home();
      return ZA;
   }
   void gatherMarkers(CompoundName key,Zdd refs) throws IOException
   {
      CompoundName link = new CompoundName(new CompoundName(decodeText("")),56,key.parent());
      buffer.enterPath(decodeText("")).down(56);
      buffer.gather(link,link,refs,false);
      buffer.home();
   }
   Zdd projectList(Zdd ZA,DataList D,DataList result) throws IOException
   {
      final boolean G = Flags.state;
      if(ZA.hasChild('"')) return new Zdd();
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
         if(checked != null && !item.hasChild('"'))
         {
            Zdd part = markers.project(item,56,64,item.span,-1);
            addMissing(item,part);
            result.add(D.getType(),part);
         }
         item = (Zdd)D.getNext();
         step = 1;
      }
   }
   Zdd projectMarkers(Zdd ZA,Zdd markers) throws IOException
   {
      final boolean G = Flags.state;
      buffer.enterPath(decodeText("")).down(56);
      Zdd projected = buffer.project(ZA,56,64,ZA.span,-1);
      CompoundName name = projected.firstName();
      int step = G ? 0 : 1;
      while(true)
      {
         Zdd cursor;
         if(step != 0)
         {
            if(name != null) { step = 0; continue; }
            buffer.home();
            cursor = projected;
            if(!G) return cursor;
         }
         else
         {
            buffer.enter(name).down('9');
            buffer.enterPath(decodeText("")).down(56);
            markers.append(buffer);
            buffer.up().up();
            buffer.up().up();
            cursor = projected;
         }
         name = cursor.nextName();
         step = 1;
      }
   }
   void addMissing(Zdd ZA,Zdd ZB) throws IOException
   {
      CompoundName key = ZA.firstKey('-');
      int step = Flags.state ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(key == null) return;
            step = 0;
            continue;
         }
         if(!ZB.hasKeyAt(key,'-')) ZB.addKey(key);
         key = ZA.nextKey('-');
         step = 1;
      }
   }
   Zdd projectFlat(Zdd ZA,DataList D,DataList result) throws IOException
   {
      final boolean G = Flags.state;
      if(ZA.hasChild('"')) return new Zdd();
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
         if(checked != null && !item.hasChild('"'))
         {
            Zdd part = markers.project(item,56,64,120,0);
            result.add(D.getType(),part);
         }
         item = (Zdd)D.getNext();
         step = 1;
      }
   }
   Zdd projectFlatMarkers(Zdd ZA,Zdd markers) throws IOException
   {
      final boolean G = Flags.state;
      buffer.enterPath(decodeText("")).down(56);
      Zdd projected = buffer.project(ZA,56,64,120,0);
      CompoundName name = projected.firstName();
      int step = G ? 0 : 1;
      while(true)
      {
         Zdd cursor;
         if(step != 0)
         {
            if(name != null) { step = 0; continue; }
            buffer.home();
            cursor = projected;
            if(!G) return cursor;
         }
         else
         {
            buffer.enter(name).down('9');
            buffer.enterPath(decodeText("")).down(56);
            markers.append(buffer);
            buffer.up().up();
            buffer.up().up();
            cursor = projected;
         }
         name = cursor.nextName();
         step = 1;
      }
   }
   void relinkTrees(Zdd ZA,Zdd ZB) throws IOException
   {
      final boolean G = Flags.state;
      DataList D = new DataList();
      Long1 did = MemoryGuard.snapshotUsage();
      if(ZA.getMode() == 64 && ZB.getMode() == 64)
      {
         D.add('9',null);
         unlinkTrees(ZA,buffer.collect(ZB,56,64,D));
         MemoryGuard.checkpoint(did,buffer,ZA,ZB);
      }
      if(ZB.getKind() != 56) return;
      CompoundName key = ZA.firstKey(56);
      int step = G ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(key == null) return;
            step = 0;
            continue;
         }
         buffer.enter(key);
         link:
         {
            if(!buffer.hasBranch(56))
            {
               buffer.up();
               if(!G) break link;
            }
            Zdd source = buffer.branch(56);
            buffer.up();
            Zdd ZF = new Zdd();
            ZF.enter(key).down(56);
            CompoundName other = ZB.firstKey(56);
            int inner = G ? 0 : 1;
            while(true)
            {
               boolean present;
               if(inner != 0)
               {
                  if(other != null) { inner = 0; continue; }
                  present = ZF.notEmpty();
                  if(!G)
                  {
                     if(present) relinkMarked(ZF);
                     MemoryGuard.checkpoint(did,buffer,ZA,ZB);
                     break;
                  }
               }
               else
               {
                  buffer.enter(other);
                  present = buffer.hasBranch(56);
               }
               copy:
               {
                  if(!present)
                  {
                     buffer.up();
                     MemoryGuard.checkpoint(did,buffer,ZA,ZB,ZF);
                     if(!G) break copy;
                  }
                  buffer.down(56);
                  buffer.copyInto(source,ZF,false);
                  buffer.up();
                  buffer.up();
                  MemoryGuard.checkpoint(did,buffer,ZA,ZB,ZF);
               }
               other = ZB.nextKey(56);
               inner = 1;
            }
         }
         key = ZA.nextKey(56);
         step = 1;
      }
   }
   void relinkMarked(Zdd ZA) throws IOException
   {
      final boolean G = Flags.state;
      Long1 did = MemoryGuard.snapshotUsage();
      CompoundName key = ZA.firstKey('-');
      int step = G ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(key == null) return;
            step = 0;
            continue;
         }
         ZA.enterCurrent();
         if(ZA.hasBranch(56))
         {
            ZA.down(56);
            relinkMarked(ZA);
            ZA.up();
         }
         value:
         {
            if(!ZA.hasValue(56))
            {
               ZA.up();
               MemoryGuard.checkpoint(did,buffer,ZA);
               if(!G) break value;
            }
            CompoundName current = ZA.getKey();
            Zdd linked = ZA.branch('9');
            ZA.up();
            if(linked.notEmpty()) unlinkKeys(current,linked);
            MemoryGuard.checkpoint(did,buffer,ZA);
         }
         key = ZA.nextKey('-');
         step = 1;
      }
   }
   void unlinkKey(CompoundName key,CompoundName other) throws IOException
   {
      Zdd ZA = new Zdd();
      ZA.addKey(other);
      unlinkKeys(key,ZA);
   }
   void unlinkKeys(CompoundName key,Zdd ZD) throws IOException
   {
      Zdd ZA = new Zdd();
      ZA.addKey(key);
      unlinkTree(ZA,ZD);
   }
   void unlinkTree(Zdd ZA,Zdd ZD) throws IOException
   {
      DataList D = new DataList();
      D.add('9',ZD);
      unlinkTrees(ZA,D);
   }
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
      CompoundName key = ZC.firstKey(56);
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
            buffer.enter(key).down(56);
            ZF.enter(key).down(56);
            collectRange(from,to,ZF);
            buffer.up().up();
            ZF.up().up();
            MemoryGuard.checkpoint(did,buffer,ZC,ZF);
            cursor = ZC;
         }
         key = cursor.nextKey(56);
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
         if(compareKeys(from,to) > 0) return;
         CompoundName key = buffer.seek(from);
         if(key == null)
         {
            key = buffer.nextKey('-');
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
                     MemoryGuard.checkpoint(did,buffer,ZD);
                     next = buffer.nextKey('-');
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
         for(;key != null;key = buffer.nextKey('-'))
         {
            if(compareKeys(key,to) > 0) return;
            ZD.addKey(key);
            MemoryGuard.checkpoint(did,buffer,ZD);
         }
         return;
      }
      if(from == null)
      {
         CompoundName key = buffer.firstKey('-');
         int step = G ? 0 : 1;
         while(true)
         {
            if(step != 0)
            {
               if(key == null) return;
               step = 0;
               continue;
            }
            if(!key.isReserved())
            {
               if(compareKeys(key,to) > 0) return;
               ZD.addKey(key);
               MemoryGuard.checkpoint(did,buffer,ZD);
            }
            key = buffer.nextKey('-');
            step = 1;
         }
      }
      CompoundName key = buffer.seek(from);
      if(key == null)
      {
         key = buffer.nextKey('-');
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
               MemoryGuard.checkpoint(did,buffer,ZD);
               key = buffer.nextKey('-');
               step = 1;
            }
         }
      }
      for(;key != null;key = buffer.nextKey('-'))
      {
         ZD.addKey(key);
         MemoryGuard.checkpoint(did,buffer,ZD);
      }
   }
   Zdd span(Zdd ZC,Zdd low,Zdd high) throws IOException
   {
      final boolean G = Flags.state;
      Zdd ZF = new Zdd();
      Long1 did = MemoryGuard.snapshotUsage();
      if(low != null && high != null)
      {
         CompoundName last = low.lastKey(56);
         CompoundName first = high.firstKey(56);
         int order = last.toString().compareTo(first.toString());
         if(order > 0) return low.lookup(high);
         ZF.append(low).append(high);
         if(order == 0) return ZF;
         buffer.seek(last);
         CompoundName key = buffer.nextKey(56);
         int step = G ? 0 : 1;
         while(true)
         {
            if(step != 0)
            {
               if(key != null && !key.sameAs(first)) { step = 0; continue; }
               return ZF;
            }
            ZF.addKey(key);
            MemoryGuard.checkpoint(did,buffer,ZF,low,high);
            key = buffer.nextKey(56);
            step = 1;
         }
      }
      if(low != null)
      {
         ZF.append(low);
         if(ZC != null && ZC != PN.aNull)
         {
            CompoundName key = ZC.firstKey(56);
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
                  buffer.enter(key);
                  cursor = buffer;
               }
               if(cursor.hasBranch(56))
               {
                  buffer.down(56);
                  low.enter(key).down(56);
                  CompoundName last = low.lastKey(56);
                  if(last != null)
                  {
                     ZF.enter(key).down(56);
                     collectAfter(last,ZF);
                  }
               }
               buffer.home();
               low.home();
               ZF.home();
               MemoryGuard.checkpoint(did,buffer,ZF,low);
               key = ZC.nextKey(56);
               step = 1;
            }
         }
         collectAfter(low.lastKey(56),ZF);
         return ZF;
      }
      ZF.append(high);
      if(ZC != null && ZC != PN.aNull)
      {
         CompoundName key = ZC.firstKey(56);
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
               buffer.enter(key);
               cursor = buffer;
            }
            if(cursor.hasBranch(56))
            {
               buffer.down(56);
               high.enter(key).down(56);
               CompoundName first = high.firstKey(56);
               ZF.enter(key).down(56);
               collectBefore(first,ZF);
            }
            buffer.home();
            high.home();
            ZF.home();
            MemoryGuard.checkpoint(did,buffer,ZF,high);
            key = ZC.nextKey(56);
            step = 1;
         }
      }
      collectBefore(high.firstKey(56),ZF);
      return ZF;
   }
   void collectAfter(CompoundName key,Zdd ZD) throws IOException
   {
      if(key == null) return;
      buffer.findKey(key,56);
      Long1 did = MemoryGuard.snapshotUsage();
      CompoundName next = buffer.nextKey(56);
      int step = Flags.state ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(next == null) return;
            step = 0;
            continue;
         }
         ZD.addKey(next);
         MemoryGuard.checkpoint(did,buffer,ZD);
         next = buffer.nextKey(56);
         step = 1;
      }
   }
   void collectBefore(CompoundName key,Zdd ZD) throws IOException
   {
      if(key == null) return;
      buffer.findKey(key,56);
      Long1 did = MemoryGuard.snapshotUsage();
      CompoundName next = buffer.firstKey(56);
      int step = Flags.state ? 0 : 1;
      while(true)
      {
         if(step != 0)
         {
            if(next == null) return;
            step = 0;
            continue;
         }
         if(next.sameAs(key)) return;
         ZD.addKey(next);
         MemoryGuard.checkpoint(did,buffer,ZD);
         next = buffer.nextKey(56);
         step = 1;
      }
   }
   int compareKeys(CompoundName first,CompoundName second)
   {
      return first.compare(second);
   }
   Zdd findAll(Zdd ZA) throws IOException
   {
      DataList D = new DataList();
      D.add(56,new Zdd());
      return buffer.search(ZA,56,D);
   }
   protected void finalize() throws IOException
   {
      buffer.close();
   }
   boolean hasHeader() throws IOException
   {
      return buffer.exists(decodeText(""));
   }
   Zdd readState() throws IOException
   {
      Zdd ZA = new Zdd();
      buffer.focus(decodeText(""));
      buffer.read(ZA,false);
      buffer.focus(decodeText(""));
      buffer.read(ZA,false);
      buffer.focus(decodeText(""));
      buffer.read(ZA,false);
      buffer.reset();
      return ZA;
   }
   void commitTree(Zdd ZA) throws IOException
   {
      buffer.write(ZA,false);
   }
   int checkAccess(String user,String item) throws IOException
   {
      result = lookupAccess(new CompoundName(Name.toQuote(user)),new CompoundName(Name.toQuote(item)));
      buffer.home();
      return result;
   }
   int lookupAccess(CompoundName user,CompoundName item) throws IOException
   {
      buffer.enterPath(decodeText("")).down(56);
      if(!buffer.notEmpty()) return 5;
      if(!buffer.hasKey(user))
      {
         buffer.enterPath(decodeText("")).down('9');
         if(!buffer.notEmpty()) return -2;
         buffer.enterPath(decodeText("")).down(56);
         return accessOf(buffer.firstName());
      }
      buffer.enter(user).down('9');
      buffer.enterPath(decodeText("")).down(56);
      if(buffer.notEmpty() && !buffer.hasKey(item)) return -1;
      buffer.up().up();
      buffer.enterPath(decodeText("")).down(56);
      return accessOf(buffer.firstName());
   }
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
           characters[index] = (char) (characters[index] ^ (index % 5 == 0 ? 0x56 : index % 5 == 1 ? 0x2A : index % 5 == 2 ? 0x2A : index % 5 == 3 ? 0x27 : 0x33));
       }
       return new String(characters);
   }
}
