/* Stand-in for the core library's string helpers: the real class is not in this project. */
package com.ixdaro.tech.core.internal.util;

/** Helpers on strings. */
public final class StringUtil {

	private StringUtil() {}

	/** The Levenshtein distance: the fewest single character insertions, deletions or substitutions from one string to the other. */
	public static int distanceLevenshtein(final String first, final String second) {
		int[] previous = new int[second.length() + 1];
		int[] current = new int[second.length() + 1];
		for (int j = 0; j <= second.length(); j++) {
			previous[j] = j;
		}
		for (int i = 1; i <= first.length(); i++) {
			current[0] = i;
			for (int j = 1; j <= second.length(); j++) {
				final int substitution = previous[j - 1] + (first.charAt(i - 1) == second.charAt(j - 1) ? 0 : 1);
				current[j] = Math.min(substitution, Math.min(previous[j], current[j - 1]) + 1);
			}
			final int[] swap = previous;
			previous = current;
			current = swap;
		}
		return previous[second.length()];
	}
}
