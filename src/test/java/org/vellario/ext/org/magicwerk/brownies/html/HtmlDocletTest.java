/*
 * Tests HtmlDoclet, which pairs an HTML element with the resources it needs, here head styles, and
 * merges other doclets into itself. Resources are kept once per name, with the first one winning,
 * and getContent wraps the collected head and the element's content in a full HTML document.
 */
package org.vellario.ext.org.magicwerk.brownies.html;

import static org.testng.Assert.assertEquals;

import org.testng.annotations.Test;

public class HtmlDocletTest {

	static HtmlResource resource(String name, String css) {
		HtmlResource res = new HtmlResource(name);
		res.getHead().addStyleCss(css);
		return res;
	}

	@Test
	public void testDoclet() {
		HtmlDoclet doclet = new HtmlDoclet(new HtmlBlock(), resource("a", "p { color: red; }"));
		// The name "a" is already present, so this style is dropped.
		doclet.addResource(resource("a", "ignored"));

		HtmlDocument doc = new HtmlDocument();
		doc.getBody().addElem(new HtmlDiv("text"));
		HtmlDoclet other = new HtmlDoclet(doc, resource("b", "div > p { }"));
		other.addResource(resource("a", "ignored"));
		// The document is reduced to its body, whose content is copied
		doclet.addDoclet(other);
		// A doclet without resources contributes only its content.
		doclet.addDoclet(new HtmlDoclet(new HtmlDiv("more")));

		// "b" comes from the merged doclet, and that doclet's own "a" is dropped.
		assertEquals(doclet.getResources().map(HtmlResource::getName).toString(), "[a, b]");
		// A UTF-8 meta tag comes first, then one style element per resource in resource order.
		String head = "<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></meta>"
				+ "<style>p { color: red; }</style><style>div > p { }</style></head>";
		assertEquals(doclet.getContent().toString(), "<html>" + head + "<body><div>text</div>more</body></html>");
		// Each call gives a new document
		assertEquals(doclet.getContent().toString(), "<html>" + head + "<body><div>text</div>more</body></html>");
	}
}
