package org.vellario.ext.org.magicwerk.brownies.core.reflect;

import java.util.function.Predicate;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.objects.Array;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations.IAnnotationParameter;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations.IAnnotationSet;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations.IAnnotationVal;

/**
 * Tools for annotations given as {@link ReflectAnnotations} values. Annotations are found by the class name of
 * their type; the value of an annotation is the value of its parameter "value".
 */
public class AnnotationTools {

	/** Name of the parameter holding the value of an annotation */
	static final String VALUE = "value";

	/**
	 * Returns true if the set holds an annotation of the type.
	 */
	public static boolean isAnnotatedWith(IAnnotationSet as, String name) {
		// Keys are the class names of annotation types, so a simple name does not match.
		return as.getAnnotations().containsKey1(name);
	}

	/**
	 * Returns true if the set holds an annotation of one of the types.
	 */
	public static boolean isAnnotatedWithAny(IAnnotationSet as, String... names) {
		for (String name : names) {
			if (isAnnotatedWith(as, name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if the set holds an annotation whose type name matches the predicate.
	 */
	public static boolean isAnnotatedWith(IAnnotationSet as, Predicate<String> nameFilter) {
		// Distinct keys, so each annotation type is tested once even if it occurs several times.
		return as.getAnnotations().getDistinctKeys1().stream().anyMatch(nameFilter);
	}

	/**
	 * Returns the value of the annotation, null if it has none.
	 */
	public static Object getAnnotationValue(IAnnotationVal an) {
		// Only the parameter named "value" counts; other parameters are ignored.
		IAnnotationParameter ap = an.getParameters().getByKey1(VALUE);
		return (ap != null) ? ap.getValue() : null;
	}

	/**
	 * Returns the value of the annotation as string, null if it has none.
	 */
	public static String getAnnotationStringValue(IAnnotationVal an) {
		Object val = getAnnotationValue(an);
		return (val != null) ? val.toString() : null;
	}

	/**
	 * Returns the value of the annotation as list: the elements of an array value, a single value as list of one,
	 * an empty list if it has no value.
	 */
	public static <T> IList<T> getAnnotationListValue(IAnnotationVal an, Class<T> clazz) {
		Object val = getAnnotationValue(an);
		IList<T> list = GapList.create();
		// An array member is given as Array; each element is cast with clazz.cast, which throws
		// ClassCastException for a wrong type but lets null through.
		if (val instanceof Array) {
			for (Object elem : (Array<?>) val) {
				list.add(clazz.cast(elem));
			}
		} else if (val != null) {
			list.add(clazz.cast(val));
		}
		return list;
	}

	/**
	 * Returns the value of the annotation as list of strings, see {@link #getAnnotationListValue}.
	 */
	public static IList<String> getAnnotationStringListValue(IAnnotationVal an) {
		// Object.class accepts every element, and each one is then turned into its text with
		// toString().
		return getAnnotationListValue(an, Object.class).map(Object::toString);
	}
}
