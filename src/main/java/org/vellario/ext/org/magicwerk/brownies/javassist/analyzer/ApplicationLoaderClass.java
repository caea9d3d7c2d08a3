package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import org.vellario.ext.javassist.CtClass;
import org.vellario.ext.javassist.bytecode.EnclosingMethodAttribute;
import org.vellario.ext.javassist.bytecode.InnerClassesAttribute;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflection;

/**
 * Answers questions about the hierarchy and nesting of classes from their bytecode. The classes returned are
 * loaded if loading on demand is enabled; a class which is not found has no supertypes.
 */
public class ApplicationLoaderClass {

	ApplicationLoader applicationLoader;

	ApplicationLoaderClass(ApplicationLoader applicationLoader) {
		this.applicationLoader = applicationLoader;
	}

	/**
	 * Returns the class referenced by the class, from the application of the class (which differs from the one of the
	 * loader after a merge), loaded if possible.
	 */
	ClassDef getClassDefined(ClassDef cd, String className) {
		// The class is returned even when loading does not find it; its CtClass then stays null,
		// which isAssignable reports as unknown.
		ClassDef c = applicationLoader.getOrCreateClassFromClass(cd, className);
		c.load();
		return c;
	}

	ClassDef getSuperclass(ClassDef cd) {
		CtClass cc = cd.getCtClass();
		IReflection.IReferencedClass<CtClass> rc = (cc != null) ? ApplicationLoader.javassistReflection.getSuperclass(cc) : null;
		return (rc != null) ? getClassDefined(cd, rc.getClassName()) : null;
	}

	IList<ClassDef> getInterfaces(ClassDef cd) {
		CtClass cc = cd.getCtClass();
		IList<ClassDef> cds = GapList.create();
		if (cc != null) {
			for (String name : ApplicationLoader.javassistReflection.getInterfaces(cc).getClassNames()) {
				cds.add(getClassDefined(cd, name));
			}
		}
		return cds;
	}

	InnerClassesAttribute getInnerClasses(CtClass cc) {
		// Primitive and array types have no class file in javassist, so they are answered with
		// null before getClassFile2 is called.
		return (cc == null || cc.isPrimitive() || cc.isArray()) ? null
				: (InnerClassesAttribute) cc.getClassFile2().getAttribute(InnerClassesAttribute.tag);
	}

	EnclosingMethodAttribute getEnclosingMethodAttribute(CtClass cc) {
		return (cc == null || cc.isPrimitive() || cc.isArray()) ? null
				: (EnclosingMethodAttribute) cc.getClassFile2().getAttribute(EnclosingMethodAttribute.tag);
	}

	IList<ClassDef> getNestedClasses(ClassDef cd) {
		IList<ClassDef> cds = GapList.create();
		InnerClassesAttribute ica = getInnerClasses(cd.getCtClass());
		for (int i = 0; ica != null && i < ica.tableLength(); i++) {
			// The InnerClasses table also lists the class itself and other nested classes it
			// refers to; only rows naming this class as outer class are its members.
			if (cd.getName().equals(ica.outerClass(i))) {
				cds.add(getClassDefined(cd, ica.innerClass(i)));
			}
		}
		return cds;
	}

	ClassDef getEnclosingClass(ClassDef cd) {
		CtClass cc = cd.getCtClass();
		InnerClassesAttribute ica = getInnerClasses(cc);
		int index = (ica != null) ? ica.find(cd.getName()) : -1;
		// A local or anonymous class has no outer class in its row, so the EnclosingMethod
		// attribute is used instead.
		if (index != -1 && ica.outerClass(index) != null) {
			return getClassDefined(cd, ica.outerClass(index));
		}
		EnclosingMethodAttribute ema = getEnclosingMethodAttribute(cc);
		return (ema != null) ? getClassDefined(cd, ema.className()) : null;
	}

	MethodDef getEnclosingMethod(ClassDef cd) {
		EnclosingMethodAttribute ema = getEnclosingMethodAttribute(cd.getCtClass());
		// A methodIndex of 0 means the class is not enclosed directly by a method or constructor,
		// e.g. it is declared in an initializer.
		if (ema == null || ema.methodIndex() == 0) {
			return null;
		}
		ClassDef ecd = getClassDefined(cd, ema.className());
		return applicationLoader.applicationLoaderMethods.getOrCreateMethodDef(ecd, ema.methodName(), ema.methodDescriptor());
	}

	IList<ClassDef> getAllClasses(ClassDef cd) {
		IList<ClassDef> cds = GapList.create();
		// Starts with the class itself and walks up until a superclass is absent or unknown, e.g.
		// ArrayList, AbstractList, AbstractCollection, Object.
		for (ClassDef c = cd; c != null; c = getSuperclass(c)) {
			cds.add(c);
		}
		return cds;
	}

	IList<ClassDef> getAllInterfaces(ClassDef cd) {
		IList<ClassDef> cds = GapList.create();
		for (ClassDef c : getAllClasses(cd)) {
			addInterfaces(c, cds);
		}
		return cds;
	}

	void addInterfaces(ClassDef cd, IList<ClassDef> cds) {
		for (ClassDef c : getInterfaces(cd)) {
			// addIfAbsent stops the recursion at interfaces already seen, so a shared
			// superinterface is listed once.
			if (cds.addIfAbsent(c)) {
				addInterfaces(c, cds);
			}
		}
	}

	IList<ClassDef> getAllTypes(ClassDef cd) {
		// getAllClasses returns a new list, so appending the interfaces changes no other state;
		// classes come first, then interfaces.
		IList<ClassDef> cds = getAllClasses(cd);
		cds.addAll(getAllInterfaces(cd));
		return cds;
	}

	/**
	 * Returns true if instances of objClass can be assigned to assignClass, null if this is not known because a
	 * supertype of objClass is not found.
	 */
	Boolean isAssignable(ClassDef assignClass, ClassDef objClass) {
		if (assignClass.equals(objClass)) {
			return true;
		}
		ClassDef ac = getArrayComponentType(assignClass);
		ClassDef oc = getArrayComponentType(objClass);
		// Arrays of reference types compare their components, e.g. String[][] to Object[][]
		// becomes String[] to Object[], then String to Object; arrays of primitives are not
		// compared this way.
		if (ac != null && oc != null && !ClassTools.isPrimitiveClass(ac.getName()) && !ClassTools.isPrimitiveClass(oc.getName())) {
			return isAssignable(ac, oc);
		}
		IList<ClassDef> types = getAllTypes(objClass);
		if (types.contains(assignClass)) {
			return true;
		}
		// Null if a type in the hierarchy has no bytecode, since its unknown supertypes could
		// include assignClass; false only for a fully known hierarchy.
		return types.containsIf(c -> c.getCtClass() == null) ? null : false;
	}

	/**
	 * Returns true if objects of objClass are instances of assignClass: as isAssignable, but false for primitive types.
	 */
	Boolean isInstance(ClassDef assignClass, ClassDef objClass) {
		// Primitive classes are never instances: isInstance(int, int) is false while
		// isAssignable(int, int) is true.
		return ClassTools.isPrimitiveClass(objClass.getName()) ? Boolean.FALSE : isAssignable(assignClass, objClass);
	}

	/**
	 * Returns the component type of an array class, null for other classes.
	 */
	ClassDef getArrayComponentType(ClassDef cd) {
		String name = cd.getName();
		// Removes one "[]", e.g. "java.lang.String[][]" gives "java.lang.String[]".
		return ClassTools.isArrayClass(name) ? getClassDefined(cd, name.substring(0, name.length() - 2)) : null;
	}
}
