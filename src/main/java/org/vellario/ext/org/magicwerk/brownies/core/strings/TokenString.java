package org.vellario.ext.org.magicwerk.brownies.core.strings;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.IntStream;

/**
 * A string whose characters carry tokens (null for none).
 *
 * @param <T> type of tokens
 */
public class TokenString<T> {

	final String text;
	/**
	 * One slot per character of text.
	 */
	final Object[] tokens;

	/**
	 * Creates a token string without tokens.
	 */
	public TokenString(String text) {
		this.text = text;
		this.tokens = new Object[text.length()];
	}

	/**
	 * Returns the length of the text.
	 */
	public int length() {
		return text.length();
	}

	/**
	 * Sets the token of the characters from start (inclusive) to end (exclusive).
	 */
	public void setToken(int start, int end, T token) {
		// Arrays.fill throws if the range is outside the text or start exceeds end.
		Arrays.fill(tokens, start, end, token);
	}

	/**
	 * Returns the token of the character at the position.
	 */
	@SuppressWarnings("unchecked")
	public T getToken(int pos) {
		return (T) tokens[pos];
	}

	/**
	 * Returns the distinct tokens of all characters in order, null included.
	 */
	@SuppressWarnings("unchecked")
	public Set<T> getDistinctTokenSet() {
		Set<T> set = new LinkedHashSet<>();
		for (Object token : tokens) {
			// Null is included if any character has no token; an empty text gives an empty set.
			set.add((T) token);
		}
		return set;
	}

	/**
	 * Returns true if any character carries a token.
	 */
	public boolean hasNonNullToken() {
		return Arrays.stream(tokens).anyMatch(t -> t != null);
	}

	/**
	 * Returns the number of regions: runs of characters carrying equal tokens.
	 */
	public int getNumRegions() {
		// E.g. tokens a, a, null, b give starts 0, 2, 3, 4, so 3 regions; an empty text gives
		// starts 0 only, so 0 regions.
		return getRegionStarts().length - 1;
	}

	/**
	 * Returns the text of the region with the index.
	 */
	public String getRegionString(int index) {
		int[] starts = getRegionStarts();
		return text.substring(starts[index], starts[index + 1]);
	}

	/**
	 * Returns the token of the region with the index.
	 */
	@SuppressWarnings("unchecked")
	public T getRegionToken(int index) {
		return (T) tokens[getRegionStarts()[index]];
	}

	/**
	 * Returns the start of each region followed by the length of the text.
	 */
	int[] getRegionStarts() {
		// Recomputed on each call, one pass over all tokens; the closing index tokens.length is
		// always included.
		return IntStream.rangeClosed(0, tokens.length)
				.filter(i -> i == 0 || i == tokens.length || !Objects.equals(tokens[i - 1], tokens[i])).toArray();
	}

	@Override
	public String toString() {
		return text;
	}
}
