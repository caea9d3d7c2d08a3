/*
 * Tests HtmlTreeTableFormatter, which renders a Tree as an HTML table for a jQuery treetable
 * script. The header comes from the field names of ObjectRecord nodes, there is one row per node
 * in depth-first order with data-tt-id and data-tt-parent-id, and script and style resources are
 * attached. Custom formatters see each cell with its row, column and text and can render it
 * themselves.
 */
package org.vellario.ext.org.magicwerk.brownies.html.content;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import org.testng.annotations.Test;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.core.collections.MapTree;
import org.vellario.ext.org.magicwerk.brownies.core.collections.Tree;
import org.vellario.ext.org.magicwerk.brownies.core.values.ObjectRecord;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlDoclet;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlElement;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlResource;

public class HtmlTreeTableFormatterTest {

	static class Item {
		String name;
		int size;

		Item(String name, int size) {
			this.name = name;
			this.size = size;
		}
	}

	static class Colored {
		String color = "red";
		String name = "c";
	}

	@Test
	public void testTreeTable() {
		// Columns are merged by field name: Item gives name and size, and Colored adds color at
		// the end although it declares color first.
		Tree<Object> tree = new Tree<>(new ObjectRecord(new Item("root", 3)));
		Tree<Object> a = tree.addNode(new ObjectRecord(new Item("a", 2)));
		a.addNode(new ObjectRecord(new Colored()));
		// A plain string node fills only the first cell of its row.
		tree.addNode("plain");

		// Returning true means the formatter has rendered the cell, and false leaves it to the
		// default. In the expected table the root's size stays plain, while the rows below it get
		// a span, even the empty size cell of Colored.
		HtmlFormatters formatters = new HtmlFormatters().add((elem, ctx) -> {
			if (ctx.col == 1 && ctx.row > 0) {
				elem.newSpan(ctx.str).setClass("num");
				return true;
			}
			return false;
		});
		HtmlDoclet doclet = new HtmlTreeTableFormatter().setTree(tree).setFormatters(formatters).getTable();
		// The table id is generated, so it is read back from the element to build the expected
		// strings.
		String id = ((HtmlElement) doclet.getElement()).getId();
		assertEquals(doclet.getElement().toString(), "<table class=\"treetable\" id=\"" + id + "\">"
				+ "<tr><th>name</th><th>size</th><th>color</th></tr>"
				+ "<tr data-tt-id=\"0\"><td>root</td><td>3</td><td></td></tr>"
				+ "<tr data-tt-parent-id=\"0\" data-tt-id=\"1\"><td>a</td><td><span class=\"num\">2</span></td><td></td></tr>"
				+ "<tr data-tt-parent-id=\"1\" data-tt-id=\"2\"><td>c</td><td><span class=\"num\"></span></td><td>red</td></tr>"
				+ "<tr data-tt-parent-id=\"0\" data-tt-id=\"3\"><td>plain</td></tr></table>");

		// Besides jquery and the shared script, each table gets its own resource, named with its
		// id, that starts the treetable.
		assertEquals(doclet.getResources().map(HtmlResource::getName),
				GapList.create("jquery", "HtmlTreeTableFormatter", "HtmlTreeTableFormatter-" + id));
		String doc = doclet.getContent().toString();
		assertTrue(doc.contains("$.fn.treetable = function(method)"));
		assertTrue(doc.contains("table.treetable span.indenter {"));
		assertTrue(doc.contains("<script>$(document).ready(function () { $('#" + id
				+ "').treetable( { expandable: true, initialState: 'expanded' } ); });</script>"));
	}

	@Test
	public void testMapTree() {
		MapTree<String, Integer> tree = new MapTree<>("k", 1);
		tree.addNode("j", null);
		HtmlDoclet doclet = new HtmlTreeTableFormatter().setTree(tree).getTable();
		// A MapTree gives key and value as two columns with no header row, and a null value
		// becomes an empty cell.
		assertTrue(doclet.getElement().toString().endsWith("\"><tr data-tt-id=\"0\"><td>k</td><td>1</td></tr>"
				+ "<tr data-tt-parent-id=\"0\" data-tt-id=\"1\"><td>j</td><td></td></tr></table>"));
		// Without a tree set, getTable throws.
		expectThrows(NullPointerException.class, () -> new HtmlTreeTableFormatter().getTable());
	}
}
