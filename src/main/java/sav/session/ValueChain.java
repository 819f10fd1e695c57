package sav.session;

// A singly linked tuple of int values behind a head node.
class ValueChain implements Cloneable {
  int value;
  ValueChain next;

  // Head node without a value.
  ValueChain() {
    this.value = -1;
  }

  // Normal node.
  ValueChain(int value) {
    this.value = value;
  }

  // ent = encoded number, split into digits of rollBits bits, most significant first.
  ValueChain(int ent, int maxVal, int rollBits) {
    value = -1;
    if (ent == 0) {
      next = new ValueChain(0);
      return;
    }
    ValueChain tail = null;
    while (true) {
      ValueChain newNode;
      if (ent == 0) {
        newNode = this;
        if (!Flags.active) {
          newNode.next = tail;
          return;
        }
      } else {
        newNode = new ValueChain(ent & maxVal);
      }
      newNode.next = tail;
      tail = newNode;
      ent >>>= rollBits;
    }
  }

  ValueChain(long ent, int maxVal, int rollBits) {
    value = -1;
    if (ent == 0) {
      next = new ValueChain(0);
      return;
    }
    ValueChain tail = null;
    while (true) {
      ValueChain newNode;
      if (ent == 0) {
        newNode = this;
        if (!Flags.active) {
          newNode.next = tail;
          return;
        }
      } else {
        newNode = new ValueChain((int) ent & maxVal);
      }
      newNode.next = tail;
      tail = newNode;
      ent >>>= rollBits;
    }
  }

  ValueChain(int headVal, char[] buf, int length, int maxVal) {
    value = headVal;
    ValueChain tail = this;
    int i = 0;
    for (boolean skipCheck = Flags.active; skipCheck || i < length; skipCheck = false) {
      tail.next = new ValueChain(buf[i] & maxVal);
      tail = tail.next;
      ++i;
    }
  }

  ValueChain(int headVal, byte[] buf, int length, int maxVal) {
    value = headVal;
    ValueChain tail = this;
    int i = 0;
    for (boolean skipCheck = Flags.active; skipCheck || i < length; skipCheck = false) {
      tail.next = new ValueChain(buf[i] & maxVal);
      tail = tail.next;
      ++i;
    }
  }

  public Object clone() {
    ValueChain c = null;
    try {
      c = (ValueChain) super.clone();
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
    }
    if (next != null) {
      c.next = (ValueChain) next.clone();
    }
    return c;
  }

  // Insert copies of the other tuple's values after this node, keeping our
  // remaining values after them. Returns the last inserted node.
  ValueChain copyFrom(ValueChain source) {
    ValueChain spot = this;
    ValueChain tail = this.next;
    boolean skipCheck = Flags.active;
    for (;;) {
      if (!skipCheck && source.next == null) {
        spot.next = tail;
        if (!Flags.active) {
          return spot;
        }
        continue;
      }
      skipCheck = false;
      source = source.next;
      spot.next = new ValueChain(source.value);
      spot = spot.next;
    }
  }

  // Overwrite our values in place with those of another tuple, cutting off or
  // appending nodes as needed. Returns the last node.
  ValueChain setValuesFrom(ValueChain source) {
    ValueChain spot = this;
    boolean skipCheck = Flags.active;
    for (;;) {
      ValueChain step;
      if (!skipCheck && spot.next == null) {
        step = spot.copyFrom(source);
        if (!Flags.active) {
          return step;
        }
      } else {
        step = source.next;
      }
      skipCheck = false;
      if (step == null) {
        spot.next = null;
        return spot;
      }
      spot = spot.next;
      source = source.next;
      spot.value = source.value;
    }
  }

  // Go to end of our tuple.
  ValueChain last() {
    ValueChain spot = this;
    boolean skipCheck = Flags.active;
    for (;;) {
      if (!skipCheck && spot.next == null) {
        if (!Flags.active) {
          return spot;
        }
      } else {
        spot = spot.next;
      }
      skipCheck = false;
    }
  }

  // Compare this tuple against another tuple.
  boolean matches(ValueChain other) {
    ValueChain spot = this;
    ValueChain otherSpot = other;
    boolean skipCheck = Flags.active;
    for (;;) {
      if (!skipCheck && otherSpot.next == null) {
        if (!Flags.active) {
          return spot.next == null;
        }
      }
      skipCheck = false;
      if (spot.next == null) {
        return false;
      }
      if (otherSpot.next.value != spot.next.value) {
        return false;
      }
      otherSpot = otherSpot.next;
      spot = spot.next;
    }
  }

  // Walk both tuples past their common values and hand back what follows in
  // rest and otherRest. Returns true if either tuple ran out, false at the
  // first differing value.
  boolean splitAt(ValueChain other, ValueChain rest, ValueChain otherRest) {
    ValueChain spot = this;
    ValueChain otherSpot = other;
    boolean skipCheck = Flags.active;
    for (;;) {
      int otherValue;
      if ((skipCheck || otherSpot.next != null) && spot.next != null) {
        otherValue = otherSpot.next.value;
      } else {
        rest.next = spot.next;
        otherRest.next = otherSpot.next;
        otherValue = 1;
        if (!Flags.active) {
          return true;
        }
      }
      skipCheck = false;
      if (otherValue != spot.next.value) {
        rest.next = spot.next;
        otherRest.next = otherSpot.next;
        return false;
      }
      otherSpot = otherSpot.next;
      spot = spot.next;
    }
  }

  // Copy common elements. Non-common elements remain in respective tuples.
  // Returns true if either tuple ran out, otherwise whether anything was copied.
  boolean copySegment(ValueChain other, ValueChain rest, ValueChain otherRest, ValueChain commonPlace) {
    ValueChain spot = this;
    ValueChain otherSpot = other;
    ValueChain place = commonPlace;
    boolean skipCheck = Flags.active;
    for (;;) {
      int spotValue;
      if ((skipCheck || otherSpot.next != null) && spot.next != null) {
        spotValue = spot.next.value;
      } else {
        rest.next = spot.next;
        otherRest.next = otherSpot.next;
        spotValue = 1;
        if (!Flags.active) {
          return true;
        }
      }
      skipCheck = false;
      if (spotValue != otherSpot.next.value) {
        rest.next = spot.next;
        otherRest.next = otherSpot.next;
        return commonPlace.next != null;
      }
      place.next = new ValueChain(spot.next.value);
      place = place.next;
      spot = spot.next;
      otherSpot = otherSpot.next;
    }
  }

  // Copy a sub-tuple from our tuple to a new tuple.
  ValueChain copyUntil(ValueChain stopNode) {
    ValueChain copied = new ValueChain(value);
    if (next != stopNode && next != null) {
      copied.next = next.copyUntil(stopNode);
    }
    return copied;
  }

  // Find the first node holding the target value, or null.
  ValueChain findValue(int target) {
    ValueChain curr = this;
    boolean skipCheck = Flags.active;
    for (;;) {
      if (!skipCheck && curr.next == null) {
        return null;
      }
      skipCheck = false;
      curr = curr.next;
      while (curr.value == target) {
        if (!Flags.active) {
          return curr;
        }
      }
    }
  }

  // Find the node whose successor holds the target value, starting from our
  // first value; null if there is none.
  ValueChain findBefore(int target) {
    ValueChain curr = this;
    boolean skipCheck = Flags.active;
    for (;;) {
      if (!skipCheck && curr.next == null) {
        return null;
      }
      skipCheck = false;
      curr = curr.next;
      ValueChain found = curr.next;
      for (;;) {
        if (found == null) {
          return null;
        }
        if (curr.next.value != target) {
          break;
        }
        found = curr;
        if (!Flags.active) {
          return found;
        }
      }
    }
  }

  int size() {
    int cnt = 0;
    ValueChain tail = this;
    for (boolean skipCheck = Flags.active; skipCheck || tail.next != null; skipCheck = false) {
      ++cnt;
      tail = tail.next;
    }
    return cnt;
  }

  // Compare tuples value by value; a tuple that runs out first sorts first.
  int compareWith(ValueChain other) {
    ValueChain spot = this;
    ValueChain otherSpot = other;
    do {
      int spotValue;
      if (spot.next == otherSpot.next) {
        spotValue = 0;
        if (!Flags.active) {
          return spotValue;
        }
      } else {
        if (spot.next == null && otherSpot.next != null) {
          return -1;
        }
        if (spot.next != null && otherSpot.next == null) {
          return 1;
        }
        spot = spot.next;
        otherSpot = otherSpot.next;
        spotValue = spot.value;
      }
      if (spotValue < otherSpot.value) {
        return -1;
      }
    } while (spot.value <= otherSpot.value);
    return 1;
  }

  // Scan our values up to the first one equal to the given value. The copies
  // made on the way are not kept, so the result is a new empty tuple.
  ValueChain withoutValue(int value) {
    ValueChain res = new ValueChain();
    ValueChain place = res.next;
    ValueChain self = this.next;
    boolean skipCheck = Flags.active;
    for (;;) {
      if (!skipCheck) {
        if (self != null) {
          if (Flags.active) {
            return self;
          }
          if (self.value != value) {
            skipCheck = true;
            continue;
          }
        }
        return res;
      }
      place = new ValueChain(self.value).next;
      self = self.next;
      skipCheck = false;
    }
  }

  // The tuple works as a counter whose digits wrap from maxValue back to 0.
  // return whether we wrapped.
  boolean tick(int maxValue) {
    if (next != null && !next.tick(maxValue)) {
      return false;
    } else if (value > maxValue) {
      ValueChain c = new ValueChain(1); c.next = next; next = c;
      return false;
    } else if (value == maxValue) {
      value = 0;
      return true;
    } else {
      ++value;
      return false;
    }
  }

  // Read through our tuple and treat the values as a binary number, stopping
  // at the first value above maxNumber.
  int readBits(int maxNumber, int rollBits) {
    int result = 0;
    ValueChain scanner = this;
    boolean skipCheck = Flags.active;
    for (;;) {
      if (!skipCheck) {
        if (scanner.next != null) {
          int nextValue = scanner.next.value;
          if (Flags.active) {
            return nextValue;
          }
          if (nextValue <= maxNumber) {
            skipCheck = true;
            continue;
          }
        }
        return result;
      }
      scanner = scanner.next;
      result = (result << rollBits) | scanner.value;
      skipCheck = false;
    }
  }
}
