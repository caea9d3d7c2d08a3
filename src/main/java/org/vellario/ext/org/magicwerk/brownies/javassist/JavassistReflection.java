package org.vellario.ext.org.magicwerk.brownies.javassist;

import org.vellario.ext.javassist.ClassPool;
import org.vellario.ext.javassist.CtBehavior;
import org.vellario.ext.javassist.CtClass;
import org.vellario.ext.javassist.CtField;
import org.vellario.ext.javassist.bytecode.ExceptionsAttribute;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflection;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature.GenericMethodType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature.GenericType;

/**
 * Reflection over Javassist's CtClass, CtBehavior and CtField, answered from the bytecode: referenced
 * classes are read by name and looked up in the ClassPool of the class that refers to them.
 */
public class JavassistReflection implements IReflection<CtClass, CtBehavior, CtField> {

	/** Shared instance, also known as {@link JavassistTools#javassistReflection} */
	public static final JavassistReflection javassistReflection = new JavassistReflection();

	/**
	 * A class referenced by name or as CtClass; a name is looked up in a ClassPool on first use.
	 */
	public static class ReferencedCtClass extends ReferencedClass<CtClass> {
		/**
		 * The pool in which the name is looked up. For a name read from a class, this is that
		 * class's pool.
		 */
		final ClassPool classPool;

		/**
		 * Creates a reference to the class name, looked up in Javassist's default ClassPool (the pool of
		 * {@link JavassistTools}).
		 */
		public ReferencedCtClass(String className) {
			this(className, ClassPool.getDefault());
		}

		/**
		 * Creates a reference to the class name, looked up in the ClassPool.
		 */
		public ReferencedCtClass(String className, ClassPool classPool) {
			// No class object yet. It is looked up by name on first use.
			super(className, null);
			this.classPool = classPool;
		}

		/**
		 * Creates a reference to the class.
		 */
		public ReferencedCtClass(CtClass clazz) {
			// Holds the class already. Any later lookup uses the pool the class came from.
			super(clazz.getName(), clazz);
			this.classPool = clazz.getClassPool();
		}

		@Override
		protected CtClass resolveClassObject() {
			// getOrNull returns null for an unknown name, where ClassPool.get would throw
			// NotFoundException.
			return classPool.getOrNull(getClassName());
		}
	}

	/**
	 * A list of ReferencedCtClass.
	 */
	public static class ReferencedCtClasses extends ReferencedClasses<CtClass> {
	}

	@Override
	public String getClassName(CtClass clazz) {
		return clazz.getName();
	}

	@Override
	public int getClassModifiers(CtClass clazz) {
		return clazz.getModifiers();
	}

	@Override
	public ReferencedCtClass getSuperclass(CtClass clazz) {
		// Like java.lang.Class, primitives and interfaces have no superclass here.
		if (clazz.isPrimitive() || clazz.isInterface()) {
			return null;
		}
		// Arrays have no class file, and their superclass is Object. Reading the name from the
		// class file does not load the superclass.
		String name = clazz.isArray() ? "java.lang.Object" : clazz.getClassFile2().getSuperclass();
		return (name != null) ? new ReferencedCtClass(name, clazz.getClassPool()) : null;
	}

	@Override
	public ReferencedCtClasses getInterfaces(CtClass clazz) {
		ReferencedCtClasses rcs = new ReferencedCtClasses();
		if (!clazz.isPrimitive()) {
			// Arrays implement exactly Cloneable and Serializable. A primitive gives an empty
			// list.
			String[] names = clazz.isArray() ? new String[] { "java.lang.Cloneable", "java.io.Serializable" }
					: clazz.getClassFile2().getInterfaces();
			for (String name : names) {
				rcs.getClasses().add(new ReferencedCtClass(name, clazz.getClassPool()));
			}
		}
		return rcs;
	}

	@Override
	public IList<CtField> getDeclaredFields(CtClass clazz) {
		// A new list on each call.
		return GapList.create(clazz.getDeclaredFields());
	}

	@Override
	public IList<CtBehavior> getDeclaredMethods(CtClass clazz) {
		// Includes constructors as well as methods.
		return GapList.create(clazz.getDeclaredBehaviors());
	}

	@Override
	public String getMethodName(CtBehavior method) {
		// The bytecode name, e.g. <init> for a constructor. getMethodInfo2 gives the info for
		// reading only.
		return method.getMethodInfo2().getName();
	}

	@Override
	public CtClass getMethodDeclaringClass(CtBehavior method) {
		return method.getDeclaringClass();
	}

	@Override
	public int getMethodModifiers(CtBehavior method) {
		return method.getModifiers();
	}

	@Override
	public ReferencedCtClasses getMethodParameterTypes(CtBehavior method, boolean resolve) {
		// Read from the descriptor, not the generic signature, so the types carry no type
		// arguments.
		GenericMethodType gmt = ReflectSignature.getGenericMethodTypeFromBytecodeSignature(method.getSignature());
		ReferencedCtClasses rcs = new ReferencedCtClasses();
		for (GenericType gt : gmt.getParameterTypes()) {
			rcs.getClasses().add(getReferencedClass(gt.toString(), method, resolve));
		}
		return rcs;
	}

	@Override
	public ReferencedCtClass getMethodReturnType(CtBehavior method, boolean resolve) {
		GenericMethodType gmt = ReflectSignature.getGenericMethodTypeFromBytecodeSignature(method.getSignature());
		return getReferencedClass(gmt.getReturnType().toString(), method, resolve);
	}

	/**
	 * Returns the exception types the method declares to throw.
	 *
	 * @param resolve as for {@link #getMethodParameterTypes}
	 */
	public ReferencedCtClasses getMethodExceptionTypes(CtBehavior method, boolean resolve) {
		ExceptionsAttribute ea = method.getMethodInfo2().getExceptionsAttribute();
		ReferencedCtClasses rcs = new ReferencedCtClasses();
		// A method without an Exceptions attribute declares none, which gives an empty list.
		for (String name : (ea != null) ? ea.getExceptions() : new String[0]) {
			rcs.getClasses().add(getReferencedClass(name, method, resolve));
		}
		return rcs;
	}

	ReferencedCtClass getReferencedClass(String name, CtBehavior method, boolean resolve) {
		// The name is looked up in the pool of the declaring class, not the default pool.
		ReferencedCtClass rc = new ReferencedCtClass(name, method.getDeclaringClass().getClassPool());
		// With resolve, the lookup happens here and a missing class fails with its name. Without
		// it, the reference may give null later.
		CheckTools.check(!resolve || rc.getClassObject() != null, "Class not found: {}", name);
		return rc;
	}

	@Override
	public String getFieldName(CtField field) {
		return field.getName();
	}

	@Override
	public int getFieldModifiers(CtField field) {
		return field.getModifiers();
	}
}
