/*
 * Shares one ThreadLock per absolute path, so PageFile objects opening the same path coordinate
 * through the same lock; open and close are meant to be paired. Temporary files get a private lock
 * and bypass the table unless Flags.debug is set.
 */
package sav.session;

import java.io.IOException;
import java.util.Hashtable;

class FileRegistry {
    static int refCount;
    static final Hashtable files = new Hashtable();
static void open(PageFile file) throws IOException {
      ThreadLock tracker;
      if(file.temporary) {
        file.tracker=new ThreadLock(); if(!Flags.debug) {
            return;
  } 
}
synchronized(files) {
        refCount=refCount+1; String path=file.getAbsolutePath(); tracker=(ThreadLock)files.get(path); 
            if(tracker==null) {
        tracker=new ThreadLock(); files.put(path,tracker);
      }
}

      tracker.acquire(file); file.tracker=tracker;
  }

static void close(PageFile file) throws IOException {
      if(file.temporary) {
        file.tracker=null; if(!Flags.debug)  {
            return;
  }
    }

      file.tracker.release(file); file.tracker=null;
synchronized(files) {
        // refCount spans all paths, so entries for closed paths stay in the table until the last
        // registered file closes.
        refCount=refCount-1; if(refCount==0) {
      files.clear(); }
   }
  }
}
