/*
 * Binds the generic method reflection helpers of IReflectMethods to the analyzer's ClassDef,
 * MethodDef and FieldDef by handing them an AnalyzerReflection.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.reflect;

import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflectMethods;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ClassDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.FieldDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.MethodDef;

/**
 * Method reflection helpers bound to the analyzer's ClassDef, MethodDef and FieldDef.
 */
public class AnalyzerMethods extends IReflectMethods<ClassDef, MethodDef, FieldDef> {
	public AnalyzerMethods() {
		// AnalyzerReflection has no fields, so a fresh instance per helper costs nothing.
		super(new AnalyzerReflection());
	}
}
