package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

/**
 * An access of a method to a member (field or method) at a position in its bytecode. Each access is a distinct
 * object, so a member accessed several times has several accesses.
 */
public abstract class AccessMember {

	/** Method accessing */
	MethodDef accessingMethod;
	/** Position of the access in the bytecode of the accessing method, -1 if unknown */
	int codePos = -1;

	/**
	 * Leaves codePos at -1; the analyzer assigns the bytecode position after creating the access.
	 */
	AccessMember(MethodDef accessingMethod) {
		this.accessingMethod = accessingMethod;
	}

	/**
	 * Returns the method accessing.
	 */
	public MethodDef getAccessingMethod() {
		return accessingMethod;
	}

	/**
	 * Returns the class of the method accessing.
	 */
	public ClassDef getAccessingClass() {
		// Requires a non-null accessing method, otherwise this throws a NullPointerException.
		return accessingMethod.getDeclaringClass();
	}

	/**
	 * Returns the member accessed.
	 */
	public abstract MemberDef getAccessedMember();

	/**
	 * Returns the position of the access in the bytecode of the accessing method, -1 if unknown.
	 */
	public int getCodePos() {
		return codePos;
	}

	@Override
	public String toString() {
		return accessingMethod + " -> " + getAccessedMember();
	}
}
