/*
 * Checks the static helpers of JavaAnalyzerTools and its nested analyses against one
 * ApplicationDef, built once from SampleApp.analyzeExtra() and shared by every test. The helpers c
 * and m look up classes and methods by name, and assertSet compares results while ignoring order.
 * testStructure covers class, method and member graphs, class trees, type hierarchies and
 * inheritance. testUse covers accesses, called-by analysis, used members, object creation,
 * inlining and call types. The last two tests pin down the edge cases of inherited calls and
 * inheritance.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.tools;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertThrows;
import static org.testng.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.testng.annotations.Test;
import org.vellario.ext.org.magicwerk.brownies.core.collections.MapTree;
import org.vellario.ext.org.magicwerk.brownies.core.collections.Tree;
import org.vellario.ext.org.magicwerk.brownies.core.graph.Graph;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.AccessField.AccessMode;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.AccessMethod;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ApplicationDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ClassDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.FieldDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.MemberDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.MethodDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.SampleApp;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.tools.JavaAnalyzerTools.AnalyzeInlineField;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.tools.JavaAnalyzerTools.MethodCalledByAnalysis;

public class JavaAnalyzerToolsTest {

	/**
	 * Static, so it is built once when the class loads, and all four tests read this same
	 * analysis.
	 */
	static final ApplicationDef ad = SampleApp.analyzeExtra();

	/**
	 * Takes a fully qualified name, with nested classes written with '$', such as
	 * "app.extra.Base$Consts".
	 */
	static ClassDef c(String name) {
		return ad.getClassDef(name);
	}

	/**
	 * Typed names give the class, the method and its parameter types with no spaces, and
	 * constructors appear as <init>, such as "app.main.Circle.<init>(double)".
	 */
	static MethodDef m(String name) {
		return ad.getMethodByTypedName(name);
	}

	@SafeVarargs
	static <T> void assertSet(Collection<? extends T> actual, T... expected) {
		// Both sides become HashSets, so order and duplicates are ignored. Passing no expected
		// values requires an empty actual collection.
		assertEquals(new HashSet<>(actual), new HashSet<>(Arrays.asList(expected)));
	}

	/**
	 * Returns the values of the child nodes of the tree.
	 */
	static Set<Object> children(Tree<?> tree) {
		// Gives a set so that the order in which children are stored does not affect the
		// comparison.
		return new HashSet<>(tree.getChildValues());
	}

	@Test
	public void testStructure() {
		ClassDef named = c("app.model.Named"), shape = c("app.model.Shape"), circle = c("app.main.Circle");
		ClassDef main = c("app.main.Main"), object = c("java.lang.Object");
		MethodDef scale = m("app.main.Circle.scale(double,int)");

		// Graphs of classes, methods and members
		Graph<ClassDef> classes = JavaAnalyzerTools.getClassGraph(ad);
		// The edge data names the relation: Circle extends Shape, while Shape implements Named.
		assertEquals(classes.getEdge(circle, shape).getData(), JavaAnalyzerTools.EDGE_SUPERCLASS);
		assertEquals(classes.getEdge(shape, named).getData(), JavaAnalyzerTools.EDGE_INTERFACE);
		// The only child of the one-argument scale overload is the two-argument overload.
		assertSet(JavaAnalyzerTools.getMethodGraph(ad).getChildNodes(m("app.main.Circle.scale(double)"), false), scale);
		Graph<MemberDef> members = JavaAnalyzerTools.getMemberGraph(ad);
		// In the member graph, a method-to-field edge carries EDGE_FIELD and a method-to-method
		// edge carries EDGE_METHOD.
		assertEquals(members.getEdge(scale, circle.getField("radius")).getData(), JavaAnalyzerTools.EDGE_FIELD);
		assertEquals(members.getEdge(main.getMethodByName("main"), scale).getData(), JavaAnalyzerTools.EDGE_METHOD);
		// Uses containsAll rather than equality, so Main may access further classes without
		// failing this check.
		assertTrue(JavaAnalyzerTools.getClassGraphAccessed(ad).getChildNodes(main, false).containsAll(List.of(circle, shape)));

		// Class tree by package or by enclosing class, main classes, common base package
		MapTree<String, ClassDef> extra = JavaAnalyzerTools.getClassTree(ad, true).getChildNodes().getFirst().getChildNodes()
				.getIf(n -> n.getKey().equals("extra"));
		// With true, the nested class Base$Consts is a sibling of Base, keyed by simple name and
		// listed first.
		assertEquals(extra.getChildNodes().map(MapTree::getKey), List.of("Base$Consts", "Base", "Box", "Over", "Plain"));
		// With false, a nested class is placed under its enclosing class, so Base's first child is
		// Base$Consts.
		MapTree<String, ClassDef> base = JavaAnalyzerTools.getClassTree(ad.getClassesDeclaredInPackage("app.extra"), false)
				.getFirstChild().getFirstChild().getChildNodes().getIf(n -> n.getKey().equals("Base"));
		assertSame(base.getValue(), c("app.extra.Base"));
		assertSame(base.getFirstChild().getValue(), c("app.extra.Base$Consts"));
		assertEquals(JavaAnalyzerTools.getMainClasses(ad), Set.of(main));
		// Circle lies in app.main and Shape in app.model, so only app is common to both, while
		// Circle and Main share app.main.
		assertSame(JavaAnalyzerTools.getCommonBasePackage(List.of(circle, shape)), ad.getPackageDef("app"));
		assertSame(JavaAnalyzerTools.getCommonBasePackage(List.of(circle, main)), ad.getPackageDef("app.main"));

		// Super and sub types, as lists, trees and graphs
		assertSet(JavaAnalyzerTools.getSuperTypes(circle, false), shape, object, named);
		// With true, the result here includes the start type Named itself.
		assertSet(JavaAnalyzerTools.getSubTypes(named, true), named, shape, circle);
		Tree<ClassDef> superTypes = JavaAnalyzerTools.getSuperTypes(circle);
		// The root's first child is Shape, whose own children are Object and Named.
		assertEquals(children(superTypes.getFirstChild()), Set.of(object, named));
		assertEquals(JavaAnalyzerTools.getSubTypes(named).getFirstChild().getFirstChild().getValue(), circle);
		assertSet(JavaAnalyzerTools.getClassHierarchy(shape).getNodeList(), circle, shape, object, named);
		assertSet(JavaAnalyzerTools.getSuperTypeHierarchy(shape).getNodeList(), shape, object, named);
		assertSet(JavaAnalyzerTools.getSubTypeHierarchy(shape).getNodeList(), shape, circle);
		// Unlike getSuperTypes, the first child here is the start class Circle.
		assertEquals(JavaAnalyzerTools.getSuperClasses(circle).getFirstChild().getValue(), circle);

		// Inheritance
		assertTrue(JavaAnalyzerTools.isClassInheriting(circle, shape, true));
		// With true only the superclass chain counts, and Named is reached only as an interface of
		// Shape.
		assertFalse(JavaAnalyzerTools.isClassInheriting(circle, named, true));
		assertTrue(JavaAnalyzerTools.isClassInheriting(circle, named, false));
		assertTrue(JavaAnalyzerTools.isClassInheriting(circle, "app.model.Named", false));
		assertFalse(JavaAnalyzerTools.isClassInheriting(circle, "app.model.Named", true));
		assertTrue(JavaAnalyzerTools.isClassInheritingOrSelf(circle, "app.main.Circle"));
		assertTrue(JavaAnalyzerTools.isClassInheritingNamePredicate(circle, n -> n.endsWith("Named"), false));
		// With the superclass-only flag the predicate never sees Named, so it cannot match.
		assertFalse(JavaAnalyzerTools.isClassInheritingClassPredicate(circle, cd -> cd == named, true));
	}

	@Test
	public void testUse() {
		ClassDef shape = c("app.model.Shape"), circle = c("app.main.Circle");
		MethodDef main = m("app.main.Main.main(java.lang.String[])"), circleInit = m("app.main.Circle.<init>(double)");
		MethodDef scale1 = m("app.main.Circle.scale(double)"), scale2 = m("app.main.Circle.scale(double,int)");
		MethodDef area = m("app.main.Circle.area()"), shapeArea = m("app.model.Shape.area()");
		FieldDef radius = circle.getField("radius");

		// Methods accessing a method or a field by access mode
		assertSet(JavaAnalyzerTools.getMethodsAccessing(scale2), scale1, main);
		assertSet(JavaAnalyzerTools.getMethodsAccessing(radius, AccessMode.READ), area, scale2);
		// The constructor only writes radius and area only reads it, while scale(double,int) does
		// both, so it appears under both modes.
		assertSet(JavaAnalyzerTools.getMethodsAccessing(radius, AccessMode.WRITE), circleInit, scale2);
		Graph<MemberDef> g = new MethodCalledByAnalysis().getCalledByGraph(radius, null);
		// Because scale(double,int) both reads and writes radius, the single edge is tagged
		// READ_WRITE.
		assertEquals(g.getEdge(radius, scale2).getData(), JavaAnalyzerTools.FieldAccess.READ_WRITE);

		// Called by, through the super call of the constructor, with max level and stop predicate
		MethodDef shapeInit = m("app.model.Shape.<init>(java.lang.String)");
		Tree<MethodDef> calledBy = new MethodCalledByAnalysis().getCalledByTree(shapeInit);
		// The only caller of the first caller found is main.
		assertEquals(children(calledBy.getFirstChild()), Set.of(main));
		// The asserted depth of 2 for a max level of 1 fixes how the two counts relate, so
		// changing either convention breaks this check.
		assertEquals(new MethodCalledByAnalysis().setMaxLevel(1).getCalledByTree(shapeInit).getMaxDepth(), 2);
		MethodCalledByAnalysis stop = new MethodCalledByAnalysis().setStopPredicate(md -> md == scale1);
		// scale1 matches the stop predicate and is left out, while main still appears because it
		// calls scale2 directly.
		assertSet(stop.getCalledByList(scale2, false), main);
		assertSet(stop.setAddStopMethod(true).getCalledByList(scale2, false), main, scale1);

		// Used and sub methods, used fields and methods
		assertSet(JavaAnalyzerTools.getUsedMethods(area), area, shapeArea);
		// The sub methods of the interface method Named.getName() are exactly its implementation
		// in Shape.
		assertSet(JavaAnalyzerTools.getSubMethods(m("app.model.Named.getName()"), false), m("app.model.Shape.getName()"));
		assertTrue(JavaAnalyzerTools.isFieldUsed(radius));
		assertTrue(JavaAnalyzerTools.isMethodUsed(area));
		// Nothing calls scale(double), even though it calls scale(double,int) itself.
		assertFalse(JavaAnalyzerTools.isMethodUsed(scale1));

		// Object creation: the super call of a subclass creates no object
		assertEquals(JavaAnalyzerTools.getObjectCreation(circle), Set.of(main));
		assertEquals(JavaAnalyzerTools.getObjectCreation(shape), Set.of());
		// Here main is the MethodDef from this test, not a class, and the call must throw.
		assertThrows(IllegalArgumentException.class, () -> JavaAnalyzerTools.getObjectCreation(main));

		// Inlined classes and fields
		assertTrue(JavaAnalyzerTools.isPossibleClassInlined(c("app.extra.Base$Consts")));
		assertFalse(JavaAnalyzerTools.isPossibleClassInlined(c("app.extra.Base")));
		assertTrue(new AnalyzeInlineField(c("app.extra.Base").getField("count")).canBeInlined());
		// radius is written both in the constructor and in scale(double,int).
		assertFalse(new AnalyzeInlineField(radius).canBeInlined());

		// Call types: the object called and the arguments, none for a static call, null for null
		MethodDef label = m("app.extra.Plain.label()");
		// Of the calls in label(), name() yields only the receiver type. The other call is static,
		// so its list starts with null, followed by its String argument.
		for (AccessMethod am : label.getAccessMethods()) {
			List<ClassDef> types = JavaAnalyzerTools.getCallTypes(am);
			if (am.getAccessedMethod().getName().equals("name")) {
				assertEquals(types, List.of(c("app.extra.Plain")));
			} else {
				assertEquals(types, Arrays.asList(null, c("java.lang.String")));
			}
		}
		// Relies on the first element of the constructor's access methods. For it, getCallTypes
		// returns null instead of a list.
		assertNull(JavaAnalyzerTools.getCallTypes(circleInit.getAccessMethods().iterator().next()));
	}

	@Test
	public void testCalledByInheritedMethod() {
		// Plain calls name() which it inherits from Base, while its sibling Over, met first, overrides it
		MethodDef name = m("app.extra.Base.name()"), label = m("app.extra.Plain.label()");
		assertSet(JavaAnalyzerTools.getMethodsAccessing(name), label);
		assertTrue(JavaAnalyzerTools.isMethodUsed(name));
		// Over.name() overrides Base.name(), but no call resolves to it.
		assertFalse(JavaAnalyzerTools.isMethodUsed(m("app.extra.Over.name()")));
	}

	@Test
	public void testInheritingNotSelfOrPrimitive() {
		ClassDef info = c("app.model.Info"), named = c("app.model.Named"), shape = c("app.model.Shape");
		// A type does not inherit from itself, whatever its kind
		assertFalse(JavaAnalyzerTools.isClassInheriting(info, info, false));
		// Even without the superclass-only flag, a class is not its own ancestor. Only
		// isClassInheritingOrSelf accepts the type itself.
		assertFalse(JavaAnalyzerTools.isClassInheriting(shape, shape, false));
		assertTrue(JavaAnalyzerTools.isClassInheritingOrSelf(info, "app.model.Info"));
		// An interface has no superclass, no class inherits from a primitive type
		assertFalse(JavaAnalyzerTools.isClassInheriting(named, shape, true));
		assertFalse(JavaAnalyzerTools.isClassInheriting(shape, c("int"), false));
		// The ClassDef form and the name form agree for the primitive int.
		assertFalse(JavaAnalyzerTools.isClassInheriting(shape, "int", false));
	}
}
