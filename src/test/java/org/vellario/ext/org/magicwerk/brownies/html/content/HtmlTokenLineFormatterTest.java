package org.vellario.ext.org.magicwerk.brownies.html.content;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import org.testng.annotations.Test;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.collections.Iterate;
import org.vellario.ext.org.magicwerk.brownies.core.strings.TokenLine;
import org.vellario.ext.org.magicwerk.brownies.core.strings.lines.LineMatch;
import org.vellario.ext.org.magicwerk.brownies.core.strings.lines.LinesMatch;
import org.vellario.ext.org.magicwerk.brownies.core.strings.lines.LinesStreamer;
import org.vellario.ext.org.magicwerk.brownies.core.strings.lines.Window;
import org.vellario.ext.org.magicwerk.brownies.core.strings.text.TextPos;
import org.vellario.ext.org.magicwerk.brownies.core.strings.text.TextRange;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlDoclet;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlResource;
import org.vellario.ext.org.magicwerk.brownies.html.content.HtmlTokenLineFormatter.TokenTextCreator;

public class HtmlTokenLineFormatterTest {

	static String row(String cls, int num, String text) {
		return "<tr class=\"" + cls + "\"><td class=\"n\">" + num + "</td><td class=\"t\">" + text + "</td></tr>";
	}

	@Test
	public void testFormatCreatedText() {
		TokenTextCreator creator = new TokenTextCreator().setRow(10);
		IList<TokenLine> lines = creator.createText("a1\nb2\nc3\nd<4\ne5\nf6");
		creator.markRange(new TextRange(new TextPos(1, 1), new TextPos(2, 1)), true);
		creator.markLine(5, true);
		creator.markLine(5, false);

		HtmlDoclet doclet = new HtmlTokenLineFormatter().format(lines);
		assertEquals(doclet.getElement().toString(), "<table class=\"lines hide\">" + row("line", 11, "a1")
				+ row("line sel0", 12, "b<span class=\"sel0\">2</span>") + row("line sel0", 13, "<span class=\"sel0\">c</span>3")
				+ row("line", 14, "d&lt;4") + row("line hide", 15, "e5") + row("line hide", 16, "f6") + "</table>");
		assertEquals(doclet.getResources().map(HtmlResource::getName), GapList.create("jquery", "TokenLineFormatter"));
		String doc = doclet.getContent().toString();
		assertTrue(doc.contains("<script>/*! jQuery v3.7.1"));
		assertTrue(doc.contains("table.lines tr.line td.t span.sel0 { background-color: #e06666; }"));
	}

	@Test
	public void testFormatMatchedLines() {
		LinesStreamer ls = new LinesStreamer().setDefaultWindow(new Window(0, 1)).addMatch(new LinesMatch(LineMatch.text("c")))
				.addMatch(new LinesMatch(LineMatch.text("3")));
		IList<TokenLine> lines = ls.apply(Iterate.of(GapList.create("a1", "c3", "d4", "e\u00015")));
		HtmlDoclet doclet = new HtmlTokenLineFormatter().setFocusOnStart(false).setFocusWindow(0).format(lines);
		// Window lines are shown without selection, each match gets its own selection class
		assertEquals(doclet.getElement().toString(), "<table class=\"lines\">" + row("line hide", 1, "a1")
				+ row("line sel0", 2, "<span class=\"sel0\">c</span><span class=\"sel1\">3</span>") + row("line", 3, "d4")
				+ row("line hide", 4, "e\ufffd5") + "</table>");
	}
}
