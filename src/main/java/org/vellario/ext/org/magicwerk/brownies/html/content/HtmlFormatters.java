package org.vellario.ext.org.magicwerk.brownies.html.content;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlFlow;

/**
 * Formats the cells of generated HTML tables. Each formatter may fill a cell; a cell no formatter fills gets the
 * text of its value.
 */
public class HtmlFormatters {

	/**
	 * The cell being formatted.
	 */
	public static class Context {
		/** Source of the table, e.g. a tree */
		public Object source;
		/** Row of the cell */
		public int row;
		/** Column of the cell */
		public int col;
		/** Value of the cell */
		public Object val;
		/** Text of the cell */
		public String str;
	}

	/**
	 * Formats a cell.
	 */
	public interface HtmlFormatter {
		/**
		 * Fills the cell element and returns true, or returns false to leave the cell to the next formatter.
		 */
		boolean format(HtmlFlow elem, Context ctx);
	}

	/**
	 * Formatters are tried in insertion order, and the first one that returns true ends the
	 * search.
	 */
	final IList<HtmlFormatter> formatters = GapList.create();

	/**
	 * Adds a formatter, tried after the formatters already added.
	 *
	 * @return this object for chaining
	 */
	public HtmlFormatters add(HtmlFormatter formatter) {
		formatters.add(formatter);
		return this;
	}

	/**
	 * Formats the cell element with the first formatter which fills it, else adds the text of the cell.
	 */
	public void formatElem(HtmlFlow elem, Context ctx) {
		for (HtmlFormatter formatter : formatters) {
			// A formatter that returns false keeps any content it has already added, and the next
			// formatter adds to it.
			if (formatter.format(elem, ctx)) {
				return;
			}
		}
		// Reached when there is no formatter or none returns true.
		elem.addText(ctx.str);
	}
}
