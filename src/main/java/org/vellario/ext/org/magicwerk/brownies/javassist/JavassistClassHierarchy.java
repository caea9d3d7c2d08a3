/*
 * Binds the generic ClassHierarchy to CtClass by handing its constructor the shared
 * JavassistReflection.javassistReflection instance.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist;

import org.vellario.ext.javassist.CtClass;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassHierarchy;

public class JavassistClassHierarchy extends ClassHierarchy<CtClass, JavassistClassHierarchy> {
	public JavassistClassHierarchy() {
		super(JavassistReflection.javassistReflection);
	}
}
