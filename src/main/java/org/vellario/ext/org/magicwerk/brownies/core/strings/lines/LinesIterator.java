package org.vellario.ext.org.magicwerk.brownies.core.strings.lines;

import java.util.Iterator;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.strings.text.TextPos;

/**
 * Delivers the lines to {@link LinesStreamer}: the source lines, and before them the lines produced by an action.
 * Counts the rows of the source (sourceRow) and of the lines processed (workingRow), both are the row of the last
 * line returned, -1 before the first.
 */
class LinesIterator<T extends CharSequence> {

	final Iterator<T> iter;
	int sourceRow = -1;
	int workingRow = -1;
	ActionBuffer actionBuffer;
	/** Lines produced by the action of consumeContext, returned before further source lines */
	final IList<CharSequence> consumeBuffer = GapList.create();
	LinesMatchContext consumeContext;

	/** The streamer is not used: the lines come from the iterator */
	LinesIterator(LinesStreamer streamer, Iterator<T> iter) {
		this.iter = iter;
	}

	/**
	 * Returns the next line, null if there are no more lines.
	 */
	CharSequence nextLine() {
		if (!consumeBuffer.isEmpty()) {
			// Lines from an action advance only workingRow, since they do not come from the
			// source.
			workingRow++;
			return consumeBuffer.removeFirst();
		}
		if (consumeContext != null) {
			// All lines of the action have been processed
			consumeContext.actionEndPos = null;
			consumeContext = null;
		}
		if (!iter.hasNext()) {
			return null;
		}
		sourceRow++;
		workingRow++;
		return iter.next();
	}

	ActionBuffer getActionBuffer() {
		return actionBuffer;
	}

	ActionBuffer openActionBuffer(LinesMatchContext lmc) {
		actionBuffer = new ActionBuffer(lmc);
		return actionBuffer;
	}

	void closeActionBuffer() {
		actionBuffer = null;
	}

	/**
	 * Adds the lines of the applied action to be returned next. The working row must be that of the last of these
	 * lines: it is recorded as end of the action and then set back so that the lines get their rows when returned.
	 */
	void addConsumeBuffer(ActionBuffer buffer) {
		IList<CharSequence> lines = buffer.lines.getLines();
		CharSequence last = lines.peekLast();
		// E.g. workingRow 7 and 3 lines give the end position (7, length of the last line) and
		// workingRow 4, so the lines return as rows 5, 6 and 7. With no lines the column is 0.
		buffer.lmc.actionEndPos = new TextPos(workingRow, (last != null) ? last.length() : 0);
		consumeContext = buffer.lmc;
		consumeBuffer.addAll(lines);
		workingRow -= lines.size();
	}
}
