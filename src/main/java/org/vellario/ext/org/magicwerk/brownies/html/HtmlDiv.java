/*
 * A div element holding flow content; the text constructor first creates the empty div, then adds
 * the text.
 */
package org.vellario.ext.org.magicwerk.brownies.html;

import org.vellario.ext.org.jdom2.Element;

public class HtmlDiv extends HtmlFlow {

	public HtmlDiv() {
		super(new Element(HtmlConst.ELEM_DIV));
	}

	public HtmlDiv(String text) {
		this();
		addText(text);
	}

}
