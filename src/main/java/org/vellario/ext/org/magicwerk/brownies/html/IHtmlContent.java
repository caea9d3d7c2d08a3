package org.vellario.ext.org.magicwerk.brownies.html;

/**
 * Something which can be shown as HTML.
 */
public interface IHtmlContent {

	/**
	 * Returns the HTML content.
	 */
	IHtmlElement getContent();
}
