/*
 * Checks ApplicationQueries, which takes input at one level (modules, classes, fields, methods,
 * parameters or annotations) and derives the other levels from it, with an optional filter per
 * level. Each setter replaces the previous input, so a get derives from the last input set, and
 * the tests depend on setting levels one after another on the same object. Without any input a get
 * throws IllegalArgumentException.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertThrows;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.testng.annotations.Test;

public class ApplicationQueriesTest {

	/**
	 * Qualified names are class plus field, class plus typed method name, or just the name for a
	 * parameter.
	 */
	static Set<String> names(Collection<? extends BaseDef> defs) {
		return defs.stream().map(BaseDef::getQualifiedName).collect(Collectors.toSet());
	}

	@Test
	public void testQueries() {
		ApplicationDef ad = SampleApp.analyze(false);
		ApplicationQueries aq = new ApplicationQueries().setApplication(ad);
		// Three modules: the jar, the class folder and one with an empty name.
		assertEquals(aq.getModules().size(), 3);
		assertEquals(aq.getQueryResult(ClassDef.class), aq.getClasses());
		// System.out appears because Main reads it, so referenced fields of the runtime are
		// included.
		assertEquals(names(aq.getFields()), Set.of("app.model.Shape.name", "app.main.Circle.radius", "java.lang.System.out"));

		// As JavaAnalyzerTools looks for observer methods: annotations of a type, their parameters, their methods
		aq.setAnnotationFilter(an -> an.getAnnotationType().getName().equals("app.model.Info"));
		Collection<AnnotationDef> ans = aq.getAnnotations();
		// Info is used on Shape, on the field radius and on the parameter factor of scale.
		assertEquals(ans.size(), 3);
		aq.setAnnotations(ans);
		// Radius and factor both belong to Circle, so only two classes result.
		assertEquals(names(aq.getClasses()), Set.of("app.model.Shape", "app.main.Circle"));
		assertEquals(names(aq.getFields()), Set.of("app.main.Circle.radius"));
		Collection<ParameterDef> pds = aq.getParameters();
		// Of the parameters, only factor carries the annotation.
		assertEquals(names(pds), Set.of("factor"));
		// A parameter leads back to the method that declares it.
		assertEquals(names(aq.setParameters(pds).getMethods()), Set.of("app.main.Circle.scale(double,int)"));
		assertSame(aq.getApplication(), ad);
	}

	@Test
	public void testLevelsAndFilters() {
		ApplicationDef ad = SampleApp.analyze(false);
		ClassDef circle = ad.getClassDef("app.main.Circle");
		ClassDef main = ad.getClassDef("app.main.Main");
		FieldDef radius = circle.getField("radius");
		MethodDef scale = circle.getMethodByTypedName("scale(double,int)");
		ApplicationQueries aq = new ApplicationQueries();

		aq.setModules(List.of(circle.getModule()));
		assertEquals(names(aq.getPackages()), Set.of("app.main"));
		assertEquals(names(aq.getClasses()), Set.of("app.main.Circle", "app.main.Main"));
		// Fields give no methods, methods no fields, parameters all fields of their classes
		aq.setFields(List.of(radius));
		// From a field neither methods nor parameters are derived, so the sum is 0.
		assertEquals(aq.getMethods().size() + aq.getParameters().size(), 0);
		aq.setMethods(List.of(scale));
		assertEquals(aq.getFields().size(), 0);
		// The parameters of scale(double,int) are factor and times.
		assertEquals(names(aq.getParameters()), Set.of("factor", "times"));
		aq.setParameters(scale.getParameters());
		assertEquals(names(aq.getFields()), Set.of("app.main.Circle.radius"));
		// The annotations of an annotations input are those of all its declaring elements
		aq.setAnnotationss(List.of(radius.getAnnotationsDef()));
		// The input holds AnnotationsDef containers, not single annotations.
		assertEquals(aq.getAnnotationss().stream().map(AnnotationsDef::getOwner).collect(Collectors.toSet()), Set.of(circle, radius));

		// A filter narrows its level and the levels derived through it, not the levels above
		aq.setClasses(List.of(circle, main)).setClassFilter(cd -> cd == circle).setMethodFilter(md -> md.getName().equals("scale"));
		assertEquals(names(aq.getClasses()), Set.of("app.main.Circle"));
		assertEquals(names(aq.getFields()), Set.of("app.main.Circle.radius"));
		// The method filter keeps both scale overloads of Circle, with factor plus factor and
		// times, giving 3.
		assertEquals(aq.getParameters().size(), 3);
		// Clearing the class filter with null brings Main back. The method filter still drops main
		// but keeps its class.
		aq.setMethods(List.of(scale, main.getMethodByName("main"))).setClassFilter(null);
		assertEquals(names(aq.getClasses()), Set.of("app.main.Circle", "app.main.Main"));
		assertEquals(names(aq.getMethods()), Set.of("app.main.Circle.scale(double,int)"));
	}

	@Test
	public void testErrors() {
		ApplicationDef ad = SampleApp.analyze(false);
		ClassDef circle = ad.getClassDef("app.main.Circle");
		ApplicationQueries aq = new ApplicationQueries();
		// Without input no level can be derived.
		assertThrows(IllegalArgumentException.class, aq::getClasses);
		aq.setClasses(List.of(circle));
		// A null element is refused and the input before stays
		assertThrows(NullPointerException.class, () -> aq.setClasses(Arrays.asList(circle, null)));
		assertEquals(aq.getClasses(), List.of(circle));
		// BaseDef is no query level.
		assertThrows(IllegalArgumentException.class, () -> aq.getQueryResult(BaseDef.class));
	}
}
