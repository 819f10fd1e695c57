package sav.session;

import java.io.IOException;
import java.util.Vector;

/**
 * <p>
 * This class instance represents the variable extension stored in a
 * session, that link multiple array groups given by a variable and
 * one extended variable.
 *
 * </p>
 *
 */
public
class VariableExtension {

	Variable var;
	Zdd ass;
	int category;

	VariableExtension() {
		this.category = '8';
	}

	VariableExtension(Variable var) {
		this.var = var;
		this.ass = var.ass;
		this.category = '8';
	}

	void setCategory(int cat) {
		category = cat;
	}

	/**
	 * Checks if elements of the given notation exist.
	 */
	public
	boolean hasNotation(int notation) throws IOException {
		return ass.containsLevel(notation);
	}

	/**
	 * Returns the first element of the n-th array grouped by the variable
	 * and an extended attribute.
	 *
	 * @param n Index number of an extended attribute.
	 * @return The first word value in the specified array.
	 */
	public
	String firstN(int n) throws IOException {
		return nextN(null, n);
	}

	String firstN(int n, int cat) throws IOException {
		return nextN(null, n, cat);
	}

	/**
	 * Checks if the next element of the pattern exists.
	 *
	 * @param pattern Word pattern to match.
	 * @param n Index number of an extended attribute.
	 * @return True if the next element exists.
	 */
	public
	boolean hasNextN(String pattern, int n)
	throws IOException {
		ass.setSingle(n);
		ass.getMatch(Session.cnc(pattern));
		CompoundName one = ass.nextMatch();
		ass.reset();
		if (one != null) return true;
		return false;
	}

	/**
	 * Returns the element of the n-th array next to the specified word.
	 *
	 * @param word Word pattern to match.
	 * @param n Index number of an extended attribute.
	 * @return The next word value in the specified array.
	 */
	public
	String nextN(String word, int n) throws IOException {
		return nextN(word, n, category);
	}

	String nextN(String word, int n, int cat) throws IOException {
		ass.setSingle(n);
		CompoundName one = null;
		if (word == null) {
			one = ass.matchLevel(cat);
		} else {
			ass.getMatch(Session.cnc(word));
			one = ass.nextMatchLevel(cat);
		}
		ass.reset();
		if (one != null) return one.toString();
		return null;
	}

	/**
	 * Returns array elements grouped by the variable and an extended
	 * attribute with the length limitation.
	 *
	 * @param count Maximum array size to return.
	 * @param word Word pattern to match.
	 * @param n Index number of an extended attribute.
	 * @return Word values following the pattern in the specified array.
	 */
	public
	String[] nextArrayN(String word, int count, int n)
	throws IOException {
		return nextArrayN(word, count, n, category);
	}

	String[] nextArrayN(String word, int count, int n, int cat)
	throws IOException {
		String[] value = new String[count];
		int i = 0;
		ass.setSingle(n);
		CompoundName one = null;
		if (word == null) {
			one = ass.matchLevel(cat);
		} else {
			ass.getMatch(Session.cnc(word));
			one = ass.nextMatchLevel(cat);
		}

		while (one != null) {
			value[i++] = one.toString();
			if (i == count) break;
			one = ass.nextMatchLevel(cat);
		}

		ass.reset();
		if (i == count) return value;
		String[] newValue = new String[i];
		System.arraycopy(value, 0, newValue, 0, i);
		return newValue;
	}

	/**
	 * Returns the last element of the n-th array grouped by the variable
	 * and an extended attribute.
	 *
	 * @param n Index number of an extended attribute.
	 * @return The last word value in the specified array.
	 */
	public
	String lastN(int n) throws IOException {
		return lastN(n, category);
	}

	String lastN(int n, int cat) throws IOException {
		ass.setSingle(n);
		CompoundName one = ass.matchLastLevel(cat);
		ass.reset();
		if (one != null) return one.toString();
		return null;
	}

	/**
	 * Returns the element of the n-th array previous to the specified
	 * word.
	 *
	 * @param word Word pattern to match.
	 * @param n Index number of an extended attribute.
	 * @return The previous word value in the specified array.
	 */
	public
	String backN(String word, int n) throws IOException {
		return backN(word, n, category);
	}

	String backN(String word, int n, int cat) throws IOException {
		ass.setSingle(n);
		CompoundName one = null;
		if (word == null) {
			one = ass.matchLastLevel(cat);
		} else {
			ass.getMatch(Session.cnc(word));
			one = ass.matchBefore(cat);
		}
		ass.reset();
		if (one != null) return one.toString();
		return null;
	}

	/**
	 * Returns the symbol characters at the current position as strings.
	 */
	public
	Vector qsymbols() throws IOException {
		Vector names = new Vector();
		char one = ass.currentChar();
		while (true) {
			if (one == 0) break;
			names.add(one+"");
			one = ass.charAt(one);
		}
		return names;
	}

	/**
	 * Returns the following characters of the given character
	 *
	 * @param name A left-side symbol.
	 * @return Symbol names in question.
	 */
	public
	Vector symbols(String name) throws IOException {
		Vector names = new Vector();
		ass.setHead(Session.cnc(name));
		char one = ass.currentChar();
		while (true) {
			if (one == 0) break;
			names.add(one+"");
			one = ass.charAt(one);
		}
		ass.reset();
		return names;
	}


	/**
	 * Returns the number of array elements.
	 *
	 * @param level Level denotation.
	 * @return Array size.
	 */
	public
	int size(int level) throws IOException {
		int count = (int) ass.count();

		if (count == 0) return count;
		if (level == 0) return count;
		if (level == '-' && !ass.hasNext()) return count;
		if (level == '%' && !ass.hasPrev()) return count;

		int lessCount = (int) ass.mapNext().count();
		if (level == '-') return lessCount;
		else return count - lessCount;
	}

	/**
	 * Returns the element of the array.
	 *
	 * @return Array element name.
	 */
	public
	Vector denotations() throws IOException {
		return denotations(category);
	}

	Vector denotations(int cat) throws IOException {
		Vector names = new Vector();
		CompoundName one = ass.nextHit(cat);
		while (true) {
			if (one == null) break;
			names.add(one.toString());
			one = ass.nextMatchLevel(cat);
		}
		return names;
	}
	/**
	 * Returns the element of the array.
	 *
	 * @return Array element name.
	 */
	public
	Vector designations() throws IOException {
		return designations(category);
	}

	Vector designations(int cat) throws IOException {
		Vector names = new Vector();
		CompoundName one = ass.matchLevel(cat);
		while (true) {
			if (one == null) break;
			if (one.isCompound()) break;
			names.add(one.toString());
			one = ass.nextMatchLevel(cat);
		}
		return names;
	}
}
