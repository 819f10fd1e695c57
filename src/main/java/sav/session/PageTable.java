/*
 * Keeps one ExpressionEditor per key from ExpressionEditor.resolvePath(dir, filename) and runs
 * bulk operations over all of them. open and getOrCreate share the same lookup-or-create step, but
 * only open sets the modified flag. close and closeAll clear that flag, and syncDirty reads it to
 * decide which editors to close. replace and closeAll close every editor before emptying the
 * table.
 */
package sav.session;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

class PageTable {
    /**
     * Maps resolved path strings to ExpressionEditor values. Hashtable enumeration has no fixed
     * order, so the bulk methods visit editors in an unspecified order.
     */
    Hashtable entries;
PageTable() {
      super();
     this.entries=new Hashtable();
  }
 void syncAll() throws IOException {
      Enumeration eum;
      eum=this.entries.elements();

      while(eum.hasMoreElements())
      { ExpressionEditor f=(ExpressionEditor)eum.nextElement();
        f.reset();
      }
    } 
 void commitAll() throws IOException {
      Enumeration eum; 
      eum=this.entries.elements();

      while(eum.hasMoreElements())
      { ExpressionEditor f=(ExpressionEditor)eum.nextElement();
        f.finish();
      }
  }

 void checkAll() {
      Enumeration eum;
      eum=this.entries.elements();

      while(eum.hasMoreElements())
      { ExpressionEditor f=(ExpressionEditor)eum.nextElement();
        f.closeFrame();
      }
  }

 ExpressionEditor open(Session s, String dir, String filename) throws IOException {
      String key; ExpressionEditor f;
      key=ExpressionEditor.resolvePath(dir, filename);

      f=(ExpressionEditor)this.entries.get(key); if(f==null) {
        f=new ExpressionEditor(s,dir,filename); this.entries.put(key,f);
      }

      // Setting modified here keeps this editor out of syncDirty until close or closeAll clears
      // the flag again.
      f.modified=true; return f;
  }

 /**
  * Performs the same lookup as open but leaves the modified flag untouched.
  */
 ExpressionEditor getOrCreate(Session s, String dir, String filename) throws IOException {
      String key; ExpressionEditor f;
      key=ExpressionEditor.resolvePath(dir, filename);

      f=(ExpressionEditor)this.entries.get(key); if(f==null) {
        f=new ExpressionEditor(s,dir,filename); this.entries.put(key,f);
      }

      return f;
  }

 void close(String dir, String filename) throws IOException {
      String key; ExpressionEditor f;
      key=ExpressionEditor.resolvePath(dir, filename);

      f=(ExpressionEditor)this.entries.get(key); if(f!=null) {
        f.close();
        f.modified=false;
      }
  }

 /**
  * Unlike close, keeps the modified flag, so an editor marked modified is still skipped by
  * syncDirty.
  */
 void flush(String dir, String filename) throws IOException {
      String key; ExpressionEditor f;
      key=ExpressionEditor.resolvePath(dir, filename);

    f=(ExpressionEditor)this.entries.get(key); if(f!=null) {
        f.close();
    }
  }

 void closeAll() throws IOException {
      Enumeration eum;
      eum=this.entries.elements();

      while(eum.hasMoreElements())
      { ExpressionEditor f=(ExpressionEditor)eum.nextElement();
        f.close(); f.modified=false;
      }
      this.entries.clear();
  }

 void replace(ExpressionEditor e) throws IOException {
      Enumeration eum;
      ExpressionEditor f;
      eum=this.entries.elements();

      while(eum.hasMoreElements())
     { f=(ExpressionEditor)eum.nextElement();
        f.close(); f.modified=false;
      } 
      this.entries.clear();
      // The new editor is stored under e.getName() rather than a resolvePath key, so later lookups
      // find it only when the two keys match.
      this.entries.put(e.getName(),e);
    }

 // Closes every entry that is not marked as modified.
void syncDirty() throws IOException {
      Enumeration eum; ExpressionEditor f;
      eum=this.entries.elements();

      while(eum.hasMoreElements())
      { f=(ExpressionEditor)eum.nextElement();
        if(!f.modified) { f.close(); }
      }
    }
}
