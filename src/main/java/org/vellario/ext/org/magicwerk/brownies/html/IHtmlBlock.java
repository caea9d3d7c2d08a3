package org.vellario.ext.org.magicwerk.brownies.html;

/**
 * An HTML element holding a block of content.
 */
public interface IHtmlBlock extends IHtmlElement {
}
