package org.vellario.ext.org.magicwerk.brownies.core.strings.lines;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.collections.Iterate;
import org.vellario.ext.org.magicwerk.brownies.core.context.Context;
import org.vellario.ext.org.magicwerk.brownies.core.print.PrintTools;
import org.vellario.ext.org.magicwerk.brownies.core.strings.ILine;
import org.vellario.ext.org.magicwerk.brownies.core.strings.IMatch;
import org.vellario.ext.org.magicwerk.brownies.core.strings.Line;
import org.vellario.ext.org.magicwerk.brownies.core.strings.Match;
import org.vellario.ext.org.magicwerk.brownies.core.strings.TokenLine;
import org.vellario.ext.org.magicwerk.brownies.core.strings.lines.LineMatch.MatchType;
import org.vellario.ext.org.magicwerk.brownies.core.strings.lines.MatchToken.Type;
import org.vellario.ext.org.magicwerk.brownies.core.strings.text.TextPos;
import org.vellario.ext.org.slf4j.Logger;

//CHECKSTYLE:OFF
/**
 	LinesStreamer processes an iteration of String or CharSequence lines using the configured
 	<code>LinesMatch</code> instances and produces result lines depending on the chosen result type
 	(see setResultType).
 	<br>
 	A <code>LinesMatch</code> consists of a start <code>LineMatch</code> and an optional end <code>LineMatch</code>.
 	A <code>LineMatch</code> matches either text or a line number (counted from start or from end).
*/
public class LinesStreamer
{
	/** Context. */
	static final Context CTX = Context.get();
	/** Logger. */
	static final Logger LOG = CTX.getLogger();

	/** LineMatch for this LinesStreamer. */
	IList<LinesMatch> matches = GapList.create();;

	/** Result type for this LinesStreamer. */
	ResultType resultType = ResultType.TOKEN_LINE;

	/** Default window for matches. */
	Window defaultWindow = new Window(0, 0);

	/** If all lines should be printed or only matched lines. */
	boolean printAll = true;

	/** If a line is marked if a match occurred and no line window is available. */
	boolean markLineWithoutWindow = false;

	// Attributes for running mode
	// ---------------------------

	/** Context for matches. */
	IList<LinesMatchContext> matchContexts;

	/** LinesIterator. */
	LinesIterator<? extends CharSequence> linesIterator;

	/** Current result lines. */
	LineResult lineResult;

	/** True when there are no more matches active. */
	boolean dead;

	/** True if initialization of match context done. */
	boolean init;

	// Basic methods
	// -------------

	/**
	 	Returns if all lines should be printed or only matched lines.

		@return if all lines should be printed or only lines matched
	*/
	public boolean isPrintAll()
	{
		return this.printAll;
	}

	/**
	 	If true (the default), all lines are printed. Else, only matched lines (and potential window contexts lines)
	 	are printed.

		@param printAll 	if all lines should be printed or only matched lines
		@return this object for chaining
	*/
	public LinesStreamer setPrintAll(boolean printAll)
	{
		checkAllowConfiguration();

		this.printAll = printAll;
		return this;
	}

	/**
	 	If true a line is marked if a match occurred and no line window is available.
	 	The default is false.

	 	@param markLineWithoutWindow true if a line is marked if a match occurred and no line window is available
		@return this object for chaining
	*/
	public LinesStreamer setMarkLineWithoutWindow(boolean markLineWithoutWindow)
	{
		checkAllowConfiguration();

		this.markLineWithoutWindow = markLineWithoutWindow;
		return this;
	}

	/**
	 	Sets the type of result returned by apply. The default is TOKEN_LINE.

		@param resultType	type of result to return
		@return 			this object for chaining
	*/
	public LinesStreamer setResultType(ResultType resultType)
	{
		checkAllowConfiguration();

		this.resultType = CheckTools.checkNonNull(resultType);
		return this;
	}

	/**
	 	Sets the default window for matches.

	 	@param defaultWindow	default window for matches
	 	@return this object for chaining
	 */
	public LinesStreamer setDefaultWindow(Window defaultWindow)
	{
		checkAllowConfiguration();

		this.defaultWindow = CheckTools.checkNonNull(defaultWindow);
		return this;
	}

	/**
		Adds a match criterium.

		@param match	match to find
		@return         this object for chaining
	*/
	public LinesStreamer addMatch(LinesMatch match)
	{
		checkAllowConfiguration();

		this.matches.add(match);
		return this;
	}

	/**
 	   Returns the list of lines matchers to find.
 	   The returned list is the live list and could be configured.
 	   If a match should be added, you should rather use <code>addMatch</code>.

	   @return the list of lines matcher to find
	*/
	public IList<LinesMatch> getMatches()
	{
		return this.matches;
	}

	/**
		Returns the match contexts of the current run.

		@return match contexts, null if not running
	*/
	public IList<LinesMatchContext> getMatchContexts()
	{
		return this.matchContexts;
	}

	// Api
	// ---

	/**
		Applies all configured operation on the input.

		@param <T>        source lines type
		@param <R>        result lines type
		@param iterate    source lines
		@return           resulting lines (according to the result type set by setResultType())
	 */
	public <T extends CharSequence, R extends CharSequence> IList<R> apply(Iterate<T> iterate)
	{
		start();
		handleLines(iterate);
		stop(true /*remove*/);

		this.init = false;
		return consume();
	}

	/**
		Applies all configured operation on the input.
		Can be called several times to feed further input.

		@param <T>        source lines type
		@param iterate    source lines
	 */
	public <T extends CharSequence> void supply(Iterate<T> iterate)
	{
		if (!this.init) {
			start();
		}

		handleLines(iterate);
		stop(false /*remove*/);
	}

	/**
	    Reset internal data and allow a new run.
	*/
	public void reset()
	{
		this.matchContexts = null;
		this.lineResult = null;
		this.linesIterator = null;

		this.dead = false;
		this.init = false;
	}

	/**
	    Returns all result lines of LinesStreamer.

		@param <T>        type of returned lines
	    @return           result lines (according to the result type set by <code>LinesStreamer.setResultType()</code>)
	*/
	public <T extends CharSequence> IList<T> consume()
	{
		CheckTools.check(isRunning());

		return this.lineResult.getAllResultLines();
	}

	/**
		Returns next result line.

		@param <T>        type of returned lines
		@return 		  next result line
	*/
	public <T extends CharSequence> T get()
	{
		CheckTools.check(isRunning());

		return this.lineResult.getNextResultLine();
	}

	public boolean isRunning()
	{
		return this.matchContexts != null;
	}

	// Helper methods
	// --------------

	/**
	 	Returns true if it's possible to stream input

	 	@return true if it's possible to stream input
	*/
	public boolean canStream()
	{
		for (LinesMatch mc : this.matches)
		{
			if (!mc.canStream())
				return false;
		}
		return true;
	}

	/**
	 	Returns number of lines read.

		@return number of line read
	*/
	public int getLinesRead()
	{
		return this.linesIterator.sourceRow + 1;
	}

	/**
	 	Returns number of lines written.

		@return number of line written
	*/
	public int getLinesWritten()
	{
		return this.lineResult.resultRow;
	}

	/**
	 	Returns number of times a match occurred.

	 	This method is only valid after the call to apply or supply().

		@return number of times a match occurred
	*/
	public int getNumMatches()
	{
		return this.matchContexts.stream().mapToInt(lmc -> lmc.matches.size()).sum();
	}

	/**
	 	Returns total number of lines that matched.

		@return number of line that matche
	*/
	public int getNumMatchedLines()
	{
		return this.matchContexts.stream().mapToInt(lmc -> lmc.matches.stream().mapToInt(tr -> tr.getNumRows()).sum()).sum();
	}

	/**
	 	Returns all LineMatchContext that matched at least once.

		@return lines matches with contexts that matched
	*/
	public IList<LinesMatchContext> getMatchedLinesMatchContext()
	{
		return this.matchContexts.filter(LinesMatchContext::isMatched);
	}

	/**
	 	Returns all LinesMatch that matched at least once.

		@return lines matches that matched
	*/
	public IList<LinesMatch> getMatchedLinesMatch()
	{
		return this.matchContexts.filter(LinesMatchContext::isMatched).map(LinesMatchContext::getMatch);
	}

	// Implementation
	// --------------

	/**
	 	Checks if configuration could be changed.
	*/
	void checkAllowConfiguration()
	{
		CheckTools.check(!isRunning());
	}

	/**
	 	Initializes the run mode of LinesStreamer.
	*/
	void start()
	{
		this.matchContexts = this.matches.map(m -> new LinesMatchContext(m));

		// We have to buffer the last N lines that are potentially needed for a window before a match
		// or for a NUM_FROM_END match, so the buffer size is determined from these.
		int windowTargetSize = calculateWindowTargetSize();
		this.lineResult = new LineResult(this, this.resultType, windowTargetSize);

		this.linesIterator = null;

		this.dead = false;
		this.init = true;
	}

	/**
	 	Finalizes the run mode of LinesStreamer.

	 	@param remove  passed on when collecting the result
	*/
	void stop(boolean remove)
	{
		applyEndMatches();
		this.lineResult.collectResult(remove);
	}

	/**
	 	Handles lines to match.

		@param <T>                   type of lines to handle
	 	@param iterate               the lines to match
	*/
	<T extends CharSequence> void handleLines(Iterate<T> iterate)
	{
		// Transfer line index from previous linesIterator (in case several calls are
		// made to supply)
		int sourceRow = linesIterator != null ? linesIterator.sourceRow : -1;

		this.linesIterator = new LinesIterator<T>(this, iterate.iterator());
		linesIterator.sourceRow = sourceRow;
		// workingRow starts equal to sourceRow but then drifts away from it when an action
		// rewrites its buffered lines; matching uses workingRow, while sourceRow counts the input
		// actually read.
		linesIterator.workingRow = sourceRow;

		// The loop runs while some line was handled with an active match or was added to the
		// result; once a line is handled outside an action and nothing set dead back to false,
		// reading stops early.
		do
		{
			CharSequence line = linesIterator.nextLine();
			if (line == null)
				break;
			CTX.progress();

			ActionBuffer actionBuffer = linesIterator.getActionBuffer();

			// First look for matching action start
			if (actionBuffer == null)
			{
				LinesMatchContext lmc = findActionMatch(this.matchContexts, line);
				if (lmc != null)
				{
					actionBuffer = linesIterator.openActionBuffer(lmc);
				}
			}

			boolean end = false;
			if (actionBuffer == null)
			{
				// Set to dead first; handleLine clears it again if any match context is still live
				// or the line is added, which is what keeps the do-while going.
				this.dead = true;
				handleLine(line);
			}
			else
			{
				this.dead = false;

				// TODO: maybe try a match of end before actionMatch to give priority to end of match
				end = findEndMatch(actionBuffer.lmc, line);
				actionBuffer.addLine(line);
				if (end)
				{
					// In case of matching loop set start to true (simulate end match),
					// else the end match has happened, so set it false
					setAllowStartMatchAfterEndMatch(actionBuffer.lmc);

					linesIterator.closeActionBuffer();
					// An action may add or remove lines; for example, 3 buffered lines replaced by
					// 1 moves workingRow back by 2, so later row matches refer to the changed
					// text.
					int oldSize = actionBuffer.lines.getLines().size();
					actionBuffer.applyAction();
					int newSize = actionBuffer.lines.getLines().size();
					linesIterator.workingRow = linesIterator.workingRow - oldSize + newSize;
					linesIterator.addConsumeBuffer(actionBuffer);
				}
			}
		} while (!this.dead);
	}

	/**
	 * After an end match, start matching is allowed again only for repeated or apply-at-end
	 * matches; otherwise the context stays closed for the rest of the run.
	 */
	void setAllowStartMatchAfterEndMatch(LinesMatchContext lmc)
	{
		// Start match is allowed again if matching is repeated or also applyAtEnd
		lmc.allowStartMatch = lmc.isMatchingRepeated() || lmc.isApplyAtEnd();
		lmc.allowEndMatch = false;
	}

	/**
	 * Among the live action contexts, the one whose start matches at the leftmost column wins; on
	 * a tie, the earlier context in the list keeps it because the comparison is strict.
	 */
	LinesMatchContext findActionMatch(IList<LinesMatchContext> matchContexts, CharSequence line)
	{
		int row = this.linesIterator.workingRow;

		int actionCol = Integer.MAX_VALUE;
		LinesMatchContext actionMatch = null;
		for (LinesMatchContext mc : matchContexts)
		{
			if (mc.isDead())
				continue;
			if (!mc.isActionMatch())
				continue;
			int col = 0;
			if (mc.isActionActive())
			{
				// Do not start before end position of active action
				TextPos appliedEndPos = mc.actionEndPos;
				int endRow = appliedEndPos.getRow();
				if (row < endRow)
					continue;
				if (row == endRow)
					col = appliedEndPos.getCol();
			}
			col = match(mc.startMatchContext, row, col, line);
			if (col >= 0 && col < actionCol)
			{
				actionCol = col;
				actionMatch = mc;
			}
		}
		return actionMatch;
	}

	boolean findEndMatch(LinesMatchContext mc, CharSequence line)
	{
		// Without an end matcher, an action covers a single line, so the end counts as found right
		// away.
		if (mc.endMatchContext == null)
			return true;

		int row = this.linesIterator.workingRow;
		int col = 0;

		// Take first matching
		return match(mc.endMatchContext, row, col, line) != -1;
	}

	/**
	    Converts line to the configured result type.

	    @param line       line to convert
	    @param row        row of line, -1 to use the row of an ILine
	    @return           converted line
	*/
	CharSequence createLine(CharSequence line, int row)
	{
		String source = null;
		if (line instanceof ILine)
		{
			ILine il = (ILine) line;
			source = PrintTools.toString(il.getSource());

			// TODO: why this? Should not be adapted, or the provided row should be checked with il.getRow()
			if (row == -1)
				row = il.getRow();
		}

		if (this.resultType == ResultType.STRING)
		{
			return line.toString();
		}
		else if (this.resultType == ResultType.LINE)
		{
			if (line instanceof ILine)
				return line;
			else
				return new Line(row, line.toString());
		}
		else if (this.resultType == ResultType.TOKEN_LINE)
		{
			if (line instanceof TokenLine)
				return line;
			else
				return new TokenLine(source, row, line.toString());
		}
		else if (this.resultType == ResultType.ILINE)
		{
			if (line instanceof TokenLine)
				return line;
			else
				return new TokenLine(source, row, line.toString());
		}
		else
			throw new AssertionError(this.resultType);
	}

	void handleLine(CharSequence line)
	{
		int row = this.linesIterator.workingRow;
		// Marks first line of window that should be kept
		int firstLineInWindow = -1;

		// The line is staged first and only committed further below if printAll is set or it
		// carries a token; the buffer is trimmed at the end in either case.
		this.lineResult.prepareAdd(line, this.linesIterator.sourceRow);
		for (int i = 0; i < this.matchContexts.size(); i++)
		{
			LinesMatchContext lmc = this.matchContexts.get(i);

			if (lmc.isDead())
				continue;
			// Contexts with an active action are handled by the action path in handleLines and are
			// skipped here.
			if (lmc.isActionActive())
				continue;
			this.dead = false;
			{
				// If inside a match
				int col = 0;
				int colStart = -1;
				int colEnd = -1;
				TextPos startPos = lmc.getActiveStartPos();
				// Nested contexts carry an active start position, and on that row matching must
				// not begin before it.
				if (startPos != null && startPos.getRow() == row)
					colStart = startPos.getCol();
				TextPos endPos = lmc.getActiveEndPos();
				if (endPos != null && endPos.getRow() == row)
					colEnd = endPos.getCol();

				// Start looking after start position on this line
				if (colStart != -1)
					col = colStart;

				// Loop to handle multiple matches on the same line
				boolean loopHasNewLine = true;
				boolean addedMatch = false;
				boolean loopWillContinue;
				do
				{
					loopWillContinue = false;
					int oldCol = col;
					boolean startMatch = false;
					boolean endMatch = false;

					if (lmc.allowStartMatch)
					{
						int col2 = match(lmc.startMatchContext, row, col, line);
						// A nested match does not start at or after its parent's end
						if (col2 != -1 && colEnd != -1 && lmc.startMatchContext.match.getStart() >= colEnd)
							col2 = -1;
						if (col2 != -1)
						{
							col = col2;
							startMatch = true;
							if (lmc.endMatchContext != null)
							{
								// The end result left over from a previous round is cleared, so a
								// later MATCH_END or window never uses a stale row or match.
								lmc.endMatchContext.matchRow = null;
								lmc.endMatchContext.match = null;

								if (!lmc.isApplyAtEnd())
								{
									// We have done a match, then disable future match until end match happens
									assert !lmc.allowEndMatch;
									lmc.allowEndMatch = true;
									lmc.allowStartMatch = false;

									// Activate nested match
									IList<LinesMatch> matches = lmc.getMatch().getNestedMatches();
									// Nested matches become active from the start column of the
									// parent's start match, and only as long as the parent is
									// open.
									int c = lmc.startMatchContext.match.getStart();
									if (matches != null)
									{
										for (LinesMatch m : matches)
										{
											LinesMatchContext mm = new LinesMatchContext(m);
											mm.setActiveStartPos(new TextPos(row, c));
											this.matchContexts.add(mm);
										}
									}
								}
								else
									lmc.allowEndMatch = true;
							}
							else
								endMatch = true;
						}
					}

					// Handle start match (specific)
					if (!lmc.isApplyAtEnd())
					{
						if (startMatch)
						{
							// First line of window
							if (loopHasNewLine)
							{
								int before = getWindowBefore(lmc.match);
								if (before > 0)
								{
									// Here the before window only places a marker over the
									// buffered rows; at row 0 the start is clamped so it does not
									// become negative.
									int start = Math.max(row - before, 0);
									int end = row;
									this.lineResult.addMarkerForWindow(lmc, start, end);
								}
							}

							Type type = lmc.endMatchContext != null ? Type.MATCH_START : Type.MATCH_START_END;
							if (type == Type.MATCH_START_END)
								lmc.addMatch();

							// A NUM_FROM_START match returns column 0, so the loop would not move
							// forward; it is therefore added once, and start matching is switched
							// off instead of looping.
							if (lmc.startMatchContext.type != MatchType.NUM_FROM_START)
							{
								this.lineResult.addMatch(lmc, lmc.startMatchContext.match, type);
								addedMatch = true;
								loopWillContinue = true;
							}
							else
							{
								assert lmc.startMatchContext.type == MatchType.NUM_FROM_START;
								if (type == Type.MATCH_START_END)
								{
									// Handle match of type NUM_FROM_START
									this.lineResult.addMatch(lmc, lmc.startMatchContext.match, type);
									col = lmc.startMatchContext.match.getEnd();
									lmc.allowStartMatch = false;
									addedMatch = true;
								}
							}
						}
					}

					// Treat end match independently
					oldCol = col;
					if (lmc.allowEndMatch)
					{
						int col2 = match(lmc.endMatchContext, row, col, line);
						if (col2 != -1)
						{
							col = col2;
							// In case of matching loop set start to true (simulate end match) else set it false
							setAllowStartMatchAfterEndMatch(lmc);
							endMatch = true;

							// On end match, deactivate nested matches
							IList<LinesMatch> matches = lmc.getMatch().getNestedMatches();
							if (matches != null)
							{
								for (LinesMatch m : matches)
								{
									// This relies on each nested match having a context in the
									// list, found by identity; its end position is taken from the
									// match that closed the parent.
									LinesMatchContext mc = this.matchContexts.getIf(mm -> mm.getMatch() == m);
									LineMatchContext mm =  lmc.endMatchContext != null ? lmc.endMatchContext : lmc.startMatchContext;
									mc.setActiveEndPos(mm.getMatchEndPos());
								}
							}
						}
					}
					if (!lmc.isApplyAtEnd())
					{
						if (endMatch)
						{
							if (lmc.endMatchContext != null)
							{
								// Add a between token for part before match
								int endCol = lmc.endMatchContext.match != null ? lmc.endMatchContext.match.getStart() : col;
								IMatch m = Match.of(line, oldCol, endCol);
								this.lineResult.addMatch(lmc, m, Type.MATCH_BETWEEN);

								// Then match for end
								this.lineResult.addMatch(lmc, lmc.endMatchContext.match, Type.MATCH_END);
								lmc.addMatch();
								loopWillContinue = true;
								addedMatch = true;
							}

							// Activate the line window
							int after = getWindowAfter(lmc.match);
							if (after > 0)
							{
								lmc.allowWindow = true;
								if (lmc.endMatchContext != null)
									lmc.lineWindowEnds = lmc.endMatchContext.matchRow + after + 1;
								else
									lmc.lineWindowEnds = lmc.startMatchContext.matchRow + after + 1;
							}
						}
						else if (lmc.allowEndMatch)
						{
							// While a match spans lines, the rest of the line from the search
							// column is recorded, as a start token on the opening line and as a
							// between token afterwards.
							IMatch m = Match.of(line, col, line.length());
							Type type;
							if (startMatch && !loopWillContinue)
								type = Type.MATCH_START;
							else
								type = Type.MATCH_BETWEEN;
							this.lineResult.addMatch(lmc, m, type);
							addedMatch = true;
						}
					}

					if (loopHasNewLine)
					{
						if (lmc.allowWindow)
						{
							{
								// Do not add a window marker on line with end match
								if (!endMatch)
								{
									if (row < lmc.lineWindowEnds)
									{
										this.lineResult.addMarkerWindowAfter(lmc);

										// Deactivate window on its last line
										if (row == lmc.lineWindowEnds - 1)
											lmc.allowWindow = false;
									}
								}
							}
						}
						loopHasNewLine = false;
					}
				} while (loopWillContinue && col != line.length());

				if (addedMatch)
				{
					if (this.markLineWithoutWindow)
						this.lineResult.addMarkerForLine(lmc);
				}

				// Determine first buffer line that is needed for a future match
				int before = getWindowBefore(lmc.match);
				// This keeps the earliest buffered row that any context may still need for a
				// before window; later rows are kept, and the rest can be dropped.
				firstLineInWindow = min(firstLineInWindow, lmc.getFirstLineToKeep(before));
			}
		}

		// Remove match contexts whose active end position has been reached
		for (int i = 0; i < this.matchContexts.size(); i++)
		{
			LinesMatchContext lmc = this.matchContexts.get(i);
			TextPos pos = lmc.getActiveEndPos();
			// Nested contexts are removed once their parent's end row is reached; the index steps
			// back so that no element is skipped after removal.
			if (pos != null && row >= pos.getRow())
			{
				this.matchContexts.remove(i);
				i--;
			}
		}

		// Now check if changed line should be added
		boolean add = false;
		if (this.printAll)
			add = true;
		else
			add = isSelectedLine(line);
		if (add)
		{
			this.lineResult.commitAddLine(add);
			this.dead = false;
		}

		this.lineResult.updateBuffer(firstLineInWindow, true);
	}

	boolean isSelectedLine(CharSequence line)
	{
		if (line instanceof TokenLine)
		{
			TokenLine tl = (TokenLine) line;
			// When only matched lines are printed, a line is kept if it carries at least one
			// non-null token.
			if (tl.getTokenString().getDistinctTokenSet().stream().anyMatch(t -> t != null))
				return true;
		}
		return false;
	}

	/**
	    Applies matches which can only be evaluated after all lines have been read.
	*/
	void applyEndMatches()
	{
		// If reading stopped because no match was live, no apply-at-end match remains to be
		// resolved.
		if (this.dead)
		{
			// Here there are no more active matches
			return;
		}

		// Get number of rows (start at 0!)
		int numRows = this.linesIterator.workingRow + 1;

		// Collect matches to apply
		IList<LinesMatchContext> lmcs = GapList.create();
		for (LinesMatchContext lmc : this.matchContexts)
		{
			if (!lmc.isApplyAtEnd())
				continue;

			LineMatchContext startMatchContext = lmc.startMatchContext;
			calculateEndMatch(startMatchContext, numRows);
			LineMatchContext endMatchContext = lmc.endMatchContext;
			if (endMatchContext == null)
				endMatchContext = startMatchContext;
			else
			{
				calculateEndMatch(endMatchContext, numRows);
			}

			// Clamps a from-end row that falls before the first line to row 0, but only while the
			// end row is valid; if the end row is negative, the match is dropped.
			if (startMatchContext.matchRow != null && endMatchContext.matchRow != null)
			{
				if (endMatchContext.matchRow >= 0)
				{
					if (startMatchContext.matchRow < 0)
						startMatchContext.matchRow = 0;
				}
				else
					endMatchContext.matchRow = null;
			}
			if (startMatchContext.matchRow != null && endMatchContext.matchRow != null)
			{
				lmcs.add(lmc);
			}
		}

		for (LinesMatchContext lmc : lmcs)
		{
			assert lmc.matches.size() == 0;

			LineMatchContext startMatchContext = lmc.startMatchContext;
			LineMatchContext endMatchContext = lmc.endMatchContext;
			if (endMatchContext == null)
				endMatchContext = startMatchContext;

			// Calculate window lines
			int before = getWindowBefore(lmc.match);
			lmc.lineWindowStarts = Math.max(startMatchContext.matchRow - before, 0);
			int after = getWindowAfter(lmc.match);
			// Here lineWindowEnds is inclusive and capped at the last row, which is why the marker
			// call below passes +1.
			lmc.lineWindowEnds = Math.min(endMatchContext.matchRow + after, numRows - 1);

			// Get original lines
			CharSequence startLine = this.lineResult.getBufferLine(startMatchContext.matchRow);
			CharSequence endLine = this.lineResult.getBufferLine(endMatchContext.matchRow);

			// Handle window
			if (lmc.lineWindowStarts < startMatchContext.matchRow)
				this.lineResult.addMarkerForWindow(lmc, lmc.lineWindowStarts, startMatchContext.matchRow);

			// (1) Text before start match
			if (startMatchContext.match.getStart() > 0)
			{
				Match m = Match.of(startLine, 0, startMatchContext.match.getStart());
				this.lineResult.addApplyLine(lmc, m, Type.LINE_MATCH, startMatchContext.matchRow);
			}
			if (startMatchContext.matchRow.intValue() == endMatchContext.matchRow.intValue())
			{
				// (2) Print matching text
				Match m = Match.of(startLine, startMatchContext.match.getStart(), endMatchContext.match.getEnd());
				this.lineResult.addApplyLine(lmc, m, Type.MATCH_START_END, startMatchContext.matchRow);
			}
			else
			{
				// (2) Print matching line
				Match m;
				m = Match.of(startLine, startMatchContext.match.getStart(), startMatchContext.match.getEnd());
				this.lineResult.addApplyLine(lmc, m, Type.MATCH_START, startMatchContext.matchRow);

				// (2) Print matching text to last column if any
				if (startMatchContext.match.getEnd() < startLine.length())
				{
					m = Match.of(startLine, startMatchContext.match.getEnd(), startLine.length());
					this.lineResult.addApplyLine(lmc, m, Type.MATCH_BETWEEN, startMatchContext.matchRow);
				}

				// (3) Consider full lines in between
				for (int r = startMatchContext.matchRow+1; r < endMatchContext.matchRow; r++)
				{
					CharSequence line = this.lineResult.getBufferLine(r);
					m = Match.of(line, 0, line.length());
					this.lineResult.addApplyLine(lmc, m, Type.MATCH_BETWEEN, r);
				}

				// (4) Text before end match
				if (endMatchContext.match.getStart() > 0)
				{
					m = Match.of(endLine, 0, endMatchContext.match.getStart());
					this.lineResult.addApplyLine(lmc, m, Type.MATCH_BETWEEN, endMatchContext.matchRow);
				}

				// (5) End match
				m = Match.of(endLine, endMatchContext.match.getStart(), endMatchContext.match.getEnd());
				this.lineResult.addApplyLine(lmc, m, Type.MATCH_END, endMatchContext.matchRow);
			}

			// (6) Keep last part
			if (endMatchContext.match.getEnd() < endLine.length())
			{
				// The trailing segment starts after the end match and is recorded on the end row.
				Match m = Match.of(endLine, endMatchContext.match.getEnd(), endLine.length());
				this.lineResult.addApplyLine(lmc, m, Type.LINE_MATCH, endMatchContext.matchRow);
			}

			// Handle window
			if (lmc.lineWindowEnds > endMatchContext.matchRow)
				this.lineResult.addMarkerForWindow(lmc, endMatchContext.matchRow + 1, lmc.lineWindowEnds + 1);
			lmc.addMatch();
		}
	}

	/**
	 	Calculates match row (for a NUM_FROM_END match).

	 	@param lmc   match context for which to calculate match row
	 	@param numRows number of line
	*/
	void calculateEndMatch(LineMatchContext lmc, int numRows)
	{
		// Fix NUM_FROM_END
		if (lmc.type == MatchType.NUM_FROM_END)
		{
			// Adjust last line number as line range starts at 0
			lmc.matchRow = numRows - lmc.lineMatch.matchRow - 1;
			int row = Math.max(lmc.matchRow, 0);
			CharSequence line = this.lineResult.getBufferLine(row);
			// The buffer may no longer hold that row, in which case match stays unset.
			if (line != null)
				lmc.match = Match.of(line, 0, line.length());
		}
	}

	/**
	 	Returns match result for a simple line match context beginning at col
	 	(if "text" is not found, then return -1).
	 	<br>
	 	Fills in lineMatchContext.match and lineMatchContext.matchRow if there is a match.

	 	@param lmc 		line match to match
	 	@param row			current row in the original source
	 	@param col 		start position for matching
	 	@param text 	text to match
	 	@return 		-1 if no match, else end column of match
	*/
	int match(LineMatchContext lmc, int row, int col, CharSequence text)
	{
		if (lmc.type == MatchType.TEXT_FROM_START || lmc.type == MatchType.TEXT_FROM_END)
		{
			IMatch match = lmc.lineMatch.matchText.find(text, col);
			if (match != null)
			{
				lmc.matchRow = row;
				lmc.match = match;
				return lmc.match.getEnd();
			}
		}
		else if (lmc.type == MatchType.NUM_FROM_START)
		{
			// Match if current line corresponds to matchRow
			if (col == 0 && lmc.lineMatch.matchRow == row)
			{
				lmc.matchRow = row;
				lmc.match = Match.of(text, 0, -1);
				return 0;
			}
		}
		else if (lmc.type == MatchType.NUM_FROM_END)
		{
			// Handled by calculateEndMatch after all lines have been read
		}
		else
			throw new AssertionError();
		return -1;
	}

	/**
	 	Returns window before for given match.

	 	@param match match for which to find window.
	 	@return number of window lines before match
	*/
	int getWindowBefore(LinesMatch match)
	{
		if (match.window != null)
			return match.window.before;
		else
			return this.defaultWindow.before;
	}

	int getWindowAfter(LinesMatch match)
	{
		if (match.window != null)
			return match.window.after;
		else
			return this.defaultWindow.after;
	}

	/**
	 	Returns target size for buffer of lines to keep.
	 */
	int calculateWindowTargetSize()
	{
		int targetSize = 0;
		// For each match
		for (LinesMatch match : this.matches)
		{
			// Consider default or specified before window
			targetSize = Math.max(targetSize, getWindowBefore(match));

			// Consider a potential before window for a NUM_FROM_END match
			if (match.startMatch.getTypeFromMatch() == MatchType.NUM_FROM_END)
			{
				int before = getWindowBefore(match);
				// +1 as we keep the line
				targetSize = Math.max(targetSize, match.startMatch.matchRow + 1 + before);
			}
			if (match.endMatch != null && match.endMatch.getTypeFromMatch() == MatchType.NUM_FROM_END)
			{
				// +1 as we keep the line
				targetSize = Math.max(targetSize, match.endMatch.matchRow + 1);
			}
		}
		return targetSize;
	}

	/**
	 	Returns minimum of two values, but take -1 as special value and not as minimum.
	 	<br>
	 	Used to calculate window start.
	 */
	static int min(int n1, int n2)
	{
		if (n1 == -1)
			return n2;
		else if (n2 == -1)
			return n1;
		else
			return Math.min(n1, n2);
	}

	/**
	 	Returns maximum of two values, but take -1 as special value.
	 */
	static int max(int n1, int n2)
	{
		if (n1 == -1)
			return n2;
		else if (n2 == -1)
			return n1;
		else
			return Math.max(n1, n2);
	}

	// Subclasses
	// ----------

	/** Result type of LinesStreamer. */
	public static enum ResultType
	{
		/** Result is String. */
		STRING,
		/** Result is Line. */
		LINE,
		/** Result is TokenLine. */
		TOKEN_LINE,
		/** Result is ILine. */
		ILINE
	}

}
//CHECKSTYLE:ON
