package org.vellario.ext.org.magicwerk.brownies.html;

import org.vellario.ext.org.jdom2.Element;
import org.vellario.ext.org.magicwerk.brownies.jdom.JdomTools;

/**
 * An HTML document: head and body. Doclets are added with their content to the body and their resources to the
 * head.
 */
public class HtmlDocument extends HtmlElement implements IHtmlDoclet {

	final HtmlHead head = new HtmlHead();
	final HtmlFlow body = new HtmlFlow(HtmlConst.ELEM_BODY);
	final HtmlResources resources = new HtmlResources();

	/**
	 * Creates an empty document.
	 */
	public HtmlDocument() {
		super(new Element(HtmlConst.ELEM_HTML));
		// The content type meta is the first child of the head, ahead of any resource elements
		// added later.
		head.getElement().addContent(new Element(HtmlConst.ELEM_META)
				.setAttribute(HtmlConst.ATTR_HTTP_EQUIV, HtmlConst.TEXT_CONTENT_TYPE)
				.setAttribute(HtmlConst.ATTR_CONTENT, "text/html; charset=UTF-8"));
		// addElem appends, so the head has to be added before the body.
		addElem(head);
		addElem(body);
	}

	/**
	 * Returns the body.
	 */
	public HtmlFlow getBody() {
		return body;
	}

	@Override
	public void addResource(HtmlResource resource) {
		// Only a resource whose name is not yet present adds its head elements, so a script shared
		// by several doclets appears once.
		if (resources.addIfAbsent(resource)) {
			JdomTools.copyElementContent(head.getElement(), resource.getHead().getElement());
		}
	}

	/**
	 * Adds the resources of the doclet and a copy of its element to the body, of a container or body its content.
	 */
	@Override
	public void addDoclet(HtmlDoclet doclet) {
		addResources(doclet.getResources());
		Element elem = doclet.getElement().getElement();
		// A container or a body stands for its content, so only its children are copied. This
		// keeps a second body from nesting inside this one.
		if (elem instanceof XmlElement.XmlElementContainer || elem.getName().equals(HtmlConst.ELEM_BODY)) {
			JdomTools.copyElementContent(body.getElement(), elem);
		} else {
			// A JDOM element can have only one parent, so a clone is added and the doclet keeps
			// its own element.
			body.getElement().addContent(elem.clone());
		}
	}
}
