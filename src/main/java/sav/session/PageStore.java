/*
 * Pairs a PageFile with a Flags buffer and acts as an Observable. Whenever the buffer is cleared,
 * replaced or reset, observers are notified once and then detached, and the change counter
 * restarts at zero. The file-backed constructor reads the header from page 0 at once, while the
 * no-argument one leaves the buffer as Flags creates it. reload and flushForced reread the header
 * without notifying anyone.
 */
package sav.session;

import java.io.File;
import java.io.IOException;
import java.util.Observable;

import sav.outfit.Int1;

class PageStore extends Observable {
    long changes;
    PageFile file;
    Flags buffer;
    int users;
PageStore() {
      this.changes=0;
      this.users=0;
      this.file=new PageFile(this);
      this.buffer=new Flags(this);
  }
PageStore(String filename, boolean writable) throws IOException {
      this.changes=0;
      this.users=0;
      this.file=new PageFile(this,filename,writable);
      this.buffer=new Flags(this);
      loadHeader();
   }
 // Counts a change; once the counter overflows, observers are told and the count starts over.
 boolean tick() {
      this.changes=this.changes+1; if(this.changes>0) { return true; } notifyAndReset(); return false;
  }

 String getName() {
      return this.file.getPath();
  }

 String getPath() {
      return this.file.getAbsolutePath();
  }

 File getFile() {
      return this.file.getFile();
  }
 /**
  * Observers are removed right after this single notification, so each one must register again to
  * hear about the next reset.
  */
 void notifyAndReset() {
      setChanged(); notifyObservers(); deleteObservers(); this.changes=0;
  }
 void loadHeader() throws IOException {
      // Without an open random-access file there is no header to read, and the buffer keeps its
      // current fields.
      Int1 i; if(this.file.randomFile==null) {
        return;
  }

      this.buffer.childCount=-1;
      this.buffer.page=this.file.readPage(0); i=new Int1(0);
      // PN.readSize returns the value stored as offset and passes its second result back through
      // the Int1 holder, which becomes size.
      this.buffer.offset=PN.readSize(this.buffer.page,0,i);
      this.buffer.size=i.value;
      this.buffer.address=0;
  }

void close() throws IOException {
      // A buffer with no children is removed together with its file when deletion succeeds. If
      // deletion fails, the normal sync-and-close path runs.
      if(this.buffer.childCount==0) {
        if(tryDelete()) {
            return;
     } 
}

      // The sync comes before closeFile so that buffered data is written while the file is still
      // open.
      this.buffer.sync(); this.file.closeFile(); if(this.buffer.address<0) {
        return; } 

      // the page then holds only the encoded address
      this.buffer.store(); this.buffer.page=new byte[4]; this.buffer.size=0;
      this.buffer.offset=PN.writeAddress(this.buffer.address,this.buffer.page,0);
      this.buffer.address=-1;
      notifyAndReset();
  }

boolean tryDelete() throws IOException {
      if(this.file.delete()) { this.buffer.clear(); notifyAndReset(); return true;
  } 

      return false;
  }
 void reload() throws IOException {
      this.file.open(); loadHeader(); this.buffer.reload();
  }

 void sync() throws IOException {
      this.buffer.sync();
  } 

void tryRead() throws IOException {
      if(this.buffer.read()) {
        notifyAndReset();
    }
}
void tryWrite() throws IOException {
      if(this.buffer.write()) {
        notifyAndReset();
}
}
void flushForced(boolean writable) throws IOException {
      this.buffer.write(); this.file.setWritable(writable); loadHeader(); this.buffer.reload();
  }
}
