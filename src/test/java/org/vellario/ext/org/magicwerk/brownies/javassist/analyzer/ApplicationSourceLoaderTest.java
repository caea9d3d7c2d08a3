/*
 * Checks how source files are attached to the bytecode definitions when the sample is analyzed
 * with its source folder. It covers the source module and files found, the JavaParser declaration
 * matched to each class, field and method, and how overloads are matched by parameter types. The
 * extra sample is analyzed with its own sources for overloads with equal numbers of parameters.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.testng.annotations.Test;
import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;

import com.github.javaparser.ast.body.AnnotationMemberDeclaration;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.Parameter;

public class ApplicationSourceLoaderTest {

	/**
	 * The parameter names of a declaration, in order.
	 */
	static List<String> names(CallableDeclaration<?> cd) {
		return cd.getParameters().stream().map(Parameter::getNameAsString).collect(Collectors.toList());
	}

	@Test
	public void testSources() {
		ApplicationDef ad = SampleApp.analyze(true);
		assertEquals(ad.getSourceModuleDefs().iterator().next().getName(), "src");
		assertEquals(ad.getSourceModuleDefs().size(), 1);
		// Five sources: Named, Info, Shape, Circle and Main.
		assertEquals(ad.getSourceDefs().size(), 5);

		ClassDef circle = ad.getClassDef("app.main.Circle");
		SourceDef sd = ad.getSourceByRelativePath(FilePath.of("app/main/Circle.java"));
		assertSame(circle.getSourceDef(), sd);
		// The class's declaration is the first type of its compilation unit.
		assertSame(circle.getTypeDeclaration(), sd.getCompilationUnit().getType(0));
		// The field's source definition keeps its annotations as written.
		assertEquals(circle.getField("radius").getSourceDefinition().getAnnotation(0).getNameAsString(), "Info");

		// Overloaded methods are attached to the declaration with their parameter types
		CallableDeclaration<?> scale1 = circle.getMethodByTypedName("scale(double)").getCallableDeclaration();
		CallableDeclaration<?> scale2 = circle.getMethodByTypedName("scale(double,int)").getCallableDeclaration();
		assertEquals(names(scale1), List.of("factor"));
		// The two overloads are told apart by parameter count here, 1 against 2.
		assertEquals(names(scale2), List.of("factor", "times"));
		// The typed name uses <init>, while the matched declaration carries the class name.
		assertEquals(circle.getMethodByTypedName("<init>(double)").getCallableDeclaration().getNameAsString(), "Circle");

		// An implicit constructor has no declaration, an annotation member is no callable one
		assertNull(ad.getClassDef("app.main.Main").getMethodByTypedName("<init>()").getSourceDefinition());
		MethodDef level = ad.getClassDef("app.model.Info").getMethodByTypedName("level()");
		assertTrue(level.getSourceDefinition() instanceof AnnotationMemberDeclaration);
		assertNull(level.getCallableDeclaration());

		// Overloads with the same number of parameters each get their own declaration
		SampleApp sa = SampleApp.get();
		// Uses the extra class folder with its source folder extra-src under the sample directory.
		ClassDef names = new JavaAnalyzer().setClassPath(sa.getExtraDir().toString()).setSourcePath(sa.dir.resolve("extra-src").toString())
				.analyze().getClassDef("app.names.Names");
		assertEquals(names(names.getMethodByTypedName("a(int)").getCallableDeclaration()), List.of("i"));
		// The typed name holds the full type java.lang.String while the source says String, so
		// matching has to resolve the source types.
		assertEquals(names(names.getMethodByTypedName("a(java.lang.String)").getCallableDeclaration()), List.of("s"));
	}
}
