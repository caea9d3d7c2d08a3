/*
 * Builds default, wait and blank cursors once in the static initializer and hands out those same
 * instances through the getters. The blank cursor is a custom cursor over the zero-size image from
 * createBlankImage. Other helpers set the look and feel, dispose every frame, or make a custom
 * cursor from an image.
 */
package org.vellario.ext.org.magicwerk.brownies.core.swing;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;

import javax.swing.UIManager;

//@checkstyle:off MagicNumber (2 lines)
public class SwingTools {

	private static Cursor	defaultCursor;
	private static Cursor	blankCursor;
	private static Cursor	waitCursor;

	static {
		// Blank Cursor
		Image blankImage = createBlankImage();
		// The hotspot is at the top-left corner of the empty image.
		blankCursor =
			Toolkit.getDefaultToolkit().createCustomCursor(blankImage, new Point(0, 0), "blank");
		defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
		waitCursor = new Cursor(Cursor.WAIT_CURSOR);
	}

	/**
	 * Disposes each frame that Frame.getFrames reports, which releases their native resources.
	 */
	public static void stopAwt() {
		for (Frame frame : Frame.getFrames()) {
			frame.dispose();
		}
	}

	public static void setSystemLookAndFeel() {
		// Set system look & feel
		setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	}

	/**
	 * Any exception from UIManager, such as an unknown class name, is rethrown unchecked.
	 */
	public static void setLookAndFeel(String lnf) {
		try {
			UIManager.setLookAndFeel(lnf);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Creates an empty image, e.g. for a blank cursor.
	 */
	public static Image createBlankImage() {
		// Create an image that does not show anything
		MemoryImageSource mis = new MemoryImageSource(0, 0, null, 0, 0);
		// The source has zero width and height and no pixel array, so the image has nothing to
		// draw.
		return Toolkit.getDefaultToolkit().createImage(mis);
	}

	public static Cursor getDefaultCursor() {
		return defaultCursor;
	}

	public static Cursor getWaitCursor() {
		return waitCursor;
	}

	public static Cursor getBlankCursor() {
		return blankCursor;
	}

	public static Cursor createCursor(Image image) {
		// The cursor has no name, and its hotspot is the image's top-left corner.
		return Toolkit.getDefaultToolkit().createCustomCursor(image, new Point(0, 0), null);
	}
}
