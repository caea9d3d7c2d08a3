/*
 * Drives Analyzer with a two-state machine: each input token goes to a handler whose predicate
 * accepts it, and handlers move the state with advanceState, build the current value and send it
 * to the output list with produceValue.
 */
package org.vellario.ext.org.magicwerk.brownies.core.collections.stream;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.expectThrows;

import java.util.Arrays;

import org.testng.annotations.Test;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.collections.Iterate;

public class AnalyzerTest {

	enum State {
		OUT, IN
	}

	/** Collects the words between "(" and ")" into one output value per group. */
	static Analyzer<String, String, State> createAnalyzer(IList<String> out, String... input) {
		Analyzer<String, String, State> an = new Analyzer<>();
		an.addHandler("open", "("::equals, s -> {
			an.advanceState(State.OUT, State.IN, null, true);
			an.setValue("");
		});
		an.addHandler("close", ")"::equals, s -> {
			// The value is produced only when the move from IN to OUT succeeds.
			if (an.advanceState(State.IN, State.OUT, State.OUT, false)) {
				an.produceValue();
			}
		});
		// Words count only while inside parentheses.
		an.addHandler("word", s -> an.getState() == State.IN, s -> an.setValue(an.getValue() + s));
		an.setInput(Iterate.of(input)).setOutput(out);
		an.setState(State.OUT);
		return an;
	}

	@Test
	public void testAnalyze() {
		IList<String> out = GapList.create();
		// "x" matches no handler, the second ")" is an unexpected state and only warned about
		createAnalyzer(out, "x", "(", "a", "b", ")", ")", "(", "c", ")").analyze();
		assertEquals(out, Arrays.asList("ab", "c"));
	}

	@Test
	public void testErrors() {
		Analyzer<String, String, State> an = createAnalyzer(GapList.create(), "(", "(");
		expectThrows(IllegalArgumentException.class, an::analyze);
		// The second "(" arrives in state IN instead of OUT and throws; the state stays IN.
		assertEquals(an.getState(), State.IN);
		// An Analyzer with no input or state set also fails.
		expectThrows(IllegalArgumentException.class, () -> new Analyzer<String, String, State>().analyze());
	}
}
