/*
 * Answers lookups on the shared Zdd cursor `ass`, which it takes from the Base it is built with.
 * Most queries first descend into an optional intro name (change, then pushLevel(56)), narrow the
 * values with setSingle, walk matches forward or backward at a level, and finally call reset to
 * drop the position. Results come back as strings, string arrays or Vectors. Public overloads fill
 * in the designation flags from `category`. All methods move the same cursor, so one query has to
 * finish before the next one starts.
 */
package sav.session;

import java.io.IOException;
import java.util.Vector;

public class BaseExtension extends VariableExtension {
   Base base;
   /**
    * Default designation flags for the public overloads; setCategory replaces it.
    */
   int category = 56;

   BaseExtension(Base base) {
      // The same Zdd object is used, so moving the cursor here also moves it for `base`.
      this.ass = base.ass;
      this.base = base;
   }

   void setCategory(int i) {
      this.category = i;
   }

   /**
    * With an intro the test runs inside that name and then resets. Without one it runs at the
    * current position and leaves it alone.
    */
   public boolean hasNotation(String intro, int valueFlags) throws IOException {
      if (intro != null) {
         this.ass.change(Session.cnc(intro)).pushLevel(56);
         boolean b = this.ass.containsLevel(valueFlags);
         this.ass.reset();
         return b;
      }

      return this.ass.containsLevel(valueFlags);
   }

   public String firstN(String selection, int valueFlags) throws IOException {
      return this.nextN(selection, null, valueFlags);
   }

   String firstN(String selection, int valueFlags, int designationFlags) throws IOException {
      return this.nextN(selection, null, valueFlags, designationFlags);
   }

   /**
    * Reports only whether some match of selection passes the setSingle filter. reset runs even
    * when intro is null, so any earlier position is dropped.
    */
   public boolean hasNextN(String intro, String selection, int valueFlags) throws IOException {
      if (intro != null) {
         this.ass.change(Session.cnc(intro)).pushLevel(56);
      }

      this.ass.setSingle(valueFlags);
      this.ass.getMatch(Session.cnc(selection));
      CompoundName match = this.ass.nextMatch();
      this.ass.reset();
      return match != null;
   }

   public String nextN(String intro, String selection, int valueFlags) throws IOException {
      return this.nextN(intro, selection, valueFlags, this.category);
   }

   /**
    * A null selection gives the first match at the level. Otherwise the cursor is placed on
    * selection and the match after it is returned. reset always follows, so the call never keeps a
    * position.
    */
   String nextN(String intro, String selection, int valueFlags, int designationFlags) throws IOException {
      if (intro != null) {
         this.ass.change(Session.cnc(intro)).pushLevel(56);
      }

      this.ass.setSingle(valueFlags);
      CompoundName expr;
      if (selection == null) {
         expr = this.ass.matchLevel(designationFlags);
      } else {
         this.ass.getMatch(Session.cnc(selection));
         expr = this.ass.nextMatchLevel(designationFlags);
      }

      this.ass.reset();
      return expr == null ? null : expr.toString();
   }

   public String[] nextArrayN(String intro, String selection, int valueFlags, int maximumSize) throws IOException {
      return this.nextArrayN(intro, selection, valueFlags, maximumSize, this.category);
   }

   /**
    * Here valueFlags is the array capacity and maximumSize goes to setSingle. For example, with
    * capacity 5 and 3 matches the loop ends on null and a 3-element copy is returned; with 8
    * matches it stops once 5 are stored.
    */
   String[] nextArrayN(String intro, String selection, int valueFlags, int maximumSize, int designationFlags) throws IOException {
      String[] list = new String[valueFlags];
      if (intro != null) {
         this.ass.change(Session.cnc(intro)).pushLevel(56);
      }

      this.ass.setSingle(maximumSize);
      CompoundName expr;
      if (selection == null) {
         expr = this.ass.matchLevel(designationFlags);
      } else {
         this.ass.getMatch(Session.cnc(selection));
         expr = this.ass.nextMatchLevel(designationFlags);
      }

      int i = 0;
      while (expr != null) {
         list[i] = expr.toString();
         ++i;
         if (i == valueFlags) {
            break;
         }

         expr = this.ass.nextMatchLevel(designationFlags);
      }

      this.ass.reset();
      if (valueFlags <= i) {
         return list;
      }

      String[] shorterList = new String[i];
      System.arraycopy(list, 0, shorterList, 0, i);
      return shorterList;
   }

   public String lastN(String intro, int valueFlags) throws IOException {
      return this.lastN(intro, valueFlags, this.category);
   }

   /**
    * Returns the last match at the level that passes the filter, or null when there is none.
    */
   String lastN(String intro, int valueFlags, int designationFlags) throws IOException {
      if (intro != null) {
         this.ass.change(Session.cnc(intro)).pushLevel(56);
      }

      this.ass.setSingle(valueFlags);
      CompoundName expr = this.ass.matchLastLevel(designationFlags);
      this.ass.reset();
      return expr == null ? null : expr.toString();
   }

   public String backN(String intro, String selection, int valueFlags) throws IOException {
      return this.backN(intro, selection, valueFlags, this.category);
   }

   /**
    * With a selection, matchBefore gives the match that comes before it. Without one, the last
    * match is returned, as in lastN.
    */
   String backN(String intro, String selection, int valueFlags, int designationFlags) throws IOException {
      if (intro != null) {
         this.ass.change(Session.cnc(intro)).pushLevel(56);
      }

      this.ass.setSingle(valueFlags);
      CompoundName expr;
      if (selection == null) {
         expr = this.ass.matchLastLevel(designationFlags);
      } else {
         this.ass.getMatch(Session.cnc(selection));
         expr = this.ass.matchBefore(designationFlags);
      }

      this.ass.reset();
      return expr == null ? null : expr.toString();
   }

   /**
    * Each symbol is a single char turned into a one-character string. The chain starts at
    * currentChar, follows charAt(c), and ends at char 0. The cursor is reset only when selection
    * moved it.
    */
   public Vector qsymbols(String selection) throws IOException {
      if (selection != null) {
         this.ass.change(Session.cnc(selection)).pushLevel(56);
      }

      Vector list = new Vector();
      char c = this.ass.currentChar();
      while (c != 0) {
         list.add(c + "");
         c = this.ass.charAt(c);
      }

      if (selection != null) {
         this.ass.reset();
      }

      return list;
   }

   /**
    * Same char-chain walk as qsymbols, but it starts from the head that setHead gives for type.
    */
   public Vector symbols(String selection, String type) throws IOException {
      if (selection != null) {
         this.ass.change(Session.cnc(selection)).pushLevel(56);
      }

      Vector list = new Vector();
      this.ass.setHead(Session.cnc(type));
      char c = this.ass.currentChar();
      while (c != 0) {
         list.add(c + "");
         c = this.ass.charAt(c);
      }

      // setHead always changed the position, so reset unconditionally
      this.ass.reset();
      return list;
   }

   /**
    * Mode 0 returns the raw count. Mode 37 subtracts the mapNext count only when hasNext holds,
    * mode 45 returns the mapNext count only when hasPrev holds, and any other nonzero mode always
    * subtracts. For example, count 10 with a map count of 4 gives 4 for mode 45 and 6 for mode 37.
    */
   public int size(String selection, int mode) throws IOException {
      if (selection != null) {
         this.ass.change(Session.cnc(selection)).pushLevel(56);
      }

      int count = (int)this.ass.count();
      if (count != 0 && mode != 0 && (mode != 37 || (mode == 37 && this.ass.hasNext())) && (mode != 45 || (mode == 45 && this.ass.hasPrev()))) {
         Zdd z = this.ass.mapNext();
         if (selection != null) {
            this.ass.reset();
         }

         // z was taken before reset, so its count is unaffected by the reset.
         int countMap = (int)z.count();
         return mode == 45 ? countMap : count - countMap;
      } else {
         if (selection != null) {
            this.ass.reset();
         }

         return count;
      }
   }

   public Vector denotations(String selection) throws IOException {
      return this.denotations(selection, this.category);
   }

   /**
    * On the first pass the inner loop is skipped. If nextHit found nothing the method breaks and
    * returns an empty Vector. Otherwise the inner loop adds that hit and each following
    * nextMatchLevel result until null.
    */
   Vector denotations(String selection, int valueFlags) throws IOException {
      if (selection != null) {
         this.ass.change(Session.cnc(selection)).pushLevel(56);
      }

      Vector values = new Vector();
      CompoundName expr = this.ass.nextHit(valueFlags);
      boolean firstIteration = true;

      while(true) {
         while(!firstIteration) {
            if (expr == null) {
               if (selection != null) {
                  this.ass.reset();
               }

               return values;
            }

            values.add(expr.toString());
            expr = this.ass.nextMatchLevel(valueFlags);
            firstIteration = false;
         }

         if (expr == null) {
            break;
         }

         firstIteration = false;
      }

      if (selection != null) {
         this.ass.reset();
      }

      return values;
   }

   public Vector designations(String selection) throws IOException {
      return this.designations(selection, this.category);
   }

   Vector designations(String selection, int valueFlags) throws IOException {
      if (selection != null) {
         this.ass.change(Session.cnc(selection)).pushLevel(56);
      }

      Vector values = new Vector();
      // Starts at the first match at the level rather than at a hit, unlike denotations.
      CompoundName expr = this.ass.matchLevel(valueFlags);
      // the listing stops at the first marked entry
      while (expr != null && !expr.isMarked()) {
         values.add(expr.toString());
         expr = this.ass.nextMatchLevel(valueFlags);
      }

      if (selection != null) {
         this.ass.reset();
      }

      return values;
   }

   public String[] classAttrArray(String classInstance, String selection) throws IOException {
      return this.classAttrArray(classInstance, selection, false, this.category);
   }

   public String[] classAttrArray(String classInstance, String selection, boolean komi) throws IOException {
      return this.classAttrArray(classInstance, selection, komi, this.category);
   }

   /**
    * Entries found under level 57 of the instance itself come first, and only when komi is set.
    * After them come the entries under level 57 of each level-56 match. Duplicates are kept, in
    * that order.
    */
   String[] classAttrArray(String classInstance, String selection, boolean komi, int designationFlags) throws IOException {
      this.ass.change(Session.cnc(classInstance));
      Vector attrs = new Vector();
      if (komi) {
         this.ass.pushLevel(57);
         if (selection != null) {
            this.ass.change(Session.cnc(selection)).pushLevel(56);
         }

         for(CompoundName instanceID = this.ass.matchLevel(designationFlags); instanceID != null; instanceID = this.ass.nextMatchLevel(designationFlags)) {
            attrs.add(instanceID.toString());
         }

         if (selection != null) {
            // Two pops for the two moves made for selection, then one for the pushLevel(57).
            this.ass.pop().pop();
         }

         this.ass.pop();
      }

      this.ass.pushLevel(56);

      for(CompoundName t = this.ass.firstMatch(); t != null; t = this.ass.nextMatch()) {
         // peek, then pushLevel(57). The two pops below match these two moves, so
         // firstMatch/nextMatch carries on from the outer level.
         this.ass.peek().pushLevel(57);
         if (selection != null) {
            this.ass.change(Session.cnc(selection)).pushLevel(56);
         }

         for(CompoundName expr = this.ass.matchLevel(designationFlags); expr != null; expr = this.ass.nextMatchLevel(designationFlags)) {
            attrs.add(expr.toString());
         }

         if (selection != null) {
            this.ass.pop().pop();
         }

         this.ass.pop().pop();
      }

      this.ass.reset();
      String[] iArr = new String[attrs.size()];
      attrs.copyInto(iArr);
      return iArr;
   }

   public String[] attrArray2(String intro, String attr, int elementIndex) throws IOException {
      return this.attrArray2(intro, attr, elementIndex, this.category);
   }

   /**
    * Returns the first elementIndex matches, then one from the middle of the rest, then the last,
    * capped at elementIndex + 2 entries. For example, with count 10 and elementIndex 3: size 5,
    * matches 1 to 3 are stored, the walk skips to match 7, and then match 10 is added.
    */
   String[] attrArray2(String intro, String attr, int elementIndex, int designationFlags) throws IOException {
      this.ass.change(Session.cnc(intro)).pushLevel(57);
      if (attr != null) {
         this.ass.change(Session.cnc(attr)).pushLevel(56);
      }

      int count = (int)this.ass.count(designationFlags);
      int size = count > elementIndex + 2 ? elementIndex + 2 : count;
      String[] values = new String[size];
      CompoundName expr = this.ass.matchLevel(designationFlags);
      int index = 0;

      // On exit expr holds match elementIndex + 1, which is fetched but not stored, so the middle
      // search starts counting after it.
      while (expr != null && index != elementIndex) {
         values[index++] = expr.toString();
         expr = this.ass.nextMatchLevel(designationFlags);
      }

      // A value of 1 means only the last entry still fits, as with count 4 and elementIndex 3. A
      // value of 0 or less means the first loop already filled the array.
      int remaining = size - elementIndex;
      if (remaining == 2) {
         // After the middle entry, one slot is left, which the last match fills below.
         --remaining;
         // take one entry from the middle of the rest
         int skip = (count - elementIndex) / 2;

         for(expr = this.ass.nextMatchLevel(designationFlags); expr != null; expr = this.ass.nextMatchLevel(designationFlags)) {
            if (--skip == 0) {
               values[index++] = expr.toString();
               break;
            }
         }
      }

      if (remaining == 1) {
         expr = this.ass.matchLastLevel(designationFlags);
         values[index++] = expr.toString();
      }

      this.ass.reset();
      return values;
   }

   public String attrType(String classInstance, String attr) throws IOException {
      // Path: a fixed key at level 56, then classInstance, then attr under level 57 when it
      // differs from classInstance, then the type key. The first match found there is the stored
      // type.
      this.ass.change(Session.cnc(this.unscramble(""))).pushLevel(56).change(Session.cnc(classInstance));
      if (attr != null && !attr.equals(classInstance)) {
         this.ass.pushLevel(57);
         this.ass.change(Session.cnc(this.unscramble(""))).pushLevel(56).change(Session.cnc(attr));
      }

      this.ass.pushLevel(57);
      this.ass.change(Session.cnc(this.unscramble(""))).pushLevel(56);
      CompoundName expr = this.ass.firstMatch();
      String s;
      if (expr != null) {
         s = expr.toString();
         if (s.length() == 1) {
            if (classInstance.equals(attr)) {
               s = s + this.unscramble("");
            } else {
               s = s + this.unscramble("");
            }
         } else {
            // replace turns every 'U' in the string into '-', not only the one at index 1.
            if (s.charAt(1) == 'U') {
               s = s.replace('U', '-');
            }

            // Short type strings get a fixed suffix appended by length. Strings of four or more
            // characters are returned as stored.
            if (s.length() == 2) {
               s = s + this.unscramble("");
            } else if (s.length() == 3) {
               s = s + "";
            }
         }
      } else if (classInstance.equals(attr) || attr == null) {
         s = this.unscramble("");
      } else {
         s = this.unscramble("");
      }

      this.ass.reset();
      return s;
   }

   /**
    * Follows the same path as attrType. Any existing content is erased before newType is added, so
    * the type is replaced rather than added to.
    */
   public void setAttrType(String classInstance, String attr, String newType) throws IOException {
      this.ass.change(Session.cnc(this.unscramble(""))).pushLevel(56).change(Session.cnc(classInstance));
      if (attr != null && !attr.equals(classInstance)) {
         this.ass.pushLevel(57);
         this.ass.change(Session.cnc(this.unscramble(""))).pushLevel(56).change(Session.cnc(attr));
      }

      this.ass.pushLevel(57);
      this.ass.change(Session.cnc(this.unscramble(""))).pushLevel(56);
      if (this.ass.hasContent()) {
         this.ass.erase();
      }

      this.ass.add(Session.cnc(newType));
      this.ass.reset();
   }

   /**
    * One attrType lookup per attribute, kept in the order of attrs. Each lookup resets the cursor
    * on its own.
    */
   public String[] attrTypes(String classInstance, String[] attrs) throws IOException {
      int L = attrs.length;
      String[] types = new String[L];

      for(int i = 0; i < L; ++i) {
         types[i] = this.attrType(classInstance, attrs[i]);
      }

      return types;
   }

   public int attrTypeN(String classInstance, String attr) throws IOException {
      String type = this.attrType(classInstance, attr);
      return type.startsWith("") ? 37 : 36;
   }

   public int[] attrTypeN(String classInstance, String[] attrs) throws IOException {
      int L = attrs.length;
      int[] types = new int[L];

      for(int i = 0; i < L; ++i) {
         String type = this.attrType(classInstance, attrs[i]);
         if (type.startsWith("")) {
            types[i] = 37;
         } else {
            types[i] = 36;
         }
      }

      return types;
   }

   /**
    * XORs each char with one of five masks, chosen by its position modulo 5. XOR undoes itself, so
    * applying the method twice returns the input.
    */
   private static String unscramble(String s) {
      char[] carr = s.toCharArray();
      int L = carr.length;

      for(int k = 0; k < L; ++k) {
         char c = carr[k];
         int mask;
         switch(k % 5) {
         case 0:
            mask = 119;
            break;
         case 1:
            mask = 37;
            break;
         case 2:
            mask = 15;
            break;
         case 3:
            mask = 94;
            break;
         default:
            mask = 107;
         }

         carr[k] = (char)(c ^ mask);
      }

      return new String(carr);
   }
}
