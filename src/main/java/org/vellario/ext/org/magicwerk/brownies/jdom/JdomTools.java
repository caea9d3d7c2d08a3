package org.vellario.ext.org.magicwerk.brownies.jdom;

import org.vellario.ext.org.jdom2.Content;
import org.vellario.ext.org.jdom2.Element;

/**
 * Tool methods for JDOM.
 */
public class JdomTools {

	/**
	 * Adds copies of the content of the source element at the end of the destination element.
	 */
	public static void copyElementContent(Element dst, Element src) {
		for (Content content : src.getContent()) {
			// Each node is cloned because JDOM content has only one parent. The source element
			// stays unchanged.
			dst.addContent(content.clone());
		}
	}
}
