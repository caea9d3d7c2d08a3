package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.AnnotationDeclaration;
import com.github.javaparser.ast.body.AnnotationMemberDeclaration;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.ast.type.TypeParameter;

import java.util.List;

import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectTools;
import org.vellario.ext.org.magicwerk.brownies.core.logback.LogbackTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassTools;
import org.vellario.ext.org.magicwerk.brownies.javassist.sources.JavaParserTools;
import org.vellario.ext.org.slf4j.Logger;

/**
 * Find AST elements from bytecode elements.
 * 
 */
public class SourceHelper {

	static final Logger LOG = LogbackTools.getLogger();

	// -----------------------------------------------------------------------------------------

	public static PackageDef getPackageDef(ApplicationDef app, String name) {
		return app.getPackageDef(name);
	}

	public static TypeDeclaration<?> getTypeDeclaration(CompilationUnit cu, ClassDef cd) {
		return JavaParserTools.getType(cu, cd.getSimpleName());
	}

	public static ClassDef getClassDef(ApplicationDef app, String name) {
		return app.getClassDef(name);
	}

	public static VariableDeclarator getFieldDeclaration(ClassOrInterfaceDeclaration ce, FieldDef fd) {
		return JavaParserTools.getField(ce, fd.getName());
	}

	public static FieldDef getFieldDef(ClassDef cd, VariableDeclarator fe) {
		return cd.getDeclaredFields().getIf(fd -> matchName(fe, fd));
	}

	static boolean matchName(VariableDeclarator fe, FieldDef fd) {
		return ObjectTools.equals(JavaParserTools.getFieldName(fe), fd.getName());
	}

	public static MethodDef getMethodDef(ClassDef cd, AnnotationMemberDeclaration amd) {
		return cd.getDeclaredMethods().getIf(md -> matchName(amd, md));
	}

	static boolean matchName(AnnotationMemberDeclaration amd, MethodDef md) {
		return ObjectTools.equals(JavaParserTools.getMethodName(amd), md.getName());
	}

	public static AnnotationMemberDeclaration getAnnotationMemberDeclaration(AnnotationDeclaration ad, MethodDef md) {
		IList<AnnotationMemberDeclaration> mes = JavaParserTools.getAnnotationMethods(ad);
		mes = mes.filter(me -> matchName(me, md));

		// Annotation methods are matched by name only, parameters are not checked
		return mes.getSingleOrNull();
	}

	public static CallableDeclaration<?> getCallableDeclaration(TypeDeclaration<?> ce, MethodDef md) {
		// Annotation members have no parameters to match; getBodyDeclaration routes them to
		// getAnnotationMemberDeclaration instead.
		CheckTools.check(!(ce instanceof AnnotationDeclaration));

		IList<CallableDeclaration<?>> mes = JavaParserTools.getMethods(ce, md.getName());
		// Overloads with the same name are told apart by parameter match; getSingleOrNull gives
		// null when no overload or more than one overload matches.
		mes = mes.filter(me -> matchParameters(me, md) > 0);

		return mes.getSingleOrNull();
	}

	public static BodyDeclaration<?> getBodyDeclaration(TypeDeclaration<?> td, MethodDef md) {
		if (td instanceof AnnotationDeclaration) {
			return getAnnotationMemberDeclaration((AnnotationDeclaration) td, md);
		} else {
			return getCallableDeclaration(td, md);
		}
	}

	// -----------------------------------------------------------------------------------------

	static int matchParameters(CallableDeclaration<?> me, MethodDef md) {
		// Special constructor handling is only tried after a direct match fails, so a constructor
		// whose declared parameters already match is not shifted.
		int match = doMatchParameters(me, md);
		if (match > 0) {
			return match;
		}

		// Handle some special methods
		return matchSpecialMethods(me, md);
	}

	static int doMatchParameters(CallableDeclaration<?> me, MethodDef md) {
		List<ParameterDef> pds = md.getParameters();
		List<Parameter> pes = me.getParameters();
		return matchParameters(pds, pes);
	}

	static int matchSpecialMethods(CallableDeclaration<?> me, MethodDef md) {
		ClassDef cd = md.getDeclaringClass();
		// The implicit parameters handled below only exist in bytecode, so classes not defined
		// from bytecode are never adjusted.
		if (!cd.isBytecodeDefined()) {
			return 0;
		}

		if (!md.isConstructor()) {
			return 0;
		}

		// Handle constructors of enum
		int match = matchSpecialConstructorEnum(me, md);
		if (match > 0) {
			return match;
		}

		// Handle constructors of nested classes
		match = matchSpecialConstructorNestedClass(me, md);
		if (match > 0) {
			return match;
		}

		return 0;
	}

	/**
	 * Match constructors of enum.
	 * <p>
	 * We assume that all enums have two additional parameters which are not in the constructor when using JavaParser.
	 * The additional parameters are:
	 * 
	 * <pre>
	 * 		<code>
	 * <enum>(String $enum$name, int $enum$ordinal, ...)
	 * 		</code>
	 * </pre>
	 */
	static int matchSpecialConstructorEnum(CallableDeclaration<?> me, MethodDef md) {
		IList<ParameterDef> pds = md.getParameters();
		// Only type names of the first two parameters are checked; any constructor starting with
		// (String, int) has both stripped before matching the rest.
		if (pds.size() >= 2
				&& pds.get(0).getParamType().getName().equals(String.class.getName())
				&& pds.get(1).getParamType().getName().equals(int.class.getName())) {
			// getAll(from, count): skips the two leading parameters and keeps the remaining size -
			// 2.
			pds = pds.getAll(2, pds.size() - 2);
			return matchParameters(pds, me.getParameters());
		}
		return 0;
	}

	/**
	 * Match constructors of non static nested class
	 * <p>
	 * Implicitly an additional constructor parameter is declared in code which references the parent object.
	 * 
	 * <pre>
	 * 		<code>
	 * <class>(<parent> this$0, ...)
	 * 		</code>
	 * </pre>
	 * 
	 * In JavaParser constructors this parameter does not appear.
	 */
	static int matchSpecialConstructorNestedClass(CallableDeclaration<?> me, MethodDef md) {
		ClassDef cd = md.getDeclaringClass();
		if (!cd.getNestedClassType().isStatic()) {
			// A non-static nested class is assumed to have a ClassDef as its declaring element;
			// the cast fails otherwise.
			ClassDef parent = (ClassDef) cd.getDeclaring();
			IList<ParameterDef> pds = md.getParameters();
			// The leading parameter is only dropped when its type equals the enclosing class.
			if (pds.size() >= 1 && pds.get(0).getParamType().equals(parent)) {
				pds = pds.getAll(1, pds.size() - 1);
				return matchParameters(pds, me.getParameters());
			}
		}
		return 0;
	}

	static boolean matchName(CallableDeclaration<?> me, MethodDef md) {
		return ObjectTools.equals(JavaParserTools.getMethodName(me), md.getName());
	}

	/**
	 * Match a sequence of parameters.
	 * 
	 * @param pds list of ParameterDef
	 * @param pes list of Parameter
	 * @return Positive match value. 0 means no match.
	 */
	static int matchParameters(List<ParameterDef> pds, List<Parameter> pes) {
		if (pds.size() != pes.size()) {
			return 0;
		}
		if (pds.isEmpty()) {
			return 1;
		}
		int match = 0;
		for (int i = 0; i < pds.size(); i++) {
			ParameterDef pd = pds.get(i);
			Parameter pe = pes.get(i);
			int m = matchParameter(pd, pe);
			if (m == 0) {
				return 0;
			}
			match = match + m;
		}
		return match;
	}

	/**
	 * Match a single parameter.
	 * 
	 * @param pd ParameterDef
	 * @param pe Parameter
	 * @return Positive match value. 0 means no match.
	 */
	static int matchParameter(ParameterDef pd, Parameter pe) {
		String td = pd.getParamType().getName();
		// Bytecode names separate nested classes with '$' (Outer$Inner) while source type names
		// use '.', so both sides must use '.' before comparing.
		td = td.replace('$', '.'); // replace nested class for further processing

		// Check fully qualified type
		String te1 = JavaParserTools.getTypeName(pe.getType());
		String te3 = te1;
		if (pe.isVarArgs()) {
			// A varargs parameter "String... a" is an array in bytecode, so "[]" is appended
			// before comparing, giving e.g. "java.lang.String[]".
			te3 = te3 + "[]";
		}
		// A fully qualified hit scores 3 or 4 (2 + matchTypeName), above the 1 of a simple-name
		// hit, so an exact match outweighs a partial one when scores are summed.
		int match = matchTypeName(td, te3);
		if (match != 0) {
			return 2 + match;
		}

		// Check type only (without package)
		String te2 = ClassTools.getClassBaseName(te1);
		// Only an exact match of the bytecode type's simple name scores here; for "String[] a" te2 is
		// "String" but the simple name is "String[]", so arrays fall through to the type parameter
		// check.
		if (ClassTools.getLocalNameByDot(td).equals(te2)) {
			return 1;
		}

		// Check type parameter (e.g. "T")
		// An inherited generic type may be another type parameter in the class
		String te = matchParameterType(pe, te2);
		if (te == null) {
			return 0;
		}
		// te2 differs from te1 only when te1 has array dimensions; these are put back onto the
		// resolved bound, so "T[]" with T unbounded becomes "Object[]".
		if (!te2.equals(te1)) {
			te = te + ClassTools.getArrayDimensions(te1);
		}
		if (pe.isVarArgs()) {
			te = te + "[]";
		}
		// The resolved type is usually a simple name like "Object", so it typically matches via
		// the suffix rule of matchTypeName, scoring 1.
		return matchTypeName(td, te);
	}

	/**
	 * Check if a fully qualified class name is equal to another name, either fully qualified or not.
	 * 
	 * @param fullType fully qualified type name
	 * @param partType type name, either fully qualified or not
	 * @return match value, > 0 if match ok. 0 means no match.
	 */
	static int matchTypeName(String fullType, String partType) {
		// Exact equality scores 2, a suffix on a '.' boundary scores 1; "List" matches
		// "java.util.List" but not "java.util.ArrayList".
		if (partType.equals(fullType)) {
			return 2;
		} else
			if (fullType.endsWith("." + partType)) {
				return 1;
			}
		return 0;
	}

	// -----------------------------------------------------------------------------------------
	// Handle type parameters (e.g. <T>)
	// -----------------------------------------------------------------------------------------

	/**
	 * Resolve parameter type.
	 * Look for type parameter (e.g. "T") declared in the declaring method and then in the declaring class.
	 * 
	 * @param pe Parameter
	 * @param baseType type of parameter (e.g. "T" in method parameter "T t")
	 * @return resolved type or null if not found
	 */
	static String matchParameterType(Parameter pe, String baseType) {
		CallableDeclaration<?> me = JavaParserTools.getDeclaringMethod(pe);
		String t = matchParameterType(me, baseType);
		if (t != null) {
			return t;
		}

		// Method type parameters shadow class ones, so the method is searched first.
		TypeDeclaration<?> td = JavaParserTools.getDeclaringType(me);
		if (td instanceof ClassOrInterfaceDeclaration) {
			return matchParameterType((ClassOrInterfaceDeclaration) td, baseType);
		}

		return null;
	}

	/**
	 * Resolve parameter type.
	 * Look for type parameter (e.g. "T") declared in method.
	 * 
	 * @param me CallableDeclaration
	 * @param baseType type of parameter (e.g. "T" in method parameter "T t")
	 * @return resolved type or null if not found
	 */
	static String matchParameterType(CallableDeclaration<?> me, String baseType) {
		NodeList<TypeParameter> tps = me.getTypeParameters();
		for (TypeParameter tp : tps) {
			if (tp.getNameAsString().equals(baseType)) {
				return getBoundType(tp);
			}
		}
		return null;
	}

	/**
	 * Resolve parameter type.
	 * Look for type parameter (e.g. "T") declared in class or implemented types.
	 * 
	 * @param me ClassOrInterfaceDeclaration
	 * @param baseType type of parameter (e.g. "T" in method parameter "T t")
	 * @return resolved type or null if not found
	 */
	static String matchParameterType(ClassOrInterfaceDeclaration me, String baseType) {
		NodeList<TypeParameter> tps = me.getTypeParameters();
		for (TypeParameter tp : tps) {
			if (tp.getNameAsString().equals(baseType)) {
				return getBoundType(tp);
			}
		}

		NodeList<ClassOrInterfaceType> its = me.getImplementedTypes();
		for (ClassOrInterfaceType it : its) {
			NodeList<Type> tas = it.getTypeArguments().orElse(null);
			if (tas == null) {
				continue;
			}
			for (Type ta : tas) {
				String ts = ta.asString();
				if (ts.equals(baseType)) {
					// A type argument equal to the class name (as in Comparable<Foo> on Foo) is
					// returned unchanged.
					if (ts.equals(me.getNameAsString())) {
						return ts;
					} else {
						// Type arguments have no declared bound here: a qualified name is kept,
						// anything else becomes "Object".
						return getBoundType(ta);
					}
				}
			};
		}

		return null;
	}

	/**
	 * Give type parameter type.
	 * Examples: class T -> Object, class T extends Base -> Base, class T extends java.util.List -> List
	 * 
	 * @param tp type parameter
	 * @return simple name of the single bound type, "Object" if there is not exactly one bound
	 */
	static String getBoundType(TypeParameter tp) {
		NodeList<ClassOrInterfaceType> bounds = tp.getTypeBound();
		// Intersection bounds (T extends A & B) and unbounded parameters both map to "Object".
		if (bounds.size() != 1) {
			return Object.class.getSimpleName();
		}
		ClassOrInterfaceType bound = bounds.get(0);

		// Use the simple name of the single bound
		return bound.getNameAsString();
	}

	static String getBoundType(Type t) {
		String s = t.asString();
		if (s.contains(".")) {
			return s;
		}
		return Object.class.getSimpleName();
	}

}
