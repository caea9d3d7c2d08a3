/*
 * Tests LinesStreamer, which runs line matches over a sequence of lines and returns matched lines,
 * the lines in their windows, or all lines, as token lines, plain lines or strings. Most tests
 * build a streamer with chained setters and addMatch, pass lines through apply (or supply followed
 * by consume or get), and then check the result and the counters for lines read, lines written and
 * matches. The show helper turns the tokens of each character into type initials, so one string
 * checks both the text and how each character was marked.
 */
package org.vellario.ext.org.magicwerk.brownies.core.strings.lines;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.util.Map;
import java.util.stream.Collectors;

import org.testng.annotations.Test;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.collections.Iterate;
import org.vellario.ext.org.magicwerk.brownies.core.strings.Line;
import org.vellario.ext.org.magicwerk.brownies.core.strings.TokenLine;
import org.vellario.ext.org.magicwerk.brownies.core.strings.TokenString;
import org.vellario.ext.org.magicwerk.brownies.core.strings.lines.LinesStreamer.ResultType;

public class LinesStreamerTest {

	/**
	 * Seven rows, 0 to 6, each a distinct letter followed by a digit, so a text match on one
	 * letter hits exactly one row.
	 */
	static final IList<String> LINES = GapList.immutable("a1", "b2", "c3", "d4", "e5", "f6", "g7");

	/**
	 * Shows each token line as "row:text:codes" with a code per character: "." without token, else the initials
	 * of the match token type (e.g. "MSE" for MATCH_START_END, "LW" for LINE_WINDOW).
	 */
	@SuppressWarnings("unchecked")
	static String show(IList<TokenLine> lines) {
		return lines.stream().map(line -> {
			TokenString<Object> ts = line.getTokenString();
			StringBuilder codes = new StringBuilder();
			for (int i = 0; i < ts.length(); i++) {
				Object token = ts.getToken(i);
				// The token at a position is a map whose values are match tokens; when several
				// matches cover one character their codes are joined with "+", as in "MB+MSE" in
				// testNested.
				codes.append(token == null ? "." : ((Map<Object, MatchToken>) token).values().stream()
						.map(t -> t.getType().name().replaceAll("([A-Z])[A-Z]*_?", "$1")).collect(Collectors.joining("+")));
				codes.append(' ');
			}
			return line.getRow() + ":" + line + ":" + codes.toString().trim();
		}).collect(Collectors.joining(" | "));
	}

	@Test
	public void testApply() {
		// Only matched and window lines are returned: window (1, 1) around the match on row 3 adds
		// rows 2 and 4, so 3 lines are written while all 7 are read.
		LinesStreamer ls = new LinesStreamer().setPrintAll(false)
				.addMatch(new LinesMatch(LineMatch.text("d")).setWindow(new Window(1, 1)));
		assertEquals(show(ls.apply(Iterate.of(LINES))), "2:c3:LW LW | 3:d4:MSE . | 4:e5:LW LW");
		assertEquals(ls.getLinesRead(), 7);
		assertEquals(ls.getLinesWritten(), 3);
		assertEquals(ls.getNumMatches(), 1);

		// The rest of the matched line is marked LM (in "b2" 'b' is MSE and '2' is LM), and the
		// unmatched rows are still returned because printAll is not switched off.
		LinesStreamer marking = new LinesStreamer().setMarkLineWithoutWindow(true).addMatch(new LinesMatch(LineMatch.regex("[bf]")));
		assertEquals(show(marking.apply(Iterate.of(LINES.subList(0, 3)))), "0:a1:. . | 1:b2:MSE LM | 2:c3:. .");
		// Marking a line without a window cannot be combined with printing all lines, even when
		// printAll is set after the marking option.
		expectThrows(IllegalArgumentException.class, () -> marking.setPrintAll(true));
	}

	@Test
	public void testRange() {
		// The range starts at the line containing "2" (row 1) and ends at the line containing "d"
		// (row 3); setRepeat(false) lets it match only once. The second match takes row 5 alone,
		// giving 2 matches over 4 lines.
		LinesStreamer ls = new LinesStreamer().setPrintAll(false).setResultType(ResultType.LINE)
				.addMatch(new LinesMatch(LineMatch.text("2"), LineMatch.text("d")).setRepeat(false))
				.addMatch(new LinesMatch(LineMatch.row(5)));
		IList<Line> lines = ls.apply(Iterate.of(LINES));
		assertEquals(lines.map(l -> l.getRow() + ":" + l), GapList.create("1:b2", "2:c3", "3:d4", "5:f6"));
		assertEquals(ls.getNumMatches(), 2);
		assertEquals(ls.getNumMatchedLines(), 4);
		assertEquals(ls.getMatchedLinesMatch().size(), 2);
		assertEquals(ls.getLinesRead(), 7);
		// Without lines to print, reading stops once no match can match anymore
		ls.reset();
		ls.getMatches().remove(1);
		ls.apply(Iterate.of(LINES));
		// Once the non-repeating range has ended, no match is left, so rows 5 and 6 are never read
		// and the count is 5 instead of 7.
		assertEquals(ls.getLinesRead(), 5);
	}

	@Test
	public void testMatchFromEnd() {
		LinesStreamer ls = new LinesStreamer().addMatch(new LinesMatch(LineMatch.text("c").fromEnd()));
		// A match located from the end of a line prevents streaming.
		assertTrue(!ls.canStream());
		// Only "xc4" gets a match, and the other characters of that line are marked LM.
		assertEquals(show(ls.apply(Iterate.of(GapList.create("c3", "xc4")))), "0:c3:. . | 1:xc4:LM MSE LM");
		assertEquals(ls.getNumMatches(), 1);

		ls = new LinesStreamer().setPrintAll(false).setDefaultWindow(new Window(1, 0))
				.addMatch(new LinesMatch(LineMatch.text("b"), LineMatch.row(1).fromEnd()));
		// With 4 lines, row(1).fromEnd() is row 2, so the range runs from "b2" (MS on 'b', MB on
		// '2') to "c3" (ME). The default window (1, 0) adds only row 0 before the start, and row 3
		// is not returned.
		assertEquals(show(ls.apply(Iterate.of(LINES.subList(0, 4)))), "0:a1:LW LW | 1:b2:MS MB | 2:c3:ME ME");
	}

	@Test
	public void testNested() {
		// The nested match is active between the begin and the end of its parent only
		LinesStreamer ls = new LinesStreamer().setPrintAll(false)
				.addMatch(new LinesMatch(LineMatch.text("B"), LineMatch.text("E")).addNestedMatch(new LinesMatch(LineMatch.text("x"))));
		// "x0" and "x4" lie outside the parent range and are dropped; the x after "E" on row 3 is
		// not matched, because the parent ends at "E".
		assertEquals(show(ls.apply(Iterate.of(GapList.create("x0", "B1 x", "x2", "E3 x", "x4")))),
				"1:B1 x:MS MB MB MB+MSE | 2:x2:MB+MSE MB | 3:E3 x:ME . . .");
	}

	@Test
	public void testStreaming() {
		// ResultType.STRING makes the streamer return plain strings.
		LinesStreamer ls = new LinesStreamer().setPrintAll(false).setResultType(ResultType.STRING)
				.addMatch(new LinesMatch(LineMatch.text("c")));
		ls.supply(Iterate.of(LINES.subList(0, 4)));
		// consume returns what the lines supplied so far have produced.
		assertEquals(ls.consume(), GapList.create("c3"));
		ls.supply(Iterate.of(GapList.create("c8", "x", "c9")));
		// get returns one result at a time and null once none is left. The counters carry across
		// both supply calls: 4 + 3 = 7 lines read and 3 matches.
		assertEquals(ls.get(), "c8");
		assertEquals(ls.get(), "c9");
		assertNull(ls.get());
		assertEquals(ls.getLinesRead(), 7);
		assertEquals(ls.getNumMatches(), 3);
		// Matches cannot be added once streaming has started.
		expectThrows(IllegalArgumentException.class, () -> ls.addMatch(new LinesMatch(LineMatch.text("x"))));
	}

	@Test(timeOut = 10000)
	public void testAction() {
		// The lines of the action are processed after it, but the action does not match its own lines again
		LinesStreamer ls = new LinesStreamer().setResultType(ResultType.STRING)
				.addMatch(new LinesMatch(LineMatch.text("begin"), LineMatch.text("end"))
						.setAction(lines -> lines.replaceAll(l -> l + "!")));
		// The action appends "!" to every line of each range, and "begin end" is a one-line range.
		// "begin!" still contains "begin", so matching it again would keep appending; the timeout
		// makes such a loop fail the test instead of hanging.
		assertEquals(ls.apply(Iterate.of(GapList.create("a", "begin", "x", "end", "b", "begin end"))),
				GapList.create("a", "begin!", "x!", "end!", "b", "begin end!"));
	}
}
