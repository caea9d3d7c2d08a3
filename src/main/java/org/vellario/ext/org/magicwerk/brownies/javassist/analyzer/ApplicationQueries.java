/*
 * Answers queries over an analyzed application model by walking its hierarchy of applications,
 * modules, packages, classes, methods, parameters, fields, annotation holders and annotations. A
 * caller sets one input collection at any level and, optionally, filters for some levels, then
 * calls the getter for the level it wants. The getter maps the input up to owners or down to
 * members, then applies that level's filter last. Each input setter clears the other inputs, while
 * filters stay until replaced. Lower levels such as methods, fields, annotations and sources often
 * go through the higher-level getters, so a class filter can also narrow them.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;

import java.util.Collection;
import java.util.HashSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.ICollectionTools;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.javassist.sources.JavaParserTools;

/**
 * Setters return this so calls chain, e.g. new
 * ApplicationQueries().setClasses(cds).setMethodFilter(f).getMethods().
 */
public class ApplicationQueries {

    /**
     * Query inputs. The setters leave at most one of these non-null, and each getter checks them
     * in a fixed order, applications first and annotations last, to choose how to derive its
     * result.
     */
    Collection<ApplicationDef> applications;
    Collection<ModuleDef> modules;
    Collection<PackageDef> packages;
    Collection<ClassDef> classes;
    Collection<MethodDef> methods;
    Collection<ParameterDef> parameters;
    Collection<FieldDef> fields;
    Collection<AnnotationsDef> annotationss;
    Collection<AnnotationDef> annotations;

    /**
     * Optional filters. Null means every element of that level is selected. They run after
     * derivation, and reset does not clear them.
     */
    Predicate<ApplicationDef> appFilter;
    Predicate<ModuleDef> moduleFilter;
    Predicate<PackageDef> packageFilter;
    Predicate<ClassDef> classFilter;
    Predicate<MethodDef> methodFilter;
    Predicate<ParameterDef> parameterFilter;
    Predicate<AnnotationsDef> annotationsFilter;
    Predicate<AnnotationDef> annotationFilter;
    Predicate<FieldDef> fieldFilter;
    Predicate<SourceDef> sourceFilter;

    /**
     * Clears every input so the setter that called it leaves exactly one source for the getters.
     * Filters are left as they are.
     */
    void reset() {
        this.applications = null;
        this.modules = null;
        this.packages = null;
        this.classes = null;
        this.methods = null;
        this.parameters = null;
        this.fields = null;
        this.annotationss = null;
        this.annotations = null;
    }

    public ApplicationQueries setApplication(ApplicationDef app) {
        // Validation runs before reset, so a null argument fails while the previous input is still
        // in place.
        checkValid(app);
        reset();
        this.applications = GapList.immutable(app);
        return this;
    }

    public ApplicationQueries setApplications(Collection<ApplicationDef> apps) {
        checkValid(apps);
        reset();
        this.applications = apps;
        return this;
    }

    <T> void checkValid(Collection<T> obj) {
        // Rejects a null collection, then each element through the single-object overload, so an
        // input such as [cd1, null] fails before reset runs.
        CheckTools.checkNonNull(obj, "source may not be null");
        obj.forEach(this::checkValid);
    }

    <T> void checkValid(T obj) {
        CheckTools.checkNonNull(obj, "source may not be null");
    }

    /**
     * Same pattern as the other input setters: validate, clear, then store the caller's collection
     * reference itself, so later changes to that collection are seen by the getters.
     */
    public ApplicationQueries setModules(Collection<ModuleDef> modules) {
        checkValid(modules);
        reset();
        this.modules = modules;
        return this;
    }

    public ApplicationQueries setPackages(Collection<PackageDef> packages) {
        checkValid(packages);
        reset();
        this.packages = packages;
        return this;
    }

    public ApplicationQueries setClasses(Collection<ClassDef> classes) {
        checkValid(classes);
        reset();
        this.classes = classes;
        return this;
    }

    public ApplicationQueries setMethods(Collection<MethodDef> methods) {
        checkValid(methods);
        reset();
        this.methods = methods;
        return this;
    }

    public ApplicationQueries setParameters(Collection<ParameterDef> parameters) {
        checkValid(parameters);
        reset();
        this.parameters = parameters;
        return this;
    }

    public ApplicationQueries setFields(Collection<FieldDef> fields) {
        checkValid(fields);
        reset();
        this.fields = fields;
        return this;
    }

    public ApplicationQueries setAnnotationss(Collection<AnnotationsDef> annotationss) {
        checkValid(annotationss);
        reset();
        this.annotationss = annotationss;
        return this;
    }

    public ApplicationQueries setAnnotations(Collection<AnnotationDef> annotations) {
        checkValid(annotations);
        reset();
        this.annotations = annotations;
        return this;
    }

    /**
     * Filters are only stored here. They take effect on the next getter call and leave the inputs
     * untouched.
     */
    public ApplicationQueries setAppFilter(Predicate<ApplicationDef> appFilter) {
        this.appFilter = appFilter;
        return this;
    }

    public ApplicationQueries setPackageFilter(Predicate<PackageDef> packageFilter) {
        this.packageFilter = packageFilter;
        return this;
    }

    public ApplicationQueries setClassFilter(Predicate<ClassDef> classFilter) {
        this.classFilter = classFilter;
        return this;
    }

    public ApplicationQueries setMethodFilter(Predicate<MethodDef> methodFilter) {
        this.methodFilter = methodFilter;
        return this;
    }

    public ApplicationQueries setParameterFilter(Predicate<ParameterDef> parameterFilter) {
        this.parameterFilter = parameterFilter;
        return this;
    }

    public ApplicationQueries setFieldFilter(Predicate<FieldDef> fieldFilter) {
        this.fieldFilter = fieldFilter;
        return this;
    }

    public ApplicationQueries setAnnotationFilter(Predicate<AnnotationDef> annotationFilter) {
        this.annotationFilter = annotationFilter;
        return this;
    }

    public ApplicationQueries setAnnotationsFilter(Predicate<AnnotationsDef> annotationsFilter) {
        this.annotationsFilter = annotationsFilter;
        return this;
    }

    public ApplicationQueries setSourceFilter(Predicate<SourceDef> sourceFilter) {
        this.sourceFilter = sourceFilter;
        return this;
    }

    /**
     * Declared to return an exception but throws instead, so callers can write throw
     * errorNoInput() and the compiler treats that branch as ending there.
     */
    RuntimeException errorNoInput() {
        throw CheckTools.error("No input defined");
    }

    /**
     * Derives the applications exactly as getApplications does, app filter included, then passes
     * them to ICollectionTools.getSingle.
     */
    public ApplicationDef getApplication() {
        Collection<ApplicationDef> apps = getApplications();
        return ICollectionTools.getSingle(apps);
    }

    /**
     * Any non-application input maps up to its owning application and is collected into a set, so
     * ten classes of one application yield one entry. An application input is returned as given,
     * duplicates included. With no input the call fails.
     */
    public Collection<ApplicationDef> getApplications() {
        Collection<ApplicationDef> ads;
        if (applications != null) {
            ads = applications;
        } else if (modules != null) {
            // Like the other inputs, the modules are mapped unfiltered.
            ads = modules.stream().map(ApplicationModuleDef::getApplication).collect(Collectors.toSet());
        } else if (packages != null) {
            ads = packages.stream().map(IHasModule::getApplication).collect(Collectors.toSet());
        } else if (classes != null) {
            ads = classes.stream().map(IHasModule::getApplication).collect(Collectors.toSet());
        } else if (methods != null) {
            ads = methods.stream().map(IHasModule::getApplication).collect(Collectors.toSet());
        } else if (parameters != null) {
            ads = parameters.stream().map(ParameterDef::getApplication).collect(Collectors.toSet());
        } else if (fields != null) {
            ads = fields.stream().map(IHasModule::getApplication).collect(Collectors.toSet());
        } else if (annotationss != null) {
            ads = annotationss.stream().map(AnnotationBaseDef::getApplication).collect(Collectors.toSet());
        } else if (annotations != null) {
            ads = annotations.stream().map(AnnotationBaseDef::getApplication).collect(Collectors.toSet());
        } else {
            throw errorNoInput();
        }
        // With a filter the result is a new GapList of the matching elements. Without one, the
        // derived set or the input collection itself is returned.
        return appFilter != null ? ICollectionTools.filter(ads, appFilter, GapList::new) : ads;
    }

    public boolean isApplicationSelected(ApplicationDef ad) {
        // Like every isXSelected method, tests one element against the level's filter and selects
        // everything when none is set.
        return appFilter != null ? appFilter.test(ad) : true;
    }

    public Collection<ModuleDef> getModules() {
        Collection<ModuleDef> ods;
        if (applications != null) {
            ods = applications.stream().flatMap(ad -> ad.getModuleDefs().stream()).collect(Collectors.toSet());
        } else if (modules != null) {
            ods = modules;
        } else if (packages != null) {
            ods = packages.stream().map(PackageDef::getDeclaringModule).collect(Collectors.toSet());
        } else if (classes != null) {
            ods = classes.stream().map(ClassDef::getDeclaringModule).collect(Collectors.toSet());
        } else if (methods != null) {
            ods = methods.stream().map(IHasClass::getDeclaringModule).collect(Collectors.toSet());
        } else if (parameters != null) {
            ods = parameters.stream().map(IHasClass::getDeclaringModule).collect(Collectors.toSet());
        } else if (fields != null) {
            ods = fields.stream().map(IHasClass::getDeclaringModule).collect(Collectors.toSet());
        } else if (annotationss != null) {
            ods = annotationss.stream().map(AnnotationBaseDef::getDeclaringModule).collect(Collectors.toSet());
        } else if (annotations != null) {
            ods = annotations.stream().map(AnnotationBaseDef::getDeclaringModule).collect(Collectors.toSet());
        } else {
            throw errorNoInput();
        }
        return moduleFilter != null ? ICollectionTools.filter(ods, moduleFilter, GapList::new) : ods;
    }

    public boolean isModuleSelected(ModuleDef od) {
        return moduleFilter != null ? moduleFilter.test(od) : true;
    }

    public Collection<PackageDef> getPackages() {
        Collection<PackageDef> pds;
        if (applications != null) {
            pds = applications.stream().flatMap(ad -> ad.getPackageDefs().stream()).collect(Collectors.toSet());
        } else if (modules != null) {
            // Each module asks its own application for the packages declared in it, and the
            // results are merged into one set.
            pds = modules.stream().flatMap(od -> od.getApplication().getPackagesDeclaredInModule(od).stream()).collect(Collectors.toSet());
        } else if (packages != null) {
            pds = packages;
        } else if (classes != null) {
            pds = classes.stream().map(ClassDef::getDeclaringPackage).collect(Collectors.toSet());
        } else if (methods != null) {
            pds = methods.stream().map(IHasClass::getDeclaringPackage).collect(Collectors.toSet());
        } else if (parameters != null) {
            pds = parameters.stream().map(IHasClass::getDeclaringPackage).collect(Collectors.toSet());
        } else if (fields != null) {
            pds = fields.stream().map(IHasClass::getDeclaringPackage).collect(Collectors.toSet());
        } else if (annotationss != null) {
            pds = annotationss.stream().map(AnnotationBaseDef::getDeclaringPackage).collect(Collectors.toSet());
        } else if (annotations != null) {
            pds = annotations.stream().map(AnnotationBaseDef::getDeclaringPackage).collect(Collectors.toSet());
        } else {
            throw errorNoInput();
        }
        return packageFilter != null ? ICollectionTools.filter(pds, packageFilter, GapList::new) : pds;
    }

    public boolean isPackageSelected(PackageDef pd) {
        return packageFilter != null ? packageFilter.test(pd) : true;
    }

    public Collection<ClassDef> getClasses() {
        Collection<ClassDef> cds;
        if (applications != null) {
            cds = applications.stream().flatMap(ad -> ad.getClassDefs().stream()).collect(Collectors.toSet());
        } else if (modules != null) {
            cds = modules.stream().flatMap(od -> od.getApplication().getClassesDeclaredInModule(od).stream()).collect(Collectors.toSet());
        } else if (packages != null) {
            // Same approach for packages: each package's application lists the classes declared in
            // that package.
            cds = packages.stream().flatMap(pd -> pd.getApplication().getClassesDeclaredInPackage(pd).stream()).collect(Collectors.toSet());
        } else if (classes != null) {
            cds = classes;
        } else if (methods != null) {
            cds = methods.stream().map(ModifierDef::getDeclaringClass).collect(Collectors.toSet());
        } else if (parameters != null) {
            cds = parameters.stream().map(IHasMethod::getDeclaringClass).collect(Collectors.toSet());
        } else if (fields != null) {
            cds = fields.stream().map(ModifierDef::getDeclaringClass).collect(Collectors.toSet());
        } else if (annotationss != null) {
            // Null declaring classes are dropped, so annotation holders whose owner has no class
            // add nothing to the result.
            cds = ICollectionTools.mapFilter(annotationss, a -> a.getDeclaringClass(), p -> p != null, HashSet::new);
        } else if (annotations != null) {
            cds = ICollectionTools.mapFilter(annotations, a -> a.getDeclaringClass(), p -> p != null, HashSet::new);
        } else {
            throw errorNoInput();
        }
        return classFilter != null ? ICollectionTools.filter(cds, classFilter, GapList::new) : cds;
    }

    public boolean isClassSelected(ClassDef cd) {
        return classFilter != null ? classFilter.test(cd) : true;
    }

    /**
     * Only inputs at method level or below are mapped directly. Any higher input, or none, falls
     * through to getClasses, which applies the class filter first and throws when no input is set.
     */
    public Collection<MethodDef> getMethods() {
        Collection<MethodDef> mds;
        if (methods != null) {
            mds = methods;
        } else if (fields != null) {
            // A field input selects no methods, so the result is an empty list rather than the
            // methods of the fields' classes.
            mds = GapList.create();
        } else if (parameters != null) {
            mds = parameters.stream().map(ParameterDef::getDeclaringMethod).collect(Collectors.toSet());
        } else if (annotationss != null) {
            mds = ICollectionTools.mapFilter(annotationss, a -> a.getDeclaringMethod(), p -> p != null, HashSet::new);
        } else if (annotations != null) {
            mds = ICollectionTools.mapFilter(annotations, a -> a.getDeclaringMethod(), p -> p != null, HashSet::new);
        } else {
            mds = getClasses().stream().flatMap(cd -> cd.getMethodDefs().stream()).collect(Collectors.toSet());
        }
        return methodFilter != null ? ICollectionTools.filter(mds, methodFilter, GapList::new) : mds;
    }

    public boolean isMethodSelected(MethodDef md) {
        return methodFilter != null ? methodFilter.test(md) : true;
    }

    /**
     * For a method input or anything above it, parameters are flattened from getMethods, so
     * rejected methods lose their parameters. A field input ends empty through the empty branch of
     * getMethods.
     */
    public Collection<ParameterDef> getParameters() {
        Collection<ParameterDef> pds;
        if (parameters != null) {
            pds = parameters;
        } else if (annotationss != null) {
            pds = ICollectionTools.mapFilter(annotationss, a -> a.getDeclaringParameter(), p -> p != null, HashSet::new);
        } else if (annotations != null) {
            pds = ICollectionTools.mapFilter(annotations, a -> a.getDeclaringParameter(), p -> p != null, HashSet::new);
        } else {
            // The fallback covers field, method and higher inputs, each traced through getMethods
            // as described there.
            pds = getMethods().stream().flatMap(md -> md.getParameters().stream()).collect(Collectors.toSet());
        }
        return parameterFilter != null ? ICollectionTools.filter(pds, parameterFilter, GapList::new) : pds;
    }

    public boolean isParameterSelected(ParameterDef pd) {
        return parameterFilter != null ? parameterFilter.test(pd) : true;
    }

    public Collection<FieldDef> getFields() {
        Collection<FieldDef> fds;
        // Mirrors getMethods: a method input selects no fields, and class-level or higher inputs
        // flatten the fields of the classes from getClasses.
        if (fields != null) {
            fds = fields;
        } else if (methods != null) {
            fds = GapList.create();
        } else if (annotationss != null) {
            fds = ICollectionTools.mapFilter(annotationss, a -> a.getDeclaringField(), p -> p != null, HashSet::new);
        } else if (annotations != null) {
            fds = ICollectionTools.mapFilter(annotations, a -> a.getDeclaringField(), p -> p != null, HashSet::new);
        } else {
            fds = getClasses().stream().flatMap(cd -> cd.getFieldDefs().stream()).collect(Collectors.toSet());
        }
        return fieldFilter != null ? ICollectionTools.filter(fds, fieldFilter, GapList::new) : fds;
    }

    public boolean isFieldSelected(FieldDef fd) {
        return fieldFilter != null ? fieldFilter.test(fd) : true;
    }

    /**
     * Built from every level that can own annotations rather than from the annotation inputs. With
     * an annotations input, the result therefore holds all holders of the elements those inputs
     * belong to. Each getter applies its own filter, so a rejected class also drops its own
     * holder. The order is packages, classes, methods, parameters, fields, with no deduplication.
     */
    public Collection<AnnotationsDef> getAnnotationss() {
        Collection<AnnotationsDef> anss = GapList.create();

        getPackages().forEach(c -> addAnnotationss(anss, c.getAnnotationsDef()));
        getClasses().forEach(c -> addAnnotationss(anss, c.getAnnotationsDef()));
        getMethods().forEach(c -> addAnnotationss(anss, c.getAnnotationsDef()));
        getParameters().forEach(c -> addAnnotationss(anss, c.getAnnotationsDef()));
        getFields().forEach(c -> addAnnotationss(anss, c.getAnnotationsDef()));

        return annotationsFilter != null ? ICollectionTools.filter(anss, annotationsFilter, GapList::new) : anss;
    }

    /**
     * Skips elements that carry no annotations holder, so the list never contains null.
     */
    void addAnnotationss(Collection<AnnotationsDef> anss, AnnotationsDef ans) {
        if (ans != null) {
            anss.add(ans);
        }
    }

    public boolean isAnnotationsSelected(AnnotationsDef ans) {
        return annotationsFilter != null ? annotationsFilter.test(ans) : true;
    }

    public Collection<AnnotationDef> getAnnotations() {
        // Flattens the typed annotations of every selected holder into a set. The holders filter
        // therefore runs before the annotation filter.
        Collection<AnnotationDef> ans = getAnnotationss().stream().flatMap(a -> a.getAnnotationsTyped().stream()).collect(Collectors.toSet());
        return annotationFilter != null ? ICollectionTools.filter(ans, annotationFilter, GapList::new) : ans;
    }

    public boolean isAnnotationSelected(AnnotationDef an) {
        return annotationFilter != null ? annotationFilter.test(an) : true;
    }

    public Collection<SourceDef> getSources() {
        // Sources come from the selected classes, with null source defs dropped.
        Collection<SourceDef> sds = getClasses().stream().map(cd -> cd.getSourceDef()).filter(sd -> sd != null).collect(Collectors.toSet());
        // Only for an application input, and only when the classes yield no source, the
        // applications' own source defs are used. For example, a class filter that rejects every
        // class gives an empty set here, so all sources of the applications are returned instead.
        if (sds.isEmpty() && this.applications != null) {
            sds = applications.stream().flatMap(ad -> ad.getSourceDefs().stream()).collect(Collectors.toSet());
        }
        return sourceFilter != null ? ICollectionTools.filter(sds, sourceFilter, GapList::new) : sds;
    }

    public boolean isSourceSelected(SourceDef sd) {
        return sourceFilter != null ? sourceFilter.test(sd) : true;
    }

    /**
     * Maps each selected source to its JavaParser compilation unit and drops sources without one.
     */
    public Collection<CompilationUnit> getCompilationUnits() {
        return ICollectionTools.mapFilter(getSources(), SourceDef::getCompilationUnit, cu -> cu != null);
    }

    /**
     * Type declarations follow the class filter. Classes with no type declaration are skipped.
     */
    public Collection<TypeDeclaration<?>> getTypeDeclarations() {
        return ICollectionTools.mapFilter(getClasses(), ClassDef::getTypeDeclaration, p -> p != null);
    }

    /**
     * Callable declarations follow the method filter. Methods without a callable declaration are
     * skipped.
     */
    public Collection<CallableDeclaration<?>> getCallableDeclarations() {
        return ICollectionTools.mapFilter(getMethods(), MethodDef::getCallableDeclaration, m -> m != null);
    }

    public Collection<FieldDeclaration> getFieldDeclarations() {
        // Field declarations are reached through the variable declarators, so they follow the
        // field filter. Declarators for which JavaParserTools.getSingleFieldDeclaration gives null
        // are dropped.
        return ICollectionTools.mapFilter(getVariableDeclarators(), vd -> JavaParserTools.getSingleFieldDeclaration(vd), f -> f != null);
    }

    public Collection<VariableDeclarator> getVariableDeclarators() {
        // Maps each selected field to its variable declarator and drops fields that have none.
        return ICollectionTools.mapFilter(getFields(), FieldDef::getVariableDeclarator, v -> v != null);
    }

    @SuppressWarnings("unchecked")
    public <T> Collection<T> getQueryResult(Class<T> clazz) {
        if (clazz == ApplicationDef.class) {
            return (Collection<T>) getApplications();
        } else if (clazz == ModuleDef.class) {
            return (Collection<T>) getModules();
        } else if (clazz == PackageDef.class) {
            return (Collection<T>) getPackages();
        } else if (clazz == ClassDef.class) {
            return (Collection<T>) getClasses();
        } else if (clazz == FieldDef.class) {
            return (Collection<T>) getFields();
        } else if (clazz == MethodDef.class) {
            return (Collection<T>) getMethods();
        } else if (clazz == ParameterDef.class) {
            return (Collection<T>) getParameters();
        } else if (clazz == AnnotationsDef.class) {
            return (Collection<T>) getAnnotationss();
        } else if (clazz == AnnotationDef.class) {
            return (Collection<T>) getAnnotations();
        } else if (clazz == SourceDef.class) {
            return (Collection<T>) getSources();
        } else {
            throw CheckTools.error("Unsupported class: {}", clazz);
        }
    }

}
