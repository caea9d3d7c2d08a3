package org.vellario.ext.org.magicwerk.brownies.javassist.reflect;

import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflection;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ClassDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.FieldDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.MethodDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ParameterDef;

/**
 * Reflection over the classes, methods and fields of an analyzed application. A referenced class gives its
 * ClassDef as class object only if the class is defined by bytecode (it is loaded on demand if enabled);
 * a class only referenced counts as a class that cannot be found. The declared members are those defined by
 * bytecode.
 */
public class AnalyzerReflection implements IReflection<ClassDef, MethodDef, FieldDef> {

	/**
	 * A reference to a ClassDef.
	 */
	public static class ReferencedClassDef extends ReferencedClass<ClassDef> {
		final ClassDef classDef;

		/**
		 * Creates a reference to the class.
		 */
		public ReferencedClassDef(ClassDef cd) {
			// No class object is passed here. It comes from resolveClassObject below.
			super(cd.getName(), null);
			this.classDef = cd;
		}

		/**
		 * Returns the class referenced, also if it is not defined by bytecode.
		 */
		public ClassDef getClassDef() {
			return classDef;
		}

		@Override
		protected ClassDef resolveClassObject() {
			// A class only referenced has no CtClass, so it resolves to null and counts as not
			// found. getClassDef still returns it.
			return (classDef.getCtClass() != null) ? classDef : null;
		}
	}

	ReferencedClassDef getReferencedClass(ClassDef cd, boolean resolve) {
		ReferencedClassDef rc = new ReferencedClassDef(cd);
		// With resolve false, the reference is returned even for a class not defined by bytecode.
		// With resolve true, such a class fails the check with "Class not found".
		CheckTools.check(!resolve || rc.getClassObject() != null, "Class not found: {}", cd);
		return rc;
	}

	@Override
	public String getClassName(ClassDef clazz) {
		return clazz.getName();
	}

	@Override
	public int getClassModifiers(ClassDef clazz) {
		return clazz.getModifiers();
	}

	@Override
	public ReferencedClassDef getSuperclass(ClassDef clazz) {
		ClassDef sc = clazz.getSuperclass();
		// The superclass is wrapped without resolving, so a superclass only referenced causes no
		// failure here.
		return (sc != null) ? new ReferencedClassDef(sc) : null;
	}

	@Override
	public ReferencedClasses<ClassDef> getInterfaces(ClassDef clazz) {
		ReferencedClasses<ClassDef> rcs = new ReferencedClasses<>();
		// Interfaces are wrapped without resolving, in the order getInterfaces gives them.
		clazz.getInterfaces().forEach(cd -> rcs.getClasses().add(new ReferencedClassDef(cd)));
		return rcs;
	}

	@Override
	public IList<FieldDef> getDeclaredFields(ClassDef clazz) {
		return clazz.getDeclaredFields();
	}

	@Override
	public IList<MethodDef> getDeclaredMethods(ClassDef clazz) {
		return clazz.getDeclaredMethods();
	}

	@Override
	public String getMethodName(MethodDef method) {
		return method.getName();
	}

	@Override
	public ClassDef getMethodDeclaringClass(MethodDef method) {
		return method.getDeclaringClass();
	}

	@Override
	public int getMethodModifiers(MethodDef method) {
		return method.getModifiers();
	}

	@Override
	public ReferencedClasses<ClassDef> getMethodParameterTypes(MethodDef method, boolean resolve) {
		ReferencedClasses<ClassDef> rcs = new ReferencedClasses<>();
		for (ParameterDef pd : method.getParameters()) {
			// Parameter order is kept. With resolve true, each parameter type is checked on its
			// own and the first missing one fails.
			rcs.getClasses().add(getReferencedClass(pd.getParamType(), resolve));
		}
		return rcs;
	}

	@Override
	public ReferencedClassDef getMethodReturnType(MethodDef method, boolean resolve) {
		return getReferencedClass(method.getReturnType(), resolve);
	}

	@Override
	public String getFieldName(FieldDef field) {
		return field.getName();
	}

	@Override
	public int getFieldModifiers(FieldDef field) {
		return field.getModifiers();
	}
}
