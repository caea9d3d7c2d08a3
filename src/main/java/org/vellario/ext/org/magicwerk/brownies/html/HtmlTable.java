package org.vellario.ext.org.magicwerk.brownies.html;

import org.vellario.ext.org.jdom2.Element;

/**
 * An HTML table.
 */
public class HtmlTable extends HtmlElement {

	/**
	 * Creates an empty table.
	 */
	public HtmlTable() {
		super(new Element(HtmlConst.ELEM_TABLE));
	}

	/**
	 * Adds a row.
	 *
	 * @return the new row
	 */
	public HtmlTr newTr() {
		// The row is appended after any existing rows.
		return newElem(new HtmlTr());
	}
}
