package org.vellario.ext.org.magicwerk.brownies.javassist;

import org.vellario.ext.javassist.ClassPool;
import org.vellario.ext.javassist.CtBehavior;
import org.vellario.ext.javassist.CtClass;
import org.vellario.ext.javassist.CtField;
import org.vellario.ext.javassist.bytecode.ClassFile;
import org.vellario.ext.javassist.bytecode.Descriptor;
import org.vellario.ext.javassist.bytecode.FieldInfo;
import org.vellario.ext.javassist.bytecode.MethodInfo;

/**
 * Tools for Javassist. Classes are looked up by name in a default pool, Javassist's default ClassPool,
 * which finds the classes of the class path.
 */
public class JavassistTools {

	/** Reflection over Javassist classes: the same object as {@link JavassistReflection#javassistReflection} */
	public static final JavassistReflection javassistReflection = JavassistReflection.javassistReflection;

	/**
	 * A pool to look up classes by name.
	 */
	public static class JavassistPool {
		final ClassPool classPool;

		/**
		 * Creates a pool of its own which finds the classes of the class path.
		 */
		public JavassistPool() {
			this(new ClassPool(true));
		}

		/**
		 * Creates a pool using the ClassPool.
		 */
		public JavassistPool(ClassPool classPool) {
			this.classPool = classPool;
		}

		/**
		 * Returns the ClassPool, e.g. to add class paths.
		 */
		public ClassPool getClassPool() {
			return classPool;
		}

		/**
		 * Returns the class (also primitive or array), null if it cannot be found.
		 */
		public CtClass getClass(String className) {
			return classPool.getOrNull(className);
		}
	}

	static final JavassistPool defaultPool = new JavassistPool(ClassPool.getDefault());

	/**
	 * Returns the default pool.
	 */
	public static JavassistPool getDefaultPool() {
		return defaultPool;
	}

	/**
	 * Returns the class from the default pool, null if it cannot be found.
	 */
	public static CtClass getClass(String className) {
		return defaultPool.getClass(className);
	}

	/**
	 * Returns the class of the same name from the default pool, null if it cannot be found.
	 */
	public static CtClass getClass(Class<?> clazz) {
		return getClass(clazz.getTypeName());
	}

	/**
	 * Returns the number of parameters of the method or constructor.
	 */
	public static int getNumParameters(CtBehavior behavior) {
		return Descriptor.numOfParameters(behavior.getSignature());
	}

	/**
	 * Returns the class file of the class for reading.
	 */
	public static ClassFile getClassFile(CtClass clazz) {
		return clazz.getClassFile2();
	}

	/**
	 * Returns the method info of the method or constructor for reading.
	 */
	public static MethodInfo getMethodInfo(CtBehavior behavior) {
		return behavior.getMethodInfo2();
	}

	/**
	 * Returns the field info of the field for reading.
	 */
	public static FieldInfo getFieldInfo(CtField field) {
		return field.getFieldInfo2();
	}
}
