/*
 * Checks the text forms ApplicationPrinter produces for each kind of definition in the sample, the
 * class summary per package, how a print depth switches levels on or off, and that several records
 * can be written into one shared StringRecordPrinter.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import java.util.List;

import org.testng.annotations.Test;
import org.vellario.ext.org.magicwerk.brownies.core.print.StringRecordPrinter;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ApplicationPrinter.PrintMode;

public class ApplicationPrinterTest {

	@Test
	public void testPrint() {
		SampleApp sa = SampleApp.get();
		ApplicationDef ad = SampleApp.analyze(true);
		String classes = sa.getClassesDir().toString();
		ClassDef circle = ad.getClassDef("app.main.Circle");
		SourceDef sd = circle.getSourceDef();
		ApplicationPrinter ap = new ApplicationPrinter();

		// The application has an empty name.
		assertEquals(ap.printApplication(ad), "application(name=)");
		assertEquals(ap.printModule(circle.getModule()),
				"module(name=classes, Location=" + classes + ", Parent=Application , Declaring=Application )");
		assertEquals(ap.printSourceModule(sd.getModule()), "sourceModule(name=src, Location=" + sa.getSourceDir() + ")");
		assertEquals(ap.printSource(sd), "source(name=Circle.java, Location=" + sa.getSourceDir() + "/app/main/Circle.java)");
		assertEquals(ap.printPackage(circle.getDeclaringPackage()),
				"package(name=app.main, Package=app.main, Parent=package app, Declaring=package app)");
		// A class record nests its field and method records, and both scale overloads appear under
		// the plain name.
		assertEquals(ap.printClass(circle), "class(name=app.main.Circle, Parent=package app.main, Declaring=package app.main, "
				+ "declaringModule=module " + classes + ", declaringPackage=package app.main, field(name=radius), "
				+ "method(name=<init>), method(name=area), method(name=scale), method(name=scale))");
		assertEquals(ap.printMethod(circle.getMethodByName("area")), "method(name=area)");
		assertEquals(ap.printField(circle.getField("radius")), "field(name=radius)");

		// Classes counted by package, without primitive types
		String summary = ap.printApplicationSummary(ad);
		// Each package level is indented by two more spaces. app has no classes of its own and
		// shows null, while model has 3 and main has 2.
		assertTrue(summary.contains("\n  [app]=[null]\n") && summary.contains("\n    [model]=3\n") && summary.contains("\n    [main]=2\n"), summary);
		// Primitive types such as int are referenced like classes but are left out.
		assertFalse(summary.contains("[int]"), summary);
	}

	@Test
	public void testPrintDepth() {
		ApplicationPrinter ap = new ApplicationPrinter();
		// Levels down to the class print names. Fields, methods, parameters and the source levels
		// print nothing.
		ap.setPrintDepth(PrintMode.NAMES, ClassDef.class);
		assertEquals(List.of(ap.printApplication, ap.printModule, ap.printPackage, ap.printClass, ap.printField, ap.printMethod,
				ap.printParameter, ap.printSourceModule, ap.printSource), List.of(PrintMode.NAMES, PrintMode.NAMES,
						PrintMode.NAMES, PrintMode.NAMES, PrintMode.NONE, PrintMode.NONE, PrintMode.NONE, PrintMode.NONE, PrintMode.NONE));
	}

	@Test
	public void testRecordsInOnePrinter() {
		ApplicationDef ad = SampleApp.analyze(false);
		StringRecordPrinter buf = new StringRecordPrinter();
		ApplicationPrinter ap = new ApplicationPrinter();
		// Both records go into one buffer and are joined with ", ".
		ap.printApplication(buf, ad);
		ap.printField(buf, ad.getFieldDef("app.main.Circle.radius"));
		assertEquals(buf.toString(), "application(name=), field(name=radius)");
	}
}
