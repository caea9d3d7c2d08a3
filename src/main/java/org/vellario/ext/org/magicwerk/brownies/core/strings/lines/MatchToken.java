package org.vellario.ext.org.magicwerk.brownies.core.strings.lines;

import org.vellario.ext.org.magicwerk.brownies.core.ObjectTools;

/**
 * Token which marks a part of a result line of {@link LinesStreamer}: how the part belongs to a match.
 */
public class MatchToken {

	/**
	 * How a part of a line belongs to a match.
	 */
	public enum Type {
		/** Start of a match which ends on a later line */
		MATCH_START,
		/** Text between start and end of a match */
		MATCH_BETWEEN,
		/** End of a match which started on an earlier line */
		MATCH_END,
		/** Match which starts and ends here */
		MATCH_START_END,
		/** Text of a matched line outside the match */
		LINE_MATCH,
		/** Line in the window around a match */
		LINE_WINDOW;

		/**
		 * Returns true for the types of matched text.
		 */
		public boolean isMatch() {
			// True only for the four MATCH_ types.
			return this != LINE_MATCH && this != LINE_WINDOW;
		}
	}

	final Type type;
	/**
	 * LinesMatch does not override equals, so tokens of different LinesMatch objects with the same
	 * settings are unequal.
	 */
	final LinesMatch match;

	/**
	 * Creates a token.
	 */
	public MatchToken(Type type, LinesMatch match) {
		this.type = type;
		this.match = match;
	}

	/**
	 * Returns the type.
	 */
	public Type getType() {
		return type;
	}

	@Override
	public boolean equals(Object obj) {
		// Tokens are equal when type and match are equal; hashCode uses the same two fields, so
		// equal tokens have equal hash codes.
		return obj instanceof MatchToken && ObjectTools.equalsObjects(this, obj, type, ((MatchToken) obj).type, match, ((MatchToken) obj).match);
	}

	@Override
	public int hashCode() {
		return ObjectTools.hashCode(type, match);
	}
}
