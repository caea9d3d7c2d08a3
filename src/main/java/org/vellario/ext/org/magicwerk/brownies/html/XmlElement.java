package org.vellario.ext.org.magicwerk.brownies.html;

import java.io.IOException;
import java.io.Writer;

import org.vellario.ext.org.jdom2.Element;
import org.vellario.ext.org.jdom2.Text;
import org.vellario.ext.org.jdom2.output.Format;
import org.vellario.ext.org.jdom2.output.XMLOutputter;
import org.vellario.ext.org.jdom2.output.support.AbstractXMLOutputProcessor;
import org.vellario.ext.org.jdom2.output.support.FormatStack;

/**
 * An XML element, held as JDOM element. Its text is the element written as HTML: empty elements get an end tag, the
 * text of script and style elements is written as it is.
 */
public class XmlElement {

	/**
	 * An element which only holds content: it stands for its content when written or added to another element.
	 */
	public static class XmlElementContainer extends Element {
		/**
		 * Creates an empty container.
		 */
		public XmlElementContainer() {
			// The name is not written when toString or addElem treat the element as a container.
			super("container");
		}
	}

	/**
	 * Raw format keeps whitespace as given. Expanding empty elements writes an empty script as
	 * <script></script>, because HTML reads <script/> as an open start tag.
	 */
	static final XMLOutputter OUTPUTTER = new XMLOutputter(Format.getRawFormat().setExpandEmptyElements(true),
			new AbstractXMLOutputProcessor() {
				@Override
				protected void printText(Writer out, FormatStack fstack, Text text) throws IOException {
					Element parent = text.getParentElement();
					// Script and style text is written unescaped, so for example "&&" in
					// JavaScript does not become "&amp;&amp;". Such text must not contain a
					// closing tag; see HtmlTools.normalizeJs.
					if (parent != null && (parent.getName().equals("script") || parent.getName().equals("style"))) {
						textRaw(out, text.getText());
					} else {
						super.printText(out, fstack, text);
					}
				}
			});

	final Element element;

	/**
	 * Creates an element holding the JDOM element.
	 */
	public XmlElement(Element element) {
		this.element = element;
	}

	/**
	 * Returns the JDOM element.
	 */
	public Element getElement() {
		return element;
	}

	/**
	 * Sets the attribute.
	 *
	 * @return this object for chaining
	 */
	public XmlElement setAttribute(String name, String value) {
		element.setAttribute(name, value);
		return this;
	}

	/**
	 * Adds the text at the end of the content.
	 *
	 * @return this object for chaining
	 */
	public XmlElement addText(String text) {
		element.addContent(text);
		return this;
	}

	@Override
	public String toString() {
		// A container is written as its content only, without tags of its own.
		if (element instanceof XmlElementContainer) {
			return OUTPUTTER.outputString(element.getContent());
		}
		return OUTPUTTER.outputString(element);
	}
}
