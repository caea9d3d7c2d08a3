package org.vellario.ext.org.magicwerk.brownies.core.strings;

/**
 * A line whose characters carry tokens.
 */
public class TokenLine extends Line {

	final TokenString<?> tokenString;

	/**
	 * Creates a line without tokens.
	 */
	public TokenLine(Object source, int row, String text) {
		// All tokens of such a line are null.
		this(source, row, new TokenString<Object>(text));
	}

	/**
	 * Creates a line with the text and tokens of the token string.
	 */
	public TokenLine(Object source, int row, TokenString<?> tokenString) {
		// The text is taken once; later setToken calls change tokens but not the text.
		super(source, row, tokenString.toString());
		this.tokenString = tokenString;
	}

	/**
	 * Returns the token string holding text and tokens.
	 */
	@SuppressWarnings("unchecked")
	public <T> TokenString<T> getTokenString() {
		// The cast is unchecked; a T differing from the stored tokens fails with
		// ClassCastException only when a token is used.
		return (TokenString<T>) tokenString;
	}
}
