/*
 * Holds two flags: strict is shared by every instance, spacedSearch belongs to each instance.
 */
package sav.session;

class Options {
	static boolean strict;
	boolean spacedSearch;
}
