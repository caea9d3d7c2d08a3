/*
 * Tests Swing helpers: setting cursors on a component, switching the look and feel with its
 * failures wrapped, disposing AWT windows, a combo box whose visible row count follows the model
 * size up to a limit, and JTree expansion plus path and tree formatting. The tests create real
 * Swing components, and a JFrame cannot be created in a headless environment.
 */
package org.vellario.ext.org.magicwerk.brownies.core.swing;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;

import java.awt.Cursor;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.testng.annotations.Test;

public class SwingToolsTest {

	@Test
	public void testCursors() {
		JButton comp = new JButton();
		CursorTools.setBlankCursor(comp);
		// The blank cursor is a custom cursor identified by its name, not by a predefined type.
		assertEquals(comp.getCursor().getName(), "blank");
		CursorTools.setWaitCursor(comp);
		assertEquals(comp.getCursor().getType(), Cursor.WAIT_CURSOR);
		CursorTools.setDefaultCursor(comp);
		assertEquals(comp.getCursor().getType(), Cursor.DEFAULT_CURSOR);

		assertEquals(SwingTools.createCursor(SwingTools.createBlankImage()).getType(), Cursor.CUSTOM_CURSOR);
	}

	@Test
	public void testLookAndFeelAndStop() {
		SwingTools.setLookAndFeel(MetalLookAndFeel.class.getName());
		assertTrue(UIManager.getLookAndFeel() instanceof MetalLookAndFeel);
		// An unknown class name comes back as a RuntimeException whose cause is the
		// ClassNotFoundException. The AssertionError is not a RuntimeException, so the catch does
		// not swallow it and it fails the test if nothing was thrown.
		try {
			SwingTools.setLookAndFeel("no.such.LookAndFeel");
			throw new AssertionError();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof ClassNotFoundException);
		}

		JFrame frame = new JFrame();
		// pack makes the frame displayable without showing it, which gives stopAwt something to
		// dispose.
		frame.pack();
		assertTrue(frame.isDisplayable());
		SwingTools.stopAwt();
		assertFalse(frame.isDisplayable());
	}

	@Test
	public void testComboBoxRowCount() {
		DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>(new String[] { "a", "b" });
		JComboBox<String> comboBox = new JComboBox<>(model);
		// With limit 3 the row count follows the model: 2 items give 2, 4 items are capped at 3,
		// and 1 item gives 1. The helper therefore tracks later model changes.
		JComboBoxTools.setAutoMaxRowCount(comboBox, 3);
		assertEquals(comboBox.getMaximumRowCount(), 2);
		model.addElement("c");
		model.addElement("d");
		assertEquals(comboBox.getMaximumRowCount(), 3);
		model.removeElement("a");
		model.removeElement("b");
		model.removeElement("c");
		assertEquals(comboBox.getMaximumRowCount(), 1);
	}

	@Test
	public void testTree() {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
		DefaultMutableTreeNode a = new DefaultMutableTreeNode("a");
		DefaultMutableTreeNode b = new DefaultMutableTreeNode("b");
		root.add(a);
		a.add(b);
		root.add(new DefaultMutableTreeNode("c"));
		JTree tree = new JTree(root);

		JTreeTools.expandAll(tree, true);
		assertTrue(tree.isExpanded(JTreeTools.getPath(a)));
		// Collapsing all also collapses the root.
		JTreeTools.expandAll(tree, false);
		assertFalse(tree.isExpanded(JTreeTools.getPath(a)));
		assertFalse(tree.isExpanded(JTreeTools.getPath(root)));

		assertEquals(JTreeTools.getPathAsString(b, "/"), "root/a/b");
		// The false flag leaves the root out of the path.
		assertEquals(JTreeTools.getPathAsString(b, "/", false), "a/b");
		// formatTreePath lists the nodes from the leaf up to the root.
		assertEquals(JTreeTools.formatTreePath(JTreeTools.getPath(b)), "b|a|root");

		// Nodes with children are shown in brackets, each level indented by two more spaces, one
		// node per line.
		String text = "[root]\n  [a]\n    b\n  c\n";
		assertEquals(JTreeTools.formatTree(tree), text);
		assertEquals(JTreeTools.formatTreeNode(root), text);
		assertSame(JTreeTools.getPath(b).getLastPathComponent(), b);
	}
}
