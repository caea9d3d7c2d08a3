/*
 * Renders a tree as an HTML table for the jQuery treetable plugin. Each added node becomes a row
 * carrying a data-tt-id and, when it has a parent row, a data-tt-parent-id. A first traversal
 * collects record field names in first-seen order as the header columns. A depth-first recursion
 * then emits rows, numbering them in preorder. Each cell string goes through the HtmlFormatters
 * with one Context whose str, val, col and row are overwritten for each cell. getTable pairs the
 * table with the plugin's script, CSS and jQuery, plus a per-table script that activates it fully
 * expanded.
 */
package org.vellario.ext.org.magicwerk.brownies.html.content;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectTools;
import org.vellario.ext.org.magicwerk.brownies.core.TypeTools;
import org.vellario.ext.org.magicwerk.brownies.core.collections.MapTree;
import org.vellario.ext.org.magicwerk.brownies.core.collections.TreeImpl;
import org.vellario.ext.org.magicwerk.brownies.core.collections.TreeTools;
import org.vellario.ext.org.magicwerk.brownies.core.strings.StringFormatter;
import org.vellario.ext.org.magicwerk.brownies.core.types.Type;
import org.vellario.ext.org.magicwerk.brownies.core.values.IRecordModel;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlDoclet;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlFlow;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlResource;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlResources;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlTable;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlTools;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlTr;

public class HtmlTreeTableFormatter {

	// ------------------------------------------------------------------------
	// Resources
	// ------------------------------------------------------------------------

	public static final String TREE_TABLE_CLASS = "treetable";
	public static final String TREE_TABLE_ID = "data-tt-id";
	public static final String TREE_TABLE_PARENT_ID = "data-tt-parent-id";

	public static HtmlResources getHtmlResources() {
		HtmlResource res = new HtmlResource("HtmlTreeTableFormatter");
		res.getHead().addScriptJs(HtmlTools.normalizeJs(HtmlJs.getTreeTableJs()));
		res.getHead().addStyleCss(HtmlTools.normalizeJs(HtmlJs.getTreeTableCss()));
		res.getHead().addStyleCss(HtmlTools.normalizeJs(HtmlJs.getTreeTableThemeCss()));

		HtmlResources rs = new HtmlResources();
		rs.add(HtmlJs.getJqueryResource());
		rs.add(res);
		return rs;
	}

	/**
	 * Must be set before getTable or getTableElem, which reject a null tree.
	 */
	TreeImpl<?, ?, ?> tree;
	/**
	 * With this true, the root gets no row and its children become top-level rows without a parent
	 * id.
	 */
	boolean ignoreRoot = false;
	HtmlFormatters formatters = new HtmlFormatters();

	public HtmlTreeTableFormatter setFormatters(HtmlFormatters formatters) {
		this.formatters = formatters;
		return this;
	}

	public HtmlTreeTableFormatter setTree(TreeImpl<?, ?, ?> tree) {
		this.tree = tree;
		return this;
	}

	public HtmlDoclet getTable() {
		HtmlTable table = getTableElem();
		HtmlDoclet doclet = new HtmlDoclet(table);
		doclet.addResources(getHtmlResources());
		doclet.addResource(getHtmlResource(table));
		return doclet;
	}

	public HtmlTable getTableElem() {
		CheckTools.checkNonNull(tree, "tree");

		HtmlTable table = getTreeTableElement(tree);
		table.setClass(TREE_TABLE_CLASS);
		return table;
	}

	public static HtmlResource getHtmlResource(HtmlTable tab) {
		String js = getJsToActivateTable(tab);
		js = StringFormatter.format("$(document).ready(function () {{ {} });", js);

		// The resource name includes the table id, so tables with different ids get separate
		// activation scripts. getJsToActivateTable runs first and assigns an id if the table has
		// none, so getId here has a value.
		HtmlResource res = new HtmlResource("HtmlTreeTableFormatter-" + tab.getId());
		res.getHead().addScriptJs(js);
		return res;
	}

	public static String getJsToActivateTable(HtmlTable tab) {
		String id = HtmlTools.getOrSetId(tab);
		return StringFormatter.format("$('#{}').treetable( {{ expandable: true, initialState: 'expanded' } );", id);
	}

	HtmlTable getTreeTableElement(TreeImpl<?, ?, ?> tree) {
		HtmlTable tab = new HtmlTable();
		HtmlFormatters.Context ctx = new HtmlFormatters.Context();
		ctx.source = tree;

		// The header row, when any record exists, is added before the data rows. Row ids start at
		// 0, and -1 means no parent.
		IList<String> keys = addHeader(tree, ctx, tab);
		formatTree(tree, ctx, 0, -1, tab, keys);
		return tab;
	}

	// Adds rows for node and its descendants, returns the next unused row id
	int formatTree(TreeImpl<?, ?, ?> node, HtmlFormatters.Context ctx, int row, int parentId, HtmlTable tab, IList<String> keys) {
		boolean addNode = (!ignoreRoot || !node.isRoot());

		if (addNode) {
			HtmlTr tr = tab.newTr();
			if (parentId != -1) {
				tr.setAttribute(TREE_TABLE_PARENT_ID, TypeTools.format(parentId));
			}
			parentId = row;
			tr.setAttribute(TREE_TABLE_ID, TypeTools.format(row));

			ctx.row = row;
			addCells(node, ctx, tr, keys);
			row++;
		}

		for (TreeImpl<?, ?, ?> child : node.getChildNodes()) {
			row = formatTree(child, ctx, row, parentId, tab, keys);
		}
		return row;
	}

	/**
	 * A record yields one cell per header key. A MapTree node gives its key and value, and any
	 * other node gives just its value, with null shown as "". Rows of non-record nodes can
	 * therefore have fewer cells than the header has columns.
	 */
	void addCells(TreeImpl<?, ?, ?> node, HtmlFormatters.Context ctx, HtmlTr tr, IList<String> keys) {
		Object val;
		IList<String> cells;

		val = node.getValue();

		// Collect cells
		if (val instanceof IRecordModel) {
			IRecordModel rec = (IRecordModel)val;
			cells = getCells(rec, keys);
		}
		else {
			if (node instanceof MapTree<?, ?>) {
				Object key = ((MapTree<?, ?>)node).getKey();
				cells = GapList.create(ObjectTools.toString(key, ""), ObjectTools.toString(val, ""));
			}
			else {
				cells = GapList.create(ObjectTools.toString(val, ""));
			}
		}

		// Format cells
		for (int c = 0; c < cells.size(); c++) {
			HtmlFlow elem = tr.newTd();
			ctx.str = cells.get(c);
			ctx.val = ctx.str;
			ctx.col = c;
			formatters.formatElem(elem, ctx);
		}
	}

	// Return string cells for a record
	IList<String> getCells(IRecordModel rec, IList<String> keys) {
		int num = keys.size();
		IList<String> cells = new GapList<String>(num);
		cells.initMult(num, "");

		for (int i = 0; i < rec.getNumElems(); i++) {
			Type<Object> type = (Type<Object>)rec.getType(i);
			String str = type.format(rec.getObject(i));
			String name = rec.getName(i);

			int pos = keys.indexOf(name);
			cells.set(pos, str);
		}

		return cells;
	}

	IList<String> addHeader(TreeImpl<?, ?, ?> node, HtmlFormatters.Context ctx, HtmlTable tab) {

		// Find keys
		IList<String> keys = GapList.create();
		// Keeps only the first occurrence of each name, so columns follow the order in which names
		// are first met in the traversal.
		TreeTools.traverse(node, t -> doAddHeader(t, keys));

		// Add header cells for keys
		if (!keys.isEmpty()) {
			HtmlTr tr = tab.newTr();
			for (int c = 0; c < keys.size(); c++) {
				HtmlFlow elem = tr.newTh();
				ctx.str = keys.get(c);
				ctx.val = ctx.str;
				ctx.col = c;
				formatters.formatElem(elem, ctx);
			}
		}

		return keys;
	}

	void doAddHeader(TreeImpl<?, ?, ?> node, IList<String> keys) {
		Object val = node.getValue();
		if (!(val instanceof IRecordModel)) {
			return;
		}
		IRecordModel rec = (IRecordModel)val;

		for (int i = 0; i < rec.getNumElems(); i++) {
			String key = rec.getName(i);
			if (keys.indexOf(key) == -1) {
				keys.add(key);
			}
		}
	}
}
