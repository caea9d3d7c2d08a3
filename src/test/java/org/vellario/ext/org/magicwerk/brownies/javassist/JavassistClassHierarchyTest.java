/*
 * Tests JavassistClassHierarchy, which builds a tree of a class's superclass and interfaces from
 * Javassist class data. str prints each node by its simple name with its children in brackets, so
 * the expected string encodes the shape of the tree.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist;

import static org.testng.Assert.assertEquals;

import org.testng.annotations.Test;
import org.vellario.ext.org.magicwerk.brownies.core.collections.Tree;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistReflectionTest.Sub;

public class JavassistClassHierarchyTest {

	static String str(Tree<?> tree) {
		// The greedy regex removes everything up to the last '.' or '$', leaving the simple name
		// of nested types as well.
		String str = tree.getValue().toString().replaceAll(".*[.$]", "");
		return tree.getChildNodes().isEmpty() ? str : str + tree.getChildNodes().map(JavassistClassHierarchyTest::str);
	}

	@Test
	public void testHierarchy() {
		JavassistClassHierarchy hierarchy = new JavassistClassHierarchy();
		// IA appears under both Base and IB, so an interface reached by two paths is listed at
		// each place.
		assertEquals(str(hierarchy.getHierarchy(JavassistTools.getClass(Sub.class))),
				"Sub[Base[Object, IA], IB[IA], Runnable]");
	}
}
