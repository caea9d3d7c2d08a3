package org.vellario.ext.org.magicwerk.brownies.core.strings;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A string whose characters carry tokens (null for none).
 *
 * @param <T> type of tokens
 */
public class TokenString<T> {

	final String text;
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
			set.add((T) token);
		}
		return set;
	}

	@Override
	public String toString() {
		return text;
	}
}
