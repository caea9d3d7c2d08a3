package org.vellario.ext.org.magicwerk.brownies.core.files;

import java.io.File;

import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.collections.MapTree;

/**
 * Tools for trees of file infos, keyed by the names of the path parts.
 */
public class FileTreeTools {

	/**
	 * Creates a tree from the file infos. The root node has neither key nor value. The nodes below hold the parts of
	 * the paths relative to the parent of dir (the full paths if there is no such parent), so dir is a child of the
	 * root. Nodes of directories which are not among the files have no value.
	 */
	public static MapTree<String, FileInfo> doCreateFileInfoTree(FilePath dir, IList<FileInfo> files) {
		MapTree<String, FileInfo> root = new MapTree<>();
		// Relativizing against the parent of dir keeps dir's own name as the first part, e.g. dir
		// /a/b and file /a/b/c.txt give parts b and c.txt.
		FilePath base = (dir != null) ? dir.getParent() : null;
		for (FileInfo fi : files) {
			FilePath path = (base != null) ? base.relativize(fi.getPath()) : fi.getPath();
			MapTree<String, FileInfo> node = root;
			for (String part : path.getParts()) {
				// Intermediate directory nodes are created without value; doFillFileInfoTree fills
				// them later.
				node = getOrAddChild(node, part);
			}
			node.setValue(fi);
		}
		return root;
	}

	/**
	 * Linear search over the children, adding a child with null value if no key matches, so each
	 * part appears once per parent.
	 */
	static MapTree<String, FileInfo> getOrAddChild(MapTree<String, FileInfo> node, String key) {
		for (MapTree<String, FileInfo> child : node.getChildNodes()) {
			if (child.getKey().equals(key)) {
				return child;
			}
		}
		return node.addNode(key, null);
	}

	/**
	 * Sets the missing values of the nodes below the root to the infos of their directories, read from the file
	 * system.
	 */
	public static void doFillFileInfoTree(MapTree<String, FileInfo> node, boolean readAllFileAttr) {
		for (MapTree<String, FileInfo> child : node.getChildNodes()) {
			// Children are filled first, so the first child's value below is never null when the
			// parent needs it.
			doFillFileInfoTree(child, readAllFileAttr);
		}
		if (node.getValue() == null && node.getKey() != null) {
			// A node without value always has a child, since only the last part of a path gets a
			// value; its directory is the parent of that child's path.
			FileInfo fi = new FileInfo(node.getFirstChild().getValue().getPath().getParent());
			fi.attr = FileAttrs.readFileAttr(new File(fi.getFilePath()), readAllFileAttr);
			node.setValue(fi);
		}
	}
}
