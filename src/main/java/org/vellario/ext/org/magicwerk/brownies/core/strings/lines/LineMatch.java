package org.vellario.ext.org.magicwerk.brownies.core.strings.lines;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.vellario.ext.org.magicwerk.brownies.core.strings.IMatch;
import org.vellario.ext.org.magicwerk.brownies.core.strings.Match;

/**
 * Matches a single line, either by text or by its line number. Text matches from start match each line containing
 * the text, from end only the last one. Line numbers count from the first line (0) or from the last line (0).
 * Matches from end are evaluated after all lines have been read.
 */
public class LineMatch {

	/**
	 * Type of line match.
	 */
	public enum MatchType {
		/** Each line containing the text */
		TEXT_FROM_START,
		/** The last line containing the text */
		TEXT_FROM_END,
		/** Line number counted from the first line */
		NUM_FROM_START,
		/** Line number counted from the last line */
		NUM_FROM_END
	}

	/**
	 * Finds text in a line.
	 */
	public interface MatchText {
		/**
		 * Returns the first match in the text at or after the start column, null if there is none.
		 */
		IMatch find(CharSequence text, int start);
	}

	final MatchText matchText;
	final int matchRow;
	boolean fromEnd;

	LineMatch(MatchText matchText, int matchRow) {
		this.matchText = matchText;
		this.matchRow = matchRow;
	}

	/**
	 * Matches lines containing the text.
	 */
	public static LineMatch text(String text) {
		// Row -1 marks no row, since a text match is decided by matchText alone.
		return new LineMatch((line, start) -> {
			// A start past the end of the line makes indexOf return -1 and so gives null, e.g.
			// start 9 on a line of 5 characters.
			int pos = line.toString().indexOf(text, start);
			// E.g. text "ab" found at column 3 gives the match from 3 to 5, with the end
			// exclusive.
			return (pos == -1) ? null : Match.of(line, pos, pos + text.length());
		}, -1);
	}

	/**
	 * Matches lines containing the regular expression.
	 */
	public static LineMatch regex(String regex) {
		Pattern pattern = Pattern.compile(regex);
		return new LineMatch((line, start) -> {
			Matcher matcher = pattern.matcher(line);
			// Matcher.find(start) resets the matcher and throws IndexOutOfBoundsException if start
			// is negative or beyond the line length.
			return matcher.find(start) ? Match.of(line, matcher.start(), matcher.end()) : null;
		}, -1);
	}

	/**
	 * Matches the line with the number (starting at 0).
	 */
	public static LineMatch row(int row) {
		// A null matchText makes getTypeFromMatch report a line number match.
		return new LineMatch(null, row);
	}

	/**
	 * Matches from end: the last line with the text, or the line number counted from the last line.
	 *
	 * @return this object for chaining
	 */
	public LineMatch fromEnd() {
		this.fromEnd = true;
		return this;
	}

	MatchType getTypeFromMatch() {
		// The kind depends only on whether matchText is set, never on matchRow.
		if (matchText != null) {
			return fromEnd ? MatchType.TEXT_FROM_END : MatchType.TEXT_FROM_START;
		} else {
			return fromEnd ? MatchType.NUM_FROM_END : MatchType.NUM_FROM_START;
		}
	}
}
