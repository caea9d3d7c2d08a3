package org.vellario.ext.org.magicwerk.brownies.core.reflect;

import java.lang.reflect.Modifier;

/**
 * Method helpers over a reflection model.
 *
 * @param <C> type of classes
 * @param <M> type of methods
 * @param <F> type of fields
 */
public class IReflectMethods<C, M, F> {

	/** Reflection answering the questions */
	protected final IReflection<C, M, F> reflection;

	/**
	 * Creates the helpers answered by the reflection.
	 */
	public IReflectMethods(IReflection<C, M, F> reflection) {
		this.reflection = reflection;
	}

	/**
	 * Returns true if the method has the signature of Runnable's run method, "public void run()", and is not
	 * static. Whether its class implements Runnable is not checked.
	 */
	public boolean isRunnableRunMethod(M method) {
		// Types are taken as names (false), so the signature is checked even if the classes cannot
		// be found. An empty parameter list and a "void" return are both required.
		int mod = reflection.getMethodModifiers(method);
		return reflection.getMethodName(method).equals("run") && Modifier.isPublic(mod) && !Modifier.isStatic(mod)
				&& reflection.getMethodParameterTypes(method, false).getClassNames().isEmpty()
				&& reflection.getMethodReturnType(method, false).getClassName().equals("void");
	}
}
