/*
 * Provides helpers that expand or collapse every node of a JTree, turn a DefaultMutableTreeNode's
 * ancestor chain into a TreePath or a separated string, and render trees as indented text. The
 * recursive expandAll works depth-first and handles a node's children before the node itself.
 * Formatting has two parallel recursions: one asks a TreeModel for leaf status and children, the
 * other asks each TreeNode directly. Both write one line per node, indent by depth using the
 * shared stringRepeater, and wrap non-leaf nodes in brackets. The print methods only send the
 * formatted string to standard output.
 */
package org.vellario.ext.org.magicwerk.brownies.core.swing;

import java.util.Enumeration;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.vellario.ext.org.magicwerk.brownies.core.strings.StringRepeater;

public class JTreeTools {

	/**
	 * Expand / collapse all nodes.
	 * 
	 * @param tree
	 *            tree
	 * @param expand
	 *            true/false = expand/collapse
	 */
	public static void expandAll(JTree tree, boolean expand) {
		// The model's root must be a TreeNode, or this cast throws ClassCastException.
		TreeNode root = (TreeNode) tree.getModel().getRoot();

		// Traverse tree from root
		expandAll(tree, new TreePath(root), expand);
	}

	/**
	 * Recurses through every descendant of the path's last node, building each child path by
	 * appending to the parent path.
	 */
	public static void expandAll(JTree tree, TreePath path, boolean expand) {
		TreeNode node = (TreeNode) path.getLastPathComponent();
		if (node.getChildCount() >= 0) {
			for (Enumeration<?> e = node.children(); e.hasMoreElements(); ) {
				TreeNode n = (TreeNode) e.nextElement();
				TreePath child = path.pathByAddingChild(n);
				expandAll(tree, child, expand);
			}
		}

		// Runs after the children loop, so on collapse the deepest paths close first and the given
		// path closes last.
		if (expand) {
			tree.expandPath(path);
		} else {
			tree.collapsePath(path);
		}
	}

	public static TreePath getPath(DefaultMutableTreeNode node) {
		TreeNode[] path = node.getPath();
		return new TreePath(path);
	}

	public static String getPathAsString(DefaultMutableTreeNode node, String separator) {
		return getPathAsString(node, separator, true);
	}

	/**
	 * Starting at index 1 drops the root. For root > a > b with "/", this gives "root/a/b" with
	 * the root and "a/b" without it.
	 */
	public static String getPathAsString(DefaultMutableTreeNode node, String separator, boolean inclRoot) {
		StringBuilder buf = new StringBuilder();
		TreeNode[] path = node.getPath();
		int start = inclRoot ? 0 : 1;
		for (int i = start; i < path.length; i ++) {
			// Puts the separator only between elements, never before the first element appended.
			if (i > start) {
				buf.append(separator);
			}
			// Each node is appended through its toString value.
			buf.append(path[i]);
		}
		return buf.toString();
	}

	/**
	 * Print the nodes of a tree path from bottom to up (root node is printed last).
	 * 
	 * @param path
	 *            tree path
	 */
	public static void printTreePath(TreePath path) {
		String str = formatTreePath(path);
		System.out.println(str);
	}

	/**
	 * Walks from the last component up through getParentPath until null. So root > a > b becomes
	 * "b|a|root".
	 */
	public static String formatTreePath(TreePath path) {
		StringBuilder buf = new StringBuilder();
		for (TreePath p = path; p != null; p = p.getParentPath()) {
			if (p != path) {
				buf.append("|");
			}
			Object node = p.getLastPathComponent();
			buf.append(String.valueOf(node));
		}
		return buf.toString();
	}

	/**
	 * Print tree of specified JTree component.
	 * 
	 * @param tree
	 *            tree component
	 */
	public static void printTree(JTree tree) {
		String str = formatTree(tree);
		System.out.println(str);
	}

	public static void printTreeModel(TreeModel model) {
		String str = formatTreeModel(model);
		System.out.println(str);
	}

	public static void printTreeNode(TreeModel model, Object node) {
		String str = formatTreeNode(model, node);
		System.out.println(str);
	}

	public static void printTreeNode(TreeNode node) {
		String str = formatTreeNode(node);
		System.out.println(str);
	}

	public static String formatTree(JTree tree) {
		return formatTreeModel(tree.getModel());
	}

	public static String formatTreeModel(TreeModel model) {
		return formatTreeNode(model, model.getRoot());
	}

	public static String formatTreeNode(TreeModel model, Object node) {
		StringBuilder buf = new StringBuilder();
		formatTreeNode(model, node, 0, buf);
		return buf.toString();
	}

	public static String formatTreeNode(TreeNode node) {
		StringBuilder buf = new StringBuilder();
		formatTreeNode(node, 0, buf);
		return buf.toString();
	}

	/**
	 * Shared by both formatTreeNode recursions to build the indentation prefix from the depth.
	 */
	static StringRepeater stringRepeater = new StringRepeater("  ");

	/**
	 * Appends the node's line and then its children's lines, one level deeper. A root with one
	 * leaf child x yields "[root]" followed by an indented "x".
	 */
	public static void formatTreeNode(TreeModel model, Object node, int indent, StringBuilder buf) {
		// Format node
		String text = node.toString();
		// Leaf status comes from the model, not the node object, so any node type the model
		// accepts works here.
		if (!model.isLeaf(node)) {
			text = "[" + text + "]";
		}
		buf.append(stringRepeater.repeat(indent) + text + "\n");

		// Format child nodes
		int numChildren = model.getChildCount(node);
		for (int i = 0; i < numChildren; i ++) {
			Object child = model.getChild(node, i);
			formatTreeNode(model, child, indent + 1, buf);
		}
	}

	/**
	 * Same layout as the model-based version, but children and leaf status come from the TreeNode
	 * itself.
	 */
	public static void formatTreeNode(TreeNode node, int indent, StringBuilder buf) {
		// Format node
		String text = node.toString();
		if (!node.isLeaf()) {
			text = "[" + text + "]";
		}
		buf.append(stringRepeater.repeat(indent) + text + "\n");

		// Format child nodes
		int numChildren = node.getChildCount();
		for (int i = 0; i < numChildren; i ++) {
			TreeNode child = node.getChildAt(i);
			formatTreeNode(child, indent + 1, buf);
		}
	}
}
