package org.vellario.ext.org.magicwerk.brownies.javassist.sources;

import java.io.File;
import java.io.IOException;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.AnnotationDeclaration;
import com.github.javaparser.ast.body.AnnotationMemberDeclaration;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.ArrayInitializerExpr;
import com.github.javaparser.ast.expr.BooleanLiteralExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MemberValuePair;
import com.github.javaparser.ast.expr.NormalAnnotationExpr;
import com.github.javaparser.ast.expr.SingleMemberAnnotationExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.nodeTypes.NodeWithAnnotations;
import com.github.javaparser.ast.type.ArrayType;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.Type;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.WrapperException;
import org.vellario.ext.org.magicwerk.brownies.core.objects.Array;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistAnnotations.AnnotationParameterCt;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistAnnotations.AnnotationSetCt;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistAnnotations.AnnotationValCt;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistReflection.ReferencedCtClass;

/**
 * Tools for the syntax trees of Java sources parsed by JavaParser. Constructors are named "&lt;init&gt;" as in
 * bytecode.
 */
public class JavaParserTools {

	/**
	 * Parses the source file.
	 */
	public static CompilationUnit parse(File file) {
		// Only IOException is wrapped, so callers need not declare it. A ParseProblemException
		// from bad syntax passes through unchanged.
		try {
			return StaticJavaParser.parse(file);
		} catch (IOException e) {
			throw new WrapperException(e);
		}
	}

	/**
	 * Returns the type (also nested) declared in the compilation unit with the simple name, null if none.
	 */
	public static TypeDeclaration<?> getType(CompilationUnit cu, String name) {
		// Nested types are searched too, so when several types share the simple name, the first
		// one found is returned.
		return cu.findFirst(TypeDeclaration.class, td -> td.getNameAsString().equals(name)).orElse(null);
	}

	/**
	 * Returns the declarator of the field with the name, null if none.
	 */
	public static VariableDeclarator getField(ClassOrInterfaceDeclaration ce, String name) {
		// getFieldByName returns the whole declaration, which may declare several variables as in
		// "int a, b;". The declarator with the name is picked out of it.
		return ce.getFieldByName(name).flatMap(fd -> fd.getVariables().stream()
				.filter(vd -> vd.getNameAsString().equals(name)).findFirst()).orElse(null);
	}

	/**
	 * Returns the name of the field.
	 */
	public static String getFieldName(VariableDeclarator vd) {
		return vd.getNameAsString();
	}

	/**
	 * Returns the field declaration of the declarator if it declares only this variable, null otherwise.
	 */
	public static FieldDeclaration getSingleFieldDeclaration(VariableDeclarator vd) {
		Node parent = vd.getParentNode().orElse(null);
		// Modifiers and annotations of "int a, b;" apply to both variables, so such a declaration
		// is not returned for either. A declarator without a parent gives null.
		if (parent instanceof FieldDeclaration && ((FieldDeclaration) parent).getVariables().size() == 1) {
			return (FieldDeclaration) parent;
		}
		return null;
	}

	/**
	 * Returns the name of the annotation member.
	 */
	public static String getMethodName(AnnotationMemberDeclaration amd) {
		return amd.getNameAsString();
	}

	/**
	 * Returns the name of the method, "&lt;init&gt;" for a constructor.
	 */
	public static String getMethodName(CallableDeclaration<?> cd) {
		// "<init>" is the bytecode name of a constructor, so names from source and bytecode
		// compare equal.
		return (cd instanceof ConstructorDeclaration) ? "<init>" : cd.getNameAsString();
	}

	/**
	 * Returns the members of the annotation type.
	 */
	public static IList<AnnotationMemberDeclaration> getAnnotationMethods(AnnotationDeclaration ad) {
		IList<AnnotationMemberDeclaration> amds = GapList.create();
		// Other members of the annotation type, such as nested types or constants, are skipped.
		ad.getMembers().forEach(m -> m.ifAnnotationMemberDeclaration(amds::add));
		return amds;
	}

	/**
	 * Returns the methods with the name declared by the type, the constructors for "&lt;init&gt;".
	 */
	public static IList<CallableDeclaration<?>> getMethods(TypeDeclaration<?> td, String name) {
		IList<CallableDeclaration<?>> cds = GapList.create();
		for (BodyDeclaration<?> bd : td.getMembers()) {
			// Only direct members are searched, not nested types. Overloads all match and are
			// returned in source order. "<init>" selects the constructors.
			if (bd instanceof CallableDeclaration && getMethodName((CallableDeclaration<?>) bd).equals(name)) {
				cds.add((CallableDeclaration<?>) bd);
			}
		}
		return cds;
	}

	/**
	 * Returns the type name as written without type arguments, with "[]" for arrays, e.g. "Map.Entry[]" for
	 * "Map.Entry&lt;K,V&gt;[]".
	 */
	public static String getTypeName(Type type) {
		if (type instanceof ArrayType) {
			// Each array level adds "[]". For example, "Map.Entry<K,V>[][]" gives "Map.Entry[]"
			// plus "[]", that is "Map.Entry[][]".
			return getTypeName(((ArrayType) type).getComponentType()) + "[]";
		} else if (type instanceof ClassOrInterfaceType) {
			// The scope is kept and type arguments are dropped, so "java.util.List<String>" gives
			// "java.util.List".
			return ((ClassOrInterfaceType) type).getNameWithScope();
		}
		// Primitives and other remaining types use their source text, e.g. "int".
		return type.asString();
	}

	/**
	 * Returns the method or constructor declaring the parameter.
	 */
	public static CallableDeclaration<?> getDeclaringMethod(Parameter pe) {
		// Only for parameters of methods and constructors. Parameters of a lambda or catch clause
		// have a parent of another type and fail the cast. A parameter without a parent gives
		// null.
		return (CallableDeclaration<?>) pe.getParentNode().orElse(null);
	}

	/**
	 * Returns the type declaring the method, null if it is declared in an anonymous class.
	 */
	public static TypeDeclaration<?> getDeclaringType(CallableDeclaration<?> cd) {
		Node parent = cd.getParentNode().orElse(null);
		// A method of an anonymous class has an ObjectCreationExpr as parent, which gives null
		// here.
		return (parent instanceof TypeDeclaration) ? (TypeDeclaration<?>) parent : null;
	}

	/**
	 * Returns true if the element has the annotation, given by its full or simple name, e.g.
	 * "java.lang.Override" matches "@Override".
	 */
	public static boolean isElementAnnotated(BodyDeclaration<?> bd, String annotation) {
		return bd.getAnnotations().stream().anyMatch(an -> isAnnotationName(an.getNameAsString(), annotation));
	}

	static boolean isAnnotationName(String name, String annotation) {
		// Both "Override" and "java.lang.Override" match "java.lang.Override". The leading dot
		// keeps "MyOverride" from matching.
		return name.equals(annotation) || annotation.endsWith("." + name);
	}

	/**
	 * Returns the annotations of the node as written in the source: the types are named as written, the
	 * values are strings, booleans, nested annotations, {@link Array}s of these, or other expressions as
	 * text. Parameter types are not known and given as java.lang.Object.
	 */
	public static AnnotationSetCt getAnnotations(Node node) {
		AnnotationSetCt ans = new AnnotationSetCt();
		if (node instanceof NodeWithAnnotations) {
			for (AnnotationExpr ae : ((NodeWithAnnotations<?>) node).getAnnotations()) {
				ans.getAnnotationsTyped().add(getAnnotation(ae));
			}
		}
		return ans;
	}

	static AnnotationValCt getAnnotation(AnnotationExpr ae) {
		// The type is the name as written, e.g. "Override", not resolved through imports.
		AnnotationValCt av = new AnnotationValCt(new ReferencedCtClass(ae.getNameAsString()));
		if (ae instanceof SingleMemberAnnotationExpr) {
			// @A(x) is the short form of @A(value = x), so it is stored under "value". A marker
			// annotation like @A gets no parameters.
			addParameter(av, "value", ((SingleMemberAnnotationExpr) ae).getMemberValue());
		} else if (ae instanceof NormalAnnotationExpr) {
			for (MemberValuePair mvp : ((NormalAnnotationExpr) ae).getPairs()) {
				addParameter(av, mvp.getNameAsString(), mvp.getValue());
			}
		}
		return av;
	}

	static void addParameter(AnnotationValCt av, String name, Expression value) {
		ReferencedCtClass type = new ReferencedCtClass(Object.class.getName());
		av.getParametersTyped().add(new AnnotationParameterCt(name, type, getValue(value)));
	}

	static Object getValue(Expression expr) {
		if (expr instanceof StringLiteralExpr) {
			return ((StringLiteralExpr) expr).asString();
		} else if (expr instanceof BooleanLiteralExpr) {
			return ((BooleanLiteralExpr) expr).getValue();
		} else if (expr instanceof AnnotationExpr) {
			return getAnnotation((AnnotationExpr) expr);
		} else if (expr instanceof ArrayInitializerExpr) {
			// Each element is converted by the same rules, so arrays of annotations or strings
			// work, and {} gives an empty Array. A single value written without braces stays a
			// single value.
			IList<Expression> values = GapList.create(((ArrayInitializerExpr) expr).getValues());
			Array<Object> array = new Array<>(values.size());
			for (int i = 0; i < values.size(); i++) {
				array.set(i, getValue(values.get(i)));
			}
			return array;
		}
		// Anything else, e.g. numbers, enum constants, class literals or expressions, is kept as
		// source text, so 42 gives the string "42".
		return expr.toString();
	}
}
