package org.vellario.ext.org.magicwerk.brownies.html;

/**
 * Takes HTML content together with the resources (scripts, style sheets) it needs.
 */
public interface IHtmlDoclet {

	/**
	 * Adds the resource if it is not yet present.
	 */
	void addResource(HtmlResource resource);

	/**
	 * Adds each of the resources which is not yet present.
	 */
	default void addResources(HtmlResources resources) {
		// Resources are added in list order, and each goes through addResource, so the
		// implementation's duplicate check applies to every one.
		resources.forEach(this::addResource);
	}

	/**
	 * Adds the content and the resources of the doclet.
	 */
	void addDoclet(HtmlDoclet doclet);
}
