package org.vellario.ext.org.magicwerk.brownies.core.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.WrapperException;

/**
 * Tool methods to copy objects field by field using reflection.
 */
public class ReflectTools {

	/**
	 * Assigns the values of all fields of src (declared in its class and superclasses, static fields excepted) to the
	 * same fields of dst, which must be an instance of the class of src (e.g. of a subclass).
	 */
	public static <T> void assign(T src, T dst) {
		// dst.getClass() is evaluated for the message before the check, so a null dst throws
		// NullPointerException.
		CheckTools.check(src.getClass().isInstance(dst), "{} is no instance of {}", dst.getClass(), src.getClass());
		copyFields(src, dst, false);
	}

	/**
	 * Returns a copy of the object: a new instance of its class, created with its constructor without arguments (which
	 * may be private), whose fields have the values of the fields of obj. Values which are lists of this library are
	 * copied with {@link IList#copy()}, so the copy can add and remove elements without changing obj. All other values
	 * are shared.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T clone(T obj) {
		try {
			// The class must declare a constructor without arguments, else the
			// NoSuchMethodException is wrapped.
			Constructor<?> constructor = obj.getClass().getDeclaredConstructor();
			constructor.setAccessible(true);
			T copy = (T) constructor.newInstance();
			copyFields(obj, copy, true);
			return copy;
		} catch (ReflectiveOperationException e) {
			throw new WrapperException(e);
		}
	}

	static void copyFields(Object src, Object dst, boolean copyLists) {
		try {
			// The walk starts at the class of src, so fields declared only in a subclass of dst
			// keep their values.
			for (Class<?> c = src.getClass(); c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (!Modifier.isStatic(field.getModifiers())) {
						field.setAccessible(true);
						Object value = field.get(src);
						// Only a list held directly in a field is copied; its elements and nested
						// lists stay shared.
						field.set(dst, (copyLists && value instanceof IList) ? ((IList<?>) value).copy() : value);
					}
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new WrapperException(e);
		}
	}
}
