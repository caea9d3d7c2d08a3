package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.CallableDeclaration;

import org.vellario.ext.javassist.CtBehavior;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.collections.Key2Set;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflection;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature;

/**
 * Represents a <b>method</b>, constructor ("&lt;init&gt;") or class initializer ("&lt;clinit&gt;"). Its typed
 * name is the name with the parameter types, e.g. "get(int,java.lang.String)".
 */
public class MethodDef extends MemberDef implements IReflection.IMethodName {

	/** Method read from bytecode, null if only referenced */
	CtBehavior ctMethod;
	/** Parameters */
	IList<ParameterDef> parameters;
	/** Return type, "void" for constructors */
	ClassDef returnType;
	/** Exception types declared */
	IList<ClassDef> exceptionTypes;
	/** Generic signature */
	ReflectSignature.GenericMethodType genericType;
	/** Accesses to methods done by this method */
	Key2Set<AccessMethod, MethodDef, MethodDef> accessMethods = createAccessMethodSet();
	/** Accesses to fields done by this method */
	Key2Set<AccessField, MethodDef, FieldDef> accessFields = createAccessFieldSet();
	/** Classes used by the implementation, null if not analyzed */
	Set<ClassDef> referencedClassesByBody;
	/** Declaration in the attached source */
	BodyDeclaration<?> bodyDeclaration;

	MethodDef(ClassDef cd, String name, String javaSignature) {
		super(cd, name, javaSignature);
	}

	/**
	 * Returns a new set of member accesses, found by accessing method and accessed member.
	 */
	public static Key2Set<AccessMember, MethodDef, MemberDef> createAccessMemberSet() {
		// Accesses can be looked up by accessing method or by accessed member.
		return new Key2Set.Builder<AccessMember, MethodDef, MemberDef>().withKey1Map(AccessMember::getAccessingMethod)
				.withKey2Map(AccessMember::getAccessedMember).build();
	}

	/**
	 * Returns a new set of field accesses, found by accessing method and accessed field.
	 */
	public static Key2Set<AccessField, MethodDef, FieldDef> createAccessFieldSet() {
		return new Key2Set.Builder<AccessField, MethodDef, FieldDef>().withKey1Map(AccessField::getAccessingMethod)
				.withKey2Map(AccessField::getAccessedField).build();
	}

	/**
	 * Returns a new set of method accesses, found by accessing and accessed method.
	 */
	public static Key2Set<AccessMethod, MethodDef, MethodDef> createAccessMethodSet() {
		return new Key2Set.Builder<AccessMethod, MethodDef, MethodDef>().withKey1Map(AccessMethod::getAccessingMethod)
				.withKey2Map(AccessMethod::getAccessedMethod).build();
	}

	/**
	 * Returns the typed name of a method, e.g. "get(int)" for name "get" and Java signature "(int)void".
	 */
	static String getTypedName(String name, String javaSig) {
		// Everything up to and including ')' is kept. Name "get" with "(int)void" gives
		// "get(int)". A signature without ')' gives the bare name.
		return name + javaSig.substring(0, javaSig.indexOf(')') + 1);
	}

	@Override
	public String getTypeName() {
		return "method";
	}

	@Override
	public String getTypedName() {
		return getTypedName(name, javaSignature);
	}

	@Override
	public boolean isBytecodeDefined() {
		return ctMethod != null;
	}

	/**
	 * Returns true for an instance constructor.
	 */
	public boolean isConstructor() {
		// Constructors carry the bytecode name "<init>", not the class name.
		return name.equals("<init>");
	}

	/**
	 * Returns true for a class initializer.
	 */
	public boolean isClassConstructor() {
		return name.equals("<clinit>");
	}

	/**
	 * Returns true for a constructor without parameters.
	 */
	public boolean isDefaultConstructor() {
		// Matches "()void" but not "(int)void".
		return isConstructor() && javaSignature.startsWith("()");
	}

	/**
	 * Returns the method read from bytecode, null if only referenced.
	 */
	public CtBehavior getCtBehavior() {
		// Members are loaded with their class, so this may read bytecode.
		load();
		return ctMethod;
	}

	/**
	 * Returns the parameters.
	 */
	public IList<ParameterDef> getParameters() {
		load();
		return parameters;
	}

	/**
	 * Returns the return type, "void" for constructors.
	 */
	public ClassDef getReturnType() {
		load();
		return returnType;
	}

	/**
	 * Returns the exception types declared, null if the method is only referenced.
	 */
	public IList<ClassDef> getExceptionTypes() {
		load();
		return exceptionTypes;
	}

	@Override
	public ReflectSignature.GenericMethodType getGenericType() {
		load();
		return genericType;
	}

	@Override
	public String getMethodName() {
		return name;
	}

	@Override
	public List<ClassDef> getParameterTypes() {
		// Goes through getParameters, so the class is loaded.
		return getParameters().map(ParameterDef::getParamType);
	}

	/**
	 * Returns the declaration in the attached source, null if there is none.
	 */
	@Override
	public BodyDeclaration<?> getSourceDefinition() {
		return bodyDeclaration;
	}

	/**
	 * Returns the method or constructor declaration in the attached source, null if there is none or it is an
	 * annotation member.
	 */
	public CallableDeclaration<?> getCallableDeclaration() {
		// Annotation members are body declarations but not callables, so they give null.
		return (bodyDeclaration instanceof CallableDeclaration) ? (CallableDeclaration<?>) bodyDeclaration : null;
	}

	//-- Accesses

	/**
	 * Returns the accesses to methods done by this method.
	 */
	public Key2Set<AccessMethod, MethodDef, MethodDef> getAccessMethods() {
		// This loads the class first, unlike ClassDef.getAccessMethods, which reads the sets as
		// they are.
		load();
		return accessMethods;
	}

	/**
	 * Returns the accesses to fields done by this method.
	 */
	public Key2Set<AccessField, MethodDef, FieldDef> getAccessFields() {
		load();
		return accessFields;
	}

	/**
	 * Returns the methods accessed by this method.
	 */
	public Set<MethodDef> getAccessedMethods() {
		// A method called several times appears once.
		return getAccessMethods().stream().map(AccessMethod::getAccessedMethod).collect(Collectors.toSet());
	}

	/**
	 * Returns the fields accessed by this method.
	 */
	public Set<FieldDef> getAccessedFields() {
		return getAccessFields().stream().map(AccessField::getAccessedField).collect(Collectors.toSet());
	}

	@Override
	public Key2Set<AccessMethod, MethodDef, MethodDef> getClientAccess() {
		// This searches the accesses of the whole application by accessed method, so callers from
		// all classes are included.
		return getApplication().getAccessMethods().getAllByKey2(this);
	}
}
