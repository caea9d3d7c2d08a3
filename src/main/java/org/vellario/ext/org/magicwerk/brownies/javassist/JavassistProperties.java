/*
 * Adapts IReflectProperties to CtClass, CtBehavior and CtField by passing it the shared
 * JavassistTools.javassistReflection instance.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist;

import org.vellario.ext.javassist.CtBehavior;
import org.vellario.ext.javassist.CtClass;
import org.vellario.ext.javassist.CtField;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflectProperties;

public class JavassistProperties extends IReflectProperties<CtClass, CtBehavior, CtField> {
	public JavassistProperties() {
		super(JavassistTools.javassistReflection);
	}
}
