/*
 * An HTML element that is typed as a block; the no-argument form wraps a container instead of a
 * named element.
 */
package org.vellario.ext.org.magicwerk.brownies.html;

import org.vellario.ext.org.jdom2.Element;

public class HtmlBlock extends HtmlElement implements IHtmlBlock {

	/**
	 * Constructor.
	 */
	public HtmlBlock() {
		super(new XmlElement.XmlElementContainer());
	}

	/**
	 * Constructor.
	 * 
	 * @param elem element name
	 */
	public HtmlBlock(String elem) {
		super(new Element(elem));
	}
	
	HtmlBlock(Element element) {
		super(element);
	}
}
