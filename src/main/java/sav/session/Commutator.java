/*
 * Holds one on/off flag that callers set and read.
 */
package sav.session;

public class Commutator {
   boolean off;

   public void setOff(boolean off_) {
      this.off = off_;
   }

   public boolean isOff() {
      return this.off;
   }
}
