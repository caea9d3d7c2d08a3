package org.vellario.ext.org.magicwerk.brownies.javassist;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.vellario.ext.de.schlichtherle.truezip.file.TFileInputStream;
import org.vellario.ext.javassist.ClassPool;
import org.vellario.ext.javassist.CtBehavior;
import org.vellario.ext.javassist.CtClass;
import org.vellario.ext.javassist.CtConstructor;
import org.vellario.ext.javassist.CtField;
import org.vellario.ext.javassist.Modifier;
import org.vellario.ext.javassist.bytecode.ClassFile;
import org.vellario.ext.javassist.bytecode.CodeAttribute;
import org.vellario.ext.javassist.bytecode.Descriptor;
import org.vellario.ext.javassist.bytecode.FieldInfo;
import org.vellario.ext.javassist.bytecode.InnerClassesAttribute;
import org.vellario.ext.javassist.bytecode.LocalVariableAttribute;
import org.vellario.ext.javassist.bytecode.MethodInfo;
import org.vellario.ext.javassist.bytecode.MethodParametersAttribute;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.WrapperException;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassTools.NestedClassType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature.GenericClassType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature.GenericMethodType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature.GenericType;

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
		 * Creates a pool over Javassist's default ClassPool, which finds the classes of the class path. Classes read
		 * from files into it are also found by references created by name, e.g. the annotation types read by
		 * {@link JavassistAnnotations}.
		 */
		public JavassistPool() {
			// ClassPool.getDefault returns one shared pool, so all JavassistPool instances and
			// other users of the default pool see the classes read into it.
			this.classPool = ClassPool.getDefault();
		}

		/**
		 * Returns the class (also primitive or array), null if it cannot be found.
		 */
		public CtClass getClass(String className) {
			return classPool.getOrNull(className);
		}

		/**
		 * Reads the class from a class file and adds it to the pool. The file is given by a path, which may lead
		 * into an archive (e.g. "lib.jar/a/B.class"), or by an URL (e.g. "jrt:/java.base/java/lang/Object.class").
		 */
		public CtClass getClassFromFile(String classFile) {
			// A scheme of at least two characters followed by ":/" marks a URL. A single letter
			// does not count, so a drive path like "C:/x" is read as a file.
			boolean url = classFile.matches("[a-zA-Z][a-zA-Z0-9+.-]+:/.*");
			// TFileInputStream follows paths that lead into archives. The stream is closed once
			// the class is made.
			try (InputStream in = url ? new URL(classFile).openStream() : new TFileInputStream(classFile)) {
				return classPool.makeClass(in);
			} catch (IOException e) {
				throw new WrapperException(e);
			}
		}
	}

	/**
	 * Created once when this class is loaded and shared by all static lookups.
	 */
	static final JavassistPool defaultPool = new JavassistPool();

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
		// getTypeName gives names like "int[]" for arrays and "a.B$C" for nested classes.
		return getClass(clazz.getTypeName());
	}

	/**
	 * Returns the directory of the class path the class file was read from, e.g. "/x/classes" for class "a.B"
	 * read from "/x/classes/a/B.class", the directory of the file if its path does not end with the package path.
	 */
	public static String getClassesDirFromClass(CtClass clazz, String classFile) {
		// Backslashes become slashes for the comparison only. The result is cut from the given
		// string, so its own separators are kept.
		String file = classFile.replace('\\', '/');
		String rel = "/" + ClassTools.getClassFileFromClass(clazz.getName());
		// Example: "/x/classes/a/B.class" (20 chars) ends with "/a/B.class" (10 chars), so pos is
		// 10 and the result is "/x/classes".
		int pos = file.endsWith(rel) ? file.length() - rel.length() : file.lastIndexOf('/');
		// A path without a slash gives pos -1, which is clamped to 0 and yields an empty string.
		return classFile.substring(0, Math.max(pos, 0));
	}

	/**
	 * Returns true for a constructor creating instances (not a class initializer).
	 */
	public static boolean isInstanceConstructor(CtBehavior behavior) {
		// A class initializer is also a CtConstructor, hence the isConstructor check.
		return behavior instanceof CtConstructor && ((CtConstructor) behavior).isConstructor();
	}

	/**
	 * Returns the bytecode name of the method, "&lt;init&gt;" for a constructor, "&lt;clinit&gt;" for a class initializer.
	 */
	public static String getMethodName(CtBehavior behavior) {
		return behavior.getMethodInfo2().getName();
	}

	/**
	 * Returns the kind of class.
	 */
	public static ClassType getClassType(CtClass clazz) {
		// Order matters: an annotation is also an interface, so isAnnotation must be checked
		// before isInterface.
		if (clazz.isPrimitive()) {
			return ClassType.PRIMITVE;
		} else if (clazz.isArray()) {
			return ClassType.ARRAY;
		} else if (clazz.isAnnotation()) {
			return ClassType.ANNOTATION;
		} else if (clazz.isInterface()) {
			return ClassType.INTERFACE;
		}
		return clazz.isEnum() ? ClassType.ENUM : ClassType.CLASS;
	}

	/**
	 * Returns the kind of nesting of the class, read from its InnerClasses attribute.
	 */
	public static NestedClassType getNestedClassType(CtClass clazz) {
		// Primitives and arrays have no class file, so they count as top level.
		InnerClassesAttribute ica = clazz.isPrimitive() || clazz.isArray() ? null
				: (InnerClassesAttribute) clazz.getClassFile2().getAttribute(InnerClassesAttribute.tag);
		// The attribute may also list other nested classes the class refers to, so the entry is
		// found by this class's name.
		int index = (ica != null) ? ica.find(clazz.getName()) : -1;
		if (index == -1) {
			return NestedClassType.TOP_LEVEL;
		} else if (ica.innerName(index) == null) {
			return NestedClassType.ANONYMOUS;
		} else if (ica.outerClass(index) == null) {
			return NestedClassType.LOCAL;
		}
		// The static flag is read from the InnerClasses entry because the class's own access flags
		// cannot mark it static.
		return Modifier.isStatic(ica.accessFlags(index)) ? NestedClassType.STATIC : NestedClassType.INNER;
	}

	/**
	 * Returns the name of the source file the class was compiled from, e.g. "A.java", null if unknown.
	 */
	public static String getSourceFileName(CtClass clazz) {
		// Null too when the class file has no SourceFile attribute.
		return clazz.isPrimitive() || clazz.isArray() ? null : clazz.getClassFile2().getSourceFile();
	}

	/**
	 * Returns the signature of the class, with its generics if known.
	 */
	public static GenericClassType getGenericClassType(CtClass clazz) {
		return getGenericClassType(clazz, true);
	}

	/**
	 * Returns the signature of the class: with generics, its generic signature if it has one, otherwise the
	 * superclass and interfaces without type arguments.
	 */
	public static GenericClassType getGenericClassType(CtClass clazz, boolean generics) {
		// Without a generic signature, each supertype name is turned into a descriptor
		// (java.lang.Object gives Ljava/lang/Object;). They are joined in the order getSuperTypes
		// returns them, and a class signature expects the superclass first.
		String sig = generics ? clazz.getGenericSignature() : null;
		if (sig == null) {
			StringBuilder buf = new StringBuilder();
			javassistReflection.getSuperTypes(clazz).getClassNames().forEach(n -> buf.append(Descriptor.of(n)));
			sig = buf.toString();
		}
		return ReflectSignature.getGenericClassTypeFromBytecodeSignature(sig);
	}

	/**
	 * Returns the type of the field, with its generics if known.
	 */
	public static GenericType getGenericFieldType(CtField field) {
		return getGenericFieldType(field, true);
	}

	/**
	 * Returns the type of the field: with generics, from its generic signature if it has one, otherwise from its
	 * descriptor.
	 */
	public static GenericType getGenericFieldType(CtField field, boolean generics) {
		String sig = generics ? field.getGenericSignature() : null;
		// getSignature returns the descriptor, e.g. Ljava/util/List; where the generic signature
		// would be Ljava/util/List<Ljava/lang/String;>;.
		return ReflectSignature.getGenericTypeFromBytecodeSignature((sig != null) ? sig : field.getSignature());
	}

	/**
	 * Returns the signature of the method, with its generics if known.
	 */
	public static GenericMethodType getGenericMethodType(CtBehavior behavior) {
		return getGenericMethodType(behavior, true);
	}

	/**
	 * Returns the signature of the method: with generics, from its generic signature if it has one, otherwise
	 * from its descriptor.
	 */
	public static GenericMethodType getGenericMethodType(CtBehavior behavior, boolean generics) {
		String sig = generics ? behavior.getGenericSignature() : null;
		// As for fields, the descriptor is used when there is no generic signature or generics are
		// off.
		return ReflectSignature.getGenericMethodTypeFromBytecodeSignature((sig != null) ? sig : behavior.getSignature());
	}

	/**
	 * Returns the names of the parameters, read from the MethodParameters or the LocalVariableTable attribute;
	 * a name which is not found is "arg" followed by the index.
	 */
	public static IList<String> getParameterNames(CtBehavior behavior) {
		MethodInfo mi = behavior.getMethodInfo2();
		// Types come from the descriptor because the local slot sizes below must match the
		// bytecode.
		IList<GenericType> types = ReflectSignature.getGenericMethodTypeFromBytecodeSignature(mi.getDescriptor())
				.getParameterTypes();
		IList<String> names = GapList.create();
		MethodParametersAttribute mpa = (MethodParametersAttribute) mi.getAttribute(MethodParametersAttribute.tag);
		// MethodParameters is used only with one entry per descriptor parameter. Otherwise its
		// entries could not be matched by index.
		if (mpa != null && mpa.size() == types.size()) {
			for (int i = 0; i < types.size(); i++) {
				names.add(mpa.parameterName(i));
			}
			return names;
		}
		CodeAttribute ca = mi.getCodeAttribute();
		LocalVariableAttribute lva = (ca != null) ? (LocalVariableAttribute) ca.getAttribute(LocalVariableAttribute.tag) : null;
		// Slot 0 holds "this" in an instance method, so parameters start at slot 1.
		int slot = Modifier.isStatic(behavior.getModifiers()) ? 0 : 1;
		for (int i = 0; i < types.size(); i++) {
			String name = null;
			for (int j = 0; lva != null && j < lva.tableLength(); j++) {
				// A parameter is a local that is live from pc 0 in its slot. Later variables that
				// reuse the slot start later and are skipped. If several entries match, the last
				// one wins.
				if (lva.index(j) == slot && lva.startPc(j) == 0) {
					name = lva.variableName(j);
				}
			}
			// With no table or no matching entry, the name is "arg" plus the parameter index, not
			// the slot.
			names.add((name != null) ? name : "arg" + i);
			String type = types.get(i).toString();
			// long and double take two slots. Example: static (JI) puts the long at slot 0 and the
			// int at slot 2.
			slot += (type.equals("long") || type.equals("double")) ? 2 : 1;
		}
		return names;
	}

	/**
	 * Returns the number of parameters of the method or constructor.
	 */
	public static int getNumParameters(CtBehavior behavior) {
		// Counts parameters, not slots, so a long counts once.
		return Descriptor.numOfParameters(behavior.getSignature());
	}

	/**
	 * Returns the class file of the class for reading.
	 */
	public static ClassFile getClassFile(CtClass clazz) {
		// Unlike getClassFile, getClassFile2 does not check whether the class may be modified, so
		// it also works on frozen classes. The result must not be changed.
		return clazz.getClassFile2();
	}

	/**
	 * Returns the method info of the method or constructor for reading.
	 */
	public static MethodInfo getMethodInfo(CtBehavior behavior) {
		// Same rule as getClassFile2: works on frozen classes, and the result must not be changed.
		return behavior.getMethodInfo2();
	}

	/**
	 * Returns the field info of the field for reading.
	 */
	public static FieldInfo getFieldInfo(CtField field) {
		// Same rule as getClassFile2: works on frozen classes, and the result must not be changed.
		return field.getFieldInfo2();
	}
}
