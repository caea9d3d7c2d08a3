/*
 * Holds the string constants for HTML element names, attribute names and CSS property names used
 * when building documents, plus complete text-align declarations.
 */
package org.vellario.ext.org.magicwerk.brownies.html;

/**
 * Contains HTML/CSS constants.
 * 
 */
public class HtmlConst {
	// Elements
	public static final String ELEM_HTML = "html";
	public static final String ELEM_HEAD = "head";
	public static final String ELEM_BODY = "body";

	public static final String ELEM_META = "meta";
	public static final String ELEM_TITLE = "title";

	/**
	 * http-equiv and content are the attribute pair of a meta element; TEXT_CONTENT_TYPE is the
	 * http-equiv value for declaring the content type.
	 */
	public static final String ATTR_HTTP_EQUIV = "http-equiv";
	public static final String ATTR_CONTENT = "content";

	public static final String TEXT_CONTENT_TYPE = "Content-Type";

	public static final String ELEM_DIV = "div";
	public static final String ELEM_DD = "dd";
	public static final String ELEM_DL = "dl";
	public static final String ELEM_DT = "dt";
	public static final String ELEM_P = "p";
	public static final String ELEM_PRE = "pre";
	public static final String ELEM_SPAN = "span";

	public static final String ELEM_A = "a";

	/**
	 * Unlike ELEM_H1 to ELEM_H3, this holds only the prefix without a level digit.
	 */
	public static final String ELEM_H = "h";
	public static final String ELEM_H1 = "h1";
	public static final String ELEM_H2 = "h2";
	public static final String ELEM_H3 = "h3";

	public static final String ELEM_OL = "ol";
	public static final String ELEM_UL = "ul";
	public static final String ELEM_LI = "li";

	public static final String ELEM_OBJECT = "object";

	public static final String ELEM_HR = "hr";
	public static final String ELEM_IMG = "img";

	public static final String ELEM_TABLE = "table";
	public static final String ELEM_THEAD = "thead";
	public static final String ELEM_TBODY = "tbody";
	public static final String ELEM_TR = "tr";
	public static final String ELEM_TD = "td";
	public static final String ELEM_TH = "th";

	// Attributes
	public static final String ATTR_COLSPAN = "colspan";
	public static final String ATTR_HREF = "href";
	public static final String ATTR_NAME = "name";
	public static final String ATTR_ROWSPAN = "rowspan";
	/**
	 * Holds the same text as CSS_TEXT_ALIGN, although it is listed among the attributes.
	 */
	public static final String ATTR_TEXT_ALIGN = "text-align";
	public static final String ATTR_TARGET = "target";
	public static final String ATTR_CLASS = "class";
	public static final String ATTR_STYLE = "style";
	public static final String ATTR_ID = "id";
	public static final String ATTR_TITLE = "title";
	public static final String ATTR_WIDTH = "width";
	public static final String ATTR_HEIGHT = "height";
	public static final String ATTR_DATA = "data";
	public static final String ATTR_SRC = "src";
	public static final String ATTR_ALT = "alt";

	// CSS
	public static final String CSS_COLOR = "color";
	/**
	 * These property names are the keys that the CssStyle setters store; getAttribute joins each
	 * key to its value with ':' and separates entries with ';'.
	 */
	public static final String CSS_BACKGROUND_COLOR = "background-color";
	public static final String CSS_FONT_FAMILY = "font-family";
	public static final String CSS_FONT_SIZE = "font-size";
	public static final String CSS_TEXT_ALIGN = "text-align";
	public static final String CSS_FONT_WEIGHT = "font-weight";
	public static final String CSS_VERTICAL_ALIGN = "vertical-align";

	// CSS text-align values
	public static final String CSS_TEXT_ALIGN_LEFT = "text-align:left";
	/**
	 * These hold full property:value declarations rather than bare values, and they carry no
	 * trailing semicolon, unlike the "key: value;" form that getStyleAttribute builds.
	 */
	public static final String CSS_TEXT_ALIGN_CENTER = "text-align:center";
	public static final String CSS_TEXT_ALIGN_RIGHT = "text-align:right";
	public static final String CSS_TEXT_ALIGN_JUSTIFY = "text-align:justify";
}
