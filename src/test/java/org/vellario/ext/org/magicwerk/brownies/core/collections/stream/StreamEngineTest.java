package org.vellario.ext.org.magicwerk.brownies.core.collections.stream;

import static org.testng.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.testng.annotations.Test;

public class StreamEngineTest {

	@Test
	public void testHandle() {
		List<Predicate<String>> ab = Arrays.asList("a"::equals, "b"::equals);
		// The join runs first, so "a" "b" are joined before any other handler sees them.
		StreamEngine<String> engine = new StreamEngine<String>()
				.addHandler(StreamHandlers.join(ab, l -> String.join("", l)))
				.addHandler(StreamHandlers.remove("x"::equals))
				.addHandler(StreamHandlers.change("c"::equals, String::toUpperCase))
				.addHandler(StreamHandlers.split("d"::equals, v -> Arrays.asList("d1", "d2")));
		// "a" "b" are joined, "x" removed, "c" changed and "d" split; "a" "c" do not match the join
		assertEquals(engine.handle(Arrays.asList("a", "b", "x", "c", "d", "a", "c")),
				Arrays.asList("ab", "C", "d1", "d2", "a", "C"));
		// the engine can be used again
		assertEquals(engine.handle(Arrays.asList("x", "e")), Arrays.asList("e"));
		// values written by a handler are not handled again by the handlers before it
		assertEquals(new StreamEngine<String>().addHandler(StreamHandlers.change(v -> v + "!"))
				.addHandler(StreamHandlers.split(v -> true, v -> Arrays.asList(v + "1", v + "2"))).handle(Arrays.asList("a")),
				Arrays.asList("a!1", "a!2"));
	}

	@Test
	public void testUnread() {
		// A handler reading ahead puts back the value it does not use; it is handled in a later round
		StreamHandler<String> pairs = data -> {
			String v1 = data.read().get();
			data.read().ifPresent(v2 -> {
				data.write(v1 + v2);
				data.unread(v2);
			});
		};
		assertEquals(new StreamEngine<String>().addHandler(pairs).handle(Arrays.asList("a", "b", "c")),
				Arrays.asList("ab", "bc"));
		// an unread value is put back in front of the values still buffered
		assertEquals(new StreamEngine<String>().addHandler(StreamHandlers.split("s"::equals, v -> Arrays.asList("a", "b", "c")))
				.addHandler(pairs).handle(Arrays.asList("s")), Arrays.asList("ab", "bc"));
	}
}
