package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

/**
 * An access of a method to a method, i.e. a call.
 */
public class AccessMethod extends AccessMember {

	/** Method accessed */
	MethodDef accessedMethod;
	/** True for a call through super or a constructor call of super(...) or this(...) */
	boolean accessSuper;

	/**
	 * Creates a call of the method to the method.
	 *
	 * @param accessSuper true for a call through super, or of super(...) or this(...) in a constructor
	 */
	public AccessMethod(MethodDef accessingMethod, MethodDef accessedMethod, boolean accessSuper) {
		super(accessingMethod);
		this.accessedMethod = accessedMethod;
		this.accessSuper = accessSuper;
	}

	/**
	 * Returns the method accessed.
	 */
	public MethodDef getAccessedMethod() {
		return accessedMethod;
	}

	@Override
	public MethodDef getAccessedMember() {
		// Narrows the return type to MethodDef; it returns the same method as getAccessedMethod.
		return accessedMethod;
	}

	/**
	 * Returns true for a call through super, or of super(...) or this(...) in a constructor: the call does not
	 * choose the method by the class of the object.
	 */
	public boolean isAccessSuper() {
		return accessSuper;
	}

	/**
	 * Returns true for a call of a method (not a constructor) through super.
	 */
	public boolean isAccessSuperMethod() {
		// super(...) and this(...) also set accessSuper, so constructors are excluded to keep only
		// calls like super.m().
		return accessSuper && !accessedMethod.isConstructor();
	}
}
