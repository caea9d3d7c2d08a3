package org.vellario.ext.org.magicwerk.brownies.core.reflect;

import java.lang.annotation.Annotation;
import java.lang.annotation.Repeatable;
import java.lang.reflect.Method;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.collections.Key1List;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.WrapperException;
import org.vellario.ext.org.magicwerk.brownies.core.objects.Array;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflection.IClassRefType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflection.ReferencedClass;

/**
 * Annotations as plain values, independent of where they were read from: an annotation set holds annotation
 * values, each with its type and its parameters (name, type and value). A parameter value is a boxed
 * primitive, a String, a class, an enum constant, a nested annotation value or an {@link Array} of these;
 * how classes and enum constants are given depends on the source (e.g. as names when read from bytecode).
 */
public class ReflectAnnotations {

	/**
	 * A set of annotations, found by the class name of their type.
	 */
	public interface IAnnotationSet {
		/**
		 * Returns the annotations, keyed by the class name of their type.
		 */
		Key1List<IAnnotationVal, String> getAnnotations();
	}

	/**
	 * An annotation with its parameters.
	 */
	public interface IAnnotationVal {
		/**
		 * Returns the annotation type.
		 */
		IClassRefType<?> getType();

		/**
		 * Returns the parameters, keyed by name.
		 */
		Key1List<IAnnotationParameter, String> getParameters();
	}

	/**
	 * A parameter of an annotation.
	 */
	public interface IAnnotationParameter {
		/**
		 * Returns the name.
		 */
		String getName();

		/**
		 * Returns the type.
		 */
		IClassRefType<?> getType();

		/**
		 * Returns the value.
		 */
		Object getValue();
	}

	/**
	 * Annotation set whose annotations are typed.
	 *
	 * @param <T> type of class references
	 * @param <V> type of annotation values
	 */
	public static class AnnotationSet<T extends IClassRefType<?>, V extends AnnotationVal<T, ?>> implements IAnnotationSet {
		final Key1List<V, String> annotations = new Key1List.Builder<V, String>()
				.withKey1Map(av -> av.getType().getClassName()).build();

		/**
		 * Returns the typed annotations.
		 */
		public Key1List<V, String> getAnnotationsTyped() {
			return annotations;
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public Key1List<IAnnotationVal, String> getAnnotations() {
			// The raw cast returns the same list and does not copy it. Every V is an
			// IAnnotationVal, so reads through this view are sound.
			return (Key1List) annotations;
		}

		@Override
		public String toString() {
			return annotations.toString();
		}
	}

	/**
	 * Annotation value whose type and parameters are typed.
	 *
	 * @param <T> type of class references
	 * @param <P> type of parameters
	 */
	public static class AnnotationVal<T extends IClassRefType<?>, P extends AnnotationParameter<T>> implements IAnnotationVal {
		final T type;
		final Key1List<P, String> parameters = new Key1List.Builder<P, String>()
				.withKey1Map(AnnotationParameter::getName).build();

		/**
		 * Creates an annotation value of the type without parameters.
		 */
		public AnnotationVal(T type) {
			this.type = type;
		}

		@Override
		public T getType() {
			return type;
		}

		/**
		 * Returns the typed parameters.
		 */
		public Key1List<P, String> getParametersTyped() {
			return parameters;
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public Key1List<IAnnotationParameter, String> getParameters() {
			return (Key1List) parameters;
		}

		@Override
		public String toString() {
			// A leading '[' and a trailing ']' are removed from the list text, so the parameters
			// appear directly inside the parentheses.
			return "@" + type.getClassName() + "(" + parameters.toString().replaceAll("^\\[|\\]$", "") + ")";
		}
	}

	/**
	 * Annotation parameter whose type is typed.
	 *
	 * @param <T> type of class references
	 */
	public static class AnnotationParameter<T extends IClassRefType<?>> implements IAnnotationParameter {
		final String name;
		final T type;
		final Object value;

		/**
		 * Creates a parameter.
		 */
		public AnnotationParameter(String name, T type, Object value) {
			this.name = name;
			this.type = type;
			this.value = value;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public T getType() {
			return type;
		}

		@Override
		public Object getValue() {
			return value;
		}

		@Override
		public String toString() {
			return name + "=" + value;
		}
	}

	/**
	 * Annotation set read from annotation objects: types are classes, and so are class values; enum values
	 * are the constants.
	 */
	public static class AnnotationSetClass extends AnnotationSet<ReferencedClass<Class<?>>, AnnotationValClass> {
	}

	/**
	 * Annotation value of an {@link AnnotationSetClass}.
	 */
	public static class AnnotationValClass extends AnnotationVal<ReferencedClass<Class<?>>, AnnotationParameterClass> {
		/**
		 * Creates an annotation value of the type without parameters.
		 */
		public AnnotationValClass(ReferencedClass<Class<?>> type) {
			super(type);
		}
	}

	/**
	 * Annotation parameter of an {@link AnnotationSetClass}.
	 */
	public static class AnnotationParameterClass extends AnnotationParameter<ReferencedClass<Class<?>>> {
		/**
		 * Creates a parameter.
		 */
		public AnnotationParameterClass(String name, ReferencedClass<Class<?>> type, Object value) {
			super(name, type, value);
		}
	}

	/**
	 * Returns the annotation objects as list, where a container of repeatable annotations is replaced by the
	 * annotations it contains.
	 */
	public static IList<Annotation> getRepeatedAnnotations(Object[] ans) {
		IList<Annotation> list = new GapList<>(ans.length);
		for (Object obj : ans) {
			// Every element must be an Annotation, otherwise a ClassCastException is thrown.
			Annotation an = (Annotation) obj;
			Annotation[] repeated = getRepeated(an);
			if (repeated != null) {
				// A container is replaced in place by its elements, keeping their order.
				list.addAll(GapList.create(repeated));
			} else {
				list.add(an);
			}
		}
		return list;
	}

	/**
	 * Returns the annotations contained, null if the annotation is not a container of repeatable annotations:
	 * its "value" must be an array of an annotation type declared repeatable with this container.
	 */
	static Annotation[] getRepeated(Annotation an) {
		Class<? extends Annotation> type = an.annotationType();
		Method method;
		try {
			// Only a member named "value" can hold repeated annotations. A type without one is no
			// container.
			method = type.getDeclaredMethod("value");
		} catch (NoSuchMethodException e) {
			return null;
		}
		// The component type is null if "value" is not an array, and then the annotation is no
		// container.
		Class<?> elemType = method.getReturnType().getComponentType();
		Repeatable repeatable = (elemType != null) ? elemType.getAnnotation(Repeatable.class) : null;
		// The element type must name this very type as its container. An annotation whose value is
		// some other annotation array is kept as is.
		if (repeatable == null || repeatable.value() != type) {
			return null;
		}
		// The array's element type is the repeatable annotation type, so the cast to Annotation[]
		// holds.
		return (Annotation[]) invoke(method, an);
	}

	/**
	 * Returns the annotation objects as annotation set. Every member of an annotation becomes a parameter,
	 * with its default value if not given explicitly.
	 */
	public static AnnotationSetClass getAnnotations(IList<Annotation> ans) {
		AnnotationSetClass set = new AnnotationSetClass();
		for (Annotation an : ans) {
			set.getAnnotationsTyped().add(getAnnotationVal(an));
		}
		return set;
	}

	static AnnotationValClass getAnnotationVal(Annotation an) {
		Class<? extends Annotation> type = an.annotationType();
		AnnotationValClass av = new AnnotationValClass(getClassRef(type));
		// Each member is read through its method. An annotation returns the default for a member
		// not given explicitly, so every member becomes a parameter.
		for (Method method : type.getDeclaredMethods()) {
			Object value = getValue(invoke(method, an));
			av.getParametersTyped().add(new AnnotationParameterClass(method.getName(), getClassRef(method.getReturnType()), value));
		}
		return av;
	}

	static ReferencedClass<Class<?>> getClassRef(Class<?> clazz) {
		// getTypeName gives "java.lang.String[]" for arrays, the form used for class names here,
		// where getName would give "[Ljava.lang.String;".
		return new ReferencedClass<>(clazz.getTypeName(), clazz);
	}

	static Object getValue(Object value) {
		if (value instanceof Annotation) {
			return getAnnotationVal((Annotation) value);
		} else if (value != null && value.getClass().isArray()) {
			int size = java.lang.reflect.Array.getLength(value);
			Array<Object> array = new Array<>(size);
			for (int i = 0; i < size; i++) {
				array.set(i, getValue(java.lang.reflect.Array.get(value, i)));
			}
			return array;
		}
		// Boxed primitives, Strings, classes and enum constants are returned unchanged.
		return value;
	}

	static Object invoke(Method method, Annotation an) {
		try {
			// Access is opened so that members of annotation types not accessible from this class
			// can still be read.
			method.setAccessible(true);
			return method.invoke(an);
		} catch (Exception e) {
			// Checked reflection exceptions are wrapped unchecked, and any failure ends reading
			// the whole annotation set.
			throw new WrapperException(e);
		}
	}
}
