/*
 * Tests building HTML element trees with chained adders and their toString output: text is
 * escaped, class lists merge without duplicates, and a block without an element name renders only
 * its children.
 */
package org.vellario.ext.org.magicwerk.brownies.html;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.expectThrows;

import org.testng.annotations.Test;

public class HtmlElementsTest {

	@Test
	public void testBuildHtml() {
		HtmlDl dl = new HtmlDl().addDt("term").addDd("a < b");
		// newDt and newDd append a child and return it to be filled.
		dl.newDt().addText("x");
		HtmlFlow dd = dl.newDd();
		// Adding c1 again keeps it once, giving "c1 c2 c3".
		dd.newSpan("y").setClass("c1", "c2").addClass("c1", "c3");
		assertEquals(dl.toString(), "<dl><dt>term</dt><dd>a &lt; b</dd><dt>x</dt><dd><span class=\"c1 c2 c3\">y</span></dd></dl>");

		HtmlBlock block = new HtmlBlock();
		block.addElem(new HtmlDiv("one"));
		block.addElem(new HtmlBlock(HtmlConst.ELEM_PRE));
		// A block without element stands for its content
		assertEquals(block.toString(), "<div>one</div><pre></pre>");
		HtmlDiv div = new HtmlDiv();
		div.addElem(block);
		div.setAttribute(HtmlConst.ATTR_TITLE, "t");
		assertEquals(div.toString(), "<div title=\"t\"><div>one</div><pre></pre></div>");

		// A single class name must not contain a space.
		expectThrows(IllegalArgumentException.class, () -> div.setClass("a b"));
	}
}
