/*
 * Adapts IReflectClasses to CtClass, CtBehavior and CtField by passing it the shared
 * JavassistTools.javassistReflection instance.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist;

import org.vellario.ext.javassist.CtBehavior;
import org.vellario.ext.javassist.CtClass;
import org.vellario.ext.javassist.CtField;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflectClasses;

public class JavassistClasses extends IReflectClasses<CtClass, CtBehavior, CtField> {
	public JavassistClasses() {
		super(JavassistTools.javassistReflection);
	}
}
