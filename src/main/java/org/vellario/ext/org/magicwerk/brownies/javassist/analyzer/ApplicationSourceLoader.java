package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import java.io.File;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.classloader.ClassPath;
import org.vellario.ext.org.magicwerk.brownies.core.files.FileLister;
import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;
import org.vellario.ext.org.magicwerk.brownies.javassist.helper.JavaModuleHelper;
import org.vellario.ext.org.magicwerk.brownies.javassist.sources.JavaParserTools;

/**
 * Loads the Java sources of an application: each source directory becomes a source module with its source
 * files. When a class is analyzed, its source file is parsed and the declarations of the class, its fields and
 * methods are attached to their definitions.
 */
public class ApplicationSourceLoader {

	IList<FilePath> sourceDirs = GapList.create();

	/**
	 * Sets the directories holding the sources, separated by the path separator.
	 */
	public ApplicationSourceLoader setSourcePath(String sourcePath) {
		// Replaces any directories set before.
		sourceDirs = new ClassPath(sourcePath).getElements();
		return this;
	}

	/**
	 * Adds the source modules and their Java source files to the application.
	 */
	void loadSources(ApplicationLoader al) {
		ApplicationDef ad = al.getApplication();
		for (FilePath dir : sourceDirs) {
			String moduleDir = dir.getPath();
			SourceModuleDef od = al.getOrCreateSourceModule(ad, JavaModuleHelper.getModuleName(moduleDir), moduleDir);
			for (FilePath file : new FileLister().setDir(dir).setRecursive(true).setAddFilter(fi -> fi.getName().endsWith(".java"))
					.listRelativeFilePaths()) {
				// Paths are relative to the source directory, which is the module directory.
				al.getOrCreateSource(od, file.getPath());
			}
		}
	}

	/**
	 * Parses the source file if not yet done and attaches the declarations to the classes of the file which are
	 * defined by bytecode.
	 */
	void attachSource(SourceDef sd) {
		// The parsed unit is kept, so each file is parsed once.
		if (sd.compilationUnit == null) {
			sd.compilationUnit = JavaParserTools.parse(new File(sd.getFullPath().getPath()));
		}
		CompilationUnit cu = sd.compilationUnit;
		// Without a package declaration the class names get no prefix.
		String pkg = cu.getPackageDeclaration().map(p -> p.getNameAsString() + ".").orElse("");
		for (TypeDeclaration<?> td : cu.getTypes()) {
			attachType(sd.getApplication(), td, pkg + td.getNameAsString());
		}
	}

	void attachType(ApplicationDef ad, TypeDeclaration<?> td, String className) {
		ClassDef cd = ad.getClassDef(className);
		// Only classes with bytecode get declarations; for others the nested types are still
		// visited.
		if (cd != null && cd.ctClass != null) {
			cd.typeDeclaration = td;
			for (FieldDef fd : cd.fields) {
				// Fields are only looked up in class or interface declarations; fields of enums
				// and other types keep no declarator.
				if (fd.isBytecodeDefined() && td instanceof ClassOrInterfaceDeclaration) {
					fd.variableDeclarator = SourceHelper.getFieldDeclaration((ClassOrInterfaceDeclaration) td, fd);
				}
			}
			for (MethodDef md : cd.methods) {
				if (md.isBytecodeDefined() && !md.isClassConstructor()) {
					md.bodyDeclaration = SourceHelper.getBodyDeclaration(td, md);
				}
			}
		}
		for (BodyDeclaration<?> bd : td.getMembers()) {
			if (bd instanceof TypeDeclaration) {
				TypeDeclaration<?> nested = (TypeDeclaration<?>) bd;
				// Nested types use binary names with "$", e.g. "a.Outer$Inner", as in bytecode;
				// local and anonymous classes are not members and are not reached.
				attachType(ad, nested, className + "$" + nested.getNameAsString());
			}
		}
	}
}
