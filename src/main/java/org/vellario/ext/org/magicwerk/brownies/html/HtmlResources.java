package org.vellario.ext.org.magicwerk.brownies.html;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;

/**
 * A list of HTML resources.
 */
public class HtmlResources extends GapList<HtmlResource> {
}
