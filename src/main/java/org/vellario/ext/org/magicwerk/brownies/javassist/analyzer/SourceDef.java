package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import com.github.javaparser.ast.CompilationUnit;

/**
 * Represents a Java <b>source</b> file of a source module, with its syntax tree once parsed.
 */
public class SourceDef extends ApplicationFileDef {

	/** Parsed source, null if not parsed */
	CompilationUnit compilationUnit;

	SourceDef(SourceModuleDef module, String relativePath) {
		super(module, relativePath);
	}

	@Override
	public String getTypeName() {
		return "source";
	}

	@Override
	public SourceModuleDef getModule() {
		// The constructor accepts only a SourceModuleDef, which makes this cast hold.
		return (SourceModuleDef) module;
	}

	/**
	 * Returns the parsed source, null if it has not been parsed.
	 */
	public CompilationUnit getCompilationUnit() {
		// This getter never parses. It returns null until the field is set.
		return compilationUnit;
	}
}
