package org.vellario.ext.org.magicwerk.brownies.html;

import org.vellario.ext.org.jdom2.Element;

/**
 * An HTML element, held as JDOM element.
 */
public interface IHtmlElement {

	/**
	 * Returns the JDOM element.
	 */
	Element getElement();
}
