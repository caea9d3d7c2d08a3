package org.vellario.ext.org.magicwerk.brownies.html;

import java.util.function.Function;

import org.vellario.ext.org.jdom2.Attribute;
import org.vellario.ext.org.magicwerk.brownies.collections.Key1List;
import org.vellario.ext.org.magicwerk.brownies.core.strings.StringPrinter;

/**
 * Allows to define and generate "style" attribute.
 */
public class CssStyle {
	
	/**
	 * One CSS property name with its value.
	 */
	static class CssAttr {
		public CssAttr(String key, String value) {
			this.key = key;
			this.value = value;
		}
		
		public String getKey() {
			return key;
		}
		
		public String getValue() {
			return value;
		}
		
		String key;
		String value;
	}

	static Function<CssAttr,String> CssAttrMapKey = new Function<CssAttr, String>() {
		@Override
		public String apply(CssAttr attr) {
			return attr.getKey();
		}
	};
	
	/**
	 * The property name is the primary key of this list, and attributes are printed in insertion
	 * order.
	 */
	Key1List<CssAttr, String> attrs = new Key1List. Builder<CssAttr, String> ().
			withPrimaryKey1Map(CssAttrMapKey).
			build();

	/**
	 * Constructor.
	 */
	public CssStyle() {
	}

	/**
	 * Set font weight.
	 * 
	 * @return this object for chaining
	 */
	public CssStyle setFontWeightBold() {
		attrs.add(new CssAttr(HtmlConst.CSS_FONT_WEIGHT, "bold"));
		return this;
	}

	/**
	 * Set font color.
	 * 
	 * @param color color
	 * @return this object for chaining
	 */
	public CssStyle setColor(String color) {
		attrs.add(new CssAttr(HtmlConst.CSS_COLOR, color));
		return this;
	}

	/**
	 * Set background color.
	 * 
	 * @param color color
	 * @return this object for chaining
	 */
	public CssStyle setBackgroundColor(String color) {
		attrs.add(new CssAttr(HtmlConst.CSS_BACKGROUND_COLOR, color));
		return this;
	}

	/**
	 * Set text alignment.
	 * 
	 * @param align alignment
	 * @return this object for chaining
	 */
	public CssStyle setTextAlign(String align) {
		attrs.add(new CssAttr(HtmlConst.CSS_TEXT_ALIGN, align));
		return this;
	}

	/**
	 * Sets attribute.
	 * 
	 * @param attr attribute
	 * @param value value
	 * @return this object for chaining
	 */
	public CssStyle set(String attr, String value) {
		// Neither the name nor the value is checked or escaped.
		attrs.add(new CssAttr(attr, value));
		return this;
	}

	public Attribute getAttribute() {
		// Name and value are joined with ':' and pairs with ';'. This differs from
		// getStyleAttribute, which puts a space after the colon.
		StringPrinter adder = new StringPrinter().setElemMarker(";").setPartMarker(":");
		attrs.forEach(cssAttr -> adder.addPartsIf(cssAttr.getKey(), cssAttr.getValue()));
		String style = adder.toString();
		return new Attribute(HtmlConst.ATTR_STYLE, style);
	}

	/**
	 * ("color", "red") gives "color: red;". Key and value are not escaped.
	 */
	public static String getStyleAttribute(String key, String value) {
		return key + ": " + value + ";";
	}
}
