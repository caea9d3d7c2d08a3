/*
 * Checks ConditionalSupplier, which returns its values filtered by the allowed values and reports
 * allowed values that never occurred, with CheckMode deciding whether such values are an error.
 */
package org.vellario.ext.org.magicwerk.brownies.core.conditional;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Set;

import org.testng.annotations.Test;
import org.vellario.ext.org.magicwerk.brownies.core.collections.Iterate;

public class ConditionalSupplierTest {

	@Test
	public void testGet() {
		ConditionalSupplier<String> cs = new ConditionalSupplier<String>().setValues(Iterate.of("a", "b", "c", "d"));
		// without allowed values everything passes
		assertEquals(cs.get(), Arrays.asList("a", "b", "c", "d"));
		assertNull(cs.getUnusedValues());

		cs.setAllowedValues(Iterate.of("a", "x"));
		// Allowed values add up over calls: "a", "x" and "c" are all allowed now.
		cs.setAllowedValues(Iterate.of("c"));
		// callable from outside the package
		assertTrue(Modifier.isPublic(ConditionalSupplier.CheckMode.class.getModifiers()));
		cs.setCheckApply(ConditionalSupplier.CheckMode.WARN);
		assertEquals(cs.get(), Arrays.asList("a", "c"));
		// "x" is allowed but not among the values.
		assertEquals(cs.getUnusedValues(), Arrays.asList("x"));
		assertEquals(cs.getEval().getApplyPredicateMap().keySet(), Set.of("a", "c"));

		// Without the applied-value check no predicate map is built.
		cs.setCheckAppliedValues(false);
		assertEquals(cs.get(), Arrays.asList("a", "c"));
		assertNull(cs.getEval().getApplyPredicateMap());

		cs.setCheckApply(ConditionalSupplier.CheckMode.ERROR);
		// "x" is still unused, so ERROR mode throws; once "x" is among the values, get succeeds.
		expectThrows(IllegalArgumentException.class, cs::get);
		cs.setValues(Iterate.of("a", "c", "x"));
		assertEquals(cs.get(), Arrays.asList("a", "c", "x"));
	}
}
