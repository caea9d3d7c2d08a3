/*
 * Tests the CSS helpers: a class list that drops duplicates and compares without regard to order,
 * a color type with named colors, hex output, gradients, lightness changes and ordering, and
 * building style attributes and converting AWT colors to and from hex.
 */
package org.vellario.ext.org.magicwerk.brownies.html;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotEquals;
import static org.testng.Assert.expectThrows;

import java.awt.Color;

import org.testng.annotations.Test;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;

public class CssTest {

	@Test
	public void testCssClasses() {
		// Duplicates and extra spaces are dropped, and the first occurrence fixes the order.
		CssClasses classes = new CssClasses("b  a b c");
		assertEquals(classes.getClassList(), GapList.create("b", "a", "c"));
		assertEquals(classes.getClassString(), "b a c");
		assertEquals(classes.getClassAttribute().getValue(), "b a c");
		// Equality ignores order, but not missing classes.
		assertEquals(classes, new CssClasses("c b a"));
		assertNotEquals(classes, new CssClasses("c b"));
		// The returned list rejects an entry containing a space.
		expectThrows(IllegalArgumentException.class, () -> classes.getClassList().add("d e"));
	}

	@Test
	public void testCssColor() {
		// Name lookup is case-insensitive here ("Orange"), and unknown names throw.
		assertEquals(CssColor.getColor("Orange").toHexRgb(), "#ffa500");
		expectThrows(IllegalArgumentException.class, () -> CssColor.getColor("pink"));
		CssColor c = new CssColor(0x0a0b0c);
		// toString appends the alpha byte (ff for opaque), while toRgb gives six digits without
		// '#'.
		assertEquals(c.toString(), "#0a0b0cff");
		assertEquals(c.toRgb(), "0a0b0c");
		assertEquals(c.toCssBackgroundColor(), "background-color: #0a0b0c;");
		// 0x1000000 needs more than 24 bits, and 256 exceeds the 0 to 255 range of a channel.
		expectThrows(IllegalArgumentException.class, () -> new CssColor(0x1000000));
		expectThrows(IllegalArgumentException.class, () -> new CssColor(0, 0, 0, 256));

		// Three steps from black to white put the middle at 255 / 2 = 127, that is 7f, with the
		// fraction dropped.
		assertEquals(CssColor.getGradient(CssColor.BLACK, CssColor.WHITE, 3).map(CssColor::toHexRgb),
				GapList.create("#000000", "#7f7f7f", "#ffffff"));
		// A dark background gets white text and a light one gets black text.
		assertEquals(CssColor.getTextColor(CssColor.NAVY), CssColor.WHITE);
		assertEquals(CssColor.getTextColor(CssColor.YELLOW), CssColor.BLACK);

		CssColor red = new CssColor(200, 0, 100, 128);
		// darken halves each channel (200 to 100, 100 to 50) and keeps alpha. lighten halves the
		// distance to 255 and drops fractions: 200 to 227, 0 to 127, 100 to 177.
		assertEquals(CssColor.darken(red), new CssColor(100, 0, 50, 128));
		assertEquals(CssColor.lighten(red), new CssColor(227, 127, 177, 128));
		// Factors apply per channel: 0 keeps 200, -1 gives 0, 1 gives 255. A factor of 1.5 is out
		// of range and throws.
		assertEquals(CssColor.changeLightness(red, 0, -1, 1), new CssColor(200, 0, 255, 128));
		expectThrows(IllegalArgumentException.class, () -> CssColor.changeLightness(red, 1.5));
		// Colors with equal values compare as 0, and MAROON sorts before RED.
		assertEquals(CssColor.RED_1.compareTo(CssColor.RED), 0);
		assertEquals(CssColor.MAROON.compareTo(CssColor.RED) < 0, true);
	}

	@Test
	public void testCssStyleAndTools() {
		CssStyle style = new CssStyle().setColor("red").setFontWeightBold().set("margin", "0");
		// Properties keep their insertion order and are joined with ";" without spaces, while
		// getStyleAttribute adds a space and a closing semicolon.
		assertEquals(style.getAttribute().getValue(), "color:red;font-weight:bold;margin:0");
		assertEquals(CssStyle.getStyleAttribute("color", "red"), "color: red;");

		assertEquals(CssTools.toCssHex(new Color(255, 8, 0)), "#ff0800");
		// Upper-case hex digits are accepted.
		assertEquals(CssTools.fromCssHex("#FF0801"), new Color(255, 8, 1));
		// Five digits, a missing '#' and non-hex digits each throw; null throws a
		// NullPointerException instead.
		for (String invalid : new String[] { "#ff080", "ff08001", "#gg0000" }) {
			expectThrows(IllegalArgumentException.class, () -> CssTools.fromCssHex(invalid));
		}
		expectThrows(NullPointerException.class, () -> CssTools.fromCssHex(null));
	}
}
