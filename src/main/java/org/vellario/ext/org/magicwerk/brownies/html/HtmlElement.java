package org.vellario.ext.org.magicwerk.brownies.html;

import java.util.Arrays;

import org.vellario.ext.org.jdom2.Element;

/**
 * An HTML element.
 */
public class HtmlElement extends XmlElement implements IHtmlElement {

	/**
	 * Creates an HTML element holding the JDOM element.
	 */
	public HtmlElement(Element element) {
		super(element);
	}

	/**
	 * Sets the CSS classes.
	 *
	 * @return this object for chaining
	 */
	public HtmlElement setClass(String... classes) {
		// Starts from an empty CssClasses, which replaces any classes set before.
		return setClasses(new CssClasses(), classes);
	}

	/**
	 * Adds the CSS classes not yet present.
	 *
	 * @return this object for chaining
	 */
	public HtmlElement addClass(String... classes) {
		// Starts from the current class attribute, which is null if none is set.
		return setClasses(new CssClasses(element.getAttributeValue(HtmlConst.ATTR_CLASS)), classes);
	}

	HtmlElement setClasses(CssClasses cssClasses, String... classes) {
		cssClasses.getClassList().addAll(Arrays.asList(classes));
		element.setAttribute(cssClasses.getClassAttribute());
		return this;
	}

	/**
	 * Returns the id, null if none is set.
	 */
	public String getId() {
		return element.getAttributeValue(HtmlConst.ATTR_ID);
	}

	/**
	 * Sets the id.
	 *
	 * @return this object for chaining
	 */
	public HtmlElement setId(String id) {
		// JDOM replaces an existing attribute of the same name, so only one id is kept.
		element.setAttribute(HtmlConst.ATTR_ID, id);
		return this;
	}

	/**
	 * Adds the element at the end of the content, the content of a container instead of the container.
	 *
	 * @return this object for chaining
	 */
	public HtmlElement addElem(IHtmlElement elem) {
		Element e = elem.getElement();
		// The children of a container are detached and moved here, which leaves the container
		// empty. Any other element is attached itself, so it must not have a parent yet.
		if (e instanceof XmlElement.XmlElementContainer) {
			element.addContent(e.removeContent());
		} else {
			element.addContent(e);
		}
		return this;
	}

	/**
	 * Adds the element at the end of the content.
	 *
	 * @return the added element
	 */
	public <T extends IHtmlElement> T newElem(T elem) {
		// Returns the same object, so the caller can fill the element after it is attached.
		addElem(elem);
		return elem;
	}
}
