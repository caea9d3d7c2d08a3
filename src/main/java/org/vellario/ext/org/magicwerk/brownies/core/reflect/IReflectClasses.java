package org.vellario.ext.org.magicwerk.brownies.core.reflect;

import java.lang.reflect.Modifier;
import java.util.List;

/**
 * Class helpers over a reflection model.
 *
 * @param <C> type of classes
 * @param <M> type of methods
 * @param <F> type of fields
 */
public class IReflectClasses<C, M, F> {

	/** Reflection answering the questions */
	protected final IReflection<C, M, F> reflection;

	/**
	 * Creates the helpers answered by the reflection.
	 */
	public IReflectClasses(IReflection<C, M, F> reflection) {
		this.reflection = reflection;
	}

	/**
	 * Returns the method "public static void main(String[])" declared by the class, null if there is none.
	 */
	public M getMainMethod(C clazz) {
		// Only declared methods are searched, so an inherited main is not found. Types are
		// compared by name without lookup (false), so the String class need not be found.
		for (M m : reflection.getDeclaredMethods(clazz)) {
			int mod = reflection.getMethodModifiers(m);
			if (reflection.getMethodName(m).equals("main") && Modifier.isPublic(mod) && Modifier.isStatic(mod)
					&& reflection.getMethodReturnType(m, false).getClassName().equals("void")
					&& reflection.getMethodParameterTypes(m, false).getClassNames().equals(List.of("java.lang.String[]"))) {
				return m;
			}
		}
		return null;
	}
}
