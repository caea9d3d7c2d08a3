package org.vellario.ext.org.magicwerk.brownies.html;

import org.vellario.ext.org.jdom2.Element;

/**
 * The head of an HTML document or resource: style sheets and scripts.
 */
public class HtmlHead extends HtmlElement {

	/**
	 * Creates an empty head.
	 */
	public HtmlHead() {
		super(new Element(HtmlConst.ELEM_HEAD));
	}

	/**
	 * Adds a style element with the CSS.
	 *
	 * @return this object for chaining
	 */
	public HtmlHead addStyleCss(String css) {
		// XmlElement writes the text of a style element unescaped, so CSS that contains a closing
		// style tag needs HtmlTools.normalizeJs first.
		element.addContent(new Element("style").setText(css));
		return this;
	}

	/**
	 * Adds a script element with the JavaScript.
	 *
	 * @return this object for chaining
	 */
	public HtmlHead addScriptJs(String js) {
		// The text is written unescaped, as for style.
		element.addContent(new Element("script").setText(js));
		return this;
	}
}
