package org.vellario.ext.org.magicwerk.brownies.core.strings.lines;

import java.util.function.Consumer;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.strings.lines.LineMatch.MatchType;

/**
 * Matches lines for {@link LinesStreamer}: a start {@link LineMatch} and an optional end LineMatch. Without end, a
 * match covers the start match only, otherwise all text from start to end match.
 */
public class LinesMatch {

	final LineMatch startMatch;
	/**
	 * Null for a match without end match.
	 */
	final LineMatch endMatch;
	Window window;
	/**
	 * Repeating is on by default.
	 */
	boolean repeat = true;
	IList<LinesMatch> nestedMatches;
	/**
	 * Null means no action; see isActionMatch.
	 */
	Consumer<IList<CharSequence>> action;

	/**
	 * Creates a match without end match.
	 */
	public LinesMatch(LineMatch startMatch) {
		this(startMatch, null);
	}

	/**
	 * Creates a match from start to end match.
	 */
	public LinesMatch(LineMatch startMatch, LineMatch endMatch) {
		this.startMatch = startMatch;
		this.endMatch = endMatch;
	}

	/**
	 * Sets the window of lines around the match, null for the default window of the streamer.
	 *
	 * @return this object for chaining
	 */
	public LinesMatch setWindow(Window window) {
		this.window = window;
		return this;
	}

	/**
	 * Sets whether a match with end match starts again after its end (default true) or matches only once.
	 *
	 * @return this object for chaining
	 */
	public LinesMatch setRepeat(boolean repeat) {
		this.repeat = repeat;
		return this;
	}

	/**
	 * Adds a match which is only active between start and end of this match.
	 *
	 * @return this object for chaining
	 */
	public LinesMatch addNestedMatch(LinesMatch match) {
		if (nestedMatches == null) {
			// Created on the first add only, so getNestedMatches stays null until then.
			nestedMatches = GapList.create();
		}
		nestedMatches.add(match);
		return this;
	}

	/**
	 * Returns the nested matches, null if there are none.
	 */
	public IList<LinesMatch> getNestedMatches() {
		return nestedMatches;
	}

	/**
	 * Sets an action: the lines from start to end match are collected and handed to the action, which may change
	 * them; the changed lines are then processed instead.
	 *
	 * @return this object for chaining
	 */
	public LinesMatch setAction(Consumer<IList<CharSequence>> action) {
		this.action = action;
		return this;
	}

	/**
	 * Returns true if the match can be evaluated while streaming, i.e. it does not match from end.
	 */
	public boolean canStream() {
		// A single part matching from end makes the whole match one that is applied after all
		// lines have been read.
		return !isFromEnd(startMatch) && !isFromEnd(endMatch);
	}

	static boolean isFromEnd(LineMatch match) {
		// A missing end match counts as not matching from end.
		if (match == null) {
			return false;
		}
		MatchType type = match.getTypeFromMatch();
		return type == MatchType.TEXT_FROM_END || type == MatchType.NUM_FROM_END;
	}
}
