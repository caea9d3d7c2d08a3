/*
 * Renders lines of text as an HTML table, one row per line holding a line number and the text,
 * with marked text regions highlighted. TokenTextCreator builds TokenLine lists from text and
 * marks ranges or whole lines by setting token 0, or null to unmark. format then decides which
 * rows are in focus, meaning a line with a non-null token or one within focusWindow lines of it.
 * Every other row gets the "hide" class. Each matching region becomes a span of class
 * "sel<index>", with the index taken from the shared indexer. The bundled CSS and jQuery script
 * style the table and hide or show the unfocused rows.
 */
package org.vellario.ext.org.magicwerk.brownies.html.content;

import java.util.Map;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.collections.primitive.BooleanGapList;
import org.vellario.ext.org.magicwerk.brownies.collections.primitive.IBooleanList;
import org.vellario.ext.org.magicwerk.brownies.core.CollectionTools;
import org.vellario.ext.org.magicwerk.brownies.core.TypeTools;
import org.vellario.ext.org.magicwerk.brownies.core.strings.TokenLine;
import org.vellario.ext.org.magicwerk.brownies.core.strings.TokenString;
import org.vellario.ext.org.magicwerk.brownies.core.strings.lines.MatchToken;
import org.vellario.ext.org.magicwerk.brownies.core.strings.text.TextRange;
import org.vellario.ext.org.magicwerk.brownies.core.strings.text.TextTools;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlDoclet;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlFlow;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlResource;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlResources;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlTable;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlTools;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlTr;

public class HtmlTokenLineFormatter {

	
	// ------------------------------------------------------------------------
	// Resources
	// ------------------------------------------------------------------------
	
	public static final String CSS_CLASS_LINES = "lines";
	public static final String CSS_CLASS_LINE = "line";
	public static final String CSS_CLASS_LINE_HIDE = "hide";
	public static final String CSS_CLASS_LINE_NUM = "n";
	public static final String CSS_CLASS_LINE_TEXT = "t";
	
	/**
	 * Selectors are built from the CSS_CLASS_* constants, so those constants and this text must
	 * change together. Colors exist only for sel0 to sel9, so a match index of 10 or more gets a
	 * class that has no style.
	 */
	static final String CSS =
			"/* Table containing lines, each line is a <tr> element, consisting of two <td> elements for line number and text */\n" + 
					"table.lines { margin: 4px; border: 0px; border-collapse: collapse; } \n" + 
					"table.lines td { border: 0px; } \n" + 
					"/* Line number */\n" + 
					"table.lines tr.line td.n { vertical-align: top; text-align: right; background-color: #d9d9d9; font-family: monospace; user-select: none; } /* light grey 1 */\n" + 
					"/* Line text, wrapped */\n" + 
					"table.lines tr.line td.t { padding: 2px 4px; border: 0px; vertical-align: top; background-color: #f3f3f3; font-family: monospace; white-space:pre-wrap; tab-size:4; } /* #light grey 3 */\n" + 
					"/* Line text, not wrapped */\n" + 
					"table.lines.nowrap tr.line td.t { padding: 2px 4px; border: 0px; vertical-align: top; background-color: #f3f3f3; font-family: monospace; white-space:pre; tab-size:4; } /* #light grey 3 */\n" + 
					"\n" + 
					"/* Selection: Background of selected text */\n" + 
					"table.lines tr.line td.t span.sel9 { background-color: #cc4125; } /* light red berry 1 */\n" + 
					"table.lines tr.line td.t span.sel0 { background-color: #e06666; } /* light red 1 */\n" + 
					"table.lines tr.line td.t span.sel8 { background-color: #f6b26b; } /* light orange 1 */\n" + 
					"table.lines tr.line td.t span.sel1 { background-color: #ffd966; } /* light yellow 1 */\n" + 
					"table.lines tr.line td.t span.sel7 { background-color: #93c47d; } /* light green 1 */\n" + 
					"table.lines tr.line td.t span.sel2 { background-color: #76a5af; } /* light cyan 1 */\n" + 
					"table.lines tr.line td.t span.sel6 { background-color: #6d9eeb; } /* light cornflower blue 1 */\n" + 
					"table.lines tr.line td.t span.sel3 { background-color: #6fa8dc; } /* light blue 1 */\n" + 
					"table.lines tr.line td.t span.sel5 { background-color: #8e7cc3; } /* light purple 1 */\n" + 
					"table.lines tr.line td.t span.sel4 { background-color: #c27ba0; } /* light magenta 1 */\n" + 
					"\n" + 
					"/* Selection: Background of line with selected text */\n" + 
					"table.lines tr.line.sel9 td.t { background-color: #dd7e6b; } /* light red berry 2 */\n" + 
					"table.lines tr.line.sel0 td.t { background-color: #ea9999; } /* light red 2 */\n" + 
					"table.lines tr.line.sel8 td.t { background-color: #f9cb9c; } /* light orange 2 */\n" + 
					"table.lines tr.line.sel1 td.t { background-color: #ffe599; } /* light yellow 2 */\n" + 
					"table.lines tr.line.sel7 td.t { background-color: #b6d7a8; } /* light green 2 */\n" + 
					"table.lines tr.line.sel2 td.t { background-color: #a2c4c9; } /* light cyan 2 */\n" + 
					"table.lines tr.line.sel6 td.t { background-color: #a4c2f4; } /* light cornflower blue 2 */\n" + 
					"table.lines tr.line.sel3 td.t { background-color: #9fc5e8; } /* light blue 2 */\n" + 
					"table.lines tr.line.sel5 td.t { background-color: #b4a7d6; } /* light purple 2 */\n" + 
					"table.lines tr.line.sel4 td.t { background-color: #d5a6bd; } /* light magenta 2 */\n";
					
	/**
	 * On load, hides "hide" rows only inside tables that also carry "hide", which is what
	 * focusOnStart sets. Double-clicking any line then toggles every "hide" element in its table.
	 */
	static final String JS = 
			"$(document).ready(function() { \n" + 
					"\t$('.lines.hide .hide').hide(); \n" +
					"\t\n" + 
					"\t$('.line').dblclick(function() { \n" + 
					"   var lines = $(this).closest('.lines'); \n" +
					"\t  $(lines).find('.hide').toggle(); \n" + 
					"\t}); \n" + 
					"}); \n";
	
	/**
	 * The jQuery resource is included because the script calls $.
	 */
	public static HtmlResources getHtmlResources() {
		HtmlResource res = new HtmlResource("TokenLineFormatter");
		res.getHead().addStyleCss(CSS);
		res.getHead().addScriptJs(JS);

		HtmlResources rs = new HtmlResources();
		rs.add(HtmlJs.getJqueryResource());
		rs.add(res);
		return rs;
	}
	
	
	// ------------------------------------------------------------------------
	// TokenTextCreator
	// ------------------------------------------------------------------------
	
	public static class TokenTextCreator {
	
		/**
		 * Stored into every TokenLine created. row is the zero-based number given to the first
		 * line, since the formatter displays getRow() + 1.
		 */
		Object source;
		int row;
		/**
		 * Replaced by each createText call. The mark methods index this list by position, not by a
		 * TokenLine's row, so with a nonzero row they still expect 0 for the first line.
		 */
		IList<TokenLine> tokenLines;
		
		public TokenTextCreator setSource(Object source) {
			this.source = source;
			return this;
		}
		public TokenTextCreator setRow(int row) {
			this.row = row;
			return this;
		}
		public TokenTextCreator setTokenLines(IList<TokenLine> tokenLines) {
			this.tokenLines = tokenLines;
			return this;
		}
		
		public IList<TokenLine> getTokenLines() {
			return tokenLines;
		}
		
		/**
		 * Numbers the lines consecutively from row, so with row 5 and three strings the rows are
		 * 5, 6 and 7.
		 */
		public IList<TokenLine> createText(IList<String> lines) {
			tokenLines = GapList.create();
			
			int r = row;
			for (String line : lines) {
				tokenLines.add(createTokenLine(source, r, line));
				r++;
			}
			return tokenLines;
		}
		
		public IList<TokenLine> createText(String str) {
			tokenLines = GapList.create();
			
			int r = row;
			// End-of-line characters are excluded, so the token strings hold only the visible
			// text.
			for (String line : new TextTools.LineIterator(str).setIncludeEol(false)) {
				tokenLines.add(createTokenLine(source, r, line));
				r++;
			}
			return tokenLines;
		}
		
		public void markRange(TextRange range, boolean mark) {
			markRange(range, getMark(mark));
		}

		/**
		 * Rows and columns in the range are positions in tokenLines. A range over several rows
		 * marks the first row from its start column to the line end, marks the middle rows whole,
		 * and marks the last row from column 0 to its end column. For example, (1,3) to (3,2)
		 * marks row 1 from column 3, all of row 2, and row 3 up to column 2.
		 */
		public void markRange(TextRange range, Integer mark) {
			int startRow = range.getStart().getRow();
			int endRow = range.getEnd().getRow();
			if (startRow == endRow) {
				setToken(startRow, range.getStart().getCol(), range.getEnd().getCol(), mark);
			}
			else {
				TokenString<Integer> ts = getTokenString(startRow);
				ts.setToken(range.getStart().getCol(), ts.length(), mark);
				for (int r = startRow + 1; r < endRow; r++) {
					markLine(r, mark);
				}
				ts = getTokenString(endRow);
				ts.setToken(0, range.getEnd().getCol(), mark);
			}
		}
		
		public void markLine(int row, boolean mark) {
			markLine(row, getMark(mark));
		}
		
		/**
		 * The formatter treats any non-null token as a match, so unmarking sets null.
		 */
		Integer getMark(boolean mark) {
			return mark ? 0 : null;
		}
		
		void markLine(int row, Integer mark) {
			setToken(row, mark);
		}
		
		/**
		 * Sets the given token over the whole line.
		 */
		void setToken(int row, Integer token) {
			TokenString<Integer> ts = tokenLines.get(row).getTokenString();
			ts.setToken(0, ts.length(), token);
		}
		
		TokenString<Integer> getTokenString(int row) {
			return tokenLines.get(row).getTokenString();
		}
		
		void setToken(int row, int startCol, int endCol, Integer token) {
			TokenString<Integer> ts = getTokenString(row);
			ts.setToken(startCol, endCol, token);
		}
		
		TokenLine createTokenLine(Object source, int row, String line) {
			TokenString<Integer> ts = createTokenString(line);
			return new TokenLine(source, row, ts);
		}
		
		// Hook for subclasses
		TokenString<Integer> createTokenString(String line) {
			return new TokenString<Integer>(line);
		}
	}
	
		
	// ------------------------------------------------------------------------
	// Formatter
	// ------------------------------------------------------------------------

	// Determine focus state
	boolean focusEnabled = true;
	/**
	 * Decides only whether the table carries "hide". Rows outside the focus get the "hide" class
	 * either way, and the script hides them at load only when this is true.
	 */
	boolean focusOnStart = true;
	int focusWindow = 1;  // lines before/after each match to also display
	
	/**
	 * Maps each distinct token to a match index, which chooses the "sel" class. It is created in
	 * format only when absent and then kept, so later format calls reuse its indices.
	 */
	CollectionTools.Indexer<Object> indexer;

	public HtmlTokenLineFormatter setFocusEnabled(boolean focusEnabled) {
		this.focusEnabled = focusEnabled;
		return this;
	}
	public HtmlTokenLineFormatter setFocusOnStart(boolean focusOnStart) {
		this.focusOnStart = focusOnStart;
		return this;
	}
	public HtmlTokenLineFormatter setFocusWindow(int focusWindow) {
		this.focusWindow = focusWindow;
		return this;
	}
	public HtmlTokenLineFormatter setIndexer(CollectionTools.Indexer<?> indexer) {
		this.indexer = (CollectionTools.Indexer<Object>)indexer;
		return this;
	}
	
	public HtmlTokenLineFormatter() {
	}
	
	/**
	 * Focus needs a full pass before any row is emitted, because a match also marks the rows
	 * before it. For example, with 5 lines, a match at index 2 and a window of 1, rows 1 to 3 are
	 * shown and rows 0 and 4 get "hide".
	 */
	public HtmlDoclet format(IList<TokenLine> lines) {
		if (indexer == null) {
			indexer = new CollectionTools.UniqueIndexer<Object>();
		}
		
		// Determine focus
		int size = lines.size();
		IBooleanList focuses = null;
		if (focusEnabled) {
			focuses = new BooleanGapList(size);
			// Fills the list with size false entries, so setFocus can set any index without
			// growing it.
			focuses.initMult(size, false);
			for (int i = 0; i < lines.size(); i++) {
				TokenString<Object> ts = lines.get(i).getTokenString();
				if (ts.hasNonNullToken()) {
					setFocus(focuses, i);
				}
			}
		}
		
		HtmlTable tab = new HtmlTable();
		if (focusEnabled && focusOnStart) {
			tab.setClass(CSS_CLASS_LINES, CSS_CLASS_LINE_HIDE);
		}
		else {
			tab.setClass(CSS_CLASS_LINES);
		}
		for (int i = 0; i < size; i++) {
			// With focus disabled, focuses stays null, every row counts as focused and no row gets
			// "hide".
			boolean focus = focusEnabled ? focuses.get(i) : true;
			HtmlTr tr = createLineHtml(lines.get(i), focus);
			tab.addElem(tr);
		}
		return new HtmlDoclet(tab, getHtmlResources());
	}
	
	/**
	 * Marks the row and up to focusWindow neighbors on each side, clipped to the list. For
	 * example, row 0 with a window of 1 sets rows 0 and 1.
	 */
	void setFocus(IBooleanList focuses, int row) {
		focuses.set(row, true);
		for (int i = 1; i <= focusWindow; i++) {
			int r = row - i;
			if (r >= 0) {
				focuses.set(r, true);
			}
			r = row + i;
			if (r < focuses.size()) {
				focuses.set(r, true);
			}
		}
	}

	/**
	 * The text is split into regions with equal tokens, and each region is sanitized before it is
	 * added. Regions of type LINE_MATCH become colored spans, while LINE_WINDOW and null regions
	 * stay plain text. Integer.MAX_VALUE marks that no match was seen. Otherwise the row takes the
	 * class of the lowest match index, so with spans sel3 and sel1 the row is colored sel1.
	 */
	HtmlTr createLineHtml(TokenLine tl, boolean focus) {
		HtmlTr tr = new HtmlTr();
		if (focus) {
			tr.setClass(CSS_CLASS_LINE);
		}
		else {
			tr.setClass(CSS_CLASS_LINE, CSS_CLASS_LINE_HIDE);
		}
		
		// Line number
		int num = tl.getRow() + 1;
		tr.newTd(TypeTools.format(num)).setClass(CSS_CLASS_LINE_NUM);

		// Line text
		HtmlFlow td = (HtmlFlow)tr.newTd().setClass(CSS_CLASS_LINE_TEXT);
		TokenString<Object> ts = tl.getTokenString();
		int n = ts.getNumRegions();
		int bestMatchIndex = Integer.MAX_VALUE;
		
		for (int i = 0; i < n; i++) {
			String s = ts.getRegionString(i);
			s = HtmlTools.sanitizeText(s);
			Object t = ts.getRegionToken(i);
			MatchToken.Type type = getMatchType(t, i);
			if (type == MatchToken.Type.LINE_MATCH) {
				int matchIndex = getMatchIndex(t);
				bestMatchIndex = Math.min(bestMatchIndex, matchIndex);
				td.newSpan(s).setClass(getClassName(matchIndex));
			}
			else {
				td.addText(s);
			}
		}
		if (bestMatchIndex != Integer.MAX_VALUE) {
			tr.addClass(getClassName(bestMatchIndex));
		}
		return tr;
	}

	/**
	 * A map of MatchToken values counts as a match when any entry's type is a match. It yields
	 * LINE_WINDOW when it has entries but none is a match. Any other non-null token is a match.
	 */
	MatchToken.Type getMatchType(Object token, int index) {
		if (isMatchTokenMap(token)) {
			MatchToken.Type type = null;
			Map<Object, MatchToken> tokens = (Map<Object, MatchToken>)token;
			if (tokens != null) {
				for (MatchToken mt : tokens.values()) {
					if (mt.getType().isMatch()) {
						return MatchToken.Type.LINE_MATCH;
					}
					type = MatchToken.Type.LINE_WINDOW;
				}
			}
			return type;
		}
		else {
			return (token != null ? MatchToken.Type.LINE_MATCH : null);
		}
	}
	
	/**
	 * Only the first value is checked, so a map counts as a MatchToken map when its first value is
	 * a MatchToken.
	 */
	boolean isMatchTokenMap(Object token) {
		if (token instanceof Map<?,?>) {
			Map<?, ?> map = (Map<?,?>)token;
			return (CollectionTools.getFirstValue(map) instanceof MatchToken);
		}
		else {
			return false;
		}
	}
	
	String getClassName(int index) {
		return "sel" + index;
	}

	boolean isMatch(Object elem) {
		return elem != null;
	}
	
	/**
	 * The token itself, or for a MatchToken map the whole map, is the key, so equal keys share a
	 * color class.
	 */
	int getMatchIndex(Object elem) {
		return indexer.get(elem);
	}
}
