package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import java.util.Set;
import java.util.stream.Collectors;

import org.vellario.ext.org.magicwerk.brownies.collections.Key2Set;

/**
 * Base of the definitions of class members: fields and methods. A member may be declared by its class or only
 * referenced through it, e.g. an inherited field accessed through a subclass.
 */
public abstract class MemberDef extends ModifierDef implements IHasClass {

	/** Class of the member */
	ClassDef parentClass;
	/** Java signature, e.g. "int" for a field or "(int)void" for a method */
	String javaSignature;

	MemberDef(ClassDef cd, String name, String javaSignature) {
		super(name);
		this.parentClass = cd;
		this.javaSignature = javaSignature;
	}

	@Override
	void load() {
		// Loading works per class, so asking a member loads its whole class.
		parentClass.load();
	}

	@Override
	public ClassDef getDeclaringClass() {
		return parentClass;
	}

	@Override
	public ClassDef getImplementingClass() {
		return parentClass;
	}

	@Override
	public ClassDef getParent() {
		return parentClass;
	}

	@Override
	public String getQualifiedName() {
		// Class "a.B" with typed name "get(int)" gives "a.B.get(int)".
		return parentClass.getName() + "." + getTypedName();
	}

	/**
	 * Returns the Java signature, e.g. "int" for a field or "(int)void" for a method.
	 */
	public String getJavaSignature() {
		return javaSignature;
	}

	/**
	 * Returns the accesses of methods of the application to this member.
	 */
	public abstract Key2Set<? extends AccessMember, MethodDef, ? extends MemberDef> getClientAccess();

	/**
	 * Returns the methods of the application accessing this member.
	 */
	public Set<MethodDef> getClientMethods() {
		// A method accessing this member several times appears once.
		return getClientAccess().stream().map(AccessMember::getAccessingMethod).collect(Collectors.toSet());
	}
}
