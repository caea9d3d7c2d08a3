/*
 * Checks the conversion of JVM generic signature strings into Java-style text, covering type
 * parameters and bounds, wildcards, arrays, inner classes of generic types and throws clauses. It
 * also checks the list of classes each signature refers to, in first-seen order, and that
 * malformed input is rejected.
 */
package org.vellario.ext.org.magicwerk.brownies.core.reflect;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertThrows;

import java.util.List;

import org.testng.annotations.Test;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature.GenericClassType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature.GenericMethodType;

public class ReflectSignatureTest {

	@Test
	public void testClassSignature() {
		GenericClassType gct = ReflectSignature.getGenericClassTypeFromBytecodeSignature(
				"<K:Ljava/lang/Object;V::Ljava/lang/Comparable<TV;>;>Ljava/util/AbstractMap<TK;[TV;>;Ljava/io/Serializable;");
		// K's bound Object is left out of the text but still listed as referenced; V has an empty
		// class bound and shows only its interface bound.
		assertEquals(gct.toString(), "<K,V extends java.lang.Comparable<V>>java.util.AbstractMap<K,V[]>,java.io.Serializable");
		assertEquals(gct.getRefClasses(), List.of("java.lang.Object", "java.lang.Comparable", "java.util.AbstractMap", "java.io.Serializable"));
	}

	@Test
	public void testMethodSignature() {
		GenericMethodType gmt = ReflectSignature.getGenericMethodTypeFromBytecodeSignature(
				"<T:Ljava/lang/Object;>(Ljava/util/List<+TT;>;[[ILjava/util/Map<*-Ljava/lang/Number;>;La/O<TT;>.I;La/O$J;)TT;^Ljava/io/IOException;");
		assertEquals(gmt.toString(), "<T>(java.util.List<? extends T>,int[][],java.util.Map<?,? super java.lang.Number>,a.O<T>$I,a.O$J)T");
		assertEquals(gmt.getRefClasses(), List.of("java.lang.Object", "java.util.List", "java.util.Map", "java.lang.Number", "a.O$I", "a.O",
				"a.O$J", "java.io.IOException"));
		assertEquals(ReflectSignature.getJavaSignatureFromBytecodeSignature("(ILjava/lang/String;)V"), "(int,java.lang.String)void");
		assertEquals(ReflectSignature.getJavaSignatureFromBytecodeSignature("[Ljava/lang/String;"), "java.lang.String[]");
		// An unclosed parameter list and characters left over after a complete type are both
		// rejected.
		assertThrows(IllegalArgumentException.class, () -> ReflectSignature.getJavaSignatureFromBytecodeSignature("(I"));
		assertThrows(IllegalArgumentException.class, () -> ReflectSignature.getJavaSignatureFromBytecodeSignature("IX"));
	}
}
