package org.vellario.ext.org.magicwerk.brownies.core.reflect;

/**
 * Field helpers over a reflection model.
 *
 * @param <C> type of classes
 * @param <M> type of methods
 * @param <F> type of fields
 */
public class IReflectFields<C, M, F> {

	/** Reflection answering the questions */
	protected final IReflection<C, M, F> reflection;

	/**
	 * Creates the helpers answered by the reflection.
	 */
	public IReflectFields(IReflection<C, M, F> reflection) {
		this.reflection = reflection;
	}

	/**
	 * Returns the field with the name that is accessed in the class, declared by it or inherited, null if
	 * there is none.
	 */
	public F getField(C clazz, String name) {
		// Accessed fields list nearer fields first and leave out hidden ones. The first match is
		// therefore the field visible in the class, and null is returned if no field has the name.
		return reflection.getAccessedFields(clazz).filter(f -> reflection.getFieldName(f).equals(name)).peek();
	}
}
