package org.vellario.ext.org.magicwerk.brownies.core.reflect;

import java.lang.reflect.Modifier;

/**
 * Property helpers over a reflection model: a property "name" is read by a getter "getName()" (or
 * "isName()" returning boolean) and written by a setter "setName(value)", which may return anything (void or,
 * fluent, the object itself); both are public and not static and may be inherited.
 *
 * @param <C> type of classes
 * @param <M> type of methods
 * @param <F> type of fields
 */
public class IReflectProperties<C, M, F> {

	/** Reflection answering the questions */
	protected final IReflection<C, M, F> reflection;

	/**
	 * Creates the helpers answered by the reflection.
	 */
	public IReflectProperties(IReflection<C, M, F> reflection) {
		this.reflection = reflection;
	}

	/**
	 * Returns the getter of the property, null if there is none.
	 */
	public M getGetter(C clazz, String property) {
		// Only the first character is uppercased, e.g. "name" gives "Name". An empty property
		// fails at charAt(0).
		String name = Character.toUpperCase(property.charAt(0)) + property.substring(1);
		for (M m : reflection.getAccessedMethods(clazz)) {
			String type = reflection.getMethodReturnType(m, false).getClassName();
			String mn = reflection.getMethodName(m);
			// "get" accepts any return type except void, while "is" needs primitive "boolean" and
			// not Boolean. Accessed methods come nearest first, so the first match wins.
			if (isPublicInstance(m) && reflection.getMethodParameterTypes(m, false).getClassNames().isEmpty()
					&& ((mn.equals("get" + name) && !type.equals("void")) || (mn.equals("is" + name) && type.equals("boolean")))) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Returns the setter of the property, null if there is none.
	 */
	public M getSetter(C clazz, String property) {
		// A setter is matched by name and one parameter only. Its type is not compared with the
		// getter, so among overloads the first in accessed order is returned.
		String name = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
		for (M m : reflection.getAccessedMethods(clazz)) {
			if (isPublicInstance(m) && reflection.getMethodName(m).equals(name)
					&& reflection.getMethodParameterTypes(m, false).getClassNames().size() == 1) {
				return m;
			}
		}
		return null;
	}

	boolean isPublicInstance(M method) {
		int mod = reflection.getMethodModifiers(method);
		return Modifier.isPublic(mod) && !Modifier.isStatic(mod);
	}
}
