/*
 * Collects the set of ClassDef objects that a class, field or method refers to.
 * getClassReferences(ClassDef) gathers the class's own references using the modes from
 * ClassReferencesMode.all(), then adds those of its declared fields and methods, depending on the
 * config flags. The mode-driven overload combines up to four sources: signature types, generic
 * signature classes, annotation classes, and for methods the precomputed body references. Class
 * names found only as strings are turned into ClassDef objects through the shared
 * ApplicationLoader, whose config is copied at construction.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflection;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature;

public class ApplicationLoaderReferences {
	ApplicationLoader applicationLoader;
	JavaAnalyzer.Config config;
	
	public ApplicationLoaderReferences(ApplicationLoader applicationLoader) {
		this.applicationLoader = applicationLoader;
		this.config = applicationLoader.config;
	}
	
	//--- References (or dependencies)
	
	/** Reference all classes being used.*/
	public Set<ClassDef> getClassReferences(ClassDef cd) {
		// Every reference kind is requested, so the result covers signatures, generics,
		// annotations and method bodies alike.
		EnumSet<ClassReferencesMode> crms = ClassReferencesMode.all();

		Set<ClassDef> cds = new HashSet<>();
		cds.addAll(getClassReferences(cd, crms));
		if (config.analyzeFields) {
			for (FieldDef fd : cd.getDeclaredFields()) {
				cds.addAll(getClassReferences(fd, crms));
			}
		}
		if (config.analyzeMethods) {
			for (MethodDef md : cd.getDeclaredMethods()) {
				cds.addAll(getClassReferences(md, crms));
			}
		}
		return cds;
	}

	public Set<ClassDef> getClassReferences(ModifierDef dd, EnumSet<ClassReferencesMode> crms) {
		Set<ClassDef> cds = new HashSet<>();
		// GenericInterface also pulls in the plain signature types, so asking only for generics
		// still yields superclass, field or parameter types.
		if (crms.contains(ClassReferencesMode.Interface) || crms.contains(ClassReferencesMode.GenericInterface)) {
			cds.addAll(getReferencedClassesInterface(dd));
		}
		if (crms.contains(ClassReferencesMode.GenericInterface)) {
			cds.addAll(getClassReferencesGenerics(dd));
		}
		if (crms.contains(ClassReferencesMode.Annotations)) {
			cds.addAll(getClassReferencesAnnotations(dd));
		}
		// Body references exist only for methods; a null referencedClassesByBody is treated as no
		// references rather than failing.
		if (dd instanceof MethodDef && crms.contains(ClassReferencesMode.Implementation)) {
			MethodDef md = (MethodDef) dd;
			if (md.referencedClassesByBody != null) {
				cds.addAll(md.referencedClassesByBody);
			}
		}
		return cds;
	}

	Set<ClassDef> getReferencedClassesInterface(ModifierDef dd) {
		if (dd instanceof ClassDef) {
			return getReferencedClassesInterface((ClassDef) dd);
		} else if (dd instanceof FieldDef) {
			return getReferencedClassesInterface((FieldDef) dd);
		} else if (dd instanceof MethodDef) {
			return getReferencedClassesInterface((MethodDef) dd);
		} else {
			// Any other ModifierDef subtype is rejected with an AssertionError, which is thrown
			// even when assertions are disabled.
			throw new AssertionError();
		}
	}

	/**
	 * A class's signature references are its superclass, if any, and its interfaces.
	 */
	Set<ClassDef> getReferencedClassesInterface(ClassDef cd) {
		Set<ClassDef> cds = new HashSet<>();
		ClassDef sc = cd.getSuperclass();
		if (sc != null) {
			cds.add(sc);
		}
		IList<ClassDef> ifs = cd.getInterfaces();
		if (ifs != null) {
			cds.addAll(ifs);
		}
		return cds;
	}

	Set<ClassDef> getReferencedClassesInterface(FieldDef fd) {
		return Collections.singleton(fd.getFieldType());
	}

	/**
	 * Method signature references are the return type, each parameter type and any declared
	 * exception types.
	 */
	Set<ClassDef> getReferencedClassesInterface(MethodDef md) {
		Set<ClassDef> cds = new HashSet<>();
		cds.add(md.getReturnType());
		md.getParameters().forEach(pd -> cds.add(pd.getParamType()));
		IList<ClassDef> ets = md.getExceptionTypes();
		if (ets != null) {
			ets.forEach(cd -> cds.add(cd));
		}
		return cds;
	}

	/**
	 * The generic signature yields plain class names; each is resolved in the member's declaring
	 * module through the loader, so a name without a ClassDef yet still appears in the result.
	 */
	Set<ClassDef> getClassReferencesGenerics(IHasGenerics md) {
		Set<ClassDef> cds = new HashSet<>();
		ReflectSignature.IGeneric gt = md.getGenericType();
		if (gt != null) {
			Collection<String> refClasses = gt.getRefClasses();
			for (String cn : refClasses) {
				ClassDef cd = applicationLoader.getOrCreateClassFromModule(md.getDeclaringModule(), cn);
				cds.add(cd);
			}
		}
		return cds;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	Set<ClassDef> getClassReferencesAnnotations(IHasAnnotations md) {
		Set<ClassDef> cds = new HashSet<>();
		AnnotationsDef ads = md.getAnnotationsDef();
		if (ads != null) {
			// The double cast through a raw Set views the annotation references as IClassType;
			// entries that are already ClassDef are kept, others are looked up by class name.
			Set<IReflection.IClassType> crs = (Set<IReflection.IClassType>) (Set) ads.getReferencedClasses();
			for (IReflection.IClassType cr : crs) {
				ClassDef cd;
				if (cr instanceof ClassDef) {
					cd = (ClassDef) cr;
				} else {
					cd = applicationLoader.getOrCreateClassFromModule(md.getDeclaringModule(), cr.getClassName());
				}
				cds.add(cd);
			}
		}
		return cds;
	}

}
