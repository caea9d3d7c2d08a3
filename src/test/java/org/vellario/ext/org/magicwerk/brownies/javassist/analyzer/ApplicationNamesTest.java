/*
 * Checks how ApplicationNames builds display names: short unique names for a set of methods,
 * method names with no, short or full parameter types, and abbreviated or simple class names. The
 * methods of Circle and the overloads of app.names.Names serve as inputs.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.testng.annotations.Test;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflection.IMethodName;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ApplicationNames.ClassNameMode;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ApplicationNames.MethodNameMode;

public class ApplicationNamesTest {

	/**
	 * Collected as a set, so the order of the names does not matter.
	 */
	static Set<String> uniqueNames(ApplicationNames an, Collection<IMethodName> mns) {
		return an.getUniqueNames(mns).stream().map(ApplicationNames.NamedBaseDef::getName).collect(Collectors.toSet());
	}

	@Test
	public void testNames() {
		ApplicationDef ad = SampleApp.analyze(false);
		// The identity map only widens MethodDef to IMethodName.
		Collection<IMethodName> mns = ad.getClassDef("app.main.Circle").getDeclaredMethods().map(md -> md);
		// Only the overloaded methods get longer names, unless all names must be uniform
		assertEquals(uniqueNames(new ApplicationNames(), mns), Set.of("<init>", "area", "scale(double)", "scale(double,int)"));
		// With uniform names even methods without overloads, such as area and the constructor,
		// carry their parameter types.
		assertEquals(uniqueNames(new ApplicationNames().setUniformNames(true), mns),
				Set.of("<init>(double)", "area()", "scale(double)", "scale(double,int)"));

		ApplicationNames an = new ApplicationNames();
		MethodDef shapeInit = ad.getClassDef("app.model.Shape").getMethodByName("<init>");
		// In this mode the parameter list prints empty, even though Shape's constructor takes a
		// String.
		assertEquals(an.getMethodName(shapeInit, MethodNameMode.MethodName), "<init>()");
		// Short types drop the package, so java.lang.String becomes String.
		assertEquals(an.getMethodName(shapeInit, MethodNameMode.MethodNameWithShortTypes), "<init>(String)");
		assertEquals(an.getMethodName(shapeInit, MethodNameMode.MethodNameWithFullTypes), "<init>(java.lang.String)");
		ClassDef circle = ad.getClassDef("app.main.Circle");
		// Each package segment is cut to its first letter, so app.main becomes a.m.
		assertEquals(an.getClassName(circle, ClassNameMode.ShortType), "a.m.Circle");
		assertEquals(an.getClassName(circle, ClassNameMode.SimpleType), "Circle");

		// All groups of overloads get names of the same length
		ClassDef names = SampleApp.analyzeExtra().getClassDef("app.names.Names");
		// Excluding the constructor and put leaves the overloaded pairs a, b and c plus the single
		// methods d and fill.
		Collection<IMethodName> methods = names.getDeclaredMethods().filter(md -> !md.getName().matches("<init>|put")).map(md -> md);
		assertEquals(uniqueNames(new ApplicationNames(), methods),
				Set.of("a(int)", "a(String)", "b(int)", "b(String)", "c(int)", "c(String)", "d", "fill"));
		// Including put gives 10 distinct names, 4 overloaded pairs times 2 plus d and fill, so no
		// two methods share a name.
		assertEquals(uniqueNames(new ApplicationNames(), names.getDeclaredMethods().filter(md -> !md.getName().equals("<init>")).map(md -> md)).size(), 10);
		// the names can be read from outside the package
		assertTrue(Modifier.isPublic(ApplicationNames.NamedBaseDef.class.getModifiers()));
	}
}
