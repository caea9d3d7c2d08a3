package org.vellario.ext.org.magicwerk.brownies.core.values;

/**
 * A named value, e.g. the value of a property of an object.
 *
 * @param <T> type of value
 */
public class Field<T> {

	/**
	 * Both parts are set once here and kept as given; a null name or value is not rejected.
	 */
	final String name;
	final T value;

	/**
	 * Creates a field.
	 */
	public Field(String name, T value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * Returns the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the value.
	 */
	public T getObject() {
		return value;
	}
}
