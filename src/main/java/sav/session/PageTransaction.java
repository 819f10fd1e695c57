/*
 * Extends Zdd with a snapshot of its PageStore buffer. takeSnapshot copies the buffer whenever the
 * store's change count has passed lastSeen, and flushStore puts that copy back after later
 * changes. bumpGeneration counts a store change through tick and advances the generation. entry,
 * assign, item and nextEntry forward to Zdd's add, change, addAt and pop.
 */
package sav.session;

class PageTransaction extends Zdd {
    Flags snapshot;
    long lastSeen;
PageTransaction() {
      super();
     // -1 is below the zero count of a fresh store, so the first takeSnapshot call always makes a
     // copy.
     this.lastSeen=-1;
      this.store=new PageStore(); this.store.users=this.store.users+1;
  }
 void init() {
   }
 void closeStore() {
   }

 void dispose() {
   }

 void takeSnapshot() {
      if(this.lastSeen<this.store.changes) {
        this.store.notifyAndReset(); this.snapshot=(Flags)this.store.buffer.copy(null); this.lastSeen=this.store.changes;
     }
}
void flushStore() {
      if(this.snapshot==null) {
        return;
    }

    if(this.lastSeen<this.store.changes) {
        this.store.notifyAndReset(); this.store.buffer=this.snapshot; this.lastSeen=this.store.changes;
 }
}

 void bumpGeneration() {
      if(this.store.tick()) { this.generation=this.generation+1; if(!Flags.debug) { return; }
}

      this.lastSeen=-1;
  }

 // Spec cursor: enter key, adding it when missing.
 PageTransaction entry(String key) throws java.io.IOException { return entry(new CompoundName(key)); }
 PageTransaction entry(CompoundName key) throws java.io.IOException { add(key); change(key); return this; }
 void assign(int level, CompoundName value) throws java.io.IOException { addAt(level, value); }
 void item(String key) throws java.io.IOException { add(key); }
 void nextEntry() { pop(); }

boolean discardStore() {
      this.store.notifyAndReset(); this.snapshot=null; if(this.store.buffer.childCount>0) {
        this.store.buffer.cache=null; this.store.buffer.index=null;
}

      this.store.buffer.childCount=0; this.store.buffer.dirty=false; return true;
  }
}
