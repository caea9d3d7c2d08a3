/*
 * Builds the analyzer's model of modules, packages, classes, fields and methods from Javassist
 * CtClass objects, either read from given class files or looked up on a configured class path. The
 * public entry points set config.loadOnDemand for their run, then reach doAnalyzeClass, which
 * finds or creates a ClassDef in the right module and fills it through applyCtClass, field and
 * method analysis and reference collection. Questions about class structure, annotations, method
 * bodies and references go to the ApplicationLoaderClass, ApplicationLoaderAnnotations,
 * ApplicationLoaderMethods and ApplicationLoaderReferences helpers, which all get this loader.
 * init must run after construction and before anything else, because it sets config, the helpers,
 * the Javassist pool and the class path loader. Each creation or change of a model object raises
 * the age counter.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import org.vellario.ext.javassist.CtBehavior;
import org.vellario.ext.javassist.CtClass;
import org.vellario.ext.javassist.CtConstructor;
import org.vellario.ext.javassist.CtField;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.Timer;
import org.vellario.ext.org.magicwerk.brownies.core.classloader.ClassPath;
import org.vellario.ext.org.magicwerk.brownies.core.classloader.ClassPathLoader;
import org.vellario.ext.org.magicwerk.brownies.core.classloader.ClassPathResource;
import org.vellario.ext.org.magicwerk.brownies.core.classloader.ClassPathResources;
import org.vellario.ext.org.magicwerk.brownies.core.classloader.ClassPathTools;
import org.vellario.ext.org.magicwerk.brownies.core.classloader.ResourceLoader;
import org.vellario.ext.org.magicwerk.brownies.core.classloader.ResourceLoaderClassLoader;
import org.vellario.ext.org.magicwerk.brownies.core.classloader.ResourceLoaderClassPath;
import org.vellario.ext.org.magicwerk.brownies.core.collections.Iterate;
import org.vellario.ext.org.magicwerk.brownies.core.concurrent.IterateExecutor;
import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;
import org.vellario.ext.org.magicwerk.brownies.core.files.PathTools;
import org.vellario.ext.org.magicwerk.brownies.core.logback.LogbackTools;
import org.vellario.ext.org.magicwerk.brownies.core.objects.Tuple;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflection;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistAnnotations;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistReflection;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistTools;
import org.vellario.ext.org.magicwerk.brownies.javassist.helper.JavaModuleHelper;
import org.vellario.ext.org.slf4j.Logger;

/**
 * Loads an application from Javassist {@link CtClass}.
 */
public class ApplicationLoader {

    static final Logger LOG = LogbackTools.getLogger();

    /**
     * One shared instance for every loader; it supplies class names, modifiers and referenced
     * parameter, return and exception types read from Javassist objects.
     */
    static final JavassistReflection javassistReflection = new JavassistReflection();

    JavaAnalyzer javaAnalyzer;
    /**
     * Supplies CtClass objects both from class file paths and from class names (primitives,
     * arrays); created in init.
     */
    JavassistTools.JavassistPool javassistPool;

    /**
     * Maps class names to class path resources for on-demand loading; built by
     * createClassPathLoader during init.
     */
    ClassPathLoader classPathLoader;

    /**
     * Helpers built in init, each holding this loader so they can call back into it while the
     * model is being built.
     */
    ApplicationLoaderMethods applicationLoaderMethods;
    ApplicationLoaderAnnotations applicationLoaderAnnotations;
    ApplicationLoaderReferences applicationLoaderReferences;
    ApplicationLoaderClass applicationLoaderClass;
    /**
     * Taken from the analyzer in init; used to attach a matching SourceDef once a class is
     * analyzed.
     */
    ApplicationSourceLoader applicationSourceLoader;

    // ========================================================================
    // Init
    // ========================================================================

    JavaAnalyzer.Config config;
    /**
     * Only ever set to true here: by createClassPathLoader when a resource loader is configured,
     * and by each public analyze entry point.
     */
    boolean supportClasses;
    /**
     * Raised by incAge on each new or changed model object, so two readings of getAge that are
     * equal mean nothing was added or changed in between.
     */
    int age;

    /**
     * Only stores the analyzer; config, the helpers, the pool and the class path loader stay null
     * until init is called.
     */
    public ApplicationLoader(JavaAnalyzer javaAnalyzer) {
        this.javaAnalyzer = CheckTools.checkNonNull(javaAnalyzer);
    }

    /**
     * Reads the analyzer's config and source loader as they are at call time, so the analyzer must
     * have them set before this runs.
     */
    void init() {
        this.config = javaAnalyzer.config;
        this.applicationLoaderMethods = new ApplicationLoaderMethods(this);
        this.applicationLoaderAnnotations = new ApplicationLoaderAnnotations(this);
        this.applicationLoaderReferences = new ApplicationLoaderReferences(this);
        this.applicationLoaderClass = new ApplicationLoaderClass(this);
        this.applicationSourceLoader = javaAnalyzer.applicationSourceLoader;

        this.javassistPool = new JavassistTools.JavassistPool();
        this.classPathLoader = createClassPathLoader();
    }

    /**
     * Adds up to three resource loaders, in this order: the analyzer's explicit class path, the
     * JVM's system class path, then a class-loader-based loader; when none is enabled, the
     * returned loader has no resource loaders.
     */
    ClassPathLoader createClassPathLoader() {
        ClassPathLoader cpl = new ClassPathLoader();
        boolean add = false;

        IList<ResourceLoader> resourceLoaders = cpl.getResourceLoaders();
        if (javaAnalyzer.classPath != null) {
            resourceLoaders.add(new ResourceLoaderClassPath().setClassPath(new ClassPath(javaAnalyzer.classPath)));
            add = true;
        }
        if (javaAnalyzer.useApplicationClassPath) {
            String cp = ClassPathTools.getSystemClassPath();
            resourceLoaders.add(new ResourceLoaderClassPath().setClassPath(new ClassPath(cp)));
            add = true;
        }
        if (javaAnalyzer.useSystemClassLoader) {
            resourceLoaders.add(new ResourceLoaderClassLoader());
            add = true;
        }

        // supportClasses is switched on when any loader was added, and is never cleared here when
        // none was.
        if (add) {
            supportClasses = true;
        }
        return cpl;
    }

    boolean isSupportClasses() {
        return supportClasses;
    }

    JavaAnalyzer getJavaAnalyzer() {
        return javaAnalyzer;
    }

    ApplicationSourceLoader getApplicationSourceLoader() {
        return applicationSourceLoader;
    }

    /**
     * The application model is owned by the analyzer, so every loader working on that analyzer
     * sees the same ApplicationDef.
     */
    ApplicationDef getApplication() {
        return javaAnalyzer.app;
    }

    int getAge() {
        return age;
    }

    void incAge() {
        this.age++;
    }

    // ========================================================================
    // Classes
    // ========================================================================

    /**
     * Analyze class path resources and return not loaded resources.
     * Resources are not loaded if the class read from them does not correspond to the resource path.
     * 
     * @param cprs resources to analyze
     * @return resources which could not be loaded
     */
    public ClassPathResources analyzeClassPathResources(ClassPathResources cprs) {
        // The whole run executes with loadOnDemand off, so classes reached only by reference are
        // not read from the class path; doAnalyzeClass(String) then returns existing entries or
        // placeholders.
        supportClasses = true;

        return runWithoutLoading(() -> {
            Timer t = new Timer();
            IterateExecutor ie = new IterateExecutor();
            // Parses each resource into a CtClass with the executor's default threading; the
            // result list matches cprs index by index, which the loop below relies on.
            IList<CtClass> ccs = ie.executeFunctionGetValue(Iterate.of(cprs), resource -> loadClassFromFile(resource.getFullPath().getPath()));
            LOG.info("Parse {}", t.elapsedString());

            // One CtClass per resource in the same order, so index i pairs cprs.get(i) with
            // ccs.get(i).
            CheckTools.check(cprs.size() == ccs.size());

            ClassPathResources cprsNotLoaded = new ClassPathResources();

            // Skip CtClass not really corresponding to ClassPathResource (not in package, etc.)
            IList<Tuple<ClassPathResource, CtClass>> cfs = GapList.create();
            for (int i = 0; i < ccs.size(); i++) {
                CtClass cc = ccs.get(i);

                // Check if class really from source (not inner from source)
                String cn = javassistReflection.getClassName(cc);
                // Expected relative class file path built from the class name stored inside the
                // parsed file, not from the file's location.
                String cf = ClassTools.getClassFileFromClass(cn);

                ClassPathResource oldCpr = cprs.get(i);
                ClassPathResource cpr = oldCpr;

                // A resource without a class path directory gets a new relative path equal to cf,
                // so it always passes the comparison below.
                if (cpr.getClassPathDir().isEmpty()) {
                    // Create a new ClassPathResource which points to the class file
                    cpr = ClassPathResource.ofPaths(cpr.getFullPath(), FilePath.of(cf));
                }

                // On a mismatch the original resource, not a rewritten one, is reported back, and
                // its CtClass is not analyzed at all.
                if (cf.equals(cpr.getRelativePath().getPath())) {
                    cfs.add(Tuple.of(cpr, cc));
                } else {
                    cprsNotLoaded.add(oldCpr);
                }
            }
            t.restart();

            // Analyze classes sequentially
            ie = new IterateExecutor().setNumThreads(1);
            ie.executeConsumer(Iterate.of(cfs), e -> {
                CtClass cc = e.getItem1();
                ClassPathResource cpr = e.getItem0();
                // moduleDir is passed as null so analyzeClass derives it from the resource.
                analyzeClass(cpr, null, cc);
            });
            LOG.info("Analyze {}", t.elapsedString());

            return cprsNotLoaded;
        });
    }

    /**
     * Analyze class file.
     * 
     * @param classFile class file to analyze
     * @return loaded class
     */
    public ClassDef analyzeClassFile(String classFile) {
        LOG.debug("analyzeClassFile: {}", classFile);
        supportClasses = true;

        // The module directory is worked out only when modules are supported; otherwise it stays
        // null and the class goes to the default module "" with the main classifier.
        CtClass cc = loadClassFromFile(classFile);
        String moduleDir = null;
        if (config.supportModules) {
            moduleDir = JavassistTools.getClassesDirFromClass(cc, classFile);
            // Normalizes the derived directory to '/' separators so module keys built from
            // different sources compare equal.
            moduleDir = PathTools.getPlatformPath(moduleDir, '/');
        }
        // No resource is passed, so the resulting ClassDef gets no fileInfo.
        return analyzeClass(null, moduleDir, cc);
    }

    /**
     * Load the given class.
     * 
     * @param className class name to load
     * @return class def
     */
    public ClassDef analyzeClass(String className) {
        // Forces on-demand loading for this call only and restores the caller's value in finally,
        // even on an exception; mustCreate is false, so an unresolvable name gives null instead of
        // a placeholder.
        supportClasses = true;
        boolean loadOnDemand = config.loadOnDemand;
        try {
            config.loadOnDemand = true;
            return doAnalyzeClass(className, false);
        } finally {
            config.loadOnDemand = loadOnDemand;
        }
    }

    /**
     * Variant used for references inside the model: with mustCreate true it never returns null,
     * falling back to an existing entry or a new placeholder.
     */
    ClassDef doAnalyzeClass(String className) {
        return doAnalyzeClass(className, true);
    }

    /**
     * Resolves a class name to a ClassDef; a fully loaded entry is reused, and with loadOnDemand
     * on, the class is looked up and analyzed, otherwise an existing or placeholder entry is
     * returned.
     */
    ClassDef doAnalyzeClass(String className, boolean mustCreate) {
        ClassDef cd = getApplication().getClassDef(className);
        // A placeholder has loadingDone false, so it is retried here whenever on-demand loading is
        // active.
        if (cd != null && cd.loadingDone) {
            return cd;
        }

        if (config.loadOnDemand) {
            ClassPathResource cpr = null;
            CtClass cc = null;
            String moduleDir = null;
            // Primitives come straight from the pool with no resource and no module directory, so
            // they end up in the default module.
            if (ClassTools.isPrimitiveClass(className)) {
                cc = javassistPool.getClass(className);
            } else if (ClassTools.isArrayClass(className)) {
                // Array classes have only superclass and interfaces, so they can be directly loaded
                String baseName = ClassTools.getClassBaseName(className);
                // Recursing first makes sure the element class is known; its module directory is
                // then reused so the array class lands in the same module.
                ClassDef baseClass = doAnalyzeClass(baseName, mustCreate); // Ensure base class is loaded
                if (baseClass != null) {
                    cpr = baseClass.getClassPathResource();
                    if (cpr != null) {
                        moduleDir = cpr.getClassPathDir().getPath();
                        // cpr is cleared after taking the directory because analyzeClass accepts
                        // at most one of cpr and moduleDir; as a result the array class gets no
                        // fileInfo.
                        cpr = null;
                    }
                    cc = javassistPool.getClass(className);
                }
            } else {
                // Search class on class path
                cpr = getClassPathResource(className);
                if (cpr != null) {
                    cc = loadClassFromClassPathResource(cpr);
                }
            }
            if (cc != null) {
                return analyzeClass(cpr, moduleDir, cc);
            }

            // With mustCreate false an unresolved class yields null even when a placeholder for it
            // already exists.
            if (!mustCreate) {
                // Cannot resolve class from class path
                return null;
            }
        }
        // Reached when on-demand loading is off, or when it is on, the class was not found and
        // mustCreate is true; an existing entry is returned unchanged.
        if (cd != null) {
            return cd;
        }

        // Create (undefined) dummy class
        ModuleDef ud = getOrCreateModule(getApplication(), "");
        cd = getOrCreateClassInModule(ud, className);
        // With loadOnDemand on, the class was searched for and not found, so it is marked done and
        // not searched again; with it off, it stays open for a later on-demand attempt.
        cd.loadingDone = config.loadOnDemand; // Simplify by skipping loading if not on demand
        return cd;
    }

    CtClass loadClassFromClassPathResource(ClassPathResource cpr) {
        return loadClassFromFile(cpr.getFullPath().getLocation());
    }

    CtClass loadClassFromFile(String classFile) {
        return javassistPool.getClassFromFile(classFile);
    }

    ClassPathResource getClassPathResource(String className) {
        return classPathLoader.getClassFile(className);
    }

    // ------------------------------------------------------------------------

    ClassDef analyzeClass(ClassPathResource cpr, String moduleDir, CtClass cc) {
        // At most one of cpr and moduleDir may be non-null; both null is allowed, as for
        // primitives.
        CheckTools.CheckNull.checkForNotNull(CheckTools.MultiPredicate.Mode.ONE_OR_NONE).check(cpr, moduleDir);
        assert cc != null;
        // The module directory comes from the resource's class path directory, or when that is
        // empty, from the class file path together with the parsed class.
        if (moduleDir == null && cpr != null) {
            moduleDir = cpr.getClassPathDir().getPath();
            if (moduleDir.isEmpty()) {
                // Derive module directory from class file
                moduleDir = JavassistTools.getClassesDirFromClass(cc, cpr.getFullPath().getPath());
            }
        }

        // Builds or updates the ClassDef and its members before any follow-up loading below.
        ClassDef cd = doAnalyzeClass(moduleDir, cc);

        if (config.loadOnDemand) {
            // The superclass and interface calls are made only for their loading side effect;
            // results are discarded, and with loadOnDemand still on they can pull further classes
            // in.
            if (config.loadingMode == JavaAnalyzer.LoadingMode.JVM) {
                // Load superclass and interfaces
                cd.getSuperclass();
                cd.getInterfaces();
            } else if (config.loadingMode == JavaAnalyzer.LoadingMode.EAGER) {
                // Load all referenced classes
                try {
                    // While the referenced classes are analyzed the mode is LAZY, so only the
                    // direct references of this class are loaded, not theirs; finally puts EAGER
                    // back.
                    config.loadingMode = JavaAnalyzer.LoadingMode.LAZY; // Avoid infinite recursion
                    // referencedClasses is empty unless analyzeClassReferences is set, so EAGER
                    // mode requires that option.
                    for (ClassDef c : cd.referencedClasses) {
                        doAnalyzeClass(c.getName());
                    }
                } finally {
                    config.loadingMode = JavaAnalyzer.LoadingMode.EAGER;
                }
            }
        }

        // fileInfo is only set for classes that came from a resource.
        if (cpr != null) {
            cd.fileInfo = cpr.getFileInfo();
        }
        return cd;
    }

    /**
     * Puts the class into its module and analyzes it: a null moduleDir or modules being switched
     * off give the default module "" with the main classifier, otherwise the configured producer
     * picks the classifier from the directory.
     */
    ClassDef doAnalyzeClass(String moduleDir, CtClass cc) {
        LOG.debug("doAnalyzeClass(cpr,cc): {}", cc.getName());
        assert cc != null;

        String classifier = null;
        if (moduleDir == null || !config.supportModules) {
            moduleDir = "";
            classifier = ApplicationModuleDef.MODULE_CLASSIFIER_MAIN;
        }

        // Set classifier
        if (classifier == null) {
            classifier = config.moduleClassifierProducer.apply(moduleDir);
        }

        ModuleDef ud = getOrCreateModule(getApplication(), moduleDir);
        // The classifier is written again each time a class is added to this module.
        ud.classifier = classifier;
        // May move an existing placeholder out of the default module into this one; see
        // getOrCreateClassInModule.
        ClassDef cd = getOrCreateClassInModule(ud, cc.getName());
        doAnalyzeClass(cd, cc);

        // A source is attached only when the application already holds a SourceDef under the
        // class's relative source path.
        SourceDef sd = getSourceDef(cd);
        if (sd != null) {
            getApplicationSourceLoader().attachSource(sd);
        }

        return cd;
    }

    // ------------------------------------------------------------------------

    SourceDef getSourceDef(ClassDef cd) {
        // Null when the class has no relative source path; otherwise the application's source defs
        // are looked up by that path and may also yield null.
        FilePath path = cd.getSourceRelativePath();
        if (path == null) {
            return null;
        }
        return getApplication().getSourceDefs().getByKey1(path.getPath());
    }

    /**
     * Resolves the class again by name with mustCreate true, so the result is never null and may
     * be a placeholder.
     */
    ClassDef getClassDefined(ClassDef cd) {
        return doAnalyzeClass(cd.getName());
    }

    <T> T runWithoutLoading(Supplier<T> run) {
        // Saves and restores the previous value, so nested calls to this and to
        // analyzeClass(String) each put back what they found.
        boolean loadOnDemand = config.loadOnDemand;
        try {
            config.loadOnDemand = false;
            return run.get();
        } finally {
            config.loadOnDemand = loadOnDemand;
        }
    }

    // ------------------------------------------------------------------------

    ClassDef getSuperclass(ClassDef cd) {
        // Structural queries below are all handed to ApplicationLoaderClass.
        return applicationLoaderClass.getSuperclass(cd);
    }

    IList<ClassDef> getInterfaces(ClassDef cd) {
        return applicationLoaderClass.getInterfaces(cd);
    }

    IList<ClassDef> getNestedClasses(ClassDef cd) {
        return applicationLoaderClass.getNestedClasses(cd);
    }

    ClassDef getEnclosingClass(ClassDef cd) {
        return applicationLoaderClass.getEnclosingClass(cd);
    }

    MethodDef getEnclosingMethod(ClassDef cd) {
        return applicationLoaderClass.getEnclosingMethod(cd);
    }

    IList<ClassDef> getAllClasses(ClassDef cd) {
        return applicationLoaderClass.getAllClasses(cd);
    }

    IList<ClassDef> getAllInterfaces(ClassDef cd) {
        return applicationLoaderClass.getAllInterfaces(cd);
    }

    IList<ClassDef> getAllTypes(ClassDef cd) {
        return applicationLoaderClass.getAllTypes(cd);
    }

    // ========================================================================
    // Create definition objects
    // ========================================================================

    // -------------------------------------------------------------------
    // Create definitions for modules
    // -------------------------------------------------------------------

    /**
     * Get or create module.
     * 
     * @param ad the application definition
     * @param moduleDir module directory
     * @return module
     */
    public ModuleDef getOrCreateModule(ApplicationDef ad, String moduleDir) {
        // Modules are keyed by directory; a second call with the same directory returns the first
        // ModuleDef, and only creation raises age.
        ModuleDef ud = ad.modules.getByKey1(moduleDir);
        if (ud == null) {
            // The module name comes from the directory, so it is fixed when the module is first
            // created.
            String name = JavaModuleHelper.getModuleName(moduleDir);
            ud = new ModuleDef(ad, name, moduleDir);
            ad.modules.add(ud);
            incAge();
        }
        return ud;
    }

    /**
     * Get or create resource module.
     * 
     * @param ad the application definition
     * @param name module name
     * @param moduleDir module directory
     * @return module
     */
    public ResourceModuleDef getOrCreateResourceModule(ApplicationDef ad, String name, String moduleDir) {
        // Keyed by directory only; when a module already exists for the directory, the given name
        // is ignored.
        ResourceModuleDef ud = ad.resourceModules.getByKey1(moduleDir);
        if (ud == null) {
            ud = new ResourceModuleDef(ad, name, moduleDir);
            ad.resourceModules.add(ud);
            incAge();
        }
        return ud;
    }

    /**
     * Get or create source module.
     * 
     * @param ad the application definition
     * @param name module name
     * @param moduleDir module directory
     * @return module
     */
    public SourceModuleDef getOrCreateSourceModule(ApplicationDef ad, String name, String moduleDir) {
        // Same rule as for resource modules: the directory is the key and the name is used only on
        // creation.
        SourceModuleDef ud = ad.sourceModules.getByKey1(moduleDir);
        if (ud == null) {
            ud = new SourceModuleDef(ad, name, moduleDir);
            ad.sourceModules.add(ud);
            incAge();
        }
        return ud;
    }

    public ResourceDef getOrCreateResource(ResourceModuleDef od, String relPath) {
        ApplicationDef ad = od.getApplication();
        // Resources are looked up by relative path across the whole application, not per module.
        ResourceDef rd = ad.resources.getByKey1(relPath);
        if (rd != null) {
            // A hit from another module is discarded, so a second ResourceDef with the same
            // relative path is added for this module.
            if (!rd.getModule().equals(od)) {
                // Different module, we ignore it
                rd = null;
            }
        }
        if (rd == null) {
            rd = new ResourceDef(od, relPath);
            ad.resources.add(rd);
            incAge();
        }
        return rd;
    }

    public SourceDef getOrCreateSource(SourceModuleDef od, String relPath) {
        ApplicationDef ad = od.getApplication();
        // Unlike resources, an existing source with this relative path is returned even when it
        // belongs to another module.
        SourceDef sd = ad.sources.getByKey1(relPath);
        if (sd == null) {
            sd = new SourceDef(od, relPath);
            ad.sources.add(sd);
            incAge();
        }
        return sd;
    }

    ClassDef getOrCreateClassFromModule(IReflection.IReferencedClass<CtClass> rc, IHasPackage pm) {
        // The member's declaring module serves only as the way to reach the application.
        return getOrCreateClassFromModule(pm.getDeclaringModule(), rc.getClassName());
    }

    /**
     * Get or create class.
     * The (parent) package is created if necessary.
     * 
     * @param refUd reference module providing the application
     * @param className name of class (may be an array class)
     * @return class
     */
    public ClassDef getOrCreateClassFromModule(ModuleDef refUd, String className) {
        // New non-array classes always go to the default module ""; an array class goes to its
        // element class's module only when that element class is already known.
        assert className != null;

        ApplicationDef ad = refUd.getApplication();
        ClassDef cd = ad.classes.getByKey1(className);
        if (cd == null) {
            ModuleDef ud = null;
            if (ClassTools.isArrayClass(className)) {
                String cn = ClassTools.getClassBaseName(className);
                ClassDef c = ad.classes.getByKey1(cn);
                if (c != null) {
                    ud = c.getDeclaringModule();
                }
            }
            if (ud == null) {
                // The default module is fetched here, not created, so it has to exist already when
                // a new class is created this way.
                ud = ad.getModuleDef("");
            }
            cd = createClassDef(ud, className);
            incAge();
        }
        return cd;
    }

    /**
     * Places a class in a module: new classes are created there; an existing class in another
     * module is moved only out of the default module and only into a non-default one; otherwise a
     * problem is recorded and the class stays where it is.
     */
    public ClassDef getOrCreateClassInModule(ModuleDef ud, String className) {
        ApplicationDef ad = ud.getApplication();
        ClassDef cd = ad.classes.getByKey1(className);
        if (cd == null) {
            cd = createClassDef(ud, className);
            incAge();
        } else if (!ud.equals(cd.getDeclaringModule()) && !ud.isDefaultModule()) {
            if (cd.getDeclaringModule().isDefaultModule()) {
                // Typical case: a placeholder created from a reference in module "" is later
                // loaded from its own module directory.
                cd.parentModule = ud; // Move class into right module
                incAge();
            } else {
                reportClassAlreadyHasDeclaringModule(cd, cd.getDeclaringModule(), ud);
            }
        }
        return cd;
    }

    void reportClassAlreadyHasDeclaringModule(ClassDef cd, ModuleDef od, ModuleDef ignore) {
        javaAnalyzer.recordProblem(JavaAnalyzer.ClassAlreadyHasDeclaringModule, cd, od, ignore);
    }

    FieldDef getOrCreateFieldByDeclaration(ClassDef classDef, CtField field) {
        // The bytecode signature is turned into a Java signature before lookup; an existing field
        // is reused, but the CtField data is applied again and overwrites its values.
        String jsig = ReflectSignature.getJavaSignatureFromBytecodeSignature(field.getSignature());
        FieldDef fd = getOrCreateFieldDef(classDef, field.getName(), jsig);
        applyCtField(fd, field);
        return fd;
    }

    FieldDef getOrCreateFieldDef(ClassDef cd, String name, String javaSig) {
        // Fields are matched by name only; javaSig is used only when a new field is created.
        FieldDef fd = cd.getField(name);
        if (fd != null) {
            return fd;
        }

        incAge();
        return cd.getOrCreateFieldDef(name, javaSig);
    }

    MethodDef getOrCreateMethodByDeclaration(ClassDef classDef, CtBehavior method) {
        // Instance constructors are always named "<init>"; all other behaviors take their name
        // from JavassistTools.
        String methodName = JavassistTools.isInstanceConstructor(method) ? "<init>"
                : JavassistTools.getMethodName(method);

        String methodJsig = ReflectSignature.getJavaSignatureFromBytecodeSignature(method.getSignature());

        MethodDef md = getOrCreateMethodDef(classDef, methodName, methodJsig);
        applyCtBehavior(md, method);
        return md;
    }

    MethodDef getOrCreateMethodDef(ClassDef cd, String name, String javaSig) {
        // Methods are matched by name and Java signature, so each overload gets its own MethodDef.
        MethodDef md = cd.getMethod(name, javaSig);
        if (md != null) {
            return md;
        }

        incAge();
        return cd.getOrCreateMethodDef(name, javaSig);
    }

    // -------------------------------------------------------------------
    // Apply CtClass
    // -------------------------------------------------------------------

    void applyCtClass(ClassDef cd, CtClass cc) {
        assert cd != null;
        assert cc != null;
        // Applying a class again replaces every value set below, starting with the stored CtClass.
        cd.ctClass = cc;
        incAge();

        // classType, sourceFile
        cd.classType = JavassistTools.getClassType(cc);
        cd.nestedClassType = JavassistTools.getNestedClassType(cc);
        cd.sourceFile = JavassistTools.getSourceFileName(cc);
        // modifiers
        cd.modifiers = javassistReflection.getClassModifiers(cc);

        // genericSignature,genericType
        applyGenericType(cd, cc);
        // annotationsDef
        applyAnnotations(cd, cc);
    }

    Boolean isAssignable(ClassDef assignClass, ClassDef objClass) {
        return applicationLoaderClass.isAssignable(assignClass, objClass);
    }

    Boolean isInstance(ClassDef assignClass, ClassDef objClass) {
        return applicationLoaderClass.isInstance(assignClass, objClass);
    }

    public ClassDef getArrayComponentType(ClassDef cd) {
        return applicationLoaderClass.getArrayComponentType(cd);
    }

    // -------------------------------------------------------------------
    // Apply CtField
    // -------------------------------------------------------------------

    void applyCtField(FieldDef fd, CtField cf) {
        assert cf != null;
        fd.ctField = cf;
        incAge();

        // modifiers
        fd.modifiers = readModifiers(cf);
        // fieldType
        fd.fieldType = createFieldType(fd);
        // genericSignature,genericType
        applyGenericType(fd, cf);
        // annotationsDef
        applyAnnotations(fd, cf);
    }

    // -------------------------------------------------------------------
    // Apply methods of ModifierDef
    // -------------------------------------------------------------------

    void applyGenericType(ClassDef cd, CtClass cc) {
        // Null generic signatures are stored as "".
        cd.genericSignature = getGenericSignature(cc.getGenericSignature());
        // With generics handling off and a missing mode other than USE_DEFAULT, genericType is
        // left untouched, and getGenericType then applies the missing mode.
        if (config.handleGenerics) {
            cd.genericType = JavassistTools.getGenericClassType(cc);
        } else if (config.missingMode == JavaAnalyzer.MissingMode.USE_DEFAULT) {
            cd.genericType = JavassistTools.getGenericClassType(cc, false);
        }
    }

    void applyGenericType(FieldDef fd, CtField cf) {
        fd.genericSignature = getGenericSignature(cf.getGenericSignature());
        if (config.handleGenerics) {
            fd.genericType = JavassistTools.getGenericFieldType(cf);
        } else if (config.missingMode == JavaAnalyzer.MissingMode.USE_DEFAULT) {
            fd.genericType = JavassistTools.getGenericFieldType(cf, false);
        }
    }

    void applyGenericType(MethodDef md, CtBehavior cm) {
        md.genericSignature = getGenericSignature(cm.getGenericSignature());
        if (config.handleGenerics) {
            md.genericType = JavassistTools.getGenericMethodType(cm);
        } else if (config.missingMode == JavaAnalyzer.MissingMode.USE_DEFAULT) {
            md.genericType = JavassistTools.getGenericMethodType(cm, false);
        }
    }

    String getGenericSignature(String gsig) {
        // Keeps genericSignature non-null, so callers can test for "" instead of null.
        return gsig != null ? gsig : "";
    }

    /**
     * Returns the stored generic type; when none is present, RETURN_NULL gives null and
     * THROW_EXCEPTION throws, while USE_DEFAULT ends in an AssertionError because the apply
     * methods always assign genericType in that mode.
     */
    ReflectSignature.IGeneric getGenericType(ModifierDef md) {
        ReflectSignature.IGeneric gt = md.getGenericType();
        if (gt != null) {
            return gt;
        }
        switch (config.missingMode) {
        case RETURN_NULL:
            return null;
        case THROW_EXCEPTION:
            throw CheckTools.error();
        case USE_DEFAULT:
            throw new AssertionError();
        default:
            throw new AssertionError();
        }
    }

    // -------------------------------------------------------------------
    // Apply annotations
    // -------------------------------------------------------------------

    public AnnotationDef getDefaultAnnotation(ClassDef cd) {
        // Classes without a CtClass, such as placeholders, have no default annotation and give
        // null.
        if (cd.ctClass == null) {
            return null;
        }
        return applicationLoaderAnnotations.getDefaultAnnotation(cd);
    }

    /**
     * Return annotations def of declaring class, method, parameter, field.
     * 
     * @param md modifier definition
     * @return annotations def
     */
    AnnotationsDef getAnnotationsDef(IHasAnnotations md) {
        // Same missing-value rule as getGenericType: RETURN_NULL gives null, THROW_EXCEPTION
        // throws, and USE_DEFAULT is treated as unreachable because applyAnnotations assigns
        // annotationsDef in that mode.
        AnnotationsDef ans = md.doGetAnnotationsDef();
        if (ans != null) {
            return ans;
        }
        switch (config.missingMode) {
        case RETURN_NULL:
            return null;
        case THROW_EXCEPTION:
            throw CheckTools.error();
        case USE_DEFAULT:
            throw new AssertionError();
        default:
            throw new AssertionError();
        }
    }

    void applyAnnotations(ClassDef cd, CtClass cc) {
        // Takes either only the declared annotations or the helper's annotation set, and tells the
        // conversion which kind it was given.
        if (config.handleAnnotations) {
            ReflectAnnotations.IAnnotationSet ans = config.handleDeclaredAnnotations ? JavassistAnnotations.getDeclaredAnnotationSet(cc)
                    : applicationLoaderAnnotations.getAnnotationSet(cc);
            cd.annotationsDef = applicationLoaderAnnotations.convertAnnotationSet(ans, cd,
                    config.handleDeclaredAnnotations);
        } else if (config.missingMode == JavaAnalyzer.MissingMode.USE_DEFAULT) {
            cd.annotationsDef = new AnnotationsDef(cd);
        }
    }

    void applyAnnotations(FieldDef fd, CtField cf) {
        if (config.handleAnnotations) {
            ReflectAnnotations.IAnnotationSet ans = config.handleDeclaredAnnotations ? JavassistAnnotations.getDeclaredAnnotationSet(cf)
                    : applicationLoaderAnnotations.getAnnotationSet(cf);
            fd.annotationsDef = applicationLoaderAnnotations.convertAnnotationSet(ans, fd,
                    config.handleDeclaredAnnotations);
        } else if (config.missingMode == JavaAnalyzer.MissingMode.USE_DEFAULT) {
            fd.annotationsDef = new AnnotationsDef(fd);
        }
    }

    /**
     * Needs md.parameters to be filled already, which applyCtBehavior does before calling this.
     */
    void applyAnnotations(MethodDef md, CtBehavior cm) {
        if (config.handleAnnotations) {
            ReflectAnnotations.IAnnotationSet ans = config.handleDeclaredAnnotations ? JavassistAnnotations.getDeclaredAnnotationSet(cm)
                    : applicationLoaderAnnotations.getAnnotationSet(cm);
            md.annotationsDef = applicationLoaderAnnotations.convertAnnotationSet(ans, md,
                    config.handleDeclaredAnnotations);

            // Handle parameter annotations
            IList<JavassistAnnotations.AnnotationSetCt> anss = config.handleDeclaredAnnotations
                    ? JavassistAnnotations.getDeclaredParameterAnnotationSet(cm)
                    : applicationLoaderAnnotations.getParameterAnnotationSet(cm);
            // Left clip annotations if more parameters than annotations
            int offset = md.parameters.size() - anss.size();
            // Example: 3 parameters and 2 annotation entries give offset 1, so entries 0 and 1 go
            // to parameters 1 and 2, and parameter 0 is not assigned here.
            for (int i = 0; i < anss.size(); i++) {
                ParameterDef pd = md.parameters.get(offset + i);
                pd.annotationsDef = applicationLoaderAnnotations.convertAnnotationSet(anss.get(i), pd,
                        config.handleDeclaredAnnotations);
            }
        } else if (config.missingMode == JavaAnalyzer.MissingMode.USE_DEFAULT) {
            md.annotationsDef = new AnnotationsDef(md);
        }
    }

    // -------------------------------------------------------------------
    // Apply CtField
    // -------------------------------------------------------------------

    ClassDef createFieldType(FieldDef fd) {
        // The field's Java signature is used directly as the class name of the field type.
        String className = fd.getJavaSignature();
        return getOrCreateClassFromModule(fd.getDeclaringModule(), className);
    }

    int readModifiers(CtField cf) {
        // Modifiers are read through the shared JavassistReflection.
        return javassistReflection.getFieldModifiers(cf);
    }

    // -------------------------------------------------------------------
    // Apply CtMethod/CtConstructor
    // -------------------------------------------------------------------

    void applyCtBehavior(MethodDef md, CtBehavior cm) {
        // Order matters: parameters must be set before applyAnnotations, which indexes into them
        // for parameter annotations.
        assert cm != null;
        md.ctMethod = cm;
        incAge();

        // modifiers
        md.modifiers = readModifiers(cm);
        // parameters
        md.parameters = createParamDefs(md, cm);
        // returnType
        md.returnType = createReturnType(md, cm);

        // exceptionTypes
        md.exceptionTypes = createExceptionTypes(md, cm);

        // Generics
        applyGenericType(md, cm);

        // Annotations
        applyAnnotations(md, cm);

        // Checks that only constructors and class initializers come from a CtConstructor.
        assert (md.isConstructor() || md.isClassConstructor()) == cm instanceof CtConstructor;
    }

    int readModifiers(CtBehavior cm) {
        return javassistReflection.getMethodModifiers(cm);
    }

    IList<ParameterDef> createParamDefs(MethodDef md, CtBehavior cm) {
        // Types come from the reflection helper and names from JavassistTools; both are read by
        // the same index i, so the names list must be at least as long as the type list.
        JavassistReflection.ReferencedCtClasses rcs = javassistReflection.getMethodParameterTypes(cm, false);
        IList<ParameterDef> ps = GapList.create();
        IList<String> names = JavassistTools.getParameterNames(cm);

        for (int i = 0; i < rcs.getClasses().size(); i++) {
            IReflection.IReferencedClass<CtClass> rc = rcs.getClasses().get(i);
            // Each parameter type is resolved through the method's declaring module, creating a
            // placeholder class when the type is unknown.
            ClassDef cd = getOrCreateClassFromModule(rc, md);
            String name = names.get(i);

            ParameterDef pd = new ParameterDef(md, i, name, cd);
            ps.add(pd);
        }
        return ps;
    }

    ClassDef createReturnType(MethodDef md, CtBehavior cm) {
        // The return type is resolved the same way as parameter types.
        JavassistReflection.ReferencedCtClass rc = javassistReflection.getMethodReturnType(cm, false);
        return getOrCreateClassFromModule(rc, md);
    }

    IList<ClassDef> createExceptionTypes(MethodDef md, CtBehavior cm) {
        // One ClassDef per declared exception type, in declaration order.
        JavassistReflection.ReferencedCtClasses rcs = javassistReflection.getMethodExceptionTypes(cm, false);
        IList<ClassDef> cds = GapList.create();

        for (int i = 0; i < rcs.getClasses().size(); i++) {
            IReflection.IReferencedClass<CtClass> rc = rcs.getClasses().get(i);
            ClassDef cd = getOrCreateClassFromModule(rc, md);
            cds.add(cd);
        }
        return cds;
    }

    // -------------------------------------------------------------------
    // Create classes
    // -------------------------------------------------------------------

    /**
     * Create class together with missing parent packages and enclosing classes.
     * 
     * @param ud module for package
     * @param className class to declare
     * @return resulting class
     */
    ClassDef createClassDef(ModuleDef ud, String className) {
        ApplicationDef ad = ud.getApplication();

        String pkgName = className;
        PackageDef thisPd = null;
        PackageDef prevPd = null;
        boolean loop = true;
        while (loop) {
            pkgName = ClassTools.getParentNameByDot(pkgName);
            // A name with no dot parent and no package found yet means the class is in no package,
            // so the empty package name is used once.
            if (pkgName == null) {
                if (thisPd != null) {
                    break;
                }
                pkgName = "";
            }

            PackageDef pd = ad.getPackageDef(pkgName);
            if (pd != null) {
                // An existing package ends the walk, after it has still been linked as parent of
                // the package created just before.
                loop = false;
            } else {
                pd = doCreatePackageDef(ad, pkgName);
            }

            // Update parent
            if (prevPd != null) {
                assert pd != prevPd;
                prevPd.parentPackage = pd;
            } else {
                thisPd = pd;
                // Only the class's own package is tied to the module, whether it was just created
                // or already existed.
                pd.addParentModule(ud);
            }
            prevPd = pd;
        }

        String clsName = className;
        ClassDef thisCd = null;
        ClassDef prevCd = null;
        loop = true;
        while (loop) {
            // Try to retrieve class if its parent has already been declared
            ClassDef cd = null;
            // The first round skips the lookup because the caller already found no entry for this
            // name.
            if (thisCd != null) {
                cd = ad.getClassDef(clsName);
            }
            if (cd != null) {
                loop = false;
            } else {
                // Create class
                assert thisPd != null;
                // Missing enclosing classes are created in the same module and package as the
                // requested class.
                cd = doCreateClassDef(ud, thisPd, clsName);
            }

            // Update parent
            if (prevCd != null) {
                assert cd != prevCd;
                // Each newly created class points to its enclosing class through parentClass.
                prevCd.parentClass = cd;
            } else {
                thisCd = cd;
            }
            prevCd = cd;

            clsName = ClassTools.getParentNameByDollar(clsName);
            if (clsName == null) {
                break;
            }
        }

        // The innermost class, the one that was asked for, is returned.
        return thisCd;
    }

    PackageDef doCreatePackageDef(ApplicationDef ad, String pkgName) {
        // Packages are always owned by the default module, which is created here if needed; other
        // modules are linked through addParentModule in createClassDef.
        ModuleDef ud = getOrCreateModule(ad, "");
        PackageDef pd = new PackageDef(ud, pkgName);
        // No age increment here; the callers of createClassDef raise it once per call.
        ad.packages.add(pd);
        return pd;
    }

    ClassDef doCreateClassDef(ModuleDef ud, PackageDef pd, String className) {
        LOG.debug("ApplicationLoader.doCreateClassDef: {}", className);

        // Each module's descriptor would share the name "module-info", so it is renamed with the
        // module name, for example "<core>module-info" for a module named core.
        if (className.equals("module-info")) {
            // Make module-info class name unique per module
            className = getModuleInfoClassName(ud);
        }

        ClassDef cd = new ClassDef(ud, pd, className);
        cd.classType = ClassTools.getClassType(className);
        ud.getApplication().classes.add(cd);
        return cd;
    }

    String getModuleInfoClassName(ModuleDef ud) {
        return "<" + ud.getName() + ">" + "module-info";
    }

    // ========================================================================
    // Analyze classes
    // ========================================================================

    /**
     * Analyze a class.
     */
    void doAnalyzeClass(ClassDef cd, CtClass cc) {
        LOG.debug("doAnalyzeClass(cd,cc): {}", cd);
        assert cd != null;
        assert cc != null;

        if (config.analyzeClassReferences) {
            // A fresh set replaces any references from an earlier analysis of the same class.
            cd.referencedClasses = new HashSet<>();
        }

        // Loading is done (except class and field references, see ApplicationLoaderReferences)
        cd.loadingDone = true;

        // Analyze class
        applyCtClass(cd, cc);

        // Analyze fields
        if (config.analyzeFields) {
            // Only fields declared by this class; inherited ones are not visited.
            CtField fields[] = cc.getDeclaredFields();
            for (CtField field : fields) {
                analyzeField(cd, field);
            }
        }

        // Analyze methods
        if (config.analyzeMethods) {
            // Declared behaviors include constructors, which getOrCreateMethodByDeclaration names
            // "<init>".
            CtBehavior behaviors[] = cc.getDeclaredBehaviors();
            for (CtBehavior behavior : behaviors) {
                analyzeMethod(cd, behavior);
            }
        }

        // Analyze references
        if (config.analyzeClassReferences) {
            analyzeClassReferences(cd);
        }
    }

    FieldDef analyzeField(ClassDef classDef, CtField field) {
        LOG.debug("analyzeField: {}", field.getName());
        return getOrCreateFieldByDeclaration(classDef, field);
    }

    MethodDef analyzeMethod(ClassDef classDef, CtBehavior behavior) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("analyzeMethod: {} {}", behavior.getName(), JavassistTools.getGenericMethodType(behavior));
        }
        MethodDef methodDef = getOrCreateMethodByDeclaration(classDef, behavior);

        // Analyze method access including field access
        if (config.analyzeMethodAccess || config.analyzeFieldAccess) {
            applicationLoaderMethods.analyzeMethod(methodDef);
        }
        return methodDef;
    }

    // ------------------------------------------------------------------------
    // References
    // ------------------------------------------------------------------------

    void analyzeClassReferences(ClassDef cd) {
        // Each reference goes through addReferencedClassDef, so the self-reference rule applies to
        // it.
        Set<ClassDef> cds = applicationLoaderReferences.getClassReferences(cd);
        for (ClassDef c : cds) {
            addReferencedClassDef(cd, c);
        }
    }

    public Set<ClassDef> getClassReferences(ModifierDef dd, EnumSet<ClassReferencesMode> crms) {
        return applicationLoaderReferences.getClassReferences(dd, crms);
    }

    /**
     * Resolves the class through the referring class's module and records it as a reference of
     * that class.
     */
    ClassDef getOrCreateClassFromClass(ClassDef refCd, String className) {
        ModuleDef refUd = refCd.getDeclaringModule();
        ClassDef cd = getOrCreateClassFromModule(refUd, className);
        addReferencedClassDef(refCd, cd);
        return cd;
    }

    void addReferencedClassDef(ClassDef classDef, ClassDef refClass) {
        // Returns before touching referencedClasses when reference analysis is off, since the set
        // is only created in that mode.
        if (!config.analyzeClassReferences) {
            return;
        }
        if (config.removeSelfReference) {
            if (refClass.equals(classDef)) {
                return;
            }
        }
        // Set semantics ignore duplicates, so the trace message is logged only for the first
        // addition.
        boolean added = classDef.referencedClasses.add(refClass);
        if (added) {
            LOG.trace("Added new referenced class: {}", refClass);
        }
    }
}
