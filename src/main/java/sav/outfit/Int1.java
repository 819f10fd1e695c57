/*
 * Wraps one int in a public field that can change in place.
 */
package sav.outfit;

public class Int1 {
	public Int1(int v) { value = v; }

	public int value;
}
