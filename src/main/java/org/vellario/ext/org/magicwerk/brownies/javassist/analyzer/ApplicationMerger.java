/*
 * Combines several ApplicationDef objects into one target application, in two phases. First, each
 * source's modules, source modules, sources, packages and classes are moved into the target;
 * packages and classes newly taken in are queued in linkPds and linkCds. When a class exists in
 * both, the bytecode-defined one wins and the other's members are merged into it. Only after every
 * source is merged are the queued objects relinked, replacing each reference with the target
 * object of the same qualified or typed name, so lookups see the final winners. The check methods
 * walk a result with assert statements and return true.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.collections.Key2Set;

/**
 * Merger for ApplicationDef objects. Objects from the source application are added to the target
 * application. They might replace existing objects (bytecode defined classes replace
 * source code objects, but source code does not overwrite bytecode defined
 * objects). Merged packages and classes are linked to the target application afterwards.
 */
public class ApplicationMerger {

	/** Target application.*/
	ApplicationDef tgtAd;

	/** Packages to be linked after the actual merging. */
	IList<PackageDef> linkPds;

	/** Classes to be linked after the actual merging. */
	IList<ClassDef> linkCds;

	/**
	 * Both queues start empty; mergePackages and mergeClasses fill them and merge drains them
	 * during linking.
	 */
	public ApplicationMerger() {
		linkPds = GapList.create();
		linkCds = GapList.create();
	}

	/**
	 * Merge the given application defs adding all objects of the source application defs to the
	 * target application.
	 *
	 * @param ads List with application definitions to be merged
	 */
	public ApplicationDef merge(Collection<ApplicationDef> ads) {
		for (ApplicationDef ad : ads) {
			// The target is created on the first source and takes that source's loader. With an
			// empty collection no target exists and null is returned.
			if (tgtAd == null) {
				tgtAd = new ApplicationDef();
				tgtAd.applicationLoader = ad.getApplicationLoader();
			}
			merge(ad);
		}
		// Linking waits until all sources are in, because a later source can still replace a class
		// that an earlier one pointed to. Calling merge again on the same instance adds to the
		// same target and relinks the objects queued earlier as well.
		linkPackages(linkPds);
		linkClasses(linkCds);
		return tgtAd;
	}

	/**
	 * Every check method returns true, which lets it serve as the condition of an assert; its
	 * inner asserts fire only when assertions are enabled.
	 */
	boolean check(ApplicationDef app) {
		app.classes.forEach(cd -> checkClass(app, cd));
		return true;
	}

	boolean checkClass(ApplicationDef app, ClassDef cd) {
		doCheckClass(app, cd);
		cd.fields.forEach(fd -> checkField(app, cd, fd));
		cd.methods.forEach(md -> checkMethod(app, cd, md));
		return true;
	}

	boolean doCheckClass(ApplicationDef app, ClassDef cd) {
		assert cd.getApplication() == app;
		assert cd.getDeclaringModule().getApplication() == app;
		assert cd.getDeclaringPackage().getApplication() == app;
		return true;
	}

	boolean checkField(ApplicationDef app, ClassDef cd, FieldDef fd) {
		assert fd.getApplication() == app;
		assert fd.getDeclaringModule().getApplication() == app;
		assert fd.getDeclaringPackage().getApplication() == app;
		assert fd.getDeclaringClass() == cd;
		assert fd.getImplementingClass() == cd;
		assert fd.getParent() == cd;
		return true;
	}

	boolean checkMethod(ApplicationDef app, ClassDef cd, MethodDef md) {
		assert md.getApplication() == app;
		assert md.getDeclaringModule().getApplication() == app;
		assert md.getDeclaringPackage().getApplication() == app;
		assert md.getDeclaringClass() == cd;
		assert md.getImplementingClass() == cd;
		assert md.getParent() == cd;
		md.parameters.forEach(pd -> checkParameter(app, cd, md, pd));
		return true;
	}

	boolean checkParameter(ApplicationDef app, ClassDef cd, MethodDef md, ParameterDef pd) {
		assert pd.getApplication() == app;
		assert pd.getDeclaringModule().getApplication() == app;
		assert pd.getDeclaringPackage().getApplication() == app;
		assert pd.getDeclaringClass() == cd;
		assert pd.getImplementingClass() == cd;
		assert pd.getParent() == md;
		assert pd.getDeclaringMethod() == md;
		// The parameter's type class must also belong to the same application.
		doCheckClass(app, pd.getParamType());
		return true;
	}

	/**
	 * Modules, source modules and sources are moved into the target directly, while packages and
	 * classes are also queued for the later linking pass.
	 */
	void merge(ApplicationDef srcAd) {
		mergeLinkModules(srcAd);
		mergeLinkSourceModules(srcAd);
		mergeLinkSources(srcAd);
		mergePackages(srcAd);
		mergeClasses(srcAd);
	}

	void mergeLinkModules(ApplicationDef srcAd) {
		for (ModuleDef srcUd : srcAd.modules) {
			// A source module is taken when the target has none under that qualified name, or when
			// the target's one has an empty name; the moved module is repointed to the target
			// application.
			ModuleDef tgtUd = tgtAd.modules.getByKey1(srcUd.getQualifiedName());
			if ((tgtUd == null) || "".equals(tgtUd.getName())) {
				srcUd.app = tgtAd;
				tgtAd.modules.put(srcUd);
			}
		}
	}

	void mergeLinkSourceModules(ApplicationDef srcAd) {
		for (SourceModuleDef srcOd : srcAd.sourceModules) {
			// Source modules are put into the target without any check for existing entries.
			srcOd.app = tgtAd;
			tgtAd.sourceModules.put(srcOd);
		}
	}

	void mergeLinkSources(ApplicationDef srcAd) {
		for (SourceDef srcSd : srcAd.sources) {
			// The application reference is updated on the source's module, not on the source
			// itself.
			srcSd.getModule().app = tgtAd;
			tgtAd.sources.put(srcSd);
		}
	}

	void mergePackages(ApplicationDef srcAd) {
		for (PackageDef srcPd : srcAd.packages) {
			// Only a package that add actually takes in is queued; if the target already holds one
			// under that key, the target's package stays and nothing is relinked.
			if (tgtAd.packages.add(srcPd)) {
				// Link package later
				linkPds.add(srcPd);
			}
		}
	}

	void mergeClasses(ApplicationDef srcAd) {
		for (ClassDef srcCd : srcAd.classes) {
			// Three cases by qualified name: a class new to the target is added as is. A source
			// class with a CtClass (bytecode defined) replaces the target's one and absorbs its
			// members. Otherwise the target's class is kept and absorbs the source's members.
			// Example: if the target has Foo from source code and the source has Foo from
			// bytecode, the bytecode Foo ends up in the map.
			ClassDef tgtCd = tgtAd.classes.getByKey1(srcCd.getQualifiedName());
			if (tgtCd == null) {
				// If class is not in target application, just add it
				tgtAd.classes.put(srcCd);

				// Link class later
				linkCds.add(srcCd);
			} else if (srcCd.getCtClass() != null) {
				// Class from source application is bytecode defined and replaces
				// the one in the target application
				tgtAd.classes.put(srcCd);
				// The arguments are reversed here: the replaced target class acts as the source,
				// so its fields, methods and references flow into the new bytecode class.
				mergeClass(tgtCd, srcCd);

				// Link class later
				linkCds.add(srcCd);
			} else {
				// Class in target application is kept, source class is merged into it
				mergeClass(srcCd, tgtCd);

				// Link class later
				linkCds.add(tgtCd);
			}
		}
	}

	/**
	 * Merge class definition: module (if target has an unnamed one), referenced classes, fields and methods
	 * of the source class are added to the target class.
	 */
	void mergeClass(ClassDef srcCd, ClassDef tgtCd) {
		// A target class in an unnamed module adopts the source class's module.
		if ("".equals(tgtCd.getDeclaringModule().getName())) {
			tgtCd.parentModule = srcCd.parentModule;
		}
		// Referenced classes are unioned, so none are lost whichever class survives.
		tgtCd.referencedClasses.addAll(srcCd.referencedClasses);

		mergeFields(srcCd, tgtCd);
		mergeMethods(srcCd, tgtCd);
	}

	void mergeFields(ClassDef srcCd, ClassDef tgtCd) {
		for (FieldDef srcFd : srcCd.fields) {
			FieldDef tgtFd = tgtCd.fields.getByKey1(srcFd.getName());
			// Bytecode-defined fields always overwrite; a source-code field is only added when the
			// target lacks one with that name.
			if (tgtFd == null || srcFd.isBytecodeDefined()) {
				tgtCd.fields.put(srcFd);
			}
		}
	}

	void mergeMethods(ClassDef srcCd, ClassDef tgtCd) {
		for (MethodDef srcMd : srcCd.methods) {
			// Methods are matched by typed name, so overloads stay separate.
			MethodDef tgtMd = tgtCd.methods.getByKey1(srcMd.getTypedName());
			if (tgtMd == null || srcMd.isBytecodeDefined()) {
				tgtCd.methods.put(srcMd);
			}

			// Whenever the target already had a method with this typed name, the source's access
			// records are added to that earlier method object.
			if (tgtMd != null) {
				tgtMd.accessMethods.addAll(srcMd.accessMethods);
				tgtMd.accessFields.addAll(srcMd.accessFields);
			}
		}
	}

	void linkPackages(IList<PackageDef> srcPds) {
		for (PackageDef srcPd : srcPds) {
			linkPackage(srcPd);
		}
	}

	void linkPackage(PackageDef srcPd) {
		// Parent modules are replaced in place, index by index, with the target's modules of the
		// same qualified name.
		IList<ModuleDef> parentModules = srcPd.parentModules;
		for (int i = 0; i < parentModules.size(); i++) {
			parentModules.set(i, getTargetModule(parentModules.get(i)));
		}
		srcPd.parentPackage = getTargetPackage(srcPd.parentPackage);
	}

	void linkClasses(IList<ClassDef> srcCds) {
		for (ClassDef srcCd : srcCds) {
			linkClass(srcCd);
		}
	}

	/**
	 * Rewires the class's own parents, then its referenced classes, fields and methods, which by
	 * now are the merged members.
	 */
	void linkClass(ClassDef srcCd) {
		srcCd.parentModule = getTargetModule(srcCd.parentModule);
		srcCd.parentPackage = getTargetPackage(srcCd.parentPackage);
		srcCd.parentClass = getTargetClass(srcCd.parentClass);
		ClassDef tgtCd = getTargetClass(srcCd);

		linkReferencedClasses(srcCd, tgtCd);
		for (FieldDef fd : srcCd.fields) {
			linkField(fd);
		}
		for (MethodDef md : srcCd.methods) {
			linkMethod(md);
		}
	}

	void linkField(FieldDef fd) {
		fd.parentClass = getTargetClass(fd.parentClass);
		fd.fieldType = getTargetClass(fd.fieldType);
	}

	void linkMethod(MethodDef md) {
		md.parentClass = getTargetClass(md.parentClass);
		md.returnType = getTargetClass(md.returnType);
		// The target's method with the same typed name becomes the parent of each parameter and
		// the accessing side of each access record.
		MethodDef tgtMd = getTargetMethod(md);

		if (!md.parameters.isEmpty()) {
			for (ParameterDef pd : md.parameters) {
				linkParameter(pd, tgtMd);
			}
		}

		linkAccessFields(md, tgtMd);
		linkAccessMethods(md, tgtMd);
	}

	void linkParameter(ParameterDef pd, MethodDef tgtMd) {
		pd.parentMethod = tgtMd;
		pd.paramType = getTargetClass(pd.paramType);
	}

	void linkAccessField(AccessField af) {
		af.accessingMethod = getTargetMethod(af.accessingMethod);
		af.accessedField = getTargetField(af.accessedField);
	}

	void linkAccessMethod(AccessMethod am) {
		am.accessingMethod = getTargetMethod(am.accessingMethod);
		am.accessedMethod = getTargetMethod(am.accessedMethod);
	}

	/**
	 * A new set is built instead of updating in place, since the mapped targets have different
	 * identities; references that map to the same target collapse into one entry.
	 */
	void linkReferencedClasses(ClassDef cd, ClassDef tgtCd) {
		Set<ClassDef> newRefCds = new HashSet<>();
		for (ClassDef c : cd.referencedClasses) {
			ClassDef c2 = getTargetClass(c);
			newRefCds.add(c2);
		}
		cd.referencedClasses = newRefCds;
	}

	/**
	 * Each access record is recreated with tgtMd as the accessor and the target's accessed method,
	 * keeping the super-access flag.
	 */
	void linkAccessMethods(MethodDef md, MethodDef tgtMd) {
		Key2Set<AccessMethod, MethodDef, MethodDef> newAms = MethodDef.createAccessMethodSet();
		for (AccessMethod am : md.accessMethods) {
			MethodDef md2 = getTargetMethod(am.getAccessedMethod());
			AccessMethod newAm = new AccessMethod(tgtMd, md2, am.isAccessSuper());
			newAms.add(newAm);
		}
		md.accessMethods = newAms;
	}

	/**
	 * Field accesses are rebuilt the same way, keeping the access mode.
	 */
	void linkAccessFields(MethodDef md, MethodDef tgtMd) {
		Key2Set<AccessField, MethodDef, FieldDef> newAfs = MethodDef.createAccessFieldSet();
		for (AccessField af : md.accessFields) {
			FieldDef fd2 = getTargetField(af.getAccessedField());
			AccessField newAf = new AccessField(tgtMd, fd2, af.getAccessMode());
			newAfs.add(newAf);
		}
		md.accessFields = newAfs;
	}

	/**
	 * Null maps to null; otherwise the target must hold an object with that qualified name. With
	 * assertions disabled, a missing one comes back as null.
	 */
	ModuleDef getTargetModule(ModuleDef srcUd) {
		if (srcUd == null) {
			return null;
		}
		ModuleDef tgtUd = tgtAd.modules.getByKey1(srcUd.getQualifiedName());
		assert tgtUd != null;
		return tgtUd;
	}

	PackageDef getTargetPackage(PackageDef srcPd) {
		if (srcPd == null) {
			return null;
		}
		PackageDef tgtPd = tgtAd.packages.getByKey1(srcPd.getQualifiedName());
		assert tgtPd != null;
		return tgtPd;
	}

	ClassDef getTargetClass(ClassDef srcCd) {
		if (srcCd == null) {
			return null;
		}
		ClassDef tgtCd = tgtAd.classes.getByKey1(srcCd.getQualifiedName());
		assert tgtCd != null;
		return tgtCd;
	}

	/**
	 * A method is found through the target version of its declaring class, then by typed name
	 * within that class.
	 */
	MethodDef getTargetMethod(MethodDef srcMd) {
		if (srcMd == null) {
			return null;
		}
		ClassDef tgtCd = getTargetClass(srcMd.getDeclaringClass());
		MethodDef tgtMd = tgtCd.methods.getByKey1(srcMd.getTypedName());
		assert tgtMd != null;
		return tgtMd;
	}

	FieldDef getTargetField(FieldDef srcFd) {
		if (srcFd == null) {
			return null;
		}
		ClassDef tgtCd = getTargetClass(srcFd.getDeclaringClass());
		FieldDef tgtFd = tgtCd.fields.getByKey1(srcFd.getTypedName());
		assert tgtFd != null;
		return tgtFd;
	}

}
