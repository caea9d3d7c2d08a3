package org.vellario.ext.org.magicwerk.brownies.html;

import org.vellario.ext.org.jdom2.Element;

/**
 * An HTML element holding flow content: text, inline and block elements (e.g. div, td or dd).
 */
public class HtmlFlow extends HtmlElement {

	/**
	 * Creates an element with the name.
	 */
	public HtmlFlow(String name) {
		super(new Element(name));
	}

	/**
	 * Creates an element holding the JDOM element.
	 */
	public HtmlFlow(Element element) {
		super(element);
	}

	/**
	 * Adds a span with the text.
	 *
	 * @return the new span
	 */
	public HtmlInline newSpan(String text) {
		// The span is attached before its text is added. The cast holds because addText returns
		// the object it is called on.
		return (HtmlInline) newElem(new HtmlInline(HtmlConst.ELEM_SPAN)).addText(text);
	}
}
