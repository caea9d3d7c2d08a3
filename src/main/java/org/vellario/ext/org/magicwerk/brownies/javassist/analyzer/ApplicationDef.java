package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import org.vellario.ext.org.magicwerk.brownies.collections.ICollection;
import org.vellario.ext.org.magicwerk.brownies.collections.Key1Set;
import org.vellario.ext.org.magicwerk.brownies.collections.Key2Set;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectHelper;
import org.vellario.ext.org.magicwerk.brownies.core.cache.Cache;
import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;
import org.vellario.ext.org.magicwerk.brownies.core.graph.Graph;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassTools;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.tools.JavaAnalyzerHelper;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.tools.JavaAnalyzerTools;

/**
 * Represents an <b>application</b>.
 */
public class ApplicationDef   extends BaseDef {
	/** Name for default application */
	public static final String DEFAULT_APPLICATION_NAME = "";

	/** Application loader */
	ApplicationLoader applicationLoader;

	/** Libraries which are part of the application */
	Key1Set<LibraryDef, String> libraries = JavaAnalyzerHelper.createLibrarySet();
	/** Modules which are part of the application */
	Key1Set<ModuleDef, String> modules = JavaAnalyzerHelper.createModuleSet();
	/** Packages which are part of the application */
	Key1Set<PackageDef, String> packages = JavaAnalyzerHelper.createPackageSet();
	/** Classes which are part of the application */
	Key1Set<ClassDef, String> classes = JavaAnalyzerHelper.createClassSet();

	/** Resource modules */
	Key1Set<ResourceModuleDef, String> resourceModules = new Key1Set.Builder<ResourceModuleDef, String>().withPrimaryKey1Map(ResourceModuleDef::getTypedName).build();
	/** Application resources */
	Key1Set<ResourceDef, String> resources = new Key1Set.Builder<ResourceDef, String>().withKey1Map(ResourceDef::getTypedName).build();

	/** Source modules */
	Key1Set<SourceModuleDef, String> sourceModules = new Key1Set.Builder<SourceModuleDef, String>().withPrimaryKey1Map(SourceModuleDef::getTypedName).build();
	/** Application source files */
	Key1Set<SourceDef, String> sources = new Key1Set.Builder<SourceDef, String>().withPrimaryKey1Map(SourceDef::getTypedName).build();

	/** Cache for refs */
	Cache<Key2Set<AccessClass, ClassDef, ClassDef>> accessClasses = Cache.of(this::initAccessClasses);
	/** Cache for accessed fields */
	Cache<Key2Set<AccessField, MethodDef, FieldDef>> accessFields = Cache.of(this::initAccessFields);
	/** Cache for accessed methods */
	Cache<Key2Set<AccessMethod, MethodDef, MethodDef>> accessMethods = Cache.of(this::initAccessMethods);

	/** Cache for class hierarchy */
	Cache<Graph<ClassDef>> classHierarchy = Cache.of(this::initClassHierarchy);

	//---- Basic ----

	/**
	 * Creates a new instance of this class.
	 */
	public ApplicationDef() {
		// A new application starts with DEFAULT_APPLICATION_NAME; setName replaces it later.
		super(DEFAULT_APPLICATION_NAME);
	}

	/**
	 * Initialize application name.
	 *
	 * @param name name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public ApplicationDef getApplication() {
		return this;
	}

	@Override
	public ApplicationLoader getApplicationLoader() {
		return applicationLoader;
	}

	@Override
	public ApplicationSourceLoader getApplicationSourceLoader() {
		// This requires applicationLoader to be set; while it is null, this call throws a
		// NullPointerException.
		return applicationLoader.getApplicationSourceLoader();
	}

	@Override
	public String getTypeName() {
		return "application";
	}

	@Override
	public String getSimpleName() {
		return getName();
	}

	@Override
	public String getTypedName() {
		return getName();
	}

	@Override
	public BaseDef getParent() {
		// The application is the root of the def hierarchy, so it has neither a parent nor a
		// declaring element.
		return null;
	}

	@Override
	public BaseDef getDeclaring() {
		return null;
	}

	@Override
	void release() {
		// These reset the cached derived data so that the next get recomputes it from the current
		// class set. Any caller still holding an earlier result keeps the stale set.
		this.accessClasses.reset();
		this.accessFields.reset();
		this.accessMethods.reset();

		this.classHierarchy.reset();

		// Each class def is released in turn, after the application-level caches have been reset.
		this.classes.forEach(cd -> cd.release());
	}

	//---- Queries - Library ----

	/**
	 * Get libraries which are part of the application.<br>
	 * The date of this list reflects the analyzing of the application.
	 *
	 * @return libraries (never null)
	 */
	public Key1Set<LibraryDef, String> getLibraryDefs() {
		return this.libraries;
	}

	//---- Queries - Module ----

	/**
	 * Get modules which are part of the application.<br>
	 * The date of this list reflects the analyzing of the application.
	 *
	 * @return modules (never null)
	 */
	public Key1Set<ModuleDef, String> getModuleDefs() {
		return this.modules;
	}

	//---- Queries - Resource ----

	/**
	 * Get resource files which are part of the application.<br>
	 * The date of this list reflects the analyzing of the application.
	 *
	 * @return resources (never null)
	 */
	public Key1Set<ResourceDef, String> getResourceDefs() {
		return this.resources;
	}

	/**
	 * Get resource file given the relative path.<br>
	 * Returns null if not found.
	 *
	 * @param relativePath relative path
	 * @return resource
	 */
	public ResourceDef getResourceByRelativePath(FilePath relativePath) {
		String path = relativePath.getPath();
		// This is an exact lookup on the resource key (the typed name). It returns null if no
		// resource has that key.
		return this.resources.getByKey1(path);
	}

	/**
	 * Get resource file for full path.<br>
	 * Returns null if not found.
	 *
	 * @param fullPath full path
	 * @return resource
	 */
	public ResourceDef getResourceByFullPath(FilePath fullPath) {
		// The loop tries the rightmost i parts of the path, from one part up to the whole path.
		// For a path of three parts, it tries the last part, then the last two, then all three.
		// This lets each candidate use the key index instead of scanning every resource.
		int numParts = fullPath.getNumSubPaths();
		for (int i=1; i<=numParts; i++) {
			// Search fullPath with relative path (search is supported by index!)
			String fp = fullPath.getRightPaths(i);
			// Several resources can share a key, for example the same relative path in different
			// modules. So each candidate is checked against the full path before it is returned.
			ICollection<ResourceDef> rds = this.resources.getAllByKey1(fp);

			// Check which resource matches
			ResourceDef rd = rds.getIf(r -> r.getFullPath().equals(fullPath));

			// Check if found
			if (rd != null)
				return rd;
		}
		// Null is returned if no suffix matches, including for a path with no parts.
		return null;
	}

	/**
	 * Get resource files with given the relative path.
	 *
	 * @param relativePath relative path
	 * @return resources
	 */
	public Key1Set<ResourceDef, String> getResourcesByRelativePath(FilePath relativePath) {
		String path = relativePath.getPath();
		// The result can hold more than one resource, because the resources key map is built with
		// withKey1Map and not withPrimaryKey1Map.
		return this.resources.getAllByKey1(path);
	}

	//---- Queries - Source ----

	/**
	 * Get source files which are part of the application.<br>
	 * The date of this list reflects the analyzing of the application.
	 *
	 * @return source files (never null)
	 */
	public Key1Set<SourceDef, String> getSourceDefs() {
		return this.sources;
	}

	/**
	 * Get source file given the relative path.<br>
	 * Returns null if not found.
	 *
	 * @param relativePath relative path
	 * @return resource
	 */
	public SourceDef getSourceByRelativePath(FilePath relativePath) {
		String path = relativePath.getPath();
		return this.sources.getByKey1(path);
	}

	/**
	 * Get source file for full path.<br>
	 * Returns null if not found.
	 *
	 * @param fullPath full path
	 * @return resource
	 */
	public SourceDef getSourceByFullPath(FilePath fullPath) {
		// This uses the same suffix search as getResourceByFullPath, applied to the source files.
		int numParts = fullPath.getNumSubPaths();
		for (int i=1; i<=numParts; i++) {
			// Search fullPath with relative path (search is support by index!)
			String fp = fullPath.getRightPaths(i);
			ICollection<SourceDef> sds = this.sources.getAllByKey1(fp);

			// Check which source matches
			SourceDef sd = sds.getIf(s -> s.getFullPath().equals(fullPath));

			// Check if found
			if (sd != null)
				return sd;
		}
		return null;
	}

	//---- Queries - ResourceModule ----

	/**
	 * Get resource modules which are part of the application.<br>
	 * The date of this list reflects the analyzing of the application.
	 *
	 * @return resource modules (never null)
	 */
	public Key1Set<ResourceModuleDef, String> getResourceModuleDefs() {
		return this.resourceModules;
	}

	//---- Queries - SourceModule ----

	/**
	 * Get source modules which are part of the application.<br>
	 * The date of this list reflects the analyzing of the application.
	 *
	 * @return source modules (never null)
	 */
	public Key1Set<SourceModuleDef, String> getSourceModuleDefs() {
		return this.sourceModules;
	}

	//---- Queries - Package ----

	/**
	 * Get packages which are part of the application.<br>
	 * The date of this list reflects the analyzing of the application.
	 *
	 * @return packages (never null)
	 */
	public Key1Set<PackageDef, String> getPackageDefs() {
		return this.packages;
	}

	//---- Queries - Class ----

	/**
	 * Get classes which are part of the application.<br>
	 * The date of this list reflects the analyzing of the application.
	 *
	 * @return classes (never null)
	 */
	public Key1Set<ClassDef, String> getClassDefs() {
		return this.classes;
	}

	/**
	 * Get all methods which can potentially be invoked by the application (it includes all methods which are
	 * implemented by classes which are part of the application, this includes also methods from referenced classes).<br>
	 * The date of this list reflects the analyzing of the application (including auto-analyze), which means that this
	 * list may be incomplete.
	 *
	 * @return methods (never null)
	 */
	public Key1Set<MethodDef, String> getMethods() {
		// The set is built anew on each call, so changing it does not change the application's
		// classes.
		Key1Set<MethodDef, String> set = JavaAnalyzerHelper.createMethodSet();
		set.addAll(new ApplicationQueries().setClasses(this.classes).getMethods());
		return set;
	}

	/**
	 * Get method by typed name (e.g. "getMethods(String)").<br>
	 *
	 * @param name typed name
	 * @return method (or null)
	 */
	public MethodDef getMethodByTypedName(String name) {
		// The name is split into a class name and a local name. A class that is not part of the
		// application yields null instead of an exception.
		String cn = ClassTools.getParentNameByDot(name);
		ClassDef cd = getClassDef(cn);
		if (cd == null)
			return null;

		String mn = ClassTools.getLocalNameByDot(name);
		return cd.getMethodByTypedName(mn);
	}

	/**
	 * Get method by name.<br>
	 *
	 * @param name simple method name (e.g. "getMethods")
	 * @return method (or null)
	 */
	public MethodDef getMethodByName(String name) {
		// This has the same split as getMethodByTypedName, but the local part is matched as a
		// plain method name.
		String cn = ClassTools.getParentNameByDot(name);
		ClassDef cd = getClassDef(cn);
		if (cd == null)
			return null;

		String mn = ClassTools.getLocalNameByDot(name);
		return cd.getMethodByName(mn);
	}

	/**
	 * Get all fields which can potentially be accessed by the application (it includes all fields which are
	 * declared by classes which are part of the application, this includes also fields from referenced classes).<br>
	 * The date of this list reflects the analyzing of the application (including auto-analyze), which means that this
	 * list may be incomplete.
	 *
	 * @return fields (never null)
	 */
	public Key1Set<FieldDef, String> getFields() {
		Key1Set<FieldDef, String> set = JavaAnalyzerHelper.createFieldSet();
		set.addAll(new ApplicationQueries().setClasses(this.classes).getFields());
		return set;
	}

	/**
	 * Get field from its (typed) name.<br>
	 *
	 * @param name field name (e.g. "Demo2Main.data")
	 * @return field (or null)
	 */
	public FieldDef getFieldDef(String name) {
		// The name is split into a class and a field part, as in "Demo2Main.data". An unknown
		// class gives null.
		String cn = ClassTools.getParentNameByDot(name);
		ClassDef cd = getClassDef(cn);
		if (cd == null)
			return null;

		String fn = ClassTools.getLocalNameByDot(name);
		return cd.getField(fn);
	}

	/**
	 * Get class.<br>
	 * Returns null if not found.
	 *
	 * @param clazz class name
	 * @return class
	 */
	public ClassDef getClassDef(String clazz) {
		return this.classes.getByKey1(clazz);
	}

	//---- Queries - Contained Element ----

	public Key1Set<PackageDef, String> getPackagesDeclaredInModule(ModuleDef modDef) {
		Key1Set<ClassDef, String> cds = getClassesDeclaredInModule(modDef);
		return getPackageSetFromClasses(cds);
	}

	public Key1Set<PackageDef, String> getPackagesDeclaredInModule(String modName) {
		Key1Set<ClassDef, String> cds = getClassesDeclaredInModule(modName);
		return getPackageSetFromClasses(cds);
	}

	/**
	 * Packages are derived only from the classes' declaring packages, so an empty class set yields
	 * an empty package set.
	 */
	Key1Set<PackageDef, String> getPackageSetFromClasses(ICollection<ClassDef> cds) {
		Key1Set<PackageDef, String> pds = JavaAnalyzerHelper.createPackageSet();
		pds.addAll(cds.map(ClassDef::getDeclaringPackage));
		return pds;
	}

	public Key1Set<ResourceDef, String> getResourceDeclaredInModule(ResourceModuleDef modDef) {
		// Resources whose module is null make this filter throw.
		return this.resources.filter(r -> r.getModule().equals(modDef));
	}

	public Key1Set<ClassDef, String> getClassesDeclaredInModule(ModuleDef modDef) {
		// isDeclared is tested first, so getDeclaringModule is only called for declared classes.
		return this.classes.filter(cd -> cd.isDeclared() && cd.getDeclaringModule().equals(modDef));
	}

	public Key1Set<ClassDef, String> getClassesDeclaredInModule(String modName) {
		// The match is by module name only, so it covers every module with that name.
		return this.classes.filter(cd -> cd.isDeclared() && cd.getDeclaringModule().getName().equals(modName));
	}

	public Key1Set<ClassDef, String> getClassesDeclaredInPackage(PackageDef pkgDef) {
		return this.classes.filter(cd -> cd.isDeclared() && cd.getDeclaringPackage().equals(pkgDef));
	}

	public Key1Set<ClassDef, String> getClassesDeclaredInPackage(String pkg) {
		return this.classes.filter(cd -> cd.isDeclared() && ClassTools.isClassDeclaredInPackage(cd.getName(), pkg));
	}

	public Key1Set<ClassDef, String> getClassesDeclaredInPackageTree(PackageDef pkgDef) {
		// The module check keeps classes from other modules out of the tree, even when they share
		// the same package name.
		return this.classes.filter(cd -> cd.isDeclared() && cd.getDeclaringModule().equals(pkgDef.getDeclaringModule()) && ClassTools.isClassDeclaredInPackageTree(cd.getName(), pkgDef.getName()));
	}

	public Key1Set<ClassDef, String> getClassesDeclaredInPackageTree(String pkg) {
		// The string variant matches by name only, so the same package name in several modules
		// matches in all of them.
		return this.classes.filter(cd -> cd.isDeclared() && ClassTools.isClassDeclaredInPackageTree(cd.getName(), pkg));
	}

	public Key1Set<ClassDef, String> getClassesDeclaredInClass(ClassDef clazz) {
		return this.classes.filter(cd -> cd.isDeclared() && cd.getDeclaring().equals(clazz));
	}

	public Key1Set<ClassDef, String> getClassesDeclaredInClass(String clazz) {
		return this.classes.filter(cd -> cd.isDeclared() && ClassTools.isClassDeclaredInClass(cd.getName(), clazz));
	}

	public Key1Set<ClassDef, String> getClassesDeclaredInClassTree(ClassDef clazz) {
		// As with packages, the module check restricts the tree to classes from the module that
		// declares clazz.
		return this.classes.filter(cd -> cd.isDeclared() && cd.getDeclaringModule().equals(clazz.getDeclaringModule()) && ClassTools.isClassDeclaredInClassTree(cd.getName(), clazz.getName()));
	}

	public Key1Set<ClassDef, String> getClassesDeclaredInClassTree(String clazz) {
		return this.classes.filter(cd -> cd.isDeclared() && ClassTools.isClassDeclaredInClassTree(cd.getName(), clazz));
	}

	//---- Queries - Search ----

	/**
	 * Get module info.<br>
	 * Returns null if module is not part of the application
	 *
	 * @param name module name
	 * @return module info
	 */
	public ModuleDef getModuleDef(String name) {
		return this.modules.getByKey1(name);
	}

	/**
	 * Get package def.<br>
	 * Returns null if package does not exist in the application.
	 *
	 * @param name package Name
	 * @return package
	 */
	public PackageDef getPackageDef(String name) {
		return this.packages.getByKey1(name);
	}

	//---- Queries - References ----

	public Key2Set<AccessClass, ClassDef, ClassDef> getAccessClasses() {
		return this.accessClasses.get();
	}

	Key2Set<AccessClass, ClassDef, ClassDef> initAccessClasses() {
		// Each entry in referencedClasses becomes one AccessClass from the referencing class to
		// the referenced class. Classes with a null referencedClasses contribute nothing.
		Key2Set<AccessClass, ClassDef, ClassDef> refClasses = ClassDef.createAccessClassSet();
		for (ClassDef cd : this.classes) {
			if (cd.referencedClasses != null) {
				for (ClassDef refCd : cd.referencedClasses) {
					AccessClass ac = new AccessClass(cd, refCd);
					refClasses.add(ac);
				}
			}
		}
		return refClasses;
	}

	//---- Queries - Class Hierarchy ----

	public Graph<ClassDef> getClassHierarchy() {
		return this.classHierarchy.get();
	}

	Graph<ClassDef> initClassHierarchy() {
		// The class count is taken before the graph is built, so that any growth caused by
		// building it can be detected.
		int numCds = this.classes.size();
		// Note that building the graph may lead to more classes being resolved,
		// we have to ensure that the graph is consistent!!
		Graph<ClassDef> graph = JavaAnalyzerTools.getClassGraph(this);
		// If the first build added classes, the graph is built once more so that it includes them.
		// For example, with 100 classes before and 103 after, the graph is rebuilt over all 103.
		if (this.classes.size() != numCds) {
			numCds = this.classes.size();
			graph = JavaAnalyzerTools.getClassGraph(this);
		}
		return graph;
	}


	//---- Queries - Ref Members ----

	public Key2Set<AccessMember, MethodDef, MemberDef> getAccessMembers() {
		// The result is built anew on each call from the two cached sets, so adding to it does not
		// change either cache.
		Key2Set<AccessMember, MethodDef, MemberDef> ams = MethodDef.createAccessMemberSet();
		ams.addAll(getAccessFields());
		ams.addAll(getAccessMethods());
		return ams;
	}

	//---- Queries - Ref Fields ----

	public Key2Set<AccessField, MethodDef, FieldDef> getAccessFields() {
		return this.accessFields.get();
	}

	Key2Set<AccessField, MethodDef, FieldDef> initAccessFields() {
		// This runs only when the accessFields cache is empty, on first use or after release.
		// Later calls return the same set.
		Key2Set<AccessField, MethodDef, FieldDef> afs = MethodDef.createAccessFieldSet();
		for (ClassDef cd : this.classes) {
			afs.addAll(cd.getAccessFields());
		}
		return afs;
	}

	//---- Queries - Ref Methods ----

	public Key2Set<AccessMethod, MethodDef, MethodDef> getAccessMethods() {
		return this.accessMethods.get();
	}

	Key2Set<AccessMethod, MethodDef, MethodDef> initAccessMethods() {
		// This runs only when the accessMethods cache is empty, on first use or after release.
		Key2Set<AccessMethod, MethodDef, MethodDef> ams = MethodDef.createAccessMethodSet();
		for (ClassDef cd : this.classes) {
			ams.addAll(cd.getAccessMethods());
		}
		return ams;
	}

	//---- Standard Methods ----

	@Override
	public boolean equals(Object obj) {
		return ObjectHelper.implEquals(this, obj);
	}

	@Override
	public int hashCode() {
		return ObjectHelper.implHashCode(this);
	}

	@Override
	public String toString() {
		return "Application " + getName();
	}

}
