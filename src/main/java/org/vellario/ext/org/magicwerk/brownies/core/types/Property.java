package org.vellario.ext.org.magicwerk.brownies.core.types;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.ExceptionTools;
import org.vellario.ext.org.magicwerk.brownies.core.values.Field;

/**
 * A property of a class, accessed through its field or its getter and setter. Properties are created by
 * {@link PropertyBuilder}.
 *
 * @param <T> type of property values
 */
public class Property<T> {

	final String name;
	final Type<T> type;
	java.lang.reflect.Field field;
	Method getter;
	Method setter;
	/** If the field is used when there is also a getter or setter */
	boolean preferField = true;

	Property(String name, Class<T> type) {
		this.name = name;
		this.type = new Type<>(type);
	}

	/**
	 * Returns the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the type of the values.
	 */
	public Type<T> getType() {
		return type;
	}

	/**
	 * Returns the value of the property of the object.
	 */
	@SuppressWarnings("unchecked")
	public T getObject(Object obj) {
		try {
			// The field is used if preferField is set or there is no getter; the getter is used
			// only when the field is missing or not preferred.
			if (field != null && (preferField || getter == null)) {
				return (T) field.get(obj);
			}
			// Fails when there is neither field nor getter.
			CheckTools.check(getter != null, "Property cannot be read: {}", name);
			return (T) getter.invoke(obj);
		} catch (IllegalAccessException e) {
			throw ExceptionTools.wrap(e);
		} catch (InvocationTargetException e) {
			// Rethrows the cause, so a failure inside the getter shows as itself and not as the
			// reflection wrapper.
			throw ExceptionTools.wrap(e.getCause());
		}
	}

	/**
	 * Sets the value of the property of the object.
	 */
	public void setObject(Object obj, T value) {
		try {
			// The same choice as in getObject, with the setter in place of the getter.
			if (field != null && (preferField || setter == null)) {
				field.set(obj, value);
			} else {
				CheckTools.check(setter != null, "Property cannot be written: {}", name);
				setter.invoke(obj, value);
			}
		} catch (IllegalAccessException e) {
			throw ExceptionTools.wrap(e);
		} catch (InvocationTargetException e) {
			throw ExceptionTools.wrap(e.getCause());
		}
	}

	/**
	 * Returns the name and the current value of the property of the object.
	 */
	public Field<T> getField(Object obj) {
		// Reads through getObject, so it uses the same field or getter choice.
		return new Field<>(name, getObject(obj));
	}
}
