package org.vellario.ext.org.magicwerk.brownies.core.swing;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;

/**
 * Utilities for Swing components.
 */
public class CursorTools {

	private static Cursor	defaultCursor;
	private static Cursor	blankCursor;
	private static Cursor	waitCursor;

	static {
		// Blank Cursor
		Image image = SwingTools.createBlankImage();
		// The cursors are built once when the class loads and shared by all components. The
		// hotspot is the top-left corner. In a headless environment createCustomCursor throws, so
		// loading this class fails.
		blankCursor =
			Toolkit.getDefaultToolkit().createCustomCursor(image, new Point(0, 0), "blank");
		defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
		waitCursor = new Cursor(Cursor.WAIT_CURSOR);
	}

	/**
	 * Sets a blank cursor to the specified component.
	 * 
	 * @param comp
	 *            component
	 */
	public static void setBlankCursor(Component comp) {
		comp.setCursor(blankCursor);
	}

	/**
	 * Sets default cursor to the specified component.
	 * 
	 * @param comp
	 *            component
	 */
	public static void setDefaultCursor(Component comp) {
		comp.setCursor(defaultCursor);
	}

	/**
	 * Sets wait cursor to the specified component.
	 * 
	 * @param comp
	 *            component
	 */
	public static void setWaitCursor(Component comp) {
		comp.setCursor(waitCursor);
	}
}
