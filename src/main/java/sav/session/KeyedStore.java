/*
 * Keeps a table from string keys to Zdd objects and runs bulk operations over every stored Zdd:
 * flushing, reloading, resetting, syncing, closing and discarding. put and putArray replace a
 * key's contents. A value that starts with a digit is first tried as a numeric CompoundName and
 * otherwise kept as a plain one. The getters read the names stored at a level, by default 56, into
 * strings, arrays or vectors. saveTo writes a header to a PageTransaction and drops every key that
 * the transaction does not match.
 */
package sav.session;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import sav.exception.NonRecognizableNumberException;
import sav.outfit.Lexis;

class KeyedStore implements Lexis {
  /**
   * Raw Hashtable from String key to Zdd; every method casts the values to Zdd, so only Zdd values
   * may be stored here.
   */
  Hashtable entries;

  /**
   * When Flags.active is false, the condition reduces to hasMoreElements, so flushHits runs once
   * per stored Zdd in Hashtable enumeration order; the other bulk loops use the same pattern.
   */
  void writeAll() throws IOException {
    Enumeration values = entries.elements();
    for (boolean skipCheck = Flags.active; skipCheck || values.hasMoreElements(); skipCheck = false) {
      ((Zdd) values.nextElement()).flushHits();
    }
  }

  void reloadAll() throws IOException {
    Enumeration values = entries.elements();
    for (boolean skipCheck = Flags.active; skipCheck || values.hasMoreElements(); skipCheck = false) {
      ((Zdd) values.nextElement()).reloadPages();
    }
  }

  // Write the header and drop entries whose key st does not hold.
  void saveTo(PageTransaction st) throws IOException {
    // An empty table writes nothing to st, not even the header levels.
    if (entries.isEmpty()) {
      return;
    }
    // The header is always pushed in this order before any key is checked; level 56 is the same
    // default level the getters read.
    st.pushLevel(56);
    st.change(new CompoundName(3));
    st.pushLevel(56);
    Enumeration keys = entries.keys();
    boolean skipCheck = Flags.active;
    for (;;) {
      if (!skipCheck && !keys.hasMoreElements()) {
        // The transaction is reset only after every key has been checked.
        st.reset();
        if (!Flags.active) {
          return;
        }
        continue;
      }
      skipCheck = false;
      String key = (String) keys.nextElement();
      if (st.getMatch(new CompoundName(key)) == null) {
        ((Zdd) entries.get(key)).discardStore();
        entries.remove(key);
      }
    }
  }

  void resetAll() {
    Enumeration values = entries.elements();
    for (boolean skipCheck = Flags.active; skipCheck || values.hasMoreElements(); skipCheck = false) {
      ((Zdd) values.nextElement()).reset();
    }
  }

  /**
   * Every stored Zdd gets discardStore before the table itself is cleared.
   */
  void clearAll() throws IOException {
    Enumeration values = entries.elements();
    boolean skipCheck = Flags.active;
    for (;;) {
      Object item;
      if (!skipCheck && !values.hasMoreElements()) {
        item = entries;
        if (!Flags.active) {
          entries.clear();
          return;
        }
      } else {
        item = values.nextElement();
      }
      skipCheck = false;
      ((Zdd) item).discardStore();
    }
  }

  void syncAll() throws IOException {
    Enumeration values = entries.elements();
    for (boolean skipCheck = Flags.active; skipCheck || values.hasMoreElements(); skipCheck = false) {
      ((Zdd) values.nextElement()).syncStore();
    }
  }

  void compactAll() throws IOException {
    Enumeration values = entries.elements();
    for (boolean skipCheck = Flags.active; skipCheck || values.hasMoreElements(); skipCheck = false) {
      ((Zdd) values.nextElement()).closeStore();
    }
  }

  KeyedStore() {
    entries = new Hashtable();
  }

  /**
   * A new key gets a fresh Zdd, while an existing one is erased, so the key ends up holding only
   * this value. For example, "42" becomes CompoundName("42", true), while "abc" falls through to
   * the plain constructor.
   */
  void put(String headVal, String recVal) throws IOException {
    Zdd zdd = (Zdd) entries.get(headVal);
    if (zdd == null) {
      entries.put(headVal, zdd = new Zdd());
      if (Flags.active) {
        zdd.erase();
      }
    } else {
      zdd.erase();
    }
    try {
      // An empty recVal makes charAt throw IndexOutOfBoundsException. A digit-led string the
      // numeric constructor rejects throws NonRecognizableNumberException. Both are caught, and
      // the value is stored as a plain CompoundName.
      switch (recVal.charAt(0)) {
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
          zdd.add(new CompoundName(recVal, true));
          return;
      }
    } catch (IndexOutOfBoundsException e) {
    } catch (NonRecognizableNumberException e) {
    }
    zdd.add(new CompoundName(recVal));
  }

  void putArray(String headVal, String recVals[]) throws IOException {
    Zdd zdd = (Zdd) entries.get(headVal);
    if (zdd == null) {
      entries.put(headVal, zdd = new Zdd());
      if (Flags.active) {
        zdd.erase();
      }
    } else {
      zdd.erase();
    }
    boolean skipCheck = Flags.active;
    // Each element is parsed the same way as in put; continue skips the plain add once the numeric
    // form succeeds.
    for (int i = 0, n = recVals.length; skipCheck || i < n; i++) {
      skipCheck = false;
      try {
        switch (recVals[i].charAt(0)) {
          case '0':
          case '1':
          case '2':
          case '3':
          case '4':
          case '5':
          case '6':
          case '7':
          case '8':
          case '9':
            zdd.add(new CompoundName(recVals[i], true));
            continue;
        }
      } catch (IndexOutOfBoundsException e) {
      } catch (NonRecognizableNumberException e) {
      }
      zdd.add(new CompoundName(recVals[i]));
    }
  }

  String[] getStrings(String headVal) throws IOException {
    return getStrings(headVal, 56);
  }

  // We can read string values from each level of a zdd and write into an array.
  String[] getStrings(String headVal, int level) throws IOException {
    Zdd head = (Zdd) entries.get(headVal);
    if (head == null) {
      return null;
    }
    // The array is sized from count(level) and filled by matchLevel followed by nextMatchLevel; a
    // count of 3 yields the first three matches in order.
    String[] res = new String[(int) head.count(level)];
    CompoundName name;
    int i;
    for (name = head.matchLevel(level), i = 0;;) {
      if (i >= res.length && !Flags.active) {
        break;
      }
      res[i] = name.toString();
      name = head.nextMatchLevel(level);
      ++i;
    }
    return res;
  }

  String getString(String key) throws IOException {
    return getString(key, 56);
  }

  String getString(String key, int level) throws IOException {
    Zdd zdd = (Zdd) entries.get(key);
    if (zdd == null) {
      return null;
    }
    // Returns only the first name matched at the level; null means the key is absent.
    return zdd.matchLevel(level).toString();
  }

  Vector getVector(String key) throws IOException {
    return getVector(key, 56);
  }

  Vector getVector(String key, int level) throws IOException {
    Zdd head = (Zdd) entries.get(key);
    if (head == null) {
      return null;
    } else {
      // Same walk as getStrings, collected into a Vector with the count as its initial capacity.
      int count = (int) head.count(level);
      Vector res = new Vector(count);
      CompoundName name;
      int i;
      for (name = head.matchLevel(level), i = 0;;) {
        if (i >= count && !Flags.active) {
          break;
        }
        res.add(name.toString());
        name = head.nextMatchLevel(level);
        i++;
      }
      return res;
    }
  }

  /**
   * Erases the contents but leaves the key in the table, unlike saveTo, which removes keys.
   */
  void clearKey(String key) throws IOException {
    Zdd zdd = (Zdd) entries.get(key);
    if (zdd == null) {
      return;
    } else {
      zdd.erase();
      return;
    }
  }

  // The 'count' of a zdd for our 'key'.
  int getInt(String key) throws IOException {
    // An absent key counts as 0; otherwise the Zdd's count is cast to int.
    Zdd zdd = (Zdd) entries.get(key);
    if (zdd == null) {
      return 0;
    } else {
      return (int) zdd.count();
    }
  }

  /**
   * Unlike put, this never erases, so successive calls accumulate values under the key.
   */
  void putValue(String key, CompoundName val) throws IOException {
    Zdd head = (Zdd) entries.get(key);
    if (head == null) {
      entries.put(key, head = new Zdd());
    }
    head.add(val);
  }
}
