/*
 * Wraps one long in a public field that can change in place.
 */
package sav.outfit;

public class Long1 {
	public Long1(long v) { value = v; }

	public long value;
}
