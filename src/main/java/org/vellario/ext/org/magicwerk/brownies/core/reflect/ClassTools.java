package org.vellario.ext.org.magicwerk.brownies.core.reflect;

import java.util.List;
import java.util.Objects;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;

/**
 * Tools for class names. Class names are Java names with '$' for nested classes and "[]" for arrays,
 * e.g. "a.b.Outer$Inner[]". A name may also be followed by a parameter list, e.g. "a.b.C.m(java.lang.String)":
 * dots in the parameter list are not taken as separators.
 */
public class ClassTools {

	/**
	 * Kind of nesting of a class.
	 */
	public enum NestedClassType {
		/** Top level class */
		TOP_LEVEL,
		/** Static nested class */
		STATIC,
		/** Non static member class */
		INNER,
		/** Local class */
		LOCAL,
		/** Anonymous class */
		ANONYMOUS;

		/**
		 * Returns true if instances have no enclosing instance: top level and static nested classes.
		 */
		public boolean isStatic() {
			return this == TOP_LEVEL || this == STATIC;
		}
	}

	/**
	 * Returns the position of the last '.' before a parameter list.
	 */
	static int lastDot(String name) {
		// Only dots before the first '(' count, so for "a.b.C.m(java.lang.String)" this finds the
		// dot before "m" and not one inside the parameter list. With no '(' the whole name is
		// searched.
		int end = name.indexOf('(');
		return name.lastIndexOf('.', (end == -1) ? name.length() : end);
	}

	/**
	 * Returns the name before the last dot, e.g. "a.b" for "a.b.C", null if there is no dot.
	 */
	public static String getParentNameByDot(String name) {
		int pos = lastDot(name);
		return (pos == -1) ? null : name.substring(0, pos);
	}

	/**
	 * Returns the name after the last dot, e.g. "C" for "a.b.C", the name itself if there is no dot.
	 */
	public static String getLocalNameByDot(String name) {
		return name.substring(lastDot(name) + 1);
	}

	/**
	 * Returns the name before the last '$' of the local name, e.g. "a.Outer" for "a.Outer$Inner", null if there is none.
	 */
	public static String getParentNameByDollar(String name) {
		int pos = name.lastIndexOf('$');
		// A '$' at or before the last dot belongs to a package name and not to a nested class, so
		// "a$b.C" has no parent here. With no '$' at all, pos is -1 and null is returned.
		return (pos <= lastDot(name)) ? null : name.substring(0, pos);
	}

	/**
	 * Returns the name after the last dot or '$', e.g. "Inner" for "a.Outer$Inner".
	 */
	public static String getLocalNameByDotOrDollar(String name) {
		// Whichever separator comes last wins. With neither, the maximum is -1 and the whole name
		// is returned.
		return name.substring(Math.max(lastDot(name), name.lastIndexOf('$')) + 1);
	}

	/**
	 * Returns the parts of the package of the class followed by its local name, e.g. ["a", "b", "C$D"] for "a.b.C$D".
	 */
	public static List<String> getPackageNames(String className) {
		String pkg = getPackageName(className);
		// "".split gives one empty part, so the unnamed package is tested first to avoid listing
		// "" as a package part.
		IList<String> names = pkg.isEmpty() ? GapList.create() : GapList.create(pkg.split("\\."));
		names.add(getLocalNameByDot(className));
		return names;
	}

	/**
	 * Returns the parts of the package of the class followed by its enclosing classes and its simple name,
	 * e.g. ["a", "b", "C", "D"] for "a.b.C$D".
	 */
	public static List<String> getParentNames(String className) {
		IList<String> names = GapList.create(getPackageNames(className));
		// The local name is replaced by its '$'-separated parts, so "C$D" becomes "C", "D".
		names.addAll(GapList.create(names.removeLast().split("\\$")));
		return names;
	}

	/**
	 * Returns the common base package of two packages, e.g. "a.b" for "a.b.c" and "a.b.d", null if they have
	 * none.
	 */
	public static String getCommonBasePackageForPackages(String pkg1, String pkg2) {
		String[] parts1 = pkg1.split("\\.");
		String[] parts2 = pkg2.split("\\.");
		StringBuilder buf = new StringBuilder();
		// Parts are compared whole and the loop stops at the first difference, so "a.b" and "a.bc"
		// give "a", and "a.b" and "c.b" give null.
		for (int i = 0; i < Math.min(parts1.length, parts2.length) && parts1[i].equals(parts2[i]); i++) {
			buf.append((i == 0) ? "" : ".").append(parts1[i]);
		}
		return (buf.length() == 0) ? null : buf.toString();
	}

	/**
	 * Returns the package of the class, "" for the unnamed package.
	 */
	static String getPackageName(String className) {
		return Objects.toString(getParentNameByDot(className), "");
	}

	/**
	 * Returns true if the class (also nested) is declared in the package.
	 */
	public static boolean isClassDeclaredInPackage(String className, String pkg) {
		return getPackageName(className).equals(pkg);
	}

	/**
	 * Returns true if the class (also nested) is declared in the package or one of its subpackages.
	 */
	public static boolean isClassDeclaredInPackageTree(String className, String pkg) {
		String p = getPackageName(className);
		// The "." suffix keeps package "a.bc" from matching "a.b". An empty package matches every
		// class.
		return pkg.isEmpty() || p.equals(pkg) || p.startsWith(pkg + ".");
	}

	/**
	 * Returns true if the class is directly nested in the other class.
	 */
	public static boolean isClassDeclaredInClass(String className, String clazz) {
		return clazz.equals(getParentNameByDollar(className));
	}

	/**
	 * Returns true if the class is nested, directly or indirectly, in the other class.
	 */
	public static boolean isClassDeclaredInClassTree(String className, String clazz) {
		// The "$" suffix keeps "a.OuterX" out of the tree of "a.Outer".
		return className.startsWith(clazz + "$");
	}

	/**
	 * Returns the path of the class file, e.g. "a/b/C$D.class" for "a.b.C$D".
	 */
	public static String getClassFileFromClass(String className) {
		// '$' is kept because every nested class has its own class file.
		return className.replace('.', '/') + ".class";
	}

	/**
	 * Returns true for the name of a primitive type or void.
	 */
	public static boolean isPrimitiveClass(String className) {
		return ReflectSignature.PRIMITIVES.contains(className);
	}

	/**
	 * Returns true for the name of an array class.
	 */
	public static boolean isArrayClass(String className) {
		return className.endsWith("[]");
	}

	/**
	 * Returns the kind of class told by the name: primitive or array, null for other names.
	 */
	public static ClassType getClassType(String className) {
		if (isPrimitiveClass(className)) {
			return ClassType.PRIMITVE;
		}
		return isArrayClass(className) ? ClassType.ARRAY : null;
	}

	/**
	 * Returns the name without array dimensions, e.g. "int" for "int[][]".
	 */
	public static String getClassBaseName(String className) {
		// The name is cut at the first '[', so all dimensions are dropped at once.
		int pos = className.indexOf('[');
		return (pos == -1) ? className : className.substring(0, pos);
	}

	/**
	 * Returns the array dimensions of the name, e.g. "[][]" for "int[][]", "" for no array.
	 */
	public static String getArrayDimensions(String className) {
		return className.substring(getClassBaseName(className).length());
	}
}
