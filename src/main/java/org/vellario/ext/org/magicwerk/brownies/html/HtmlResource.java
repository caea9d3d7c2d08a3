package org.vellario.ext.org.magicwerk.brownies.html;

import org.vellario.ext.org.magicwerk.brownies.core.ObjectHelper;

/**
 * A resource of HTML content: the elements (scripts, style sheets) it needs in the head of the document. Resources
 * with the same name are equal.
 */
public class HtmlResource {

	final String name;
	/**
	 * The head is filled after construction through getHead and is not part of equality.
	 */
	final HtmlHead head = new HtmlHead();

	/**
	 * Creates a resource with an empty head.
	 */
	public HtmlResource(String name) {
		this.name = name;
	}

	/**
	 * Returns the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the head, to add elements to.
	 */
	public HtmlHead getHead() {
		return head;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hash use only the name. Two resources with the same name but different
		// heads are equal, so HtmlDocument.addResource drops the second.
		return ObjectHelper.implEquals(this, obj, HtmlResource::getName);
	}

	@Override
	public int hashCode() {
		return ObjectHelper.implHashCode(this, HtmlResource::getName);
	}
}
