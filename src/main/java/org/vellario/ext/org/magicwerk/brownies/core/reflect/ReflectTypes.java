package org.vellario.ext.org.magicwerk.brownies.core.reflect;

/**
 * Tool methods for types given by class name.
 */
public class ReflectTypes {

	/**
	 * The standard classes: the classes of package java.lang, which source code names without package.
	 */
	public static class StandardClasses {

		static final String PACKAGE = "java.lang.";

		/**
		 * Returns the name source code uses for the class, e.g. "String" for "java.lang.String" or "Thread.State" for
		 * "java.lang.Thread$State". For a class which is not a standard class, the name itself (the same instance)
		 * is returned.
		 */
		public static String getSourceName(String className) {
			// Only classes directly in java.lang: no '.' may follow the prefix, so
			// "java.lang.reflect.Method" is returned unchanged.
			if (className.startsWith(PACKAGE) && className.indexOf('.', PACKAGE.length()) == -1) {
				// '$' of nested classes becomes '.', as source code writes them.
				return className.substring(PACKAGE.length()).replace('$', '.');
			}
			return className;
		}
	}

	/**
	 * Tells if the class can be the type of a constant, whose value the compiler inlines: a primitive type (not void)
	 * or String.
	 */
	public static boolean isConstantClass(String className) {
		// Only names as PRIMITIVES lists them; boxed classes such as "java.lang.Integer" give
		// false.
		return (ReflectSignature.PRIMITIVES.contains(className) && !"void".equals(className))
				|| "java.lang.String".equals(className);
	}
}
