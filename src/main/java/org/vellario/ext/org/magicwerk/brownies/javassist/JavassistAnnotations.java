/*
 * Reads annotations from Javassist class models in two ways: through Javassist's own
 * getAnnotations calls, which yield Annotation objects, and directly from the class-file
 * annotation attributes, which yields AnnotationSetCt trees whose types are ReferencedCtClass
 * references. The raw getters turn ClassNotFoundException into an unchecked exception, and the
 * Annotation lists and sets are built on top of them. The declared-set methods read the visible
 * and then the invisible attribute, expand containers of repeatable annotations, and convert each
 * member through getParameter, getType and getValue. getDefaultAnnotationValue builds an
 * annotation type's element defaults from the AnnotationDefault attribute of each element method.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist;

import static org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature.getGenericMethodTypeFromBytecodeSignature;
import static org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature.getJavaSignature;

import java.lang.annotation.Annotation;
import java.lang.annotation.Repeatable;
import java.lang.reflect.Method;
import java.util.Set;

import org.vellario.ext.javassist.CtBehavior;
import org.vellario.ext.javassist.CtClass;
import org.vellario.ext.javassist.CtField;
import org.vellario.ext.javassist.CtMember;
import org.vellario.ext.javassist.CtMethod;
import org.vellario.ext.javassist.bytecode.AnnotationDefaultAttribute;
import org.vellario.ext.javassist.bytecode.AnnotationsAttribute;
import org.vellario.ext.javassist.bytecode.ClassFile;
import org.vellario.ext.javassist.bytecode.FieldInfo;
import org.vellario.ext.javassist.bytecode.MethodInfo;
import org.vellario.ext.javassist.bytecode.ParameterAnnotationsAttribute;
import org.vellario.ext.javassist.bytecode.annotation.AnnotationMemberValue;
import org.vellario.ext.javassist.bytecode.annotation.ArrayMemberValue;
import org.vellario.ext.javassist.bytecode.annotation.BooleanMemberValue;
import org.vellario.ext.javassist.bytecode.annotation.ByteMemberValue;
import org.vellario.ext.javassist.bytecode.annotation.CharMemberValue;
import org.vellario.ext.javassist.bytecode.annotation.ClassMemberValue;
import org.vellario.ext.javassist.bytecode.annotation.DoubleMemberValue;
import org.vellario.ext.javassist.bytecode.annotation.EnumMemberValue;
import org.vellario.ext.javassist.bytecode.annotation.FloatMemberValue;
import org.vellario.ext.javassist.bytecode.annotation.IntegerMemberValue;
import org.vellario.ext.javassist.bytecode.annotation.LongMemberValue;
import org.vellario.ext.javassist.bytecode.annotation.MemberValue;
import org.vellario.ext.javassist.bytecode.annotation.ShortMemberValue;
import org.vellario.ext.javassist.bytecode.annotation.StringMemberValue;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.ICollectionTools;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.ArrayTools;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.WrapperException;
import org.vellario.ext.org.magicwerk.brownies.core.objects.Array;
import org.vellario.ext.org.magicwerk.brownies.core.objects.Pair;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations.AnnotationParameter;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations.AnnotationSet;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations.AnnotationSetClass;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations.AnnotationVal;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature.GenericMethodType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature.GenericType;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistReflection.ReferencedCtClass;
import org.vellario.ext.org.slf4j.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

public class JavassistAnnotations {
	static final Logger LOG = LoggerFactory.getLogger(JavassistAnnotations.class);
	
	/**
	 * Annotation set whose type references are ReferencedCtClass values, filled from class-file
	 * attributes rather than from Annotation objects.
	 */
	public static class AnnotationSetCt extends AnnotationSet<ReferencedCtClass, AnnotationValCt> {
	};
		
	/**
	 * One annotation occurrence: its type reference plus a parameter list that getAnnotationValue
	 * and getDefaultAnnotationValue append to.
	 */
	public static class AnnotationValCt extends AnnotationVal<ReferencedCtClass, AnnotationParameterCt> {
		public AnnotationValCt(ReferencedCtClass type) {
			super(type);
		}
	}
	
	/**
	 * A single annotation element: its name, a type reference and a converted value (a boxed
	 * primitive, a string, an Array or a nested AnnotationValCt).
	 */
	public static class AnnotationParameterCt extends AnnotationParameter<ReferencedCtClass> {
		public AnnotationParameterCt(String name, ReferencedCtClass type, Object value) {
			super(name, type, value);
		}
	}

	/**
	 * Javassist declares the checked ClassNotFoundException; it is rethrown unchecked so callers
	 * need no throws clause, and the other raw getters below follow the same pattern.
	 */
	public static Object[] getRawAnnotations(CtClass clazz) {
		try {
			return clazz.getAnnotations();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public static Object[] getRawAnnotations(CtMember member) {
		try {
			return member.getAnnotations();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public static Object[][] getRawParameterAnnotations(CtBehavior method) {
		try {
			return method.getParameterAnnotations();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static Object getRawAnnotation(CtClass clazz, Class<?> annotationClass) {
		try {
			return clazz.getAnnotation(annotationClass);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The result is cast unchecked to T, relying on Javassist returning an instance of
	 * annotationClass or null.
	 */
	public static <T> T getRawAnnotation(CtBehavior method, Class<T> annotationClass) {
		try {
			return (T) method.getAnnotation(annotationClass);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public static <T> T getRawAnnotation(CtField field, Class<T> annotationClass) {
		try {
			return (T) field.getAnnotation(annotationClass);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static IList<Annotation> getAnnotations(CtClass cc) {
		Object[] ans = getRawAnnotations(cc);
		return ReflectAnnotations.getRepeatedAnnotations(ans);
	}

	public static IList<Annotation> getAnnotations(CtMember cm) {
		Object[] ans = getRawAnnotations(cm);
		return ReflectAnnotations.getRepeatedAnnotations(ans);
	}

	/**
	 * Builds exactly one inner list per entry of the raw array, keeping the index order, so index
	 * i holds the annotations of parameter i.
	 */
	public static IList<IList<Annotation>> getParameterAnnotations(CtBehavior cb) {
		 Object[][] anss = getRawParameterAnnotations(cb);
		 
		 IList<IList<Annotation>> list = new GapList<>(anss.length);
		 for (int i = 0; i < anss.length; i++) {
			 IList<Annotation> ans = ReflectAnnotations.getRepeatedAnnotations(anss[i]);
			 list.add(ans);
		 }
		 return list;
	}

	public static AnnotationSetClass getAnnotationSet(CtClass cc) {
		IList<Annotation> ans = getAnnotations(cc);
		return ReflectAnnotations.getAnnotations(ans);
	}

	public static AnnotationSetClass getAnnotationSet(CtMember cm) {
		IList<Annotation> ans = getAnnotations(cm);
		return ReflectAnnotations.getAnnotations(ans);
	}

	public static IList<AnnotationSetClass> getParameterAnnotationSet(CtBehavior cb) {
		IList<IList<Annotation>> anss = getParameterAnnotations(cb);
		// map keeps the per-parameter order of the input list.
		return anss.map(ReflectAnnotations::getAnnotations);
	}

	public static AnnotationSetCt getDeclaredAnnotationSet(CtClass clazz) {
		// Primitive and array types get an empty set before any class file is looked up.
		if (clazz.isPrimitive() || clazz.isArray()) {
			return new AnnotationSetCt();
		}
		return getAnnotationSet(getAnnotationsAttributes(clazz));
	}
	
	public static AnnotationSetCt getDeclaredAnnotationSet(CtBehavior behavior) {
		// Only annotations stored on this behavior's own MethodInfo are read, so inherited or
		// overridden annotations are not included.
		return getAnnotationSet(getAnnotationsAttributes(behavior));
	}

	public static AnnotationSetCt getDeclaredAnnotationSet(CtField field) {
		return getAnnotationSet(getAnnotationsAttributes(field));
	}

	/**
	 * The sets are pre-filled with numParams empty entries so fillAnnotationSetList can index
	 * them; visible annotations are appended first, so within a parameter they come before
	 * invisible ones.
	 */
	public static IList<AnnotationSetCt> getDeclaredParameterAnnotationSet(CtBehavior behavior) {
		// Create AnnotationSet for each parameter
		int numParams = JavassistTools.getNumParameters(behavior);
		IList<AnnotationSetCt> annoSetList = new GapList<>(numParams);
		for (int i = 0; i < numParams; i++) {
			annoSetList.add(new AnnotationSetCt());
		}
		
        MethodInfo mi = JavassistTools.getMethodInfo(behavior);
        ParameterAnnotationsAttribute paa1 = (ParameterAnnotationsAttribute) mi.getAttribute(ParameterAnnotationsAttribute.visibleTag);
        ParameterAnnotationsAttribute paa2 = (ParameterAnnotationsAttribute) mi.getAttribute(ParameterAnnotationsAttribute.invisibleTag);
	
		fillAnnotationSetList(annoSetList, paa1);
		fillAnnotationSetList(annoSetList, paa2);

        return annoSetList;
	}

	//---- package-private methods ----
	
	static Pair<AnnotationsAttribute> getAnnotationsAttributes(CtClass clazz) {
		ClassFile cf = JavassistTools.getClassFile(clazz);
        AnnotationsAttribute attr1 = (AnnotationsAttribute) cf.getAttribute(AnnotationsAttribute.visibleTag);
        AnnotationsAttribute attr2 = (AnnotationsAttribute) cf.getAttribute(AnnotationsAttribute.invisibleTag);
        return new Pair<>(attr1, attr2);
	}

	static Pair<AnnotationsAttribute> getAnnotationsAttributes(CtBehavior method) {
		MethodInfo mi = JavassistTools.getMethodInfo(method);
        AnnotationsAttribute attr1 = (AnnotationsAttribute) mi.getAttribute(AnnotationsAttribute.visibleTag);
        AnnotationsAttribute attr2 = (AnnotationsAttribute) mi.getAttribute(AnnotationsAttribute.invisibleTag);
        return new Pair<>(attr1, attr2);
	}

	static Pair<AnnotationsAttribute> getAnnotationsAttributes(CtField field) {
		FieldInfo fi = JavassistTools.getFieldInfo(field);
        AnnotationsAttribute attr1 = (AnnotationsAttribute) fi.getAttribute(AnnotationsAttribute.visibleTag);
        AnnotationsAttribute attr2 = (AnnotationsAttribute) fi.getAttribute(AnnotationsAttribute.invisibleTag);
        return new Pair<>(attr1, attr2);
	}
	
	/**
	 * A null attribute leaves the list unchanged; otherwise offset aligns the attribute's entries
	 * with the last parameters when it lists fewer than the behavior has.
	 */
	static void fillAnnotationSetList(IList<AnnotationSetCt> annoSetList, ParameterAnnotationsAttribute paa) {
		if (paa != null) {
			org.vellario.ext.javassist.bytecode.annotation.Annotation[][] annosList = paa.getAnnotations();
			// Example: 3 parameters and 2 attribute entries give offset 1, so entries 0 and 1 go
			// to parameters 1 and 2 and parameter 0 gets nothing from this attribute.
			int offset = annoSetList.size() - annosList.length;
			assert(offset >= 0);
			for (int i = 0; i < annoSetList.size(); i++) {
				if (i >= offset) {
					org.vellario.ext.javassist.bytecode.annotation.Annotation[] annos = annosList[i - offset];
					for (org.vellario.ext.javassist.bytecode.annotation.Annotation anno : annos) {
						// Parameter annotations are added one by one through getAnnotationValue,
						// so containers are not expanded here, unlike in addAnnotationValue.
						AnnotationValCt a = getAnnotationValue(anno);
						AnnotationSetCt annoSet = annoSetList.get(i);
						annoSet.getAnnotations().add(a);
					}
				}
			}
		}
	}
	
	/**
	 * Walks the pair in order, visible attribute before invisible, skipping a null entry when the
	 * member has no such attribute.
	 */
	static AnnotationSetCt getAnnotationSet(Pair<AnnotationsAttribute> attrs) {
		AnnotationSetCt annoSet = new AnnotationSetCt();
		for (int i = 0; i < attrs.size(); i++) {
			AnnotationsAttribute aa = attrs.get(i);
			if (aa != null) {
				for (org.vellario.ext.javassist.bytecode.annotation.Annotation anno : aa.getAnnotations()) {
					addAnnotationValue(annoSet, anno);
				}
			}
		}
		return annoSet;
	}
	
	static void addAnnotationValue(AnnotationSetCt annoSet, org.vellario.ext.javassist.bytecode.annotation.Annotation anno) {
		// A null result means anno is not an expandable container; in that case anno itself is
		// added, otherwise its contained annotations replace it.
		IList<AnnotationValCt> annos = getRepeatedAnnotations(anno);
		if (annos != null) {
			annoSet.getAnnotations().addAll(annos);
		} else {
			annoSet.getAnnotations().add(getAnnotationValue(anno));
		}
	}

	static AnnotationValCt getAnnotationValue(org.vellario.ext.javassist.bytecode.annotation.Annotation anno) {
		// Each member actually stored in the annotation becomes a parameter whose type is inferred
		// from its value, because null is passed as the type; a null member-name set yields a
		// value with no parameters, so elements left at their defaults do not appear.
		AnnotationValCt value = new AnnotationValCt(new ReferencedCtClass(anno.getTypeName()));

		Set<String> names = anno.getMemberNames();
		if (names != null) {
			for (String name : names) {
				MemberValue mv = anno.getMemberValue(name);
				value.getParameters().add(getParameter(name, null, mv));
			}
		}
		return value;
	}
	
	static IList<AnnotationValCt> getRepeatedAnnotations(org.vellario.ext.javassist.bytecode.annotation.Annotation anno) {
		Set<String> names = anno.getMemberNames();
		// anno counts as a container only when its single member is named "value", holds an array,
		// and convertIf yields an AnnotationMemberValue array from the elements.
		if ((names != null) && (names.size() == 1) && ICollectionTools.getSingle(names).equals("value")) {
			MemberValue mv = anno.getMemberValue("value");
			if (mv instanceof ArrayMemberValue) {
				ArrayMemberValue amv = (ArrayMemberValue) mv;
				MemberValue[] values = amv.getValue();
				
				AnnotationMemberValue[] anmvs = ArrayTools.convertIf(values, AnnotationMemberValue.class);
				if (anmvs != null) {
					IList<AnnotationValCt> annos = GapList.create();
					for (AnnotationMemberValue v : anmvs) {
						org.vellario.ext.javassist.bytecode.annotation.Annotation anno2 = v.getValue();
						
						// Only a container of repeatable annotations is expanded
						String cn = anno2.getTypeName();
						CtClass cc = JavassistTools.getClass(cn);
						// One element whose type cannot be resolved or is not @Repeatable makes
						// the whole method return null, so the container is kept unexpanded rather
						// than partly expanded.
						if ((cc == null) || !isRepeatableAnnotationClass(cc)) {
							return null;
						}
						
						annos.add(getAnnotationValue(anno2));
					}				
					return annos;
				}
			}			
		}
		return null;
	}
	
	static boolean isRepeatableAnnotationClass(CtClass clazz) {
		// Requires both an annotation type and a Repeatable annotation found through Javassist;
		// lookup failures surface as RuntimeException from getRawAnnotation.
		return clazz.isAnnotation() && (getRawAnnotation(clazz, Repeatable.class) != null);
	}

	/**
	 * type is given by getDefaultAnnotationValue from the declared return type, or inferred here
	 * when null; a null mv yields a null value and then needs a non-null type, since
	 * createParameter rejects a null type.
	 */
	static AnnotationParameterCt getParameter(String name, String type, MemberValue mv) {
		Object value;
		if (mv == null) {
			value = null;
		} else if (mv instanceof ArrayMemberValue) {
			ArrayMemberValue amv = (ArrayMemberValue) mv;
			if (type == null) {
				if (amv.getType() == null) {
					// Element type unknown, use a generic array type
					type = "java.lang.Object[]";
				} else {
					// amv.getType() is a member value standing for the element type, so an int
					// element gives "int" and the parameter type "int[]".
					type = getType(amv.getType()) + "[]";
				}
			}
			MemberValue[] mvs = amv.getValue();
			int size = mvs.length;
			// Elements are converted one by one into an Array of the same length, keeping their
			// order.
			Array<Object> array = new Array<>(size);
			for (int i = 0; i < mvs.length; i++) {
				MemberValue v1 = mvs[i];
				Object v2 = getValue(v1);
				array.set(i, v2);
			}
			value = array;
		} else {
			if (type == null) {
				type = getType(mv);
			}
			value = getValue(mv);
		}
		
		return createParameter(name, type, value);
	}
	
	/**
	 * A Class type is resolved to a CtClass through JavassistTools; a String is wrapped as a named
	 * reference; any other type, including null, ends in AssertionError.
	 */
	static AnnotationParameterCt createParameter(String name, Object type, Object value) {
		if (type instanceof Class) {
			CtClass cc = JavassistTools.getClass((Class<?>) type);
			return new AnnotationParameterCt(name, new ReferencedCtClass(cc), value);
		} else if (type instanceof String) {
			return new AnnotationParameterCt(name, new ReferencedCtClass((String) type), value);
		} else {
			throw new AssertionError();
		}
	}

	// Get type of member
	static String getType(MemberValue mv) {
		// Primitive and String results come from Class.getName, such as "int" or
		// "java.lang.String"; enum and annotation values report their own declared type name;
		// array values are not handled here and throw AssertionError, which is why getParameter
		// deals with arrays first.
		if (mv instanceof IntegerMemberValue) {
			return int.class.getName();
		} else if (mv instanceof LongMemberValue) {
			return long.class.getName();
		} else if (mv instanceof ByteMemberValue) {
			return byte.class.getName();
		} else if (mv instanceof ShortMemberValue) {
			return short.class.getName();
		} else if (mv instanceof DoubleMemberValue) {
			return double.class.getName();
		} else if (mv instanceof FloatMemberValue) {
			return float.class.getName();
		} else if (mv instanceof CharMemberValue) {
			return char.class.getName();
		} else if (mv instanceof BooleanMemberValue) {
			return boolean.class.getName();
		} else if (mv instanceof StringMemberValue) {
			return java.lang.String.class.getName();
		} else if (mv instanceof ClassMemberValue) {
			return java.lang.Class.class.getName();
		} else if (mv instanceof EnumMemberValue) {
			EnumMemberValue emv = (EnumMemberValue) mv;
			return emv.getType();
		} else if (mv instanceof AnnotationMemberValue) {
			AnnotationMemberValue amv = (AnnotationMemberValue) mv;
			org.vellario.ext.javassist.bytecode.annotation.Annotation anno = amv.getValue();
			return anno.getTypeName();
		} else {
			throw new AssertionError(mv.getClass());
		}
	}

	/**
	 * Primitive members come back boxed; class and enum members come back as their Javassist
	 * string values; a nested annotation is converted recursively into an AnnotationValCt; arrays
	 * are not accepted and throw AssertionError.
	 */
	static Object getValue(MemberValue mv) {
		if (mv instanceof IntegerMemberValue) {
			return ((IntegerMemberValue) mv).getValue();
		} else if (mv instanceof LongMemberValue) {
			return ((LongMemberValue) mv).getValue();
		} else if (mv instanceof ByteMemberValue) {
			return ((ByteMemberValue) mv).getValue();
		} else if (mv instanceof ShortMemberValue) {
			return ((ShortMemberValue) mv).getValue();
		} else if (mv instanceof DoubleMemberValue) {
			return ((DoubleMemberValue) mv).getValue();
		} else if (mv instanceof FloatMemberValue) {
			return ((FloatMemberValue) mv).getValue();
		} else if (mv instanceof CharMemberValue) {
			return ((CharMemberValue) mv).getValue();
		} else if (mv instanceof BooleanMemberValue) {
			return ((BooleanMemberValue) mv).getValue();
		} else if (mv instanceof StringMemberValue) {
			return ((StringMemberValue) mv).getValue();
		} else if (mv instanceof ClassMemberValue) {
			return ((ClassMemberValue) mv).getValue();
		} else if (mv instanceof EnumMemberValue) {
			return ((EnumMemberValue) mv).getValue();
		} else if (mv instanceof AnnotationMemberValue) {
			org.vellario.ext.javassist.bytecode.annotation.Annotation anno = ((AnnotationMemberValue) mv).getValue();
			return getAnnotationValue(anno);
		} else {
			throw new AssertionError(mv.getClass());
		}
	}

	public static AnnotationValCt getDefaultAnnotationValue(CtClass clazz) {
		// A class that is not an annotation type fails the check before any method is read.
		CheckTools.check(clazz.isAnnotation(), "Not an annotation class: {}", clazz.getName());
		
		AnnotationValCt value = new AnnotationValCt(new ReferencedCtClass(clazz));
		for (CtMethod cm : clazz.getDeclaredMethods()) {
			// The element type is taken from the method's bytecode signature rather than inferred
			// from the default value, so an element without a default still gets a type and a null
			// value.
			GenericMethodType gmt = getGenericMethodTypeFromBytecodeSignature(cm.getSignature());
			GenericType gt = gmt.getReturnType();
			String type = getJavaSignature(gt);
			
			MemberValue mv = getDefaultAnnotationValue(cm);
			value.getParameters().add(getParameter(cm.getName(), type, mv));
		}
		return value;
	}
	
	static MemberValue getDefaultAnnotationValue(CtBehavior method) {
		MethodInfo minfo = method.getMethodInfo();
		AnnotationDefaultAttribute ada = (AnnotationDefaultAttribute) minfo.getAttribute(AnnotationDefaultAttribute.tag);
		
		// Elements with no AnnotationDefault attribute, that is without a default, give null.
		return (ada != null) ? ada.getDefaultValue() : null;
	}	
	
	@SuppressWarnings("unchecked")
	static Object[] getAnnotationsByType(CtClass cc, Class<?> annotationClass) {
		try {
			IList<Object> list = GapList.create();
			
			// For a non repeatable annotation, the result is empty if the
			// annotation is not present; for a repeatable annotation, a single
			// direct occurrence and the values of its container annotation
			// (if present) are returned
			Repeatable repeatable = annotationClass.getAnnotation(Repeatable.class);
			if (repeatable == null) {
				Annotation an = (Annotation) cc.getAnnotation(annotationClass);
				if (an != null) {
					list.add(an);
				}
			} else {
				// The container annotation type named by @Repeatable.value().
				Class<?> c = repeatable.value();

				// The direct occurrence is added first, followed by the container's elements in
				// their stored order.
				Annotation an = (Annotation) cc.getAnnotation(annotationClass);
				if (an != null) {
					list.add(an);
				}
				an = (Annotation) cc.getAnnotation(c);
				if (an != null) {
					// The container's value() element is called reflectively and its array result
					// is treated as Object[], each element being added as is.
					Method m = c.getMethod("value");

					Object[] vals = (Object[]) m.invoke(an);
					for (Object val : vals) {
						list.add(val);
					}
				}
			}
			
			return list.toArray();
		} catch (Exception e) {
			throw new WrapperException(e);
		}
	}
}
