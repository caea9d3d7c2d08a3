/*
 * Checks reflective printing of objects. Fields go one per line with a tab indent, strings and
 * chars are quoted, and arrays, collections, maps and iterators each have their own form. It also
 * covers cycle detection, parameter lists, configuration chosen per value, and output when user
 * code throws. The nested classes are fixtures whose fields and methods set up each case.
 */
package org.vellario.ext.org.magicwerk.brownies.core.print;

import static org.testng.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.testng.annotations.Test;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;

public class PrintContextTest {

	static class Person {
		String name;
		int age;
		Person friend;
		List<String> tags = new ArrayList<>(Arrays.asList("x", "y"));
		Map<String, Integer> scores = new LinkedHashMap<>();
		int[] codes = { 1, 2 };
	}

	static class Inner {
		int a = 1;
	}

	static class Outer {
		Inner in = new Inner();
		int b = 2;
	}

	/**
	 * Both the getter and toString throw, so each failure path can be checked on its own.
	 */
	static class Faulty {
		int a = 1;

		public int getBroken() {
			throw new IllegalStateException("broken");
		}

		@Override
		public String toString() {
			throw new IllegalStateException("no text");
		}
	}

	@Test
	public void testPrint() {
		Person p = new Person();
		p.name = "Ann";
		p.age = 3;
		// The object refers to itself, which triggers the recursion marker instead of printing
		// forever.
		p.friend = p;
		p.scores.put("k", 1);
		String text = new PrintContext().print(p);
		// The marker names the identity hash of the object met again.
		int id = System.identityHashCode(p);
		assertEquals(text, "{\n\tname=\"Ann\",\n\tage=3,\n\tfriend=<recursion detected for id " + id + ">,\n"
				+ "\ttags=[\"x\", \"y\"],\n\tscores={\"k\"=1},\n\tcodes=[1, 2]\n}");

		assertEquals(new PrintContext().print(null), "null");
		// An array's elements go on separate lines, while the short inner list stays on one line.
		assertEquals(new PrintContext().print(new Object[] { GapList.create('c'), null }), "[\n\t['c'], \n\tnull\n]");
		// An iterator is drained and printed like a list.
		assertEquals(new PrintContext().print(GapList.create(1, 2).iterator()), "[1, 2]");
	}

	@Test
	public void testPrintParameters() {
		Class<?>[] types = { int.class, String.class };
		// Each parameter shows its boxed type name and the given name; without names, its index
		// stands in place of the name, and a short multi-line block is joined onto one line with
		// spaces at both ends.
		assertEquals(new PrintContext().printParameters(new Object[] { 1, null }, types, new String[] { "x", "s" }),
				"(Integer x=1, String s=null)");
		// A block of several lines shorter than 80 characters is joined to one line
		assertEquals(new PrintContext().printParameters(new Object[] { 1, new ArrayList<>(Arrays.asList("a")) }, types),
				"( Integer 0=1, java.util.ArrayList<?> 1=[\"a\"] )");
	}

	@Test
	public void testConfigurationPerElement() {
		PrintConfiguration innerCfg = new PrintConfiguration().setIndentString("..").setLinefeed("|\n")
				.setObjectEntryFormat("{name}: {value}");
		PrintContext ctx = new PrintContext() {
			@Override
			protected PrintConfiguration getPrintConfiguration(PrintConfiguration defConfig, Object value, Class<?> type,
					String name, Object parentValue, Class<?> parentType) {
				// Only values of type Inner get the other configuration; every other value keeps
				// the default.
				return (value instanceof Inner) ? innerCfg : defConfig;
			}
		};
		// The entry after the inner object is indented again with the default indent string
		assertEquals(ctx.print(new Outer()), "{\n\tin={|\n....a: 1|\n..},\n\tb=2\n}");

		PrintConfiguration cfg = new PrintConfiguration().setRootEntryFormat("{value.type}: {value}")
				.setGuessCollectionMapType(true).setNullText("-").setFormatSimple(false);
		// The element type String? is guessed from the contents; here strings appear unquoted and
		// null prints as the set text -.
		assertEquals(new PrintContext(cfg).print(new ArrayList<>(Arrays.asList("a", null))), "java.util.ArrayList<String?>: [a, -]");
	}

	@Test
	public void testFaultyUserCode() {
		// A failing toString is reported as text, a failing getter is printed as its exception
		assertEquals(new PrintContext().print(new Faulty()), "Exception in toString: no text");
		// With toString turned off for Faulty, fields are printed from the given property names in
		// that order, so the broken getter is called and its exception appears in place of a
		// value.
		PrintConfiguration cfg = new PrintConfiguration().setPredicateUseToString(v -> !(v instanceof Faulty))
				.setPropertyNames(GapList.create("broken", "a"));
		assertEquals(new PrintContext(cfg).print(new Faulty()), "{\n\tbroken=java.lang.IllegalStateException: broken,\n\ta=1\n}");
	}
}
