/*
 * Checks the conditional types: clauses are tried in the order added, the first one that applies
 * gives the result, and the default result is used when none applies.
 */
package org.vellario.ext.org.magicwerk.brownies.core.conditional;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.util.Arrays;

import org.testng.annotations.Test;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.function.Predicates;

public class ConditionalTest {

	@Test
	public void testPredicate() {
		ConditionalPredicate<String> cp = new ConditionalPredicate<>();
		// An empty predicate gives false until setDefaultResultEmpty(true).
		assertFalse(cp.test("a"));
		cp.setDefaultResultEmpty(true);
		assertTrue(cp.test("a"));

		cp.add(Predicates.is("a")).add(s -> s.startsWith("a"), false).add(s -> s.startsWith("b"), s -> s.length() > 1);
		// Trace: "a" hits is a first, "ab" the explicit false for "a" prefixes, "bb" and "b" the
		// length test, and "c" no clause, giving the default false.
		assertTrue(cp.test("a"));
		assertFalse(cp.test("ab"));
		assertTrue(cp.test("bb"));
		assertFalse(cp.test("b"));
		assertFalse(cp.test("c"));
		// a clause added with add(p) gives the opposite of the default result
		cp.setDefaultResult(true);
		assertFalse(cp.test("a"));
		assertTrue(cp.test("c"));
		// After setFailOnDefault, an input that no clause accepts throws instead of getting the
		// default.
		expectThrows(IllegalArgumentException.class, () -> cp.setFailOnDefault().test("c"));
	}

	@Test
	public void testFunction() {
		ConditionalFunction<String, Integer> nested = new ConditionalFunction<String, Integer>().add(Predicates.is("b"), 2);
		ConditionalFunction<String, Integer> cf = new ConditionalFunction<>(0);
		cf.add(Predicates.is("a"), 1).add(nested).add(s -> s.startsWith("n") ? s.length() : null);
		assertEquals(cf.apply("a"), Integer.valueOf(1));
		assertEquals(cf.apply("b"), Integer.valueOf(2));
		// A clause given by a function alone applies when it returns non-null: "nnn" gives length
		// 3, while "c" gives null and falls through to the default 0.
		assertEquals(cf.apply("nnn"), Integer.valueOf(3));
		assertEquals(cf.apply("c"), Integer.valueOf(0));
		cf.setSingleFunction(String::length);
		assertEquals(cf.apply("c"), Integer.valueOf(1));
		// Without a default result, an unmatched input gives null.
		assertNull(new ConditionalFunction<String, Integer>().apply("x"));
	}

	@Test
	public void testOperator() {
		ConditionalOperator<String> co = new ConditionalOperator<String>()
				.add(s -> s.startsWith("a"), String::toUpperCase)
				.add(s -> s + "!")
				.setDefaultResult("?");
		assertEquals(co.apply("ab"), "AB");
		assertEquals(co.apply("b"), "b!");

		// a clause given by operator alone applies if the value changes
		ConditionalOperator<String> same = new ConditionalOperator<String>().add(s -> s.replace("x", "y"));
		assertEquals(same.apply("x"), "y");
		// Before a default is set, an unchanged input is returned as it is.
		assertEquals(same.apply("z"), "z");
		same.setDefaultResult("?");
		assertEquals(same.apply("z"), "?");
		// with identity, an equal but new value counts as change
		assertEquals(new ConditionalOperator<String>().setDefaultResult("?").add(String::new, true).apply("z"), "z");
	}

	@Test
	public void testPipe() {
		ConditionalOperator<String> pipe = ConditionalOperator.pipe(
				s -> s.startsWith("a") ? s + "1" : s,
				s -> s.length() > 3 ? null : s,
				s -> s + "2");
		// Trace: "a" becomes "a1", passes the length test, then becomes "a12"; "aaa1" is longer
		// than 3 and turns null.
		assertEquals(pipe.apply("a"), "a12");
		assertEquals(pipe.apply("b"), "b2");
		// a null result stops the pipe
		assertNull(pipe.apply("aaa"));

		pipe.setPipeStop(s -> s.endsWith("1"));
		assertEquals(pipe.apply("a"), "a1");
		// The only step leaves "a" unchanged, so the default "?" is returned.
		assertEquals(ConditionalOperator.<String> pipe(s -> s).setDefaultResult("?").apply("a"), "?");
	}

	@Test
	public void testConsumer() {
		IList<String> as = GapList.create();
		IList<String> others = GapList.create();
		ConditionalConsumer<String, Void> cc = new ConditionalConsumer<>();
		cc.add(s -> s.startsWith("a"), as::add);
		cc.add(Predicates.allow(), others::add);
		cc.accept("ab", null);
		cc.accept("b", null);
		assertEquals(as, Arrays.asList("ab"));
		assertEquals(others, Arrays.asList("b"));
		// Dropping the catch-all clause leaves "c" unmatched, so doApply reports false.
		cc.clauses.remove(1);
		assertFalse(cc.doApply("c", null));
		assertTrue(cc.doApply("a", null));
	}
}
