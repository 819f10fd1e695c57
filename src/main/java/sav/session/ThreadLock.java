/*
 * A reader/writer lock for PageFile objects, with a reentrant count kept for each thread in
 * owners. Writable files count as writers and wait while any file owns the lock or readers are
 * counted. Other files count as readers and wait only while a writer owns it. Both methods
 * synchronize on the lock itself, which also serves as the monitor for wait and notify.
 */
package sav.session;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import sav.outfit.Int1;

class ThreadLock {
    PageFile owner;
    int writers;
    Hashtable owners;
    int readers;
ThreadLock() {
      super();
     this.owners=new Hashtable();
  }
synchronized void acquire(PageFile file) throws IOException {
      Thread thread; Int1 count;
      // A thread that already holds a count skips waiting and only increments that count, which is
      // what makes the lock reentrant.
      thread=Thread.currentThread(); count=(Int1)this.owners.get(thread); 
      if(file.writable) {
        this.writers=this.writers+1; if(count!=null) { count.value=count.value+1; } else { while(true) {
             // a writer waits until no file owns the lock and no readers are counted
             if(this.owner==null && !Flags.debug && this.readers<=0) {
                 this.owners.put(thread,new Int1(1)); break;
             }
             try { this.wait(); 
 } catch (java.lang.InterruptedException iex) { }
             } }
    this.owner=file; if(!Flags.debug) { return; } }

      this.readers=this.readers+1; if(count!=null) { count.value=count.value+1; } else { while(true) {
             if(this.owner==null) { this.owners.put(thread,new Int1(1)); if(!Flags.debug) {
                 return;
    }} else { try { this.wait(); 
 } catch(java.lang.InterruptedException iex) { } }
        } }
  }

synchronized void release(PageFile file) throws IOException {
      Thread thread; Int1 count; Enumeration eum; Thread pendingThread;
      thread=Thread.currentThread(); count=(Int1)this.owners.get(thread); 
      if(count==null) { eum=this.owners.keys();
            // the caller holds no count: entries of dead threads are dropped
            while(eum.hasMoreElements()) { pendingThread=(Thread)eum.nextElement(); if(!pendingThread.isAlive()) { this.owners.remove(pendingThread); 
 } 
   } } else { count.value=count.value-1; if(count.value==0) { this.owners.remove(thread); } } 

      // When readers are counted, a writer's release wakes all waiting threads. Otherwise it wakes
      // a single thread, and only when another writer is still counted.
      if(file.writable) { this.writers=this.writers-1; this.owner=null; if(this.readers>0) { notifyAll(); if(!Flags.debug) { return; } }
    if(this.writers<=0) { return; }
    notify(); if(!Flags.debug) { return; } }

      // The last reader leaving wakes one thread, and only when a writer is counted.
      this.readers=this.readers-1; if(this.readers==0 && this.writers>0) { notify(); }
  }
}
