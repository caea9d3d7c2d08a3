package org.vellario.ext.org.magicwerk.brownies.html;

import org.vellario.ext.org.magicwerk.brownies.jdom.JdomTools;

/**
 * Provides a way to associate resources with HTML elements of a HTML document.
 * 
 */
public class HtmlDoclet implements IHtmlDoclet, IHtmlContent {

	HtmlResources resources = new HtmlResources();
	IHtmlElement element;

	/**
	 * Constructor.
	 */
	public HtmlDoclet() {
	}

	/**
	 * Each call builds a new document around this doclet, so nothing is cached between calls.
	 */
	@Override
	public IHtmlElement getContent() {
		HtmlDocument doc = new HtmlDocument();
		doc.addDoclet(this);
		return doc;
	}

	/**
	 * Constructor.
	 * 
	 * @param element HTML element
	 */
	public HtmlDoclet(IHtmlElement element) {
		doSetElement(element);
	}

	/**
	 * Constructor.
	 * 
	 * @param element HTML element
	 * @param resource resource
	 */
	public HtmlDoclet(IHtmlElement element, HtmlResource resource) {
		doSetElement(element);
		addResource(resource);
	}

	/**
	 * Constructor.
	 * 
	 * @param element HTML element
	 * @param resources resources
	 */
	public HtmlDoclet(IHtmlElement element, HtmlResources resources) {
		doSetElement(element);
		setResources(resources);
	}

	/**
	 * A whole document is reduced to its body, so addDoclet copies body content and not a nested
	 * html element.
	 */
	void doSetElement(IHtmlElement element) {
		if (element instanceof HtmlDocument) {
			// NOTE: Extract body instead of whole document!
			HtmlDocument doc = (HtmlDocument) element;
			this.element = doc.getBody();
		} else {
			this.element = element;
		}
	}

	public IHtmlElement getElement() {
		return this.element;
	}

	/**
	 * Set HTML element.
	 * 
	 * @param element HTML element
	 */
	public void setElement(IHtmlElement element) {
		doSetElement(element);
	}

	public HtmlResources getResources() {
		return resources;
	}

	/**
	 * The given object is kept, not copied, so later addResource calls change it too.
	 */
	public void setResources(HtmlResources resources) {
		this.resources = resources;
	}

	@Override
	public void addResource(HtmlResource resource) {
		// A resource already present is not added again.
		resources.addIfAbsent(resource);
	}

	@Override
	public void addDoclet(HtmlDoclet doc) {
		this.addResources(doc.getResources());
		JdomTools.copyElementContent(this.element.getElement(), doc.getElement().getElement());
	}
}
