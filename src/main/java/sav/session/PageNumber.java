/*
 * Holds an int that the constructor first passes to Zdd.checkLevel.
 */
package sav.session;

class PageNumber {
    int value;
PageNumber(int value) {
      super(); 
      Zdd.checkLevel(value); this.value=value;
  }
 int getValue() {
      return this.value;
  }
}
