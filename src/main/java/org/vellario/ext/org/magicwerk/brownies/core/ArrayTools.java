package org.vellario.ext.org.magicwerk.brownies.core;

import java.lang.reflect.Array;
import java.util.List;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;

/**
 * Tool methods for arrays.
 */
public class ArrayTools {

	/**
	 * Returns true if the object is an array (of objects or primitives).
	 */
	public static boolean isArray(Object obj) {
		return obj != null && obj.getClass().isArray();
	}

	/**
	 * Returns the elements of an array (of objects or primitives) as list.
	 */
	public static List<Object> toList(Object array) {
		// Array.getLength and Array.get also work for primitive arrays, boxing each element.
		int len = Array.getLength(array);
		GapList<Object> list = new GapList<>(len);
		for (int i = 0; i < len; i++) {
			list.add(Array.get(array, i));
		}
		return list;
	}

	/**
	 * Returns the elements as array of the specified type if all of them are instances of it, else null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] convertIf(Object[] array, Class<T> type) {
		// Created before any check so the result has the exact component type; an empty input
		// gives an empty array, not null.
		T[] result = (T[]) Array.newInstance(type, array.length);
		for (int i = 0; i < array.length; i++) {
			if (!type.isInstance(array[i])) {
				return null;
			}
			result[i] = (T) array[i];
		}
		return result;
	}
}
