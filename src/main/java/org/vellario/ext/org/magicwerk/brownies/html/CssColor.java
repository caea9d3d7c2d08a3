/*
 * Represents an immutable RGBA color whose four channels are each range-checked to 0..255. Around
 * that type sit named palettes, lookup by name, hex and CSS text output, gradients, a contrasting
 * text color and lightness changes. The static helpers build every derived color through the
 * four-argument constructor, so its range checks cover computed values too. Equality, hash code
 * and ordering all use the four channels.
 */
package org.vellario.ext.org.magicwerk.brownies.html;

import org.vellario.ext.org.apache.commons.lang3.StringUtils;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectTools;
import org.vellario.ext.org.magicwerk.brownies.core.strings.escape.StringEscapeTools;

/**
 * Defines a color in HTML/CSS.
 * 
 */
public class CssColor implements Comparable<CssColor> {

	/**
	 * The sixteen basic HTML color names with their usual values; getColor returns these same
	 * instances.
	 */
	public static CssColor WHITE = new CssColor(255, 255, 255);
	public static CssColor SILVER = new CssColor(192, 192, 192);
	public static CssColor GRAY = new CssColor(128, 128, 128);
	public static CssColor BLACK = new CssColor(0, 0, 0);
	public static CssColor RED = new CssColor(255, 0, 0);
	public static CssColor MAROON = new CssColor(128, 0, 0);
	public static CssColor YELLOW = new CssColor(255, 255, 0);
	public static CssColor OLIVE = new CssColor(128, 128, 0);
	public static CssColor LIME = new CssColor(0, 255, 0);
	public static CssColor GREEN = new CssColor(0, 128, 0);
	public static CssColor AQUA = new CssColor(0, 255, 255);
	public static CssColor TEAL = new CssColor(0, 128, 128);
	public static CssColor BLUE = new CssColor(0, 0, 255);
	public static CssColor NAVY = new CssColor(0, 0, 128);
	public static CssColor FUCHSIA = new CssColor(255, 0, 255);
	public static CssColor PURPLE = new CssColor(128, 0, 128);

	/**
	 * ORANGE is the seventeenth named color and is included both in STANDARD_COLORS and in the
	 * getColor lookup.
	 */
	public static CssColor ORANGE = new CssColor(255, 165, 0);

	/** All standard colors */
	public static final IList<CssColor> STANDARD_COLORS = GapList.create(WHITE, SILVER, GRAY, BLACK, RED, MAROON, YELLOW,
			OLIVE, LIME, GREEN, AQUA, TEAL, BLUE, NAVY, FUCHSIA, PURPLE, ORANGE).unmodifiableList();

	/**
	 * These are separate instances from RED, GREEN and BLUE but carry the same channels, so equals
	 * treats them as equal even though they are not identical.
	 */
	public static CssColor RED_1 = new CssColor(255, 0, 0);
	public static CssColor GREEN_1 = new CssColor(0, 128, 0);
	public static CssColor BLUE_1 = new CssColor(0, 0, 255);

	/** 3 basic colors (RGB) */
	public static final IList<CssColor> COLORS_3 = GapList.create(RED_1, GREEN_1, BLUE_1).unmodifiableList();

	public static CssColor YELLOW_2 = new CssColor(255, 255, 0);
	public static CssColor CYAN_2 = new CssColor(0, 255, 255);
	public static CssColor MAGENTA_2 = new CssColor(255, 0, 255);

	/** 6 colors */
	public static final IList<CssColor> COLORS_6 = GapList.create(RED_1, YELLOW_2, GREEN_1, CYAN_2, BLUE_1, MAGENTA_2)
			.unmodifiableList();

	/**
	 * Each lies halfway between two neighbours of COLORS_6, using 128 as the half step; for
	 * example, ORANGE_3 (255,128,0) sits between red and yellow.
	 */
	public static CssColor ORANGE_3 = new CssColor(255, 128, 0);
	public static CssColor CHARTREUSE_3 = new CssColor(128, 255, 0);
	public static CssColor SPRING_3 = new CssColor(0, 255, 128);
	public static CssColor AZURE_3 = new CssColor(0, 128, 255);
	public static CssColor VIOLET_3 = new CssColor(128, 0, 255);
	public static CssColor ROSE_3 = new CssColor(255, 0, 128);

	/** 12 colors */
	public static final IList<CssColor> COLORS_12 = GapList.create(RED_1, ORANGE_3, YELLOW_2, CHARTREUSE_3, GREEN_1,
			SPRING_3, CYAN_2, AZURE_3, BLUE_1, VIOLET_3, MAGENTA_2, ROSE_3).unmodifiableList();

	/**
	 * Each int is unpacked by the single-int constructor as 0xRRGGBB with full alpha; for example,
	 * 0x753a gives red 0, green 0x75 and blue 0x3a.
	 */
	public static final IList<CssColor> BASIC_COLORS = GapList.create(new CssColor(0xb21f35), new CssColor(0xd82735),
			new CssColor(0xff7435), new CssColor(0xffa135), new CssColor(0xffcb35), new CssColor(0xfff735),
			new CssColor(0x753a), new CssColor(0x9e47), new CssColor(0x16dd36), new CssColor(0x52a5), new CssColor(0x79e7),
			new CssColor(0x6a9fc), new CssColor(0x681e7e), new CssColor(0x7d3cb5), new CssColor(0xbd7af6)).unmodifiableList();

	/**
	 * Matching ignores case, so "GRAY" returns GRAY. Any name other than these seventeen, "grey"
	 * included, ends in IllegalArgumentException, and a null name fails at the first
	 * equalsIgnoreCase call.
	 */
	public static CssColor getColor(String name) {
		if (name.equalsIgnoreCase("white")) {
			return WHITE;
		}
		if (name.equalsIgnoreCase("silver")) {
			return SILVER;
		}
		if (name.equalsIgnoreCase("gray")) {
			return GRAY;
		}
		if (name.equalsIgnoreCase("black")) {
			return BLACK;
		}
		if (name.equalsIgnoreCase("red")) {
			return RED;
		}
		if (name.equalsIgnoreCase("maroon")) {
			return MAROON;
		}
		if (name.equalsIgnoreCase("yellow")) {
			return YELLOW;
		}
		if (name.equalsIgnoreCase("olive")) {
			return OLIVE;
		}
		if (name.equalsIgnoreCase("lime")) {
			return LIME;
		}
		if (name.equalsIgnoreCase("green")) {
			return GREEN;
		}
		if (name.equalsIgnoreCase("aqua")) {
			return AQUA;
		}
		if (name.equalsIgnoreCase("teal")) {
			return TEAL;
		}
		if (name.equalsIgnoreCase("blue")) {
			return BLUE;
		}
		if (name.equalsIgnoreCase("navy")) {
			return NAVY;
		}
		if (name.equalsIgnoreCase("fuchsia")) {
			return FUCHSIA;
		}
		if (name.equalsIgnoreCase("purple")) {
			return PURPLE;
		}
		if (name.equalsIgnoreCase("orange")) {
			return ORANGE;
		}
		throw new IllegalArgumentException("Unknown color name: " + name);
	}

	private final int red;
	private final int green;
	private final int blue;
	private final int alpha;

	/**
	 * Unpacks 0xRRGGBB with alpha 255; for example, 0xFF8000 gives (255,128,0). The red shift is
	 * not masked, so a negative value or one above 0xFFFFFF yields a red outside 0..255, and the
	 * range check rejects it.
	 */
	public CssColor(int rgb) {
		this(rgb >> 16, (rgb >> 8) & 0xFF, rgb & 0xFF);
	}

	public CssColor(int red, int green, int blue) {
		this(red, green, blue, 255);
	}

	public CssColor(int red, int green, int blue, int alpha) {
		// Every channel is checked before any field is set, so a rejected color never exists
		// half-built.
		CheckTools.check(red >= 0 && red <= 255, "Invalid red value: " + red);
		CheckTools.check(green >= 0 && green <= 255, "Invalid green value: " + green);
		CheckTools.check(blue >= 0 && blue <= 255, "Invalid blue value: " + blue);
		CheckTools.check(alpha >= 0 && alpha <= 255, "Invalid alpha value: " + alpha);

		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}

	public int getRed() {
		return red;
	}

	public int getGreen() {
		return green;
	}

	public int getBlue() {
		return blue;
	}

	public int getAlpha() {
		return alpha;
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof is false for null, so equals(null) returns false.
		if (obj instanceof CssColor) {
			CssColor that = (CssColor) obj;
			return ObjectTools.equalsObjects(this, that, //
					red, that.red, //
					green, that.green, //
					blue, that.blue, //
					alpha, that.alpha);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return ObjectTools.hashCode(red, green, blue, alpha);
	}

	@Override
	public int compareTo(CssColor that) {
		// Fields are passed in the order red, green, blue, alpha, so red decides first and alpha
		// only breaks ties.
		return ObjectTools.compareFields(red, that.red, green, that.green, blue, that.blue, alpha, that.alpha);
	}

	@Override
	public String toString() {
		return toHexRgba();
	}

	/**
	 * Each channel becomes two hex digits, left-padded with '0'; for example, (0,128,0,128) gives
	 * "#00800080".
	 */
	public String toHexRgba() {
		return "#" + StringUtils.leftPad(StringEscapeTools.toHex(red), 2, '0')
				+ StringUtils.leftPad(StringEscapeTools.toHex(green), 2, '0')
				+ StringUtils.leftPad(StringEscapeTools.toHex(blue), 2, '0')
				+ StringUtils.leftPad(StringEscapeTools.toHex(alpha), 2, '0');
	}

	/**
	 * Same digits as toHexRgb but without the leading '#', and alpha is dropped.
	 */
	public String toRgb() {
		return StringUtils.leftPad(StringEscapeTools.toHex(red), 2, '0')
				+ StringUtils.leftPad(StringEscapeTools.toHex(green), 2, '0')
				+ StringUtils.leftPad(StringEscapeTools.toHex(blue), 2, '0');
	}

	public String toHexRgb() {
		return "#" + StringUtils.leftPad(StringEscapeTools.toHex(red), 2, '0')
				+ StringUtils.leftPad(StringEscapeTools.toHex(green), 2, '0')
				+ StringUtils.leftPad(StringEscapeTools.toHex(blue), 2, '0');
	}

	/**
	 * Alpha is dropped here and in toCssBackgroundColor, because both use toHexRgb.
	 */
	public String toCssColor() {
		return "color: " + toHexRgb() + ";";
	}

	public String toCssBackgroundColor() {
		return "background-color: " + toHexRgb() + ";";
	}

	/**
	 * Returns exactly steps colors: from, then steps-2 interpolated colors, then to. Each channel
	 * moves linearly with integer division. Trace BLACK to WHITE with steps 3: the divisor becomes
	 * 2, and i=1 gives 0+255*1/2=127, so the result is [black, (127,127,127,255), white].
	 */
	public static IList<CssColor> getGradient(CssColor from, CssColor to, int steps) {
		CheckTools.check(steps >= 2, "steps must be >= 2: " + steps);
		GapList<CssColor> colors = new GapList<>(steps);

		colors.add(from);
		if (steps > 2) {

			int r0 = from.getRed();
			int g0 = from.getGreen();
			int b0 = from.getBlue();
			int a0 = from.getAlpha();

			int r1 = to.getRed();
			int g1 = to.getGreen();
			int b1 = to.getBlue();
			int a1 = to.getAlpha();

			// The divisor must be the number of intervals between the colors, one less than the
			// number of colors, so that i/steps spans the path evenly.
			steps--;
			for (int i = 1; i < steps; i++) {
				int r = r0 + (r1 - r0) * i / steps;
				int g = g0 + (g1 - g0) * i / steps;
				int b = b0 + (b1 - b0) * i / steps;
				int a = a0 + (a1 - a0) * i / steps;

				CssColor color = new CssColor(r, g, b, a);
				colors.add(color);
			}
		}
		// to is appended unconditionally, so steps 2 yields just [from, to].
		colors.add(to);
		return colors;
	}

	/**
	 * A channel sum below 384, half of the 768 maximum, counts as a dark background and gets white
	 * text. GRAY sums exactly 384 and so gets BLACK.
	 */
	public static CssColor getTextColor(CssColor bgColor) {
		int rgb = bgColor.getRed() + bgColor.getGreen() + bgColor.getBlue();
		if (rgb < 384) {
			return WHITE;
		} else {
			return BLACK;
		}
	}

	/**
	 * Make a color 50% darker.
	 * 
	 * @param color
	 * @return darkened color
	 */
	public static CssColor darken(CssColor color) {
		return changeLightness(color, -0.5);
	}

	/**
	 * Make a color 50% brighter.
	 * 
	 * @param color
	 * @return brightened color
	 */
	public static CssColor lighten(CssColor color) {
		return changeLightness(color, 0.5);
	}

	/**
	 * Make a color (relatively) darker (if factor < 0.0) or brighter (if factor > 0.0). Factor must be between -1.0..1.0.
	 * 
	 * @param color
	 * @param factor
	 * @return new color
	 */
	public static CssColor changeLightness(CssColor color, double factor) {
		return changeLightness(color, factor, factor, factor);
	}

	/**
	 * Make a color (relatively) darker (if factor < 0.0) or brighter (if factor > 0.0). Factor must be between -1.0..1.0.
	 * 
	 * @param color
	 * @param factorRed
	 * @param factorGreen
	 * @param factorBlue
	 * @return new color
	 */
	public static CssColor changeLightness(CssColor color, double factorRed, double factorGreen, double factorBlue) {
		// Each factor outside -1..1 throws IllegalArgumentException without a message, before any
		// channel is computed.
		if (factorRed < -1 || factorRed > 1) {
			throw new IllegalArgumentException();
		}
		if (factorGreen < -1 || factorGreen > 1) {
			throw new IllegalArgumentException();
		}
		if (factorBlue < -1 || factorBlue > 1) {
			throw new IllegalArgumentException();
		}

		int red = color.red;
		int green = color.green;
		int blue = color.blue;
		// A negative factor removes that share of the current value; a positive one adds that
		// share of the remaining distance to 255. For example, red 100 with -0.5 gives 50, and
		// with 0.5 gives 100+0.5*155=177.5, which the cast truncates to 177. A factor of 0 leaves
		// the channel unchanged.
		if (factorRed < 0) {
			red = (int) (red + factorRed * red);
		} else if (factorRed > 0) {
			red = (int) (red + factorRed * (255 - red));
		}
		if (factorGreen < 0) {
			green = (int) (green + factorGreen * green);
		} else if (factorGreen > 0) {
			green = (int) (green + factorGreen * (255 - green));
		}
		if (factorBlue < 0) {
			blue = (int) (blue + factorBlue * blue);
		} else if (factorBlue > 0) {
			blue = (int) (blue + factorBlue * (255 - blue));
		}
		// The alpha of the input is carried over.
		return new CssColor(red, green, blue, color.alpha);
	}
}
