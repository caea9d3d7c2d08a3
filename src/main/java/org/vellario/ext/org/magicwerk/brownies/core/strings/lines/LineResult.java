package org.vellario.ext.org.magicwerk.brownies.core.strings.lines;

import java.util.LinkedHashMap;
import java.util.Map;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.strings.ILine;
import org.vellario.ext.org.magicwerk.brownies.core.strings.IMatch;
import org.vellario.ext.org.magicwerk.brownies.core.strings.TokenLine;
import org.vellario.ext.org.magicwerk.brownies.core.strings.TokenString;
import org.vellario.ext.org.magicwerk.brownies.core.strings.lines.LinesStreamer.ResultType;

/**
 * Result lines of a run of {@link LinesStreamer}. Lines are kept in a buffer as long as a later match may still
 * mark them (window before a match, matches applied at end). Each part of a line carries as token a map from the
 * {@link LinesMatch} to the {@link MatchToken} of the part. A line leaving the buffer is written to the result if
 * it has been added or marked by a match.
 */
class LineResult {

	static class BufferLine {
		CharSequence line;
		TokenLine tokenLine;
		int row;
		int sourceRow;
		boolean add;
		boolean marked;
		boolean written;
	}

	final LinesStreamer streamer;
	final ResultType resultType;
	/** Number of last lines kept in the buffer */
	final int windowTargetSize;
	final IList<BufferLine> buffer = GapList.create();
	/** Line being processed */
	BufferLine current;
	final IList<CharSequence> resultLines = GapList.create();
	/** Number of lines written */
	int resultRow;

	LineResult(LinesStreamer streamer, ResultType resultType, int windowTargetSize) {
		this.streamer = streamer;
		this.resultType = resultType;
		this.windowTargetSize = windowTargetSize;
	}

	/**
	 * Adds the line to be processed to the buffer.
	 */
	void prepareAdd(CharSequence line, int sourceRow) {
		current = new BufferLine();
		current.line = line;
		// row counts the lines processed, including lines produced by an action, while sourceRow
		// counts source lines; buffer lookups use row.
		current.row = streamer.linesIterator.workingRow;
		current.sourceRow = sourceRow;
		// An existing TokenLine is kept so that tokens it already carries stay; any other line is
		// wrapped in a new TokenLine with no tokens.
		if (line instanceof TokenLine) {
			current.tokenLine = (TokenLine) line;
		} else {
			Object source = (line instanceof ILine) ? ((ILine) line).getSource() : null;
			current.tokenLine = new TokenLine(source, sourceRow, line.toString());
		}
		buffer.add(current);
	}

	/**
	 * Sets whether the line being processed is added to the result even if no match marks it.
	 */
	void commitAddLine(boolean add) {
		current.add = add;
	}

	void addMatch(LinesMatchContext lmc, IMatch match, MatchToken.Type type) {
		setToken(current, lmc, match.getStart(), match.getEnd(), type, false);
	}

	/**
	 * Marks text of a buffered line for a match applied at end.
	 */
	void addApplyLine(LinesMatchContext lmc, IMatch match, MatchToken.Type type, int row) {
		BufferLine line = getBuffer(row);
		if (line != null) {
			setToken(line, lmc, match.getStart(), match.getEnd(), type, false);
		}
	}

	/**
	 * Marks the buffered lines from start (inclusive) to end row (exclusive) as window lines.
	 */
	void addMarkerForWindow(LinesMatchContext lmc, int start, int end) {
		for (BufferLine line : buffer) {
			if (line.row >= start && line.row < end) {
				setToken(line, lmc, 0, line.line.length(), MatchToken.Type.LINE_WINDOW, true);
			}
		}
	}

	/**
	 * Marks the line being processed as window line after a match.
	 */
	void addMarkerWindowAfter(LinesMatchContext lmc) {
		setToken(current, lmc, 0, current.line.length(), MatchToken.Type.LINE_WINDOW, true);
	}

	/**
	 * Marks the text of the line being processed outside the match.
	 */
	void addMarkerForLine(LinesMatchContext lmc) {
		setToken(current, lmc, 0, current.line.length(), MatchToken.Type.LINE_MATCH, true);
	}

	/**
	 * Sets the token of the match on the text from start to end. A marker only sets it where the match has no token
	 * yet.
	 */
	@SuppressWarnings("unchecked")
	void setToken(BufferLine line, LinesMatchContext lmc, int start, int end, MatchToken.Type type, boolean marker) {
		// Set before the loop, so the line is written even if no character gets a token, e.g. on
		// an empty line or when every character is skipped.
		line.marked = true;
		TokenString<Object> ts = line.tokenLine.getTokenString();
		MatchToken token = new MatchToken(type, lmc.getMatch());
		for (int i = start; i < end; i++) {
			Object old = ts.getToken(i);
			// Each character gets a new map, and an earlier map is copied rather than changed.
			Map<Object, MatchToken> map = new LinkedHashMap<>();
			if (old instanceof Map) {
				// A marker never overwrites a token of the same match, e.g. LINE_MATCH over the
				// whole line leaves the characters holding MATCH_START_END as they are.
				if (marker && ((Map<Object, MatchToken>) old).containsKey(lmc.getMatch())) {
					continue;
				}
				map.putAll((Map<Object, MatchToken>) old);
			}
			// A token of the same match already on the character is replaced, while tokens of
			// other matches stay in their order.
			map.put(lmc.getMatch(), token);
			ts.setToken(i, i + 1, map);
		}
	}

	BufferLine getBuffer(int row) {
		return buffer.getIf(line -> line.row == row);
	}

	/**
	 * Returns the buffered line with the row, null if it is not buffered.
	 */
	CharSequence getBufferLine(int row) {
		BufferLine line = getBuffer(row);
		return (line != null) ? line.line : null;
	}

	/**
	 * Writes the lines which are no longer needed: all but the last windowTargetSize lines and those from
	 * firstLineToKeep on (-1 for none).
	 *
	 * @param remove	if written lines are removed from the buffer
	 */
	void updateBuffer(int firstLineToKeep, boolean remove) {
		// E.g. 10 buffered lines with a window of 3 write at most 7; zero or a negative count
		// writes none.
		int num = buffer.size() - windowTargetSize;
		int i = 0;
		while (num > 0 && i < buffer.size()) {
			BufferLine line = buffer.get(i);
			// Stops at the first line to keep, so every line after it stays buffered too.
			if (firstLineToKeep != -1 && line.row >= firstLineToKeep) {
				break;
			}
			write(line);
			if (remove) {
				buffer.remove(i);
			} else {
				// Without removal the lines stay; their written flag keeps later calls from
				// writing them again.
				i++;
			}
			num--;
		}
	}

	/**
	 * Writes all buffered lines.
	 *
	 * @param remove	if the buffer is cleared
	 */
	void collectResult(boolean remove) {
		// Lines already written are skipped by write, so calling this after updateBuffer gives no
		// duplicates.
		buffer.forEach(this::write);
		if (remove) {
			buffer.clear();
		}
	}

	void write(BufferLine line) {
		// written is set even when nothing is output, so a line dropped once is never output
		// later, even if a match marks it afterwards.
		if (!line.written && (line.add || line.marked)) {
			// Only TOKEN_LINE and ILINE results get the TokenLine with its tokens; other types get
			// the plain line.
			boolean tokens = (resultType == ResultType.TOKEN_LINE || resultType == ResultType.ILINE);
			resultLines.add(streamer.createLine(tokens ? line.tokenLine : line.line, line.sourceRow));
			resultRow++;
		}
		line.written = true;
	}

	/**
	 * Returns the result lines not yet returned.
	 */
	@SuppressWarnings("unchecked")
	<T extends CharSequence> IList<T> getAllResultLines() {
		// Copies before clearing, so the caller's list is not emptied and no line is returned
		// twice.
		IList<T> lines = (IList<T>) resultLines.copy();
		resultLines.clear();
		return lines;
	}

	/**
	 * Returns the next result line, null if there is none.
	 */
	@SuppressWarnings("unchecked")
	<T extends CharSequence> T getNextResultLine() {
		// pollFirst gives null on an empty list.
		return (T) resultLines.pollFirst();
	}
}
