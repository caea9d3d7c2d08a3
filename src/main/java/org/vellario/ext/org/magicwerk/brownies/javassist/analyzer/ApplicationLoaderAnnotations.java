/*
 * Converts Javassist annotation data into the analyzer's AnnotationDef and AnnotationParameterDef
 * model, resolving each referenced type to a ClassDef through the shared ApplicationLoader. The
 * getAnnotationSet variants read declared annotations of classes, fields, methods and method
 * parameters, and first merge in each annotation type's default member values, recursing into
 * nested annotations. convertAnnotationSet then builds an AnnotationsDef from such a set.
 * convertAnnotationVal, convertAnnotationParameter and doConvert call each other to handle nested
 * annotations, arrays and class-valued members.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.vellario.ext.javassist.CtBehavior;
import org.vellario.ext.javassist.CtClass;
import org.vellario.ext.javassist.CtField;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.collections.Key1List;
import org.vellario.ext.org.magicwerk.brownies.core.CollectionTools;
import org.vellario.ext.org.magicwerk.brownies.core.logback.LogbackTools;
import org.vellario.ext.org.magicwerk.brownies.core.objects.Array;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflection.IClassRefType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations.IAnnotationParameter;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations.IAnnotationSet;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations.IAnnotationVal;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistAnnotations;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistAnnotations.AnnotationParameterCt;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistAnnotations.AnnotationSetCt;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistAnnotations.AnnotationValCt;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistReflection.ReferencedCtClass;
import org.vellario.ext.org.magicwerk.brownies.javassist.reflect.AnalyzerReflection.ReferencedClassDef;
import org.vellario.ext.org.slf4j.Logger;

public class ApplicationLoaderAnnotations {

	/** Logger */
	static final Logger LOG = LogbackTools.getLogger();

	/** Application loader */
	ApplicationLoader applicationLoader;

	ApplicationLoaderAnnotations(ApplicationLoader applicationLoader) {
		this.applicationLoader = applicationLoader;
	}

	public AnnotationDef getDefaultAnnotation(ClassDef cd) {
		// Default values are read from the Javassist class object, so the ClassDef must have been
		// loaded with one.
		assert cd.ctClass != null;

		IAnnotationVal av = JavassistAnnotations.getDefaultAnnotationValue(cd.ctClass);
		return convertDefaultAnnotationVal(av, cd);
	}

	public AnnotationsDef convertAnnotationSet(IAnnotationSet ans, IHasAnnotations ae, boolean declared) {
		Key1List<IAnnotationVal, String> avs = ans.getAnnotations();

		// Detect duplicate annotations
		Map<String, IList<IAnnotationVal>> avMap = new HashMap<>();
		// Groups annotations by key so that repeated annotations of one type can be told apart
		// below; each distinct key is visited once.
		for (String key : avs.getDistinctKeys1()) {
			avMap.computeIfAbsent(key, k -> avs.getAllByKey1(key));
		}

		AnnotationsDef ads = new AnnotationsDef(ae);

		// Convert annotations
		Function<IAnnotationVal, String> mapper = avs.getKey1Mapper();
		for (IAnnotationVal av : avs) {
			String key = mapper.apply(av);
			IList<IAnnotationVal> vals = avMap.get(key);
			// Example: an element carrying @A twice gets the names A:0 and A:1, by identity
			// position within its group, while a single @B keeps the plain name B because -1 adds
			// no suffix.
			int index = (vals.size() > 1) ? CollectionTools.indexOfIdentity(vals, av) : -1;
			// Annotation and parameter types are resolved in the context of the annotated
			// element's declaring module.
			AnnotationDef ad = convertAnnotationVal(av, index, ads, ae.getDeclaringModule());
			ad.declared = declared;
			ads.getAnnotationsTyped().add(ad);
		}
		return ads;
	}

	AnnotationDef convertDefaultAnnotationVal(IAnnotationVal av, ClassDef cd) {
		ModuleDef ud = cd.getModule();
		// Defaults are attached to an AnnotationDef named after the annotation class itself, with
		// no parent and no index suffix.
		AnnotationDef ad = new AnnotationDef(cd.getClassName(), null, cd);
		for (IAnnotationParameter ap : av.getParameters()) {
			AnnotationParameterDef apd = convertAnnotationParameter(ap, ad, ud);
			ad.getParametersTyped().add(apd);
		}
		return ad;
	}

	AnnotationDef convertAnnotationVal(IAnnotationVal av, int index, AnnotationBaseDef parent, ModuleDef pm) {
		String cn = av.getType().getClassName();
		ClassDef cd = applicationLoader.getOrCreateClassFromModule(pm, cn);

		String name = cd.getClassName();
		// Only repeated annotations and annotations held in arrays receive an index, which keeps
		// their names distinct within one parent.
		if (index != -1) {
			name = name + ":" + index;
		}
		AnnotationDef ad = new AnnotationDef(name, parent, cd);
		for (IAnnotationParameter ap : av.getParameters()) {
			AnnotationParameterDef apd = convertAnnotationParameter(ap, ad, pm);
			ad.getParametersTyped().add(apd);
		}
		return ad;
	}

	AnnotationParameterDef convertAnnotationParameter(IAnnotationParameter ap, AnnotationDef parent, ModuleDef pm) {
		IClassRefType<?> type = ap.getType();
		String name = ap.getName();
		Object value = ap.getValue();
		AnnotationParameterDef apd = new AnnotationParameterDef(parent, name);

		// Convert value
		// Handled cases:
		// - constant or enum or annotation value
		// - array of above values
		// - class (as string) -> class object (not error -> in case module is missing)
		if (value instanceof Array) {
			@SuppressWarnings("unchecked")
			Array<Object> array = (Array<Object>) value;
			// Elements are converted in place, so the same Array, now holding converted values, is
			// stored in the parameter. The element index is passed on, so nested annotations in an
			// array are named X:0, X:1 and so on.
			for (int i = 0; i < array.size(); i++) {
				Object val = array.get(i);
				val = doConvert(type, val, i, apd, pm);
				array.set(i, val);
			}
		} else {
			// A single value passes -1, so a nested annotation keeps its plain class name.
			value = doConvert(type, value, -1, apd, pm);
		}

		// Set reference type
		String cn = type.getClassName();
		// The parameter's declared type is also resolved to a ClassDef and stored together with
		// the converted value.
		ClassDef cd = applicationLoader.getOrCreateClassFromModule(pm, cn);
		ReferencedClassDef rcd = new ReferencedClassDef(cd);
		apd.setData(rcd, value);
		return apd;
	}

	Object doConvert(IClassRefType<?> type, Object value, int index, AnnotationParameterDef apd, ModuleDef pm) {
		// For members declared as Class, a class name string is replaced by its ClassDef. Other
		// values that are not nested annotations, such as constants, are returned unchanged.
		if (type.getClassName().equals("java.lang.Class")) {
			if (value instanceof String) {
				String cn = (String) value;
				value = applicationLoader.getOrCreateClassFromModule(pm, cn);
			}
		} else if (value instanceof IAnnotationVal) {
			value = convertAnnotationVal((IAnnotationVal) value, index, apd, pm);
		}
		return value;
	}

	AnnotationSetCt getAnnotationSet(CtClass cc) {
		AnnotationSetCt ans = JavassistAnnotations.getDeclaredAnnotationSet(cc);
		// Defaults are merged before returning, so callers see every member of an annotation, not
		// only those written explicitly.
		applyDefaultAnnotations(ans);
		return ans;
	}

	AnnotationSetCt getAnnotationSet(CtField cf) {
		AnnotationSetCt ans = JavassistAnnotations.getDeclaredAnnotationSet(cf);
		applyDefaultAnnotations(ans);
		return ans;
	}

	AnnotationSetCt getAnnotationSet(CtBehavior cb) {
		AnnotationSetCt ans = JavassistAnnotations.getDeclaredAnnotationSet(cb);
		applyDefaultAnnotations(ans);
		return ans;
	}

	IList<AnnotationSetCt> getParameterAnnotationSet(CtBehavior cb) {
		IList<AnnotationSetCt> anss = JavassistAnnotations.getDeclaredParameterAnnotationSet(cb);
		// Each parameter's annotation set gets the same default merge as the other variants.
		anss.forEach(this::applyDefaultAnnotations);
		return anss;
	}

	void applyDefaultAnnotations(AnnotationSetCt ans) {
		for (AnnotationValCt an : ans.getAnnotationsTyped()) {
			applyDefaultAnnotation(an);
		}
	}

	void applyDefaultAnnotation(AnnotationValCt an) {
		// Get annotation configuration
		ReferencedCtClass type = an.getType();
		CtClass cc = type.getClassObject();
		// Without a Javassist class object the loader analyzes the annotation type by name; if
		// that yields nothing either, no defaults are merged.
		if (cc == null) {
			ClassDef cd = applicationLoader.doAnalyzeClass(type.getClassName());
			if (cd != null) {
				cc = cd.getCtClass();
			}
		}

		// If annotation not available, ignore it
		if (cc != null) {
			// Get all default values
			AnnotationValCt an2 = JavassistAnnotations.getDefaultAnnotationValue(cc);
			for (AnnotationParameterCt ap2 : an2.getParametersTyped()) {
				// Only members missing from the annotation take their default, so explicit values
				// win. Example: @A(x=1) with defaults x=0 and y=2 ends up with x=1 and y=2.
				if (!an.getParametersTyped().containsKey1(ap2.getName())) {
					an.getParametersTyped().add(ap2);
				}
				// The branch and the recursion use the value present after the merge, so nested
				// annotations also get their defaults, even for a member without default.
				AnnotationParameterCt ap = an.getParametersTyped().getByKey1(ap2.getName());
				if (ap.getValue() instanceof AnnotationValCt) {
					// Propagate to sub-annotation
					applyDefaultAnnotation((AnnotationValCt) ap.getValue());
				} else if (ap.getValue() instanceof Array) {
					// Propagate to all sub-annotations in array
					@SuppressWarnings("unchecked")
					Array<Object> ar = (Array<Object>) ap.getValue();
					// Array elements that are not annotations are left as they are.
					for (int i = 0; i < ar.size(); i++) {
						Object v = ar.get(i);
						if (v instanceof AnnotationValCt) {
							applyDefaultAnnotation((AnnotationValCt) v);
						}
					}
				}
			}
		}
	}

}
