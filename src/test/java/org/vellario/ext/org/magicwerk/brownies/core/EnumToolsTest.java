/*
 * Checks EnumTools on small nested enums: set relations between enum classes, lookups by name, by
 * toString and by any property, and ordering by ordinal. Set relations respect position as well as
 * name, and stepping past either end gives null.
 */
package org.vellario.ext.org.magicwerk.brownies.core;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.util.EnumSet;
import java.util.List;

import org.testng.annotations.Test;

public class EnumToolsTest {

	enum Small {
		A, B
	}

	/**
	 * Its toString gives lower case names, so lookups by toString see "a", "b", "c" while lookups
	 * by name see "A", "B", "C".
	 */
	enum Big {
		A, B, C;

		@Override
		public String toString() {
			return name().toLowerCase();
		}
	}

	/**
	 * Holds Big's names with A and B at exchanged ordinals.
	 */
	enum Swapped {
		B, A, C
	}

	/**
	 * Each constant has a class body, so its runtime class is an anonymous subclass of Op rather
	 * than Op itself.
	 */
	enum Op {
		PLUS {
		},
		MINUS {
		}
	}

	@Test
	public void testSets() {
		assertTrue(EnumTools.isSubSet(Small.class, Big.class));
		assertFalse(EnumTools.isSubSet(Big.class, Small.class));
		// Small holds the same names as Swapped but at other ordinals, so it is not a subset.
		assertFalse(EnumTools.isSubSet(Small.class, Swapped.class));
		assertTrue(EnumTools.isSuperSet(Big.class, Small.class));
		assertFalse(EnumTools.isSuperSet(Small.class, Big.class));
		assertTrue(EnumTools.isEqualSet(Big.class, Big.class));
		assertFalse(EnumTools.isEqualSet(Big.class, Swapped.class));
	}

	@Test
	public void testFrom() {
		assertEquals(EnumTools.fromValue(Big.class, "B"), Big.B);
		// fromValue matches name(), so the toString form "b" throws, while the If variant returns
		// null instead.
		expectThrows(IllegalArgumentException.class, () -> EnumTools.fromValue(Big.class, "b"));
		assertNull(EnumTools.fromValueIf(Big.class, "b"));
		assertEquals(EnumTools.fromString(Big.class, "b"), Big.B);
		expectThrows(IllegalArgumentException.class, () -> EnumTools.fromString(Big.class, "B"));
		assertNull(EnumTools.fromStringIf(Big.class, "B"));
		// fromProperty returns the constant whose property equals the key: ordinal 2 gives C, and
		// ordinal 3 matches none.
		assertEquals(EnumTools.fromProperty(Big.class, Big::ordinal, 2), Big.C);
		expectThrows(IllegalArgumentException.class, () -> EnumTools.fromProperty(Big.class, Big::ordinal, 3));
		assertNull(EnumTools.fromPropertyIf(Big.class, Big::ordinal, 3));
	}

	@Test
	public void testLists() {
		assertEquals(EnumTools.getEnumNames(Big.class), List.of("A", "B", "C"));
		assertEquals(EnumTools.getEnumStrings(Big.class), List.of("a", "b", "c"));
		assertEquals(EnumTools.getEnumProperties(Big.class, Big::ordinal), List.of(0, 1, 2));
	}

	@Test
	public void testOrder() {
		assertTrue(EnumTools.compare(Big.A, Big.C) < 0);
		assertTrue(EnumTools.isGreater(Big.B, Big.A));
		assertTrue(EnumTools.isGreaterOrEqual(Big.B, Big.B));
		assertTrue(EnumTools.isLess(Big.A, Big.B));
		assertFalse(EnumTools.isLessOrEqual(Big.C, Big.B));
		assertEquals(EnumTools.selecHeadWith(Big.B), new Big[] { Big.A, Big.B });
		assertEquals(EnumTools.selectTailWith(Big.B), new Big[] { Big.B, Big.C });
		assertEquals(EnumTools.first(Big.class), Big.A);
		assertEquals(EnumTools.last(Big.class), Big.C);
		assertEquals(EnumTools.next(Big.B), Big.C);
		assertNull(EnumTools.next(Big.C));
		assertEquals(EnumTools.prev(Big.B), Big.A);
		assertNull(EnumTools.prev(Big.A));
		assertEquals(EnumTools.min(Big.C, Big.A), Big.A);
		assertEquals(EnumTools.max(Big.C, Big.A), Big.C);
		// add steps by ordinal: A (0) plus 2 is C (2), while A minus 1 would be ordinal -1 and
		// gives null.
		assertEquals(EnumTools.add(Big.A, 2), Big.C);
		assertNull(EnumTools.add(Big.A, -1));
		assertTrue(EnumTools.isInRange(Big.B, Big.A, Big.C));
		assertEquals(EnumTools.getElementType(EnumSet.noneOf(Big.class)), Big.class);
		// constants with a body
		assertEquals(EnumTools.next(Op.PLUS), Op.MINUS);
		assertEquals(EnumTools.selectTailWith(Op.PLUS), new Op[] { Op.PLUS, Op.MINUS });
	}
}
