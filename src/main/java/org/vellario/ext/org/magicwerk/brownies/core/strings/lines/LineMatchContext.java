package org.vellario.ext.org.magicwerk.brownies.core.strings.lines;

import org.vellario.ext.org.magicwerk.brownies.core.strings.IMatch;
import org.vellario.ext.org.magicwerk.brownies.core.strings.lines.LineMatch.MatchType;
import org.vellario.ext.org.magicwerk.brownies.core.strings.text.TextPos;

/**
 * State of a {@link LineMatch} during a run: the last match and its row.
 */
public class LineMatchContext {

	final LineMatch lineMatch;
	final MatchType type;
	/** Last match, null if none */
	IMatch match;
	/** Row of last match, null if none */
	Integer matchRow;

	LineMatchContext(LineMatch lineMatch) {
		this.lineMatch = lineMatch;
		// The type is fixed here, so calling fromEnd() on the LineMatch afterwards does not change
		// this context.
		this.type = lineMatch.getTypeFromMatch();
	}

	TextPos getMatchStartPos() {
		// matchRow is unboxed, so this throws NullPointerException until both match and matchRow
		// have been set.
		return new TextPos(matchRow, match.getStart());
	}

	TextPos getMatchEndPos() {
		return new TextPos(matchRow, match.getEnd());
	}
}
