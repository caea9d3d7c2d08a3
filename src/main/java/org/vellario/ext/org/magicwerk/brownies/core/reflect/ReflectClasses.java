package org.vellario.ext.org.magicwerk.brownies.core.reflect;

/**
 * Reflection on classes, using java.lang.reflect.
 */
public class ReflectClasses {

	/**
	 * Returns true if the class or one of its superclasses other than Object declares the method toString().
	 */
	public boolean hasMethodToString(Class<?> clazz) {
		// The walk stops before Object, so a toString() inherited only from Object gives false;
		// interfaces are not searched.
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				c.getDeclaredMethod("toString");
				return true;
			} catch (NoSuchMethodException e) {
				// continue with superclass
			}
		}
		return false;
	}
}
