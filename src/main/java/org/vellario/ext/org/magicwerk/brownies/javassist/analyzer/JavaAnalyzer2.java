package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Predicate;

import org.vellario.ext.javassist.CtClass;
import org.vellario.ext.javassist.CtField;
import org.vellario.ext.javassist.CtMethod;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.concurrent.ExecutorServiceTools;
import org.vellario.ext.org.magicwerk.brownies.core.logback.LogbackTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.Access;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistTools;
import org.vellario.ext.org.magicwerk.brownies.javassist.reflect.AnalyzerReflection;
import org.vellario.ext.org.slf4j.Logger;

public class JavaAnalyzer2 {

	static final Logger LOG = LogbackTools.getLogger();
	
	static final AnalyzerReflection analyzerReflection = new AnalyzerReflection();

	/**
	 * Each worker gets its own ApplicationDef; the concurrent deque lets workers be created from
	 * several threads.
	 */
	class ApplicationDefCreator implements ExecutorServiceTools.WorkerCreator<ApplicationDef> {
		Deque<ApplicationDef> applicationDefs = new ConcurrentLinkedDeque<>();
		
		ApplicationDefCreator(ApplicationDef applicationDef) {
			applicationDefs.add(applicationDef);
		}
		
		ApplicationDef get() {
			// With no extra workers the initial definition is returned as is; otherwise all
			// definitions, including the initial one, are merged.
			if (applicationDefs.size() == 1) {
				return applicationDefs.getFirst();
			} else {
				return new ApplicationMerger().merge(applicationDefs);
			}
		}
		
		@Override
		public ApplicationDef createWorker() {
			ApplicationDef applicationDef = new ApplicationDef();
			// Workers share the analyzer's loader, so it must be set before workers are created.
			applicationDef.applicationLoader = applicationLoader;
			applicationDefs.add(applicationDef);
			return applicationDef;
		}

		@Override
		public void destroyWorker(ApplicationDef worker) {
		}
	}
	
	JavaAnalyzer javaAnalyzer;
	ApplicationLoader applicationLoader;

	boolean loadClass(ClassDef cd, String name) {
		LOG.debug("loadClass: {}", name);
		CtClass cc = JavassistTools.getClass(name);
		if (cc == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * Load class and hierarchy for specified class.
	 * 
	 * @param cd			class definition of type for which to load hierarchy
	 * @param progress		set used to avoid endless recursion                 
	 * @return	true if able to load complete hierarchy, false otherwise
	 */
	boolean loadHierarchy(ClassDef cd, Set<ClassDef> progress) {
		// A class already on the recursion path counts as loaded, which breaks cycles between
		// classes referencing each other.
		if (!progress.add(cd)) {
			return true;
		}

		// Don't retry if already unsuccessful
		if (cd.isLoadingDone()) {
			// The cached state is reused, so each class is attempted at most once; HIERARCHY means
			// the whole tree loaded.
			return cd.getLoadingState() == ClassDef.LoadingState.HIERARCHY;
		}

		// Try to load class by name
		if (cd.getCtClass() == null) {
			if (!loadClass(cd, cd.getName())) {
				// REFERENCED marks a class known only by name whose bytecode could not be found.
				cd.loadingState = ClassDef.LoadingState.REFERENCED;
				cd.loadingDone = true;
				return false;
			}
		}

		boolean all = true;

		// Try to complete super class and interfaces
		ClassDef superclass = cd.getSuperclass();
		if (superclass != null) {
			// The hierarchy is loaded before addChildMembers, which needs superclass and interface
			// members to be present.
			all &= loadHierarchy(superclass, progress);
		}
		IList<ClassDef> intfs = cd.getInterfaces();
		for (ClassDef intf : intfs) {
			all &= loadHierarchy(intf, progress);
		}
		
		// Add members to class
		addChildMembers(cd);

		// Try to load all referenced classes
		for (FieldDef fd : cd.getFieldDefs()) {
			all &= loadHierarchy(fd.getFieldType(), progress);
		}
		for (MethodDef md : cd.getMethodDefs()) {
			if (md.getParams() != null) {
				for (ParameterDef param : md.getParams()) {
					all &= loadHierarchy(param.getParamType(), progress);
				}
			}
			if (md.getReturnType() != null) {
				all &= loadHierarchy(md.getReturnType(), progress);
			}
			if (md.getExceptionTypes() != null) {
				for (ClassDef ex : md.getExceptionTypes()) {
					all &= loadHierarchy(ex, progress);
				}
			}
		}

		// Check state when returning
		cd.loadingState = all ? ClassDef.LoadingState.HIERARCHY : ClassDef.LoadingState.LOCAL;
		cd.loadingDone = true;
		return all;
	}

	/**
	 * Fill class hierarchy i.e. inherit members.
	 * 
	 * @param cd		class to complete
	 */
	void fillHierachy(ClassDef cd) {
		ClassDef superClass = cd.getSuperclass();
		
		// Recurse up the superclass chain until java.lang.Object is reached
		if (!superClass.getName().equals(Object.class.getName())) {
			fillHierachy(superClass);
		}

		// Now we can inherit members
		addChildMembers(cd);
	}
	
	void addChildMembers(ClassDef cd) {
		LOG.debug("addChildMembers {}", cd);
		// Temporary holder collecting inherited members before they are merged into cd.
		ClassDef members = new ClassDef(null, null, null);
		Set<String> duplicates = new HashSet<>();
		
		if (cd.getSuperclass() != null) {
			addChildMembers(cd, cd.getSuperclass(), members, duplicates);
		}
		for (ClassDef child : cd.getInterfaces()) {
			addChildMembers(cd, child, members, duplicates);
		}

		// add inherited members to class (FieldDefs and MethodDefs); if member is already declared in the class it overrides the inherited member
		for (FieldDef fd : members.getFieldDefs()) {
			// Members declared in cd win over inherited ones with the same name or signature.
			if (cd.getField(fd.getName()) == null) {
				cd.getFieldDefs().add(fd);
			}
		}
		for (MethodDef md : members.getMethodDefs()) {
			if (cd.getMethod(md.getName(), md.getJavaSignature()) == null) {
				cd.getMethodDefs().add(md);
			}
		}
	}

	void addChildMembers(ClassDef cd, ClassDef child, ClassDef members, Set<String> duplicates) {
		// Add accessible fields from child, recording a problem if a field with the same name is inherited twice
		IList<FieldDef> fields = getAccessibleFields(child, cd);
		for (FieldDef fd : fields) {
			
			String typedName = fd.getTypedName();
			// Once a field name is ambiguous, further fields with that name from later supertypes
			// are also dropped.
			if (duplicates.contains(typedName)) {
				continue;
			}

			// We have either no field or we have an ambiguous field
			// TODO: what about override fields?
			FieldDef oldFd = members.getField(fd.getName());
			if (oldFd == null) {
				members.getFieldDefs().add(fd);
			} else {
				javaAnalyzer.recordProblem(JavaAnalyzer.AmbiguousMember, fd, oldFd);
				// Ambiguous fields are removed entirely, so neither inherited version is added to
				// cd.
				members.getFieldDefs().remove(oldFd);
				duplicates.add(typedName);
			}
		}

		// Add methods from child
		IList<MethodDef> methods = getAccessibleMethods(child, cd);
		for (MethodDef md : methods) {
			String typedName = md.getTypedName();
			MethodDef oldMd = members.getMethodByTypedName(typedName);
			
			// Only the first method found with a given typed name is added
			// TODO: what about overloading methods ???
			if (oldMd == null) {
				members.getMethodDefs().add(md);
			}
		}
	}
	
	IList<FieldDef> getAccessibleFields(ClassDef child, ClassDef caller) {
		// Only members visible from the caller class are inherited, based on the access scope
		// between the two classes.
		Access scope = analyzerReflection.getAccessScope(caller, child);
		return child.getFieldDefs().filter(fd -> fd.getAccess().canAccessFrom(scope));
	}

	IList<MethodDef> getAccessibleMethods(ClassDef child, ClassDef caller) {
		Access scope = analyzerReflection.getAccessScope(caller, child);
		return child.getMethodDefs().filter(md -> md.getAccess().canAccessFrom(scope));
	}

	void addInformation(ApplicationDef app) {
		app.getClassDefs().forEach(this::addInformation);
	}

	void addInformation(ClassDef cd) {
		// Classes without bytecode are looked up again; if still missing, their members get no
		// extra information.
		if (cd.getCtClass() == null) {
			CtClass cc = JavassistTools.getClass(cd.getName());
			LOG.debug("Adding information for {}: {}", cd, cc);
			applicationLoader.applyCtClass(cd, cc);
		}
		
		if (cd.getCtClass() != null) {
			cd.getMethodDefs().forEach(this::addInformation);
			cd.getFieldDefs().forEach(this::addInformation);
		}
	}
	
	void addInformation(MethodDef md) {
		if (md.getCtBehavior() == null) {
			CtMethod cm = JavassistTools.getMethod(md.getDeclaringClass().getCtClass(), md.getName(), md.getJavaSignature()); 
			LOG.debug("Adding information for {}: {}", md, cm);
			applicationLoader.applyCtBehavior(md, cm);
		}
	}

	void addInformation(FieldDef fd) {
		if (fd.getCtField() == null) {
			CtField cf = JavassistTools.getField(fd.getDeclaringClass().getCtClass(), fd.getName()); 
			LOG.debug("Adding information for {}: {}", fd, cf);
			applicationLoader.applyCtField(fd, cf);
		}
	}
	
	/**
	 * Remove all classes specified by predicate. Modules and packages which are not used anymore are also removed.
	 * 
	 * @param app	application
	 * @param predicate	predicate to select classes to remove.
	 */
	public void removeClasses(ApplicationDef app, Predicate<ClassDef> predicate) {
		app.getClassDefs().removeIf(predicate);
		Set<PackageDef> usedPds = new HashSet<>();
		Set<ModuleDef> usedMds = new HashSet<>();
		// The default module and package, named by the empty string, are always kept even when no
		// class uses them.
		ModuleDef defaultModule = app.getModuleDef("");
		PackageDef defaultPackage = app.getPackageDef("");
		usedMds.add(defaultModule);
		usedPds.add(defaultPackage);
		app.getClassDefs().forEach(cd -> {
			usedPds.add(cd.getDeclaringPackage());
			usedMds.add(cd.getDeclaringModule());
		});
		// Modules and packages not referenced by any remaining class are removed from the
		// application.
		app.modules.retainAll(usedMds);
		app.packages.retainAll(usedPds);
	}
	
}
