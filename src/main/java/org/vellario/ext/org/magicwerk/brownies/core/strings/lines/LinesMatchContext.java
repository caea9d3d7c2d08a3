package org.vellario.ext.org.magicwerk.brownies.core.strings.lines;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.strings.text.TextPos;
import org.vellario.ext.org.magicwerk.brownies.core.strings.text.TextRange;

/**
 * State of a {@link LinesMatch} during a run of {@link LinesStreamer}.
 */
public class LinesMatchContext {

	final LinesMatch match;
	final LineMatchContext startMatchContext;
	/** Null if the match has no end match */
	final LineMatchContext endMatchContext;

	/**
	 * At first only the start match may be found; end matching is off until set.
	 */
	boolean allowStartMatch = true;
	boolean allowEndMatch;
	/** True while lines of the window after a match follow */
	boolean allowWindow;
	int lineWindowStarts;
	/** Row after the window (exclusive) while streaming, last row of the window (inclusive) for matches at end */
	int lineWindowEnds;
	/** Ranges of the matches found */
	IList<TextRange> matches = GapList.create();
	/** Position where a nested match starts or ends being active, null if unlimited */
	TextPos activeStartPos;
	TextPos activeEndPos;
	/** End of the lines produced by the action while they are processed, null otherwise */
	TextPos actionEndPos;

	LinesMatchContext(LinesMatch match) {
		this.match = match;
		this.startMatchContext = new LineMatchContext(match.startMatch);
		this.endMatchContext = (match.endMatch != null) ? new LineMatchContext(match.endMatch) : null;
	}

	/**
	 * Returns the match.
	 */
	public LinesMatch getMatch() {
		return match;
	}

	/**
	 * Returns true if the match has been found at least once.
	 */
	public boolean isMatched() {
		return !matches.isEmpty();
	}

	/**
	 * Returns true if the match can only be applied after all lines have been read.
	 */
	boolean isApplyAtEnd() {
		return !match.canStream();
	}

	/**
	 * Returns true if the match can neither start, end nor add window lines anymore.
	 */
	boolean isDead() {
		// A dead match can be skipped for all further lines.
		return !allowStartMatch && !allowEndMatch && !allowWindow;
	}

	boolean isMatchingRepeated() {
		return match.repeat;
	}

	boolean isActionMatch() {
		return match.action != null;
	}

	/**
	 * Returns true while the lines produced by the action are processed.
	 */
	boolean isActionActive() {
		return actionEndPos != null;
	}

	TextPos getActiveStartPos() {
		return activeStartPos;
	}

	void setActiveStartPos(TextPos activeStartPos) {
		this.activeStartPos = activeStartPos;
	}

	TextPos getActiveEndPos() {
		return activeEndPos;
	}

	void setActiveEndPos(TextPos activeEndPos) {
		this.activeEndPos = activeEndPos;
	}

	/**
	 * Records the range of the current match, from start match to end match.
	 */
	void addMatch() {
		// Without end match the range ends where the start match ends, e.g. a start match at row
		// 2, columns 4 to 7, gives the range (2,4) to (2,7). Both contexts must have match and row
		// set, or unboxing fails.
		LineMatchContext end = (endMatchContext != null) ? endMatchContext : startMatchContext;
		matches.add(new TextRange(startMatchContext.getMatchStartPos(), end.getMatchEndPos()));
	}

	/**
	 * Returns the first row which must be kept in the buffer: for a match applied at end, the rows from its window
	 * before the start match on. Returns -1 if no row is needed.
	 */
	int getFirstLineToKeep(int before) {
		if (isApplyAtEnd() && startMatchContext.matchRow != null) {
			// E.g. a start match on row 5 with 2 lines before keeps rows from 3 on; row 1 with 3
			// before is clamped to row 0.
			return Math.max(startMatchContext.matchRow - before, 0);
		}
		return -1;
	}
}
