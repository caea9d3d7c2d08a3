package org.vellario.ext.org.magicwerk.brownies.html;

import org.vellario.ext.org.jdom2.Element;

/**
 * An HTML element holding inline content: text and inline elements (e.g. span or dt).
 */
public class HtmlInline extends HtmlElement {

	/**
	 * Creates an element with the name.
	 */
	public HtmlInline(String name) {
		// Any valid element name is accepted; it is not checked to be an inline element.
		super(new Element(name));
	}
}
