package org.vellario.ext.org.magicwerk.brownies.html;

import org.vellario.ext.org.jdom2.Element;

/**
 * A row of an HTML table.
 */
public class HtmlTr extends HtmlElement {

	/**
	 * Creates an empty row.
	 */
	public HtmlTr() {
		super(new Element(HtmlConst.ELEM_TR));
	}

	/**
	 * Adds a data cell.
	 *
	 * @return the new cell
	 */
	public HtmlFlow newTd() {
		// Cells are appended in call order.
		return newElem(new HtmlFlow(HtmlConst.ELEM_TD));
	}

	/**
	 * Adds a data cell with the text.
	 *
	 * @return the new cell
	 */
	public HtmlFlow newTd(String text) {
		// The text is a text node, so it is escaped on output.
		return (HtmlFlow) newTd().addText(text);
	}

	/**
	 * Adds a header cell.
	 *
	 * @return the new cell
	 */
	public HtmlFlow newTh() {
		// A header cell is a flow element too, so it can hold the same content as a data cell.
		return newElem(new HtmlFlow(HtmlConst.ELEM_TH));
	}
}
