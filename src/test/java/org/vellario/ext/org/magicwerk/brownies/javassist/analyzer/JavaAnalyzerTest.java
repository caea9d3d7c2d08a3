/*
 * Checks the model JavaAnalyzer builds from the sample bytecode: modules, packages and the class
 * hierarchy, fields, methods with parameters and the accesses between them, annotation values
 * including defaults, nested and generic classes, thrown exceptions, the modes for classes that
 * are not found, and loading single classes through ApplicationLoader. Most tests run their own
 * analysis over the sample, which SampleApp compiles only once.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertThrows;
import static org.testng.Assert.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.testng.annotations.Test;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassType;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.AccessField.AccessMode;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.JavaAnalyzer.MissingMode;

public class JavaAnalyzerTest {

	/**
	 * Reads the value of the annotation parameter with the given name.
	 */
	static Object param(AnnotationDef ad, String name) {
		return ad.getParametersTyped().getByKey1(name).getValue();
	}

	@Test
	public void testAnalyze() {
		JavaAnalyzer ja = SampleApp.get().createAnalyzer(false);
		ApplicationDef ad = ja.analyze();
		// Analyzing the sample records no problems.
		assertEquals(ja.getProblems(), List.of());
		// The jar is named model, the class folder classes, and one more module has an empty name.
		assertEquals(ad.getModuleDefs().map(ModuleDef::getName).stream().collect(Collectors.toSet()), Set.of("model", "classes", ""));

		ClassDef named = ad.getClassDef("app.model.Named");
		ClassDef shape = ad.getClassDef("app.model.Shape");
		ClassDef circle = ad.getClassDef("app.main.Circle");
		ClassDef main = ad.getClassDef("app.main.Main");
		assertEquals(shape.getModule().getName(), "model");
		assertEquals(circle.getModule().getName(), "classes");
		assertSame(circle.getDeclaringPackage(), ad.getPackageDef("app.main"));
		assertSame(ad.getPackageDef("app.main").getParent(), ad.getPackageDef("app"));

		// Hierarchy and kinds
		assertSame(circle.getSuperclass(), shape);
		assertEquals(shape.getInterfaces(), List.of(named));
		assertEquals(named.getClassType(), ClassType.INTERFACE);
		assertEquals(ad.getClassDef("app.model.Info").getClassType(), ClassType.ANNOTATION);
		assertTrue(shape.isAbstract());
		// Shape's superclass, java.lang.Object, is not on the class path, so it is only
		// referenced.
		assertFalse(shape.getSuperclass().isDefined());
		// Circle reaches Shape through the superclass call in its constructor.
		assertTrue(circle.getAccessedClasses().contains(shape));

		// Fields, methods with parameters and accesses
		FieldDef radius = circle.getField("radius");
		assertEquals(radius.getFieldType().getName(), "double");
		MethodDef scale = circle.getMethodByTypedName("scale(double,int)");
		assertEquals(scale.getParameters().map(ParameterDef::getName), List.of("factor", "times"));
		assertEquals(scale.getParameterTypes().stream().map(ClassDef::getName).collect(Collectors.toList()), List.of("double", "int"));
		assertEquals(scale.getReturnType().getName(), "void");
		// radius = radius * factor * times both reads and writes the field.
		assertEquals(scale.getAccessFields().map(AccessField::getAccessMode).stream().collect(Collectors.toSet()),
				Set.of(AccessMode.READ, AccessMode.WRITE));
		// getMethod takes the name plus a signature of parameter and return types. scale(double)
		// calls only scale(factor, 1).
		assertEquals(circle.getMethod("scale", "(double)void").getAccessedMethods(), Set.of(scale));
		AccessMethod superCall = circle.getMethodByTypedName("<init>(double)").getAccessMethods().iterator().next();
		// The call super("circle") resolves to Shape's String constructor.
		assertSame(superCall.getAccessedMethod(), shape.getMethodByTypedName("<init>(java.lang.String)"));
		assertTrue(superCall.isAccessSuper());
		// A method called through a class which only inherits it is only referenced
		assertTrue(main.getMethodByName("main").getAccessedMethods().contains(shape.getMethodByTypedName("getName()")));

		// Annotations with declared and default values
		AnnotationDef shapeInfo = shape.getAnnotationsDef().getAnnotationByType("app.model.Info");
		assertEquals(param(shapeInfo, "value"), "shape");
		// Shape's @Info gives only value, so level takes the default 1, while radius sets level 2
		// explicitly.
		assertEquals(param(shapeInfo, "level"), 1);
		assertEquals(param(radius.getAnnotationsDef().getAnnotationByType("app.model.Info"), "level"), 2);
		// The first parameter of scale is factor, annotated @Info("f").
		assertEquals(param(scale.getParameters().getFirst().getAnnotationsDef().getAnnotationByType("app.model.Info"), "value"), "f");
	}

	@Test
	public void testNestedGenericsExceptions() {
		ApplicationDef ad = SampleApp.analyzeExtra();
		ClassDef base = ad.getClassDef("app.extra.Base");
		ClassDef consts = ad.getClassDef("app.extra.Base$Consts");
		// Nested classes are named with a $ after the enclosing class.
		assertEquals(base.getNestedClasses(), List.of(consts));
		assertSame(consts.getEnclosingClass(), base);
		// MAX is the only field of Consts.
		ModifierSet max = consts.getFieldDefs().getFirst().getModifierSet();
		assertTrue(max.isStatic() && max.isFinal());

		ClassDef box = ad.getClassDef("app.extra.Box");
		MethodDef get = box.getMethodByName("get");
		// The generic type keeps the bound of T and shows Object as the superclass.
		assertEquals(box.getGenericType().toString(), "<T extends java.lang.Comparable<T>>java.lang.Object");
		assertEquals(box.getFieldDefs().getFirst().getGenericType().toString(), "T");
		assertEquals(get.getGenericType().toString(), "<E extends java.lang.Exception>(java.util.List<? super T>)T");
		// E is erased to its bound Exception, followed by IOException, in declaration order.
		assertEquals(get.getExceptionTypes().map(ClassDef::getName), List.of("java.lang.Exception", "java.io.IOException"));

		// A nested annotation given for a member without default gets its own defaults
		AnnotationDef wrap = ad.getClassDef("app.names.Names").getAnnotationsDef().getAnnotationByType("app.names.Wrap");
		// @Marker("w") omits prio, so it gets Marker's default of 5.
		assertEquals(param((AnnotationDef) param(wrap, "m"), "prio"), 5);
	}

	@Test
	public void testMissingMode() {
		// A fresh analyzer per mode, because the mode must be set in the config before analyze.
		for (MissingMode mode : MissingMode.values()) {
			JavaAnalyzer ja = SampleApp.get().createAnalyzer(false);
			ja.getConfig().missingMode = mode;
			// Object is undefined in every mode. The modes differ only when such a class is asked
			// for data: null, an exception, or an empty result.
			ClassDef object = ja.analyze().getClassDef("java.lang.Object");
			assertFalse(object.isDefined());
			if (mode == MissingMode.RETURN_NULL) {
				assertNull(object.getAnnotationsDef());
			} else if (mode == MissingMode.THROW_EXCEPTION) {
				assertThrows(IllegalArgumentException.class, object::getAnnotationsDef);
			} else {
				assertEquals(object.getAnnotationsDef().getAnnotations().size(), 0);
			}
		}
	}

	@Test
	public void testAnalyzeClass() {
		// No class path is set, and only the system class loader supplies classes.
		ApplicationLoader al = new JavaAnalyzer().setUseSystemClassLoader(true).getApplicationLoader();
		// A single class file is analyzed by its path, and its module is named after the folder.
		ClassDef circle = al.analyzeClassFile(SampleApp.get().getClassesDir().resolve("app/main/Circle.class").toString());
		assertEquals(circle.getModule().getName(), "classes");
		// The superclass is not on the class path, the classes of the runtime are found by the system class loader
		assertFalse(circle.getSuperclass().isDefined());
		assertTrue(al.analyzeClass("java.lang.String").isDefined());
		// app.model.Shape is found neither on a class path nor by the system class loader, so the
		// result is null.
		assertNull(al.analyzeClass("app.model.Shape"));
	}
}
