/*
 * Checks that merging the separately analyzed class folder and model.jar gives one consistent
 * application in which references are resolved across the parts. The loop merges in both input
 * orders, so the result must not depend on order. Each pass analyzes anew, so no definitions carry
 * over between passes.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;

import java.util.List;

import org.testng.annotations.Test;

public class ApplicationMergerTest {

	@Test
	public void testMerge() {
		SampleApp sa = SampleApp.get();
		for (boolean classesFirst : new boolean[] { true, false }) {
			// Analyzed alone, the class folder only references the classes of the jar
			ApplicationDef classes = new JavaAnalyzer().setClassPath(sa.getClassesDir().toString()).analyze();
			ApplicationDef jar = new JavaAnalyzer().setClassPath(sa.getJar().toString()).analyze();
			assertFalse(classes.getClassDef("app.model.Shape").isDefined());

			ApplicationMerger merger = new ApplicationMerger();
			ApplicationDef ad = merger.merge(classesFirst ? List.of(classes, jar) : List.of(jar, classes));
			assertTrue(merger.check(ad));

			// The class read from bytecode wins, and the classes are linked to it
			ClassDef shape = ad.getClassDef("app.model.Shape");
			ClassDef circle = ad.getClassDef("app.main.Circle");
			// The merged Shape is the very object from the jar analysis.
			assertSame(shape, jar.getClassDef("app.model.Shape"));
			assertSame(circle.getSuperclass(), shape);
			assertSame(shape.getDeclaringPackage(), ad.getPackageDef("app.model"));
			assertSame(shape.getDeclaringPackage().getParent(), ad.getPackageDef("app"));
			assertSame(circle.getApplication(), ad);
			MethodDef getName = shape.getMethodByTypedName("getName()");
			assertTrue(getName.isBytecodeDefined());
			// Main's call, which first pointed to an undefined Shape, now reaches the method
			// defined in the jar.
			assertTrue(ad.getClassDef("app.main.Main").getMethodByName("main").getAccessedMethods().contains(getName));
		}
	}
}
