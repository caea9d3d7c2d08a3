/*
 * Checks Pipe, which passes a list through its handlers in the order added, each reading from
 * PipeData and writing onward, with BEGIN and END marker entries around the values. Entry handlers
 * see markers and values, value handlers only values, and a pipe without handlers returns its
 * input.
 */
package org.vellario.ext.org.magicwerk.brownies.core.collections.stream;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.expectThrows;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.testng.annotations.Test;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;

public class PipeTest {

	/**
	 * Join pattern that matches "a" directly followed by "b".
	 */
	static final List<Predicate<String>> AB = Arrays.asList("a"::equals, "b"::equals);

	@Test
	public void testHandle() {
		IList<String> entries = GapList.create();
		IList<String> tee = GapList.create();
		// Trace: "-" before "{" is dropped, "{" itself too, "x" is removed, "a" "b" join to "ab",
		// each "c" splits into "c1" "c2", "c2" is upper-cased, and every value gets ";" appended
		// at the end.
		Pipe<String> pipe = new Pipe<String>()
				.addHandler(PipeHandlers.selectBegin("{"::equals))
				.addHandler(PipeHandlers.remove("x"::equals))
				.addHandler(PipeHandlers.join(AB, l -> String.join("", l)))
				.addHandler(PipeHandlers.split("c"::equals, v -> Arrays.asList("c1", "c2")))
				.addHandler(PipeHandlers.change("c2"::equals, String::toUpperCase))
				.addHandler(PipeHandlers.teeing(v -> v.startsWith("c"), tee))
				.addHandler(new PipeHandlers.PipeEntryHandler<String>() {
					@Override
					public void handleEntry(PipeData<String> data, PipeEntry<String> entry) {
						entries.add(entry.toString());
						data.write(entry);
					}
				})
				.addHandler(new PipeHandlers.PipeValueHandler<String>() {
					@Override
					public void handleValue(PipeData<String> data, String value) {
						data.writeValue(value + ";");
					}
				});
		IList<String> out = pipe.handle(GapList.create("-", "{", "a", "b", "x", "c", "a", "c"));
		assertEquals(out, Arrays.asList("ab;", "c1;", "C2;", "a;", "c1;", "C2;"));
		// markers reach the entry handler, values only the value handler
		assertEquals(entries, Arrays.asList("BEGIN", "ab", "c1", "C2", "a", "c1", "C2", "END"));
		// "C2" is already upper-cased when the tee runs, so only the two "c1" start with "c".
		assertEquals(tee, Arrays.asList("c1", "c1"));
	}

	@Test
	public void testApplyPartialMatch() {
		// Values of a partial match are kept in order and tested again
		List<Predicate<String>> abc = Arrays.asList("a"::equals, "b"::equals, "c"::equals);
		Pipe<String> pipe = new Pipe<String>().addHandler(PipeHandlers.join(abc, l -> String.join("", l)));
		// Trace: the third "a" breaks "a b", which is released, then "a b c" joins and "d" passes.
		assertEquals(pipe.handle(GapList.create("a", "b", "a", "b", "c", "d")), Arrays.asList("a", "b", "abc", "d"));
		// Values of a partial match still held at the end of the input are kept
		assertEquals(pipe.handle(GapList.create("a", "b", "c", "a", "b")), Arrays.asList("abc", "a", "b"));
		Pipe<String> ab = new Pipe<String>().addHandler(PipeHandlers.join(AB, l -> String.join("", l)));
		// After "ab" joins, "c" passes and the trailing "a" is kept as an unfinished match.
		assertEquals(ab.handle(GapList.create("a", "b", "c", "a")), Arrays.asList("ab", "c", "a"));
	}

	@Test
	public void testSelectAndMarkers() {
		IList<String> list = GapList.create("a", "{", "b", "}", "c");
		// The flags keep the begin marker "{" and drop the end marker "}", along with everything
		// outside them.
		Pipe<String> pipe = new Pipe<String>().addHandler(PipeHandlers.selectBeginEnd("{"::equals, true, "}"::equals, false));
		assertEquals(pipe.handle(list), Arrays.asList("{", "b"));
		// With only an end marker, all up to and including "}" is kept.
		assertEquals(new Pipe<String>().addHandler(PipeHandlers.selectEnd("}"::equals, true)).handle(list),
				Arrays.asList("a", "{", "b", "}"));
		// reading a value from an empty input gives null
		assertEquals(new Pipe<String>().addHandler(data -> data.writeValue(String.valueOf(data.readValue()))).handle(GapList.create()),
				Arrays.asList("null"));
		// without handlers the list is returned as is
		assertEquals(new Pipe<String>().handle(list), list);
		// a value after END is refused
		Pipe<String> bad = new Pipe<String>().addHandler(data -> {
			// copy forwards the rest of the input including END, so the next write comes after
			// END.
			data.copy();
			data.writeValue("z");
		});
		expectThrows(IllegalArgumentException.class, () -> bad.handle(GapList.create("a")));
		expectThrows(IllegalArgumentException.class, () -> PipeEntry.of(PipeEntry.Type.BEGIN).getValue());
	}
}
