/*
 * Gives general lookups over the Zdd cursor `ass`. A query can first descend into an intro name,
 * then return a count, the first, next, last or previous match at a level, or all matches as an
 * array or Vector. The level mode defaults to `category` (56). The cursor is reset only when an
 * intro or selection moved it, so with null the query leaves the cursor wherever matching ended.
 * generalize copies the level structure from one cursor into another Zdd.
 */
package sav.session;

import java.io.IOException;
import java.util.Vector;

public abstract class ClassNavigation {
   Zdd ass;
   int category = 56;

   void setCategory(int i) {
      this.category = i;
   }

   public String[] array(String intro) throws IOException {
      return this.array(intro, this.category);
   }

   String[] array(String intro, int mode) throws IOException {
      if (intro != null) {
         this.ass.change(Session.cnc(intro)).pushLevel(56);
      }

      // The array is sized from count, and the loop expects the match walk to yield at least that
      // many entries.
      int arrSize = (int)this.ass.count(mode);
      String[] arr = new String[arrSize];
      CompoundName expr = this.ass.matchLevel(mode);

      for(int i = 0; i < arrSize; ++i) {
         arr[i] = expr.toString();
         expr = this.ass.nextMatchLevel(mode);
      }

      if (intro != null) {
         this.ass.reset();
      }

      return arr;
   }

   public Vector values(String intro) throws IOException {
      return this.values(intro, this.category);
   }

   Vector values(String intro, int mode) throws IOException {
      if (intro != null) {
         this.ass.change(Session.cnc(intro)).pushLevel(56);
      }

      int arrSize = (int)this.ass.count(mode);
      Vector values = new Vector(arrSize);
      CompoundName expr = this.ass.matchLevel(mode);

      for(int i = 0; i < arrSize; ++i) {
         values.add(expr.toString());
         expr = this.ass.nextMatchLevel(mode);
      }

      if (intro != null) {
         this.ass.reset();
      }

      return values;
   }

   public boolean has(String intro, String selection) throws IOException {
      return this.has(intro, selection, this.category);
   }

   /**
    * Tests whether selection is a name at the given mode, inside intro when one is given.
    */
   boolean has(String intro, String selection, int mode) throws IOException {
      if (intro != null) {
         this.ass.change(Session.cnc(intro)).pushLevel(56);
      }

      boolean isBelong = this.ass.containsNameAt(Session.cnc(selection), mode);
      if (intro != null) {
         this.ass.reset();
      }

      return isBelong;
   }

   public boolean hasNumber(String intro) throws IOException {
      if (intro != null) {
         this.ass.change(Session.cnc(intro)).pushLevel(56);
      }

      boolean containsNumber = this.ass.containsLevel(37);
      if (intro != null) {
         this.ass.reset();
      }

      return containsNumber;
   }

   public String value(String selection) throws IOException {
      return this.value(selection, this.category);
   }

   String value(String selection, int valueFlags) throws IOException {
      return this.first(selection, valueFlags);
   }

   public String term(String selection) throws IOException {
      // A leading quote means the text is enclosed, so the first and last chars are both removed,
      // e.g. 'abc' becomes abc.
      String term = this.first(selection, 45);
      if (term == null) {
         return null;
      } else {
         return term.startsWith("'") ? term.substring(1, term.length() - 1) : term;
      }
   }

   public int size(String selection) throws IOException {
      return this.size(selection, this.category);
   }

   int size(String selection, int mode) throws IOException {
      if (selection != null) {
         this.ass.change(Session.cnc(selection)).pushLevel(56);
      }

      int count = (int)this.ass.count(mode);
      if (selection != null) {
         this.ass.reset();
      }

      return count;
   }

   public String first(String selection) throws IOException {
      return this.first(selection, this.category);
   }

   String first(String selection, int mode) throws IOException {
      return this.next(selection, null, mode);
   }

   public String next(String intro, String selection) throws IOException {
      return this.next(intro, selection, this.category);
   }

   /**
    * A null selection returns the first match. Otherwise the match right after selection is
    * returned, or null when there is none.
    */
   String next(String intro, String selection, int mode) throws IOException {
      if (intro != null) {
         this.ass.change(Session.cnc(intro)).pushLevel(56);
      }

      CompoundName expr;
      if (selection == null) {
         expr = this.ass.matchLevel(mode);
      } else {
         this.ass.getMatch(Session.cnc(selection));
         expr = this.ass.nextMatchLevel(mode);
      }

      if (intro != null) {
         this.ass.reset();
      }

      return expr == null ? null : expr.toString();
   }

   public String[] nextArray(String intro, String selection, int elementCount) throws IOException {
      return this.nextArray(intro, selection, elementCount, this.category);
   }

   /**
    * Same as BaseExtension.nextArrayN but without a setSingle filter. The result is trimmed to the
    * number of matches found, up to elementCount.
    */
   String[] nextArray(String intro, String selection, int elementCount, int mode) throws IOException {
      String[] list = new String[elementCount];
      CompoundName expr;
      if (intro != null) {
         this.ass.change(Session.cnc(intro)).pushLevel(56);
      }

      if (selection == null) {
         expr = this.ass.matchLevel(mode);
      } else {
         this.ass.getMatch(Session.cnc(selection));
         expr = this.ass.nextMatchLevel(mode);
      }

      int index = 0;
      while (expr != null) {
         list[index] = expr.toString();
         ++index;
         if (index == elementCount) {
            break;
         }

         expr = this.ass.nextMatchLevel(mode);
      }

      if (intro != null) {
         this.ass.reset();
      }

      if (elementCount <= index) {
         return list;
      }

      String[] shorterList = new String[index];
      System.arraycopy(list, 0, shorterList, 0, index);
      return shorterList;
   }

   public String last(String selection) throws IOException {
      return this.last(selection, this.category);
   }

   String last(String selection, int mode) throws IOException {
      if (selection != null) {
         this.ass.change(Session.cnc(selection)).pushLevel(56);
      }

      CompoundName expr = this.ass.matchLastLevel(mode);
      if (selection != null) {
         this.ass.reset();
      }

      return expr == null ? null : expr.toString();
   }

   public String back(String intro, String selection) throws IOException {
      return this.back(intro, selection, this.category);
   }

   /**
    * matchBefore gives the entry just before selection. With no selection the last match is
    * returned.
    */
   String back(String intro, String selection, int mode) throws IOException {
      if (intro != null) {
         this.ass.change(Session.cnc(intro)).pushLevel(56);
      }

      CompoundName expr;
      if (selection == null) {
         expr = this.ass.matchLastLevel(mode);
      } else {
         this.ass.getMatch(Session.cnc(selection));
         expr = this.ass.matchBefore(mode);
      }

      if (intro != null) {
         this.ass.reset();
      }

      return expr == null ? null : expr.toString();
   }

   public void generalizeTo(String intro, Variable dest) throws IOException {
      if (intro != null) {
         this.ass.change(Session.cnc(intro)).pushLevel(56);
      }

      this.generalize(this.ass, dest.ass);
      if (intro != null) {
         this.ass.reset();
      }

   }

   /**
    * Walks each level-45 match in z and moves `to` to the same name. A selected entry becomes a
    * hit in `to`; otherwise an entry with a level-56 sublevel is descended in both cursors and
    * handled recursively. The pops after each step keep z and `to` aligned for nextMatchLevel.
    */
   void generalize(Zdd z, Zdd to) throws IOException {
      CompoundName expr = z.matchLevel(45);

      while (expr != null) {
         z.peek();
         to.change(expr);
         if (z.isSelected(56)) {
            to.markHit();
         } else if (z.hasSublevel(56)) {
            z.pushLevel(56);
            to.pushLevel(56);
            this.generalize(z, to);
            z.pop();
            to.pop();
         }

         z.pop();
         to.pop();
         expr = z.nextMatchLevel(45);
      }

   }

   public boolean isEmpty(String intro) throws IOException {
      if (intro != null) {
         this.ass.change(Session.cnc(intro)).pushLevel(56);
      }

      // hasContent is inverted on return, so a position with no content counts as empty.
      boolean isEmpty = this.ass.hasContent();
      if (intro != null) {
         this.ass.reset();
      }

      return !isEmpty;
   }
}
