package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.tools;

import org.vellario.ext.org.magicwerk.brownies.collections.Key1Set;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ClassDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.FieldDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.LibraryDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.MethodDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ModuleDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.PackageDef;

/**
 * Creates the sets holding the definitions of an application, each found by its qualified name.
 */
public class JavaAnalyzerHelper {

	/**
	 * Returns a new set of libraries, found by name.
	 */
	public static Key1Set<LibraryDef, String> createLibrarySet() {
		// The sets here other than the method set use a primary key, so a second element with an
		// equal qualified name cannot be added.
		return new Key1Set.Builder<LibraryDef, String>().withPrimaryKey1Map(LibraryDef::getQualifiedName).build();
	}

	/**
	 * Returns a new set of modules, found by module directory.
	 */
	public static Key1Set<ModuleDef, String> createModuleSet() {
		return new Key1Set.Builder<ModuleDef, String>().withPrimaryKey1Map(ModuleDef::getQualifiedName).build();
	}

	/**
	 * Returns a new set of packages, found by name.
	 */
	public static Key1Set<PackageDef, String> createPackageSet() {
		return new Key1Set.Builder<PackageDef, String>().withPrimaryKey1Map(PackageDef::getQualifiedName).build();
	}

	/**
	 * Returns a new set of classes, found by name.
	 */
	public static Key1Set<ClassDef, String> createClassSet() {
		return new Key1Set.Builder<ClassDef, String>().withPrimaryKey1Map(ClassDef::getQualifiedName).build();
	}

	/**
	 * Returns a new set of methods, found by class name and typed name, e.g. "a.B.get(int)"; bridge methods share
	 * the key with the method they bridge to.
	 */
	public static Key1Set<MethodDef, String> createMethodSet() {
		// This is a plain key, not a primary one. A bridge method and the method it bridges to
		// have the same key, and both must fit in the set.
		return new Key1Set.Builder<MethodDef, String>().withKey1Map(MethodDef::getQualifiedName).build();
	}

	/**
	 * Returns a new set of fields, found by class name and name, e.g. "a.B.field".
	 */
	public static Key1Set<FieldDef, String> createFieldSet() {
		return new Key1Set.Builder<FieldDef, String>().withPrimaryKey1Map(FieldDef::getQualifiedName).build();
	}
}
