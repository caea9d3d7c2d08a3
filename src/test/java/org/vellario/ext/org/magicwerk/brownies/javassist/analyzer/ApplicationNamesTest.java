package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import static org.testng.Assert.assertEquals;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.testng.annotations.Test;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflection.IMethodName;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ApplicationNames.ClassNameMode;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ApplicationNames.MethodNameMode;

public class ApplicationNamesTest {

	static Set<String> uniqueNames(ApplicationNames an, Collection<IMethodName> mns) {
		return an.getUniqueNames(mns).stream().map(ApplicationNames.NamedBaseDef::getName).collect(Collectors.toSet());
	}

	@Test
	public void testNames() {
		ApplicationDef ad = SampleApp.analyze(false);
		Collection<IMethodName> mns = ad.getClassDef("app.main.Circle").getDeclaredMethods().map(md -> md);
		// Only the overloaded methods get longer names, unless all names must be uniform
		assertEquals(uniqueNames(new ApplicationNames(), mns), Set.of("<init>", "area", "scale(double)", "scale(double,int)"));
		assertEquals(uniqueNames(new ApplicationNames().setUniformNames(true), mns),
				Set.of("<init>(double)", "area()", "scale(double)", "scale(double,int)"));

		ApplicationNames an = new ApplicationNames();
		MethodDef shapeInit = ad.getClassDef("app.model.Shape").getMethodByName("<init>");
		assertEquals(an.getMethodName(shapeInit, MethodNameMode.MethodName), "<init>()");
		assertEquals(an.getMethodName(shapeInit, MethodNameMode.MethodNameWithShortTypes), "<init>(String)");
		assertEquals(an.getMethodName(shapeInit, MethodNameMode.MethodNameWithFullTypes), "<init>(java.lang.String)");
		ClassDef circle = ad.getClassDef("app.main.Circle");
		assertEquals(an.getClassName(circle, ClassNameMode.ShortType), "a.m.Circle");
		assertEquals(an.getClassName(circle, ClassNameMode.SimpleType), "Circle");
	}
}
