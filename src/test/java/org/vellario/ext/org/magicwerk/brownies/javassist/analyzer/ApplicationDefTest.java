/*
 * Checks the lookup methods of the sample application analyzed together with its sources. It
 * covers modules by location or name, packages and classes declared in them, methods and fields by
 * qualified name, the client methods of a field, and resources and source files by relative or
 * full path.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;

import java.util.Set;
import java.util.stream.Collectors;

import org.testng.annotations.Test;
import org.vellario.ext.org.magicwerk.brownies.collections.ICollection;
import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;

public class ApplicationDefTest {

	/**
	 * Gathered into a set, so the assertions do not depend on order.
	 */
	static Set<String> names(ICollection<? extends BaseDef> defs) {
		return defs.stream().map(BaseDef::getName).collect(Collectors.toSet());
	}

	@Test
	public void testLookups() {
		SampleApp sa = SampleApp.get();
		ApplicationDef ad = SampleApp.analyze(true);
		String classesDir = sa.getClassesDir().toString();

		// Modules and packages
		ModuleDef classes = ad.getModuleDef(classesDir);
		// Looked up by its full location but named after its folder.
		assertEquals(classes.getName(), "classes");
		// Only app.main lies in the class folder, because app.model is in model.jar.
		assertEquals(names(ad.getPackagesDeclaredInModule(classes)), Set.of("app.main"));
		// A module can also be looked up by name, here the jar as "model".
		assertEquals(names(ad.getClassesDeclaredInModule("model")), Set.of("app.model.Info", "app.model.Named", "app.model.Shape"));
		assertEquals(names(ad.getClassesDeclaredInPackage(ad.getPackageDef("app.main"))), Set.of("app.main.Circle", "app.main.Main"));
		// The tree of app includes its subpackages, 3 classes in model plus 2 in main. The
		// java.lang classes are only referenced, so none count as declared.
		assertEquals(ad.getClassesDeclaredInPackageTree("app").size(), 5);
		assertEquals(ad.getClassesDeclaredInPackageTree("java").size(), 0);

		// Methods and fields
		ClassDef circle = ad.getClassDef("app.main.Circle");
		// A typed name is the method name followed by its parameter types, comma separated without
		// spaces.
		assertSame(ad.getMethodByTypedName("app.main.Circle.scale(double,int)"), circle.getMethodByTypedName("scale(double,int)"));
		assertSame(ad.getMethodByName("app.main.Main.main"), ad.getClassDef("app.main.Main").getMethodByTypedName("main(java.lang.String[])"));
		// An unknown class gives null, not an exception.
		assertNull(ad.getMethodByName("app.main.Missing.main"));
		FieldDef radius = ad.getFieldDef("app.main.Circle.radius");
		assertSame(ad.getFields().getByKey1("app.main.Circle.radius"), radius);
		// Each overload has its own key, so scale(double) matches exactly one method.
		assertEquals(ad.getMethods().getAllByKey1("app.main.Circle.scale(double)").size(), 1);
		// scale(double) only calls the other overload and never touches radius, so it is not a
		// client.
		assertEquals(radius.getClientMethods().stream().map(MethodDef::getTypedName).collect(Collectors.toSet()),
				Set.of("<init>(double)", "area()", "scale(double,int)"));

		// Resources and sources of modules
		ResourceDef rd = ad.getResourceByRelativePath(FilePath.of("app/main/main.properties"));
		// The typed name of a module is its location.
		assertEquals(rd.getModule().getTypedName(), classesDir);
		assertSame(ad.getResourceByFullPath(FilePath.of(classesDir + "/app/main/main.properties")), rd);
		assertEquals(ad.getResourceDeclaredInModule(rd.getModule()).size(), 1);
		// The full path is the source folder plus the package path.
		SourceDef sd = ad.getSourceByFullPath(FilePath.of(sa.getSourceDir() + "/app/model/Shape.java"));
		assertSame(ad.getClassDef("app.model.Shape").getSourceDef(), sd);
	}
}
