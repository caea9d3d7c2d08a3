/*
 * Binds the generic class reflection helpers of IReflectClasses to the analyzer's ClassDef,
 * MethodDef and FieldDef by handing them an AnalyzerReflection.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.reflect;

import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflectClasses;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ClassDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.FieldDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.MethodDef;

/**
 * Class reflection helpers bound to the analyzer's ClassDef, MethodDef and FieldDef.
 */
public class AnalyzerClasses extends IReflectClasses<ClassDef, MethodDef, FieldDef> {
	public AnalyzerClasses() {
		// AnalyzerReflection has no fields, so a fresh instance per helper costs nothing.
		super(new AnalyzerReflection());
	}
}
