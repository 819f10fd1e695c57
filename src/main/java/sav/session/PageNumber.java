package sav.session;

class PageNumber {
    int value;
PageNumber(int value) {
      super(); 
      Storage.validate(value); this.value=value;
  }
 int getValue() {
      return this.value;
  }
}
