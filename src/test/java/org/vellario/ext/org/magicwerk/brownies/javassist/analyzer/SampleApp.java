package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * A small sample application for the analyzer tests, compiled once per run into a temp dir: package app.model
 * (interface Named, annotation Info with a default, abstract class Shape) goes into the jar "model.jar", package
 * app.main (Circle extends Shape, Main calling both) and the resource "app/main/main.properties" into the class
 * folder "classes"; the sources are in "src". Only tests that ask for it also get the class folder "extra"
 * (package app.extra: Base with the nested class Consts, Over overriding a method of Base, Plain inheriting it,
 * the generic Box; package app.names: Names with overloaded methods and the nested annotation Wrap(m = Marker)).
 */
public class SampleApp {

	/**
	 * Pairs of a relative path and the file content. Tests assert exact counts and values taken
	 * from these texts, e.g. 5 classes, 3 Info annotations, level 2 on radius and the two scale
	 * overloads, so any edit here changes many expectations.
	 */
	static final String[][] SOURCES = {
			{ "app/model/Named.java", "package app.model;\npublic interface Named {\n\tString getName();\n}\n" },
			{ "app/model/Info.java", "package app.model;\nimport java.lang.annotation.*;\n"
					+ "@Retention(RetentionPolicy.RUNTIME)\npublic @interface Info {\n\tString value();\n\tint level() default 1;\n}\n" },
			{ "app/model/Shape.java", "package app.model;\n@Info(\"shape\")\npublic abstract class Shape implements Named {\n"
					+ "\tprotected String name;\n\tpublic Shape(String name) {\n\t\tthis.name = name;\n\t}\n"
					+ "\t@Override\n\tpublic String getName() {\n\t\treturn name;\n\t}\n\tpublic abstract double area();\n}\n" },
			{ "app/main/Circle.java", "package app.main;\nimport app.model.*;\npublic class Circle extends Shape {\n"
					+ "\t@Info(value = \"r\", level = 2)\n\tdouble radius;\n"
					+ "\tpublic Circle(double radius) {\n\t\tsuper(\"circle\");\n\t\tthis.radius = radius;\n\t}\n"
					+ "\t@Override\n\tpublic double area() {\n\t\treturn 3 * radius * radius;\n\t}\n"
					+ "\tpublic void scale(@Info(\"f\") double factor, int times) {\n\t\tradius = radius * factor * times;\n\t}\n"
					+ "\tpublic void scale(double factor) {\n\t\tscale(factor, 1);\n\t}\n}\n" },
			{ "app/main/Main.java", "package app.main;\nimport app.model.Shape;\npublic class Main {\n"
					+ "\tpublic static void main(String[] args) {\n\t\tCircle c = new Circle(2);\n\t\tc.scale(2, 1);\n"
					+ "\t\tShape s = c;\n\t\tSystem.out.println(s.getName());\n\t\tSystem.out.println(s.area());\n\t}\n}\n" }, };

	/**
	 * These are compiled on their own, without a class path, so they must not use any class from
	 * SOURCES.
	 */
	static final String[][] EXTRA = {
			{ "app/extra/Base.java", "package app.extra;\npublic class Base {\n"
					+ "\tpublic static class Consts {\n\t\tpublic static final int MAX = 9;\n\t}\n\tprivate int count;\n"
					+ "\tpublic String name() {\n\t\treturn \"base\";\n\t}\n"
					+ "\tpublic void run() {\n\t\tcount = Consts.MAX;\n\t\tprint();\n\t}\n"
					+ "\tvoid print() {\n\t\tSystem.out.println(count);\n\t}\n}\n" },
			{ "app/extra/Over.java", "package app.extra;\npublic class Over extends Base {\n"
					+ "\t@Override\n\tpublic String name() {\n\t\treturn \"over\";\n\t}\n}\n" },
			{ "app/extra/Plain.java", "package app.extra;\npublic class Plain extends Base {\n"
					+ "\tString label() {\n\t\treturn java.util.Objects.toString(null, name());\n\t}\n}\n" },
			{ "app/extra/Box.java", "package app.extra;\npublic class Box<T extends Comparable<T>> {\n\tT value;\n"
					+ "\tpublic <E extends Exception> T get(java.util.List<? super T> out) throws E, java.io.IOException {\n"
					+ "\t\treturn value;\n\t}\n}\n" },
			{ "app/names/Marker.java", "package app.names;\nimport java.lang.annotation.*;\n"
					+ "@Retention(RetentionPolicy.RUNTIME)\npublic @interface Marker {\n\tString value();\n\tint prio() default 5;\n}\n" },
			{ "app/names/Wrap.java", "package app.names;\nimport java.lang.annotation.*;\n"
					+ "@Retention(RetentionPolicy.RUNTIME)\npublic @interface Wrap {\n\tMarker m();\n}\n" },
			{ "app/names/Names.java", "package app.names;\n@Wrap(m = @Marker(\"w\"))\npublic class Names {\n"
					+ "\tpublic void a(int i) {}\n\tpublic void a(String s) {}\n\tpublic void b(int i) {}\n\tpublic void b(String s) {}\n"
					+ "\tpublic void c(int i) {}\n\tpublic void c(String s) {}\n\tpublic void d() {}\n\tpublic void fill() {}\n"
					+ "\tpublic void put(int i) {}\n\tpublic void put(String s) {}\n}\n" }, };

	/**
	 * Set only inside the synchronized get, so the compile runs once per JVM and all test classes
	 * share one temp dir.
	 */
	static SampleApp app;

	final Path dir;

	SampleApp(Path dir) {
		this.dir = dir;
	}

	/**
	 * Returns the sample application, compiled on first call.
	 */
	public static synchronized SampleApp get() {
		// Lazy creation: the first caller pays for compiling and packing.
		if (app == null) {
			try {
				app = create(Files.createTempDirectory("sampleApp"));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return app;
	}

	static SampleApp create(Path dir) throws IOException {
		// The hook is registered before anything is written, so the temp dir is removed at JVM
		// exit even if compiling fails.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(dir)));
		SampleApp sa = new SampleApp(dir);
		Path bin = dir.resolve("bin");
		for (String[] src : SOURCES) {
			Path file = sa.getSourceDir().resolve(src[0]);
			Files.createDirectories(file.getParent());
			Files.write(file, src[1].getBytes());
		}
		List<String> args;
		// The stream from Files.walk holds open directories, hence try-with-resources.
		try (Stream<Path> files = Files.walk(sa.getSourceDir())) {
			args = files.filter(Files::isRegularFile).map(Path::toString).collect(Collectors.toList());
		}
		// Options go in front of the file names. -g adds the local variable tables, from which
		// parameter names like "factor" can be read without sources.
		args.addAll(0, List.of("-g", "-d", bin.toString()));
		// Needs a JDK: ToolProvider returns null when no system compiler is present.
		JavaCompiler jc = ToolProvider.getSystemJavaCompiler();
		// Null streams mean the standard ones are used. A nonzero result means compile errors.
		if (jc.run(null, null, null, args.toArray(new String[0])) != 0) {
			throw new IllegalStateException("Compile failed");
		}
		// The extra classes are compiled on their own
		List<String> extraArgs = new ArrayList<>(List.of("-g", "-d", sa.getExtraDir().toString()));
		for (String[] src : EXTRA) {
			Path file = dir.resolve("extra-src").resolve(src[0]);
			Files.createDirectories(file.getParent());
			Files.write(file, src[1].getBytes());
			extraArgs.add(file.toString());
		}
		if (jc.run(null, null, null, extraArgs.toArray(new String[0])) != 0) {
			throw new IllegalStateException("Compile failed");
		}
		// Only the model classes go into the jar, so Shape is found solely there and Circle refers
		// to it across modules.
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(sa.getJar()))) {
			for (String name : List.of("Named", "Info", "Shape")) {
				String entry = "app/model/" + name + ".class";
				jar.putNextEntry(new JarEntry(entry));
				Files.copy(bin.resolve(entry), jar);
			}
		}
		Files.createDirectories(sa.getClassesDir().resolve("app/main"));
		for (String name : List.of("Circle", "Main")) {
			String entry = "app/main/" + name + ".class";
			Files.copy(bin.resolve(entry), sa.getClassesDir().resolve(entry));
		}
		// This is the single resource the tests expect in the class folder.
		Files.write(sa.getClassesDir().resolve("app/main/main.properties"), "size=2\n".getBytes());
		return sa;
	}

	/**
	 * Reverse order deletes children before their directories. A failed File.delete only returns
	 * false and is ignored.
	 */
	static void delete(Path dir) {
		try (Stream<Path> files = Files.walk(dir)) {
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		} catch (IOException e) {
			// left for the system to clean up
		}
	}

	public Path getSourceDir() {
		return dir.resolve("src");
	}

	public Path getClassesDir() {
		return dir.resolve("classes");
	}

	public Path getExtraDir() {
		return dir.resolve("extra");
	}

	public Path getJar() {
		return dir.resolve("model.jar");
	}

	/**
	 * Returns an analyzer over the jar and the class folder, with the sources if wanted.
	 */
	public JavaAnalyzer createAnalyzer(boolean sources) {
		// Joined with the platform separator, the jar first.
		JavaAnalyzer ja = new JavaAnalyzer().setClassPath(getJar() + File.pathSeparator + getClassesDir());
		return sources ? ja.setSourcePath(getSourceDir().toString()) : ja;
	}

	/**
	 * Returns the application of the jar, the class folder and the class folder "extra".
	 */
	public static ApplicationDef analyzeExtra() {
		SampleApp sa = get();
		// Adds the extra folder to the usual class path. Each call analyzes anew, and only the
		// compiled files are shared.
		return new JavaAnalyzer().setClassPath(sa.getJar() + File.pathSeparator + sa.getClassesDir() + File.pathSeparator
				+ sa.getExtraDir()).analyze();
	}

	/**
	 * Returns the application analyzed by a new analyzer, with the sources if wanted.
	 */
	public static ApplicationDef analyze(boolean sources) {
		// A new analyzer on every call, so no analysis result is shared between tests.
		return get().createAnalyzer(sources).analyze();
	}
}
