/*
 * Writes annotation stubs and small sample classes as source into a temp directory, compiles them
 * with the system Java compiler, and analyzes the output into the shared app before any test runs.
 * The tests then query a JavaCheckerTools instance on that app: class shape and creatability,
 * redundant implements clauses, CDI and EJB annotated methods and beans, @Specializes, and the
 * handling of types that are only referenced. cls and method read the static app, so they need
 * analyze to have run first. The temp tree is removed after the last test.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.tools;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ApplicationDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ClassDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.FieldDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.JavaAnalyzer;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.MethodDef;

public class JavaCheckerToolsTest {

	static final String CTX = "javax.enterprise.context.", EJB = "javax.ejb.";
	/** Annotation types the checker looks for, declared here */
	static final String[] ANNOTATIONS = { "javax.inject.Inject", "javax.annotation.PostConstruct", "javax.annotation.PreDestroy",
			"javax.enterprise.inject.Produces", "javax.enterprise.inject.Specializes", "javax.enterprise.event.Observes",
			EJB + "Timeout", EJB + "Stateless", CTX + "ApplicationScoped", CTX + "RequestScoped" };
	/**
	 * Added in front of every sample class, so that the sources can use the simple annotation
	 * names.
	 */
	static final String IMPORTS = "import javax.annotation.*; import javax.inject.*; import javax.enterprise.inject.*; "
			+ "import javax.enterprise.event.*; import javax.ejb.*; import javax.enterprise.context.*;\n";
	/**
	 * Each entry is the single-line source of one top-level type in package app. Its file name is
	 * taken from the first "class" or "interface" keyword, so for Util the later "class Inner" is
	 * not used.
	 */
	static final String[] CLASSES = {
			"public final class Util { private Util() {} static int n; static Runnable r() { return () -> {}; } class Inner {} }",
			"public class Task implements Runnable { int state; public Task() {} @TransactionAttribute(TransactionAttribute.Type.NEVER) public void run() {} }",
			"public interface Shape {}", "public interface Round extends Shape {}",
			"public class Ball implements Round, Shape {}", "public class Ring extends Ball implements Round {}",
			"@ApplicationScoped public class Bean { @Inject public Bean() {} @PostConstruct void init() {} @PreDestroy void close() {}"
					+ " @Produces String name() { return null; } void on(int n, @Observes String e) {} @Timeout void tick() {} void plain(String s) {} }",
			"@Stateless public class Service {}", "@Specializes public class SubBean extends Bean {}",
			"@Specializes @RequestScoped public class ReqBean extends Bean {}" };

	static Path dir;
	static ApplicationDef app;
	final JavaCheckerTools checker = new JavaCheckerTools();

	@BeforeClass
	public static void analyze() throws IOException {
		dir = Files.createTempDirectory("checkerApp");
		// -g includes local variable tables, which carry parameter names such as "e", checked in
		// testCdiEjbMethods.
		List<String> args = new ArrayList<>(List.of("-g", "-d", dir.resolve("classes").toString()));
		for (String an : ANNOTATIONS) {
			// Splits at the last dot, so "javax.inject.Inject" becomes package javax.inject and
			// type Inject.
			int i = an.lastIndexOf('.');
			args.add(write(dir, an, "package " + an.substring(0, i) + ";\nimport java.lang.annotation.*;\n"
					+ "@Retention(RetentionPolicy.RUNTIME) public @interface " + an.substring(i + 1) + " {}\n"));
		}
		// Written apart from the others because it has a value of a nested enum type. It has no
		// @Retention, so the default CLASS retention applies.
		args.add(write(dir, EJB + "TransactionAttribute", "package javax.ejb;\npublic @interface TransactionAttribute { Type value(); enum Type { NEVER } }\n"));
		for (String cls : CLASSES) {
			// A lazy match keeps the name after the first keyword, so "@Stateless public class
			// Service {}" gives Service.
			String name = cls.replaceAll("^.*?(class|interface) (\\w+).*$", "$2");
			args.add(write(dir, "app." + name, "package app;\n" + IMPORTS + cls + "\n"));
		}
		// Null streams use the standard console. A nonzero result means compilation failed, which
		// fails the whole setup.
		assertEquals(ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])), 0);
		// Only the compiled classes are on the class path, so JDK types such as java.lang.Runnable
		// are only referenced, which testMissingTypes relies on.
		app = new JavaAnalyzer().setClassPath(dir.resolve("classes").toString()).analyze();
	}

	@AfterClass
	public static void delete() throws IOException {
		try (Stream<Path> files = Files.walk(dir)) {
			// Reverse order puts deeper paths first, so files are deleted before their
			// directories. Failed deletes are ignored.
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	/**
	 * Maps a dotted class name to a .java path under src and returns the written path, which is
	 * used as a javac argument.
	 */
	static String write(Path dir, String className, String src) throws IOException {
		Path file = dir.resolve("src/" + className.replace('.', '/') + ".java");
		Files.createDirectories(file.getParent());
		return Files.write(file, src.getBytes()).toString();
	}

	/**
	 * Names are relative to package app, with nested classes written as "Util$Inner".
	 */
	static ClassDef cls(String name) {
		return app.getClassDef("app." + name);
	}

	static MethodDef method(String cls, String name) {
		return cls(cls).getMethodByName(name);
	}

	@Test
	public void testClassChecks() {
		ClassDef util = cls("Util"), task = cls("Task"), shape = cls("Shape");
		// Util has only static fields and methods besides its private constructor, while Task has
		// the instance field state.
		assertTrue(checker.isAllMembersStatic(util));
		assertFalse(checker.isAllMembersStatic(task));
		assertTrue(checker.isClassNotCreatable(util));
		assertFalse(checker.isClassNotCreatable(task));
		// Util's only constructor is private, and the interface Shape has no constructor, so only
		// Task counts as publicly creatable.
		assertFalse(checker.isClassPublicCreatable(util));
		assertTrue(checker.isClassPublicCreatable(task));
		assertFalse(checker.isClassPublicCreatable(shape));
		assertTrue(checker.isClassDeclaredFinal(util));
		assertFalse(checker.isClassDeclaredFinal(task));

		// The lambda method and the outer instance field of the inner class are synthetic
		assertEquals(checker.getDeclaredMethods(util).map(MethodDef::getName).stream().collect(Collectors.toSet()), Set.of("<init>", "r"));
		assertEquals(checker.getDeclaredFields(cls("Util$Inner")), List.of());
		assertEquals(checker.getDeclaredFields(task).map(FieldDef::getName), List.of("state"));

		assertTrue(checker.isClassInheritingOrSelf(cls("Ring"), "app.Ring"));
		assertTrue(checker.isClassInheriting(cls("Ring"), "app.Shape", false));
		// Ring reaches Shape only through interfaces, so the superclass-only check fails, while
		// the predicate with true matches the superclass Ball.
		assertFalse(checker.isClassInheriting(cls("Ring"), "app.Shape", true));
		assertTrue(checker.isClassInheritingNamePredicate(cls("Ring"), n -> n.endsWith("Ball"), true));
	}

	@Test
	public void testImplementsRedundant() {
		ClassDef ball = cls("Ball"), ring = cls("Ring"), shape = cls("Shape"), round = cls("Round");
		// Shape is also reached through Round
		assertTrue(checker.isImplementsRedundant(ball, shape));
		// Round is listed directly, and no other listed type leads to it.
		assertFalse(checker.isImplementsRedundant(ball, round));
		// Round is also implemented by the superclass
		assertTrue(checker.isImplementsRedundant(ring, round));
		// Not listed directly, or no interface
		assertFalse(checker.isImplementsRedundant(ring, shape));
		// Ball is the superclass, not an interface in the implements list.
		assertFalse(checker.isImplementsRedundant(ring, ball));
	}

	@Test
	public void testCdiEjbMethods() {
		MethodDef ctor = method("Bean", "<init>"), init = method("Bean", "init"), close = method("Bean", "close"), name = method("Bean", "name"),
				on = method("Bean", "on"), tick = method("Bean", "tick"), plain = method("Bean", "plain");
		assertTrue(checker.isCdiConstructionMethod(ctor));
		// Both the @Inject constructor and the @PostConstruct method count as construction
		// methods.
		assertTrue(checker.isCdiConstructionMethod(init));
		assertTrue(checker.isCdiDestructionMethod(close));
		assertTrue(checker.isCdiProducesMember(name));
		assertTrue(checker.isCdiObservesMethod(on));
		assertTrue(checker.isEjbCalledMethod(tick));
		// The message names the method that failed.
		for (MethodDef md : List.of(ctor, init, close, name, on)) {
			assertTrue(checker.isCdiCalledMethod(md), md.toString());
		}
		assertFalse(checker.isCdiCalledMethod(plain));
		// tick is driven only by the EJB @Timeout, and init only by CDI, so each check rejects the
		// other.
		assertFalse(checker.isCdiCalledMethod(tick));
		assertFalse(checker.isEjbCalledMethod(init));
		// The @Observes parameter is the second one, and its name is available because of -g.
		assertEquals(checker.getCdiObservesParameter(on).getName(), "e");
		assertNull(checker.getCdiObservesParameter(plain));

		// Returns the full annotation name, whether it is a CDI scope or an EJB one.
		assertEquals(checker.getJeeScopedBeanAnnotation(cls("Bean")), CTX + "ApplicationScoped");
		assertEquals(checker.getJeeScopedBeanAnnotation(cls("Service")), EJB + "Stateless");
		assertTrue(checker.isEjbScopedBean(cls("Service")));
		assertFalse(checker.isCdiScopedBean(cls("Service")));
		// Observer and producer methods are found in superclasses
		assertTrue(checker.isCdiObservesClass(cls("SubBean")));
		assertTrue(checker.isCdiProducesClass(cls("SubBean")));
		assertFalse(checker.isCdiObservesClass(cls("Service")));
		// The EJB annotation is used if there is no JTA one
		assertEquals(checker.getAnnotationTransaction(method("Task", "run")), "NEVER");
	}

	@Test
	public void testSpecializes() {
		ClassDef sub = cls("SubBean");
		// SubBean carries only @Specializes and has no scope of its own.
		assertFalse(checker.isCdiScopedBean(sub));
		// Gives a class that also carries Bean's scope.
		ClassDef spec = checker.applySpecializes(sub);
		assertEquals(checker.getJeeScopedBeanAnnotation(spec), CTX + "ApplicationScoped");
		assertTrue(checker.isAnnotatedSpecialized(spec));
		// The class itself is not changed
		assertFalse(checker.isCdiScopedBean(sub));
		assertEquals(sub.getAnnotationsDef().getAnnotations().size(), 1);
		// An own scope hides the inherited one
		ClassDef req = checker.applySpecializes(cls("ReqBean"));
		assertEquals(checker.getJeeScopedBeanAnnotation(req), CTX + "RequestScoped");
		// Without @Specializes nothing is inherited
		assertEquals(checker.applySpecializes(cls("Service")), cls("Service"));
	}

	@Test
	public void testMissingTypes() {
		// With missing types disallowed, types that are only referenced cannot be matched by name.
		JavaCheckerTools strict = new JavaCheckerTools().setAllowMissingTypes(false);
		MethodDef run = method("Task", "run");
		// java.lang.Runnable is only referenced: matched by name if missing types are allowed
		assertTrue(checker.isRunnableRunMethod(run));
		assertFalse(strict.isRunnableRunMethod(run));
		// Analyzes again with the system class loader, so Runnable becomes a full type and the
		// strict check passes.
		ApplicationDef full = new JavaAnalyzer().setUseSystemClassLoader(true).setClassPath(dir.resolve("classes").toString()).analyze();
		assertTrue(strict.isRunnableRunMethod(full.getClassDef("app.Task").getMethodByName("run")));
		// Ring, Ball and Shape are all compiled classes, so strict mode gives the same answers
		// here as the default checker.
		assertTrue(strict.isClassInheriting(cls("Ring"), "app.Shape", false));
		assertFalse(strict.isClassInheriting(cls("Ring"), "app.Shape", true));
		assertTrue(strict.isClassInheriting(cls("Ring"), "app.Ball", true));
		// A class only referenced has no annotations
		assertFalse(checker.isCdiScopedBean(app.getClassDef("java.lang.Object")));
		// run takes no parameters, so it cannot observe an event.
		assertFalse(checker.isCdiObservesMethod(run));
	}
}
