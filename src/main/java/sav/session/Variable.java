package sav.session;

import java.io.IOException;
import java.util.Vector;

/**
 * <p>
 * This class instance represents the variable stored in a session. This
 * provides all Java methods to manipulate the variable data.
 * </p>
 *
 */

public
class Variable extends ClassNavigation {

	String name;
	String avalue;

	Variable() {}

	Variable(Session session, String name) {
		if ( name.startsWith("$") ) {
			this.name = name;
			name = name.substring(1);
		} else this.name = "$" + name;
		ass = (Zdd) session.vh.entries.get(name);
		if (ass == null) {
			ass = new Zdd();
			session.vh.entries.put(name, ass);
		}
	}

	/**
	 * Creates a variable extension to this variable instance. The variable
	 * extension can traverse extended variable elements.
	 *
	 * @return Variable extension instance.
	 */
	public
	VariableExtension ve() {
		VariableExtension ext = new VariableExtension(this);
		ext.setCategory(category);
		return ext;
	}

	/**
	 * Returns the variable name including a dollar mark.
	 *
	 * @return Variable name.
	 */
	public
	String name() {
		return name;
	}


	/**
	 * Returns all array elements as a string.
	 *
	 * @return Array of string.
	 */
	public
	String[] array() throws IOException {
		return array(category);
	}

	String[] array(int cat) throws IOException {
		int nSize = (int) ass.count(cat);
		String[] arr = new String[nSize];
		CompoundName one = ass.matchLevel(cat);
		int i = 0; while (true) {
		if (i >= nSize) break; {
			arr[i] = one.toString();
			one = ass.nextMatchLevel(cat);
		} i++; }
		return arr;
	}


	/**
	 * Returns variable value as a string.
	 * Return null instead, if variable is not set.
	 *
	 * @return String value of this variable.
	 */
	public
	String value() throws IOException {
		return value(category);
	}

	String value(int cat) throws IOException {
		CompoundName one = ass.matchLevel(cat);
		if (one == null) return null;
		return one.toString();
	}


	/**
	 * Returns variable value as a string. This method is provided for
	 * accessing a symbol element stored in variable as a string without
	 * surrounding by quotations.
	 *
	 * @return String value of this variable.
	 */
	public
	String term() throws IOException {
		String term = value('-');
		if (term == null) return null;
		else
		if (term.startsWith("'"))
			return term.substring(1, term.length() -1);
		else
			return term;
	}


	/**
	 * Returns all array elements as a Java string vactor.
	 *
	 * @return String array vector.
	 */
	public
	Vector values() throws IOException {
		return values(category);
	}

	Vector values(int cat) throws IOException {
		int nSize = (int) ass.count(cat);
		Vector vec = new Vector(nSize);
		CompoundName one = ass.matchLevel(cat);
		int i = 0; while (true) {
		if (i >= nSize) break; {
			vec.add(one.toString());
			one = ass.nextMatchLevel(cat);
		} i++; }
		return vec;
	}

	/**
	 * Returns the number of array elements.
	 *
	 * @return Array size.
	 */
	public
	int size() throws IOException {
		return (int) ass.count(category);
	}

	/**
	 * Returns the first element value of array in Java String object.
	 *
	 * @return Head value of array.
	 */
	public
	String first() throws IOException {
		return first(category);
	}

	String first(int cat) throws IOException {
		return next(null, cat);
	}

	/**
	 * Returns the last element value of array in Variable object.
	 *
	 * @return Tail value of array.
	 */
	public
	String last() throws IOException {
		return last(category);
	}
	String last(int cat) throws IOException {
		CompoundName one = ass.matchLastLevel(cat);
		if (one == null) avalue = null;
		else avalue = one.toString();
		return avalue;
	}

	/**
	 * Returns the next element value of array in Variable object.
	 * This method supposes that choice of an array element is designated
	 * by the given String argument.
	 *
	 * @param pattern Reference array element pattern to find the next.
	 * @return String value of the next element.
	 */
	public
	String next(String pattern) throws IOException {
		return next(pattern, category);
	}

	String next(String pattern, int cat) throws IOException {
		CompoundName one = null;
		if (pattern == null) {
			one = ass.matchLevel(cat);
		} else {
			ass.getMatch(Session.cnc(pattern));
			one = ass.nextMatchLevel(cat);
		}
		if (one == null) avalue = null;
		else avalue = one.toString();
		return avalue;
	}

	/**
	 * Returns the previous element value of array in Variable object.
	 * This method supposes that choice of an array element is designated
	 * by the given String argument.
	 *
	 * @param pattern Reference array element pattern to find the previous.
	 * @return String value of the previous element.
	 */
	public
	String back(String pattern) throws IOException {
		return back(pattern, category);
	}

	String back(String pattern, int cat) throws IOException {
		CompoundName one = null;
		if (pattern == null) {
			one = ass.matchLastLevel(cat);
		} else {
			ass.getMatch(Session.cnc(pattern));
			one = ass.matchBefore(cat);
		}
		if (one == null) avalue = null;
		else avalue = one.toString();
		return avalue;
	}

	/**
	 * Returns the next element value of array in Variable object.
	 *
	 * @return String valueo of the next element.
	 */
	public
	String next() throws IOException {
		return next(category);
	}

	//  Returns null, if current element is a tail object.
	String next(int cat) throws IOException {
		CompoundName one = null;
		if (avalue == null) {
			one = ass.matchLevel(cat);
		} else {
			ass.getMatch(Session.cnc(avalue));
			one = ass.nextMatchLevel(cat);
		}
		if (one == null) avalue = null;
		else avalue = one.toString();
		return avalue;
	}

	/**
	 * Returns the previous element value of array in Variable object.
	 *
	 * @return String Valueo of the previous element.
	 */
	public
	String back() throws IOException {
		return back(category);
	}

	String back(int cat) throws IOException {
		CompoundName one = null;
		if (avalue == null) {
			one = ass.matchLastLevel(cat);
		} else {
			ass.getMatch(Session.cnc(avalue));
			one = ass.matchBefore(cat);
		}
		if (one == null) avalue = null;
		else avalue = one.toString();

		return avalue;
	}


	/**
	 * Returns next n elements in array starting with the next element of
	 * the given pattern.
	 *
	 * @param pattern Reference array element pattern to find the next.
	 * @param count Maximum number of elements to return.
	 * @return Values of up to count elements.
	 */
	public
	String[] nextArray(String pattern, int count) throws IOException {
		return nextArray(pattern, count, category);
	}

	String[] nextArray(String pattern, int count, int cat)
	throws IOException{
		String[] value = new String[count];
		CompoundName one = null;
		if (pattern == null) {
			one = ass.matchLevel(cat);
		} else {
			ass.getMatch(Session.cnc(pattern));
			one = ass.nextMatchLevel(cat);
		}

		int i = 0; while (one != null) {
			value[i] = one.toString();
			i++;
			if (i == count) break;
			one = ass.nextMatchLevel(cat);
		}

		if (i == count) return value;
		String[] newValue = new String[i];
		System.arraycopy(value, 0, newValue, 0, i);
		return newValue;
	}

	/**
	 * Copies array elements
	 * This method reflects array elements to this variable without
	 * changing original array elements.
	 *
	 * @param src Variable that stores array a collection to be copied.
	 */
	public
	void generalizeTo(Variable src) throws IOException {
		if (name().equals(src.name()) )
			generalize(this.ass);
		else
			generalize(this.ass, src.ass);
	}

	// Walks the attribute elements, descending into nested levels.
	void generalize(Zdd dest) throws IOException {
		CompoundName element = dest.matchLevel('-');
		while (element != null) {
			dest.peek();
			if (dest.isSelected('8')) { dest.markHit(); dest.clearLevel('8'); } else
			if (dest.hasSublevel('8')) {
				dest.pushLevel('8');
				generalize(dest);
				dest.pop();
			}
			dest.pop();
			element = dest.nextMatchLevel('-');
		}
	}


	/**
	 * Checks any array elements match the given pattern.
	 *
	 * @param pattern Array element pattern to match.
	 * @return True if a matching element exists.
	 */
	public
	boolean has(String pattern) throws IOException {
		return ass.containsName(Session.cnc(pattern));
	}

	boolean has(String pattern, int cat) throws IOException {
		return ass.containsNameAt(Session.cnc(pattern), cat);
	}

	/**
	 * Checks if any numbers are in this array.
	 *
	 * @return True if any numbers are in this array.
	 */
	public
	boolean hasNumber() throws IOException {
		return ass.containsLevel('%');
	}

	/**
	 * Checks if this array is empty.
	 *
	 * @return True if this array is empty.
	 */
	public
	boolean isEmpty() throws IOException {
		return !ass.hasContent();
	}


	/**
	 * Appends an array option to this array.
	 *
	 * @param option Option to add or an attribute member to add.
	 */
	public
	void add(String option) throws IOException {
		ass.add(Session.cnc(option));
	}

	/**
	 * Appends array options to this array.
	 *
	 * @param options String vector of options to add.
	 */
	public
	void add(String[] options) throws IOException {
		int i = 0; while (true) {
		if (!(i < options.length)) break; {
			ass.add(Session.cnc(options[i]));
		} i++; }
	}

	/**
	 * Clears this array.
	 */
	public
	void clear() throws IOException {
		ass.erase();
	}

	/**
	 * Removes the specified array option.
	 *
	 * @param option Option to remove.
	 */
	public
	void remove(String option) throws IOException {
		ass.remove(Session.cnc(option));
	}

	/**
	 * Clears this array and sets a new option.
	 *
	 * @param option New option to set.
	 */
	public
	void set(String option) throws IOException {
		ass.erase();
		ass.add(Session.cnc(option));
	}

	/**
	 * Clears this array and sets new options.
	 *
	 * @param options New options to set.
	 */
	public
	void set(String[] options) throws IOException {
		ass.erase();
		int i = 0; while (true) {
		if (!(i < options.length)) break; {
			ass.add(Session.cnc(options[i]));
		} i++; }
	}

	/**
	 * Appends an option to the specified attribute.
	 *
	 * @param attrName  Attribute name to add the option.
	 * @param option Attribute option to be appended.
	 */
	public
	void add(String attrName, String option) throws IOException {
		if (attrName != null)
			ass.change(Session.cnc(attrName))
			.pushLevel('8');
		ass.add(Session.cnc(option));
		if (attrName != null) ass.reset();
	}

	/**
	 * Appends multiple options to the specified attribute.
	 *
	 * @param attrName  Attribute name to add the options.
	 * @param options String vector of attribute options to be appended.
	 */
	public
	void add(String attrName, String[] options) throws IOException {
		if (attrName != null)
			ass.change(Session.cnc(attrName))
			.pushLevel('8');
		int i = 0; while (true) {
		if (!(i < options.length)) break; {
			ass.add(Session.cnc(options[i]));
		} i++; }
		if (attrName != null) ass.reset();
	}

	/**
	 * Clears the specified attribute.
	 *
	 * @param attrName  Attribute name to clear.
	 */
	public
	void clear(String attrName) throws IOException {
		if (attrName != null)
			ass.change(Session.cnc(attrName))
			.pushLevel('8');
		ass.erase();
		if (attrName != null) ass.reset();
	}

	/**
	 * Removes an option from the specified attribute.
	 *
	 * @param attrName  Attribute name to remove the option from.
	 * @param option Option to remove.
	 */
	public
	void remove(String attrName, String option) throws IOException {
		if (attrName != null)
			ass.change(Session.cnc(attrName))
			.pushLevel('8');
		ass.remove(Session.cnc(option));
		if (attrName != null) ass.reset();
	}

} // end of Variable
