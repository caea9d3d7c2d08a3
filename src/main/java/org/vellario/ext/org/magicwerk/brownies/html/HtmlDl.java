/*
 * Builds a definition list. newDt and newDd create a dt or dd child through newElem and return
 * that child for further filling, while the addDt and addDd forms discard the child and return the
 * list for chaining. Terms are inline content and descriptions are flow content.
 */
package org.vellario.ext.org.magicwerk.brownies.html;

import org.vellario.ext.org.jdom2.Element;

public class HtmlDl extends HtmlElement {

	public HtmlDl() {
		super(new Element(HtmlConst.ELEM_DL));
	}

	public HtmlInline newDt() {
		return this.newElem(new HtmlInline(HtmlConst.ELEM_DT));
	}

	public HtmlDl addDt() {
		newDt();
		return this;
	}

	public HtmlInline newDt(String text) {
		return (HtmlInline) newElem(new HtmlInline(HtmlConst.ELEM_DT)).addText(text);
	}

	public HtmlDl addDt(String text) {
		newDt(text);
		return this;
	}

	public HtmlFlow newDd() {
		return newElem(new HtmlFlow(HtmlConst.ELEM_DD));
	}

	public HtmlDl addDd() {
		newDd();
		return this;
	}

	public HtmlFlow newDd(String text) {
		return (HtmlFlow) newElem(new HtmlFlow(HtmlConst.ELEM_DD)).addText(text);
	}

	public HtmlDl addDd(String text) {
		newDd(text);
		return this;
	}

}
