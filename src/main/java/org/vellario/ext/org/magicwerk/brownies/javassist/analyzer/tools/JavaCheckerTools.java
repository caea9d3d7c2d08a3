package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.tools;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.BodyDeclaration;

import java.lang.reflect.Modifier;
import java.util.function.Predicate;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.ICollectionTools;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.collections.Key1List;
import org.vellario.ext.org.magicwerk.brownies.core.CollectionTools;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectTools;
import org.vellario.ext.org.magicwerk.brownies.core.function.Predicates;
import org.vellario.ext.org.magicwerk.brownies.core.logback.LogbackTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.Access;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.AnnotationTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflection;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectTools;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistAnnotations;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.AccessField;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.AnnotationDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.AnnotationsDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ApplicationDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ClassDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.FieldDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.IHasAnnotations;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.MemberDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.MethodDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ModifierDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ParameterDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.reflect.AnalyzerClasses;
import org.vellario.ext.org.magicwerk.brownies.javassist.reflect.AnalyzerMethods;
import org.vellario.ext.org.magicwerk.brownies.javassist.reflect.AnalyzerReflection;
import org.vellario.ext.org.magicwerk.brownies.javassist.sources.JavaParserTools;
import org.vellario.ext.org.slf4j.Logger;

/**
 * Contains methods for checking Java properties used by different checkers.
 */
public class JavaCheckerTools {

  static final Logger LOG = LogbackTools.getLogger();

  static final AnalyzerReflection analyzerReflection = new AnalyzerReflection();
  static final AnalyzerMethods analyzerMethods = new AnalyzerMethods();

  /**
   * Tells if missing types can be declared. This usually is the case when only parts
   * of the application are analyzed.
   */
  boolean allowMissingTypes = true;

  //--------------------------------------------------------------------------

  public JavaCheckerTools setAllowMissingTypes(boolean allowMissingTypes) {
    this.allowMissingTypes = allowMissingTypes;
    return this;
  }

  /**
   * ClassDef which takes an extended class into account. The class inherits some information
   * from its superclass, like annotations which are inherited when annotated @Specializes.
   */
  public static class ClassDefSpecializes extends ClassDef {
    static final JavaCheckerTools javaCheckerTools = new JavaCheckerTools();

    public ClassDefSpecializes(ClassDef cd) {
      // A fresh ClassDef is built from the same module, package and name, then ReflectTools.assign
      // copies the remaining state of cd into this instance.
      super(cd.getModule(), cd.getDeclaringPackage(), cd.getName());
      ReflectTools.assign(cd, this);
    }

    /**
     * Get annotations of class, taking into account annotations of superclasses.
     */
    @Override
    public AnnotationsDef getAnnotationsDef() {
      AnnotationsDef ans1 = super.getAnnotationsDef();

      // For a class annotated CDI scoped bean annotation, inherited ones are ignored
      boolean hasCdiScopedBeanAnnotation = hasCdiScopedBeanAnnotation(ans1);

      // The own annotations are cloned so that merging inherited ones never alters the
      // AnnotationsDef of the wrapped ClassDef.
      AnnotationsDef ans = ReflectTools.clone(ans1);
      Key1List<AnnotationDef, String> anss = ans.getAnnotationsTyped();
      ClassDef parent = this.getSuperclass();
      // Walks up the superclass chain, merging each parent's annotations into the cloned set. It
      // stops at the first parent that is itself a ClassDefSpecializes (its own getAnnotationsDef
      // already merged its ancestors) or that is not annotated @Specializes.
      while (parent != null) {
        AnnotationsDef ans2 = parent.getAnnotationsDef();
        if (ans2 != null) {
          Key1List<AnnotationDef, String> ans2s = ans2.getAnnotationsTyped();
          boolean newCdiScopedBeanAnnotation = false;
          for (AnnotationDef ad : ans2s) {
            if (isCdiScopedBeanAnnotation(ad)) {
              newCdiScopedBeanAnnotation = true;
              // Only scope annotations are skipped; all other inherited annotations are still
              // merged via putByKey1.
              if (hasCdiScopedBeanAnnotation) {
                // Ignore inherited annotation
                continue;
              }
            }
            // putByKey1 keys by annotation name, so an inherited annotation with the same name as
            // one already present replaces it. Since the class's own annotations go in first, a
            // parent's value wins on a name clash.
            anss.putByKey1(ad);
          }

          // Set after the loop, not inside it, so every annotation of this one parent, including
          // several scope annotations, is merged before scopes from further ancestors are blocked.
          if (newCdiScopedBeanAnnotation) {
            // Once CDI scoped annotation is found, no other ones will be added
            hasCdiScopedBeanAnnotation = true;
          }
        }
        // The current parent's annotations are merged before this test, so the first
        // non-@Specializes superclass still contributes; only the classes above it are cut off.
        if (parent instanceof ClassDefSpecializes || !javaCheckerTools.isAnnotatedSpecialized(parent)) {
          // Do not inherit anything if any of the superclasses is not @Specializes
          break;
        }
        parent = parent.getSuperclass();
      }
      return ans;
    }

    /**
     * Check if an AnnotationsDef has CDI scoped annotation.
     */
    boolean hasCdiScopedBeanAnnotation(AnnotationsDef ans) {
      return ans.getAnnotationsTyped().containsIf(an -> isCdiScopedBeanAnnotation(an));
    }

    /**
     * Check if AnnotationDef is CDI annotation.
     */
    boolean isCdiScopedBeanAnnotation(AnnotationDef an) {
      return JavaCheckerTools.CdiScopedBeanAnnotations.contains(an.getName());
    }
  }

  /**
   * Apply changes to ClassDef if required (e.g. specialized annotations).
   */
  public ClassDef applySpecializes(ClassDef cd) {
    // Classes without @Specializes are returned unchanged, so only specialized classes pay for the
    // wrapping and annotation merging.
    if (!isAnnotatedSpecialized(cd)) {
      return cd;
    }
    return new ClassDefSpecializes(cd);
  }

  /**
   * Get class objects of ClassDef references.
   */
  public IList<ClassDef> getClasses(IReflection.IReferencedClasses<ClassDef> cds) {
    // With missing types allowed, getClassObjects is used for the references; otherwise
    // getClassObject is called on each reference individually.
    return allowMissingTypes ? cds.getClassObjects() : cds.getClasses().map(cd -> cd.getClassObject());
  }

  /**
   * Get AnnotationsDef of annotated element, creating an empty one if missing types are allowed.
   */
  AnnotationsDef getAnnotations(IHasAnnotations md) {
    AnnotationsDef as = md.getAnnotationsDef();
    // Returns an empty AnnotationsDef instead of null only when missing types are allowed. With
    // allowMissingTypes false the callers below may get null.
    if (as == null && allowMissingTypes) {
      return new AnnotationsDef(md);
    }
    return as;
  }

  //--------------------------------------------------------------------------

  protected boolean isMainClass(ClassDef cd) {
    // TODO: Should check there is only one main() method in the application
    return new AnalyzerClasses().getMainMethod(cd) != null;
  }

  /**
   * Tells if class is a package info class or a module info.
   */
  protected boolean isPackageOrModuleInfoClass(ClassDef cd) {
    return cd.isPackageInfo() || cd.isModuleInfo();
  }

  //--------------------------------------------------------------------------

  public boolean isAllMembersStatic(ClassDef cd) {
    return isAllMethodsStatic(cd) && isAllFieldsStatic(cd);
  }

  public boolean isAllMethodsStatic(ClassDef cd) {
    // Constructors and methods declared by java.lang.Object are excluded, so a class whose own
    // methods are all static still counts as all-static.
    return !analyzerReflection.getAllMethods(cd)
        .filter(md -> !md.isConstructor() && !md.getDeclaringClass().getName().equals("java.lang.Object"))
        .containsIf(md -> !md.getModifierSet().isStatic());
  }

  public boolean isAllFieldsStatic(ClassDef cd) {
    return !analyzerReflection.getAllFields(cd)
        .containsIf(fd -> !fd.getModifierSet().isStatic());
  }

  public boolean isClassNotCreatable(ClassDef cd) {
    // True only for exactly one declared constructor that is private. A class with two private
    // constructors returns false.
    IList<MethodDef> mds = cd.getDeclaredMethods().filter(cm -> cm.isConstructor());
    return (mds.size() == 1 && mds.getSingle().getAccess() == Access.PRIVATE);
  }

  public boolean isClassPublicCreatable(ClassDef cd) {
    // Interfaces, enums and other non-class types are never reported as publicly creatable.
    if (cd.getClassType() != ClassType.CLASS) {
      return false;
    }
    if (Modifier.isAbstract(cd.getModifiers())) {
      return false;
    }
    IList<MethodDef> mds = cd.getDeclaredMethods().filter(cm -> cm.isConstructor());
    // Relies on every concrete class having at least one declared constructor, the implicit
    // default constructor included.
    assert mds.size() > 0;
    return mds.stream().anyMatch(md -> md.getAccess() == Access.PUBLIC);
  }

  /**
   * Tells if a class is declared final.
   */
  public boolean isClassDeclaredFinal(ClassDef cd) {
    if (cd.getClassType() != ClassType.CLASS) {
      return false;
    }
    return Modifier.isFinal(cd.getModifiers());
  }

  /**
   * Get declared non-synthetic fields of a class.
   */
  public IList<FieldDef> getDeclaredFields(ClassDef cd) {
    return cd.getDeclaredFields().filter(fd -> !fd.getModifierSet().isSynthetic());
  }

  /**
   * Get declared non-synthetic methods of a class.
   */
  public IList<MethodDef> getDeclaredMethods(ClassDef cd) {
    return cd.getDeclaredMethods().filter(md -> !md.getModifierSet().isSynthetic());
  }

  IList<ClassDef> getClassesImplementingSerializable(ApplicationDef app) {
    // The result depends on what getClassesImplementing and getSubTypes do when
    // java.io.Serializable is absent from the application.
    ClassDef serializable = app.getClassDef("java.io.Serializable");
    return getClassesImplementing(serializable);
  }

  IList<ClassDef> getClassesImplementing(ClassDef id) {
    // Note: only classes are returned, interfaces are excluded
    return JavaAnalyzerTools.getSubTypes(id, false)
        .filter(cd -> cd.getClassType() == ClassType.CLASS);
  }

  public boolean isClassInheritingNamePredicate(ClassDef cd, Predicate<String> classNamePredicate, boolean directly) {
    return JavaAnalyzerTools.isClassInheritingNamePredicate(cd, classNamePredicate, directly);
  }

  /**
   * Tells if class extends a certain superclass.
   */
  public boolean isClassInheritingOrSelf(ClassDef cd, String className) {
    // Tries the direct check first; only if it fails does it fall back to an inheritance check
    // that honours allowMissingTypes.
    if (JavaAnalyzerTools.isClassInheritingOrSelf(cd, className)) {
      return true;
    }
    return isClassInheriting(cd, className, false);
  }

  public boolean isClassInheriting(ClassDef cd, String className, boolean directly) {
    // With missing types allowed the comparison is by name, so it still works for superclasses
    // that are absent from the application. Otherwise the name is first resolved to a ClassDef.
    if (allowMissingTypes) {
      return JavaAnalyzerTools.isClassInheriting(cd, className, directly);
    }
    ApplicationDef app = cd.getApplication();
    ClassDef cls = app.getClassDef(className);
    return JavaAnalyzerTools.isClassInheriting(cd, cls, directly);
  }

  public boolean isImplementsRedundant(ClassDef cd, ClassDef impl) {
    if (impl.getClassType() != ClassType.INTERFACE) {
      return false;
    }

    // Get interfaces directly implemented
    IList<ClassDef> directs = analyzerReflection.getInterfaces(cd).getClassObjects();
    // Only interfaces listed directly on the class can be redundant; one reached only through
    // inheritance never is.
    if (!directs.contains(impl)) {
      // Interface not directly implemented
      // TODO: should instead test if impl is a super interface of any other directly implemented interface
      return false;
    }

    // Get interfaces directly or indirectly implemented
    IList<ClassDef> all = analyzerReflection.getDuplicateInterfaces(cd).getClassObjects();
    // getDuplicateInterfaces keeps repeats, so a count above 1 means impl is reached both directly
    // and through another path. Example: class A implements B, C with C extends B gives B twice.
    if (all.count(impl) == 1) {
      // Interface implemented only once
      return false;
    }

    // Now no alternative, interface is referenced more than once
    return true;
  }

  //--------------------------------------------------------------------------

  // TODO: CDI depends on class, this is not the case now...

  /**
   * Tells if method is Java EE construction method.
   */
  public boolean isCdiConstructionMethod(MethodDef md) {
    return isAnnotatedAny(md, "javax.annotation.PostConstruct", "javax.inject.Inject");
  }

  /**
   * Tells if method is Java EE destruction method.
   */
  public boolean isCdiDestructionMethod(MethodDef md) {
    return isAnnotatedAny(md, "javax.annotation.PreDestroy");
  }

  /**
   * Tells if method is Java EE lifecycle call back method.
   */
  public boolean isCdiCalledMethod(MethodDef md) {
    return isCdiConstructionMethod(md)
        || isCdiDestructionMethod(md)
        || isCdiProducesMember(md)
        || isCdiObservesMethod(md)
        || isCdiInjectedMethod(md)
        || isCdiAroundMethod(md);
  }

  /**
   * Tells if method is EJB lifecycle call back method.
   */
  public boolean isEjbCalledMethod(MethodDef md) {
    return isEjbTimeoutMethod(md);
  }

  /**
   * Tells if method is EJB timeout method.
   */
  public boolean isEjbTimeoutMethod(MethodDef md) {
    return isAnnotatedAny(md, "javax.ejb.Timeout");
  }

  /**
   * Tells if method is Java EE business method.
   */
  public boolean isCdiBusinessMethod(MethodDef md) {
    return isCdiProducesMember(md) || isCdiObservesMethod(md);
  }

  /**
   * Tells if member is CDI producer field or method.
   */
  public boolean isCdiProducesMember(MemberDef md) {
    return isAnnotatedAny(md, "javax.enterprise.inject.Produces");
  }

  /**
   * Tells if method is CDI injected method.
   */
  public boolean isCdiInjectedMethod(MethodDef md) {
    return isAnnotatedAny(md, "javax.inject.Inject");
  }

  /**
   * Tells if method is CDI around method.
   */
  public boolean isCdiAroundMethod(MethodDef md) {
    return isAnnotatedAny(md, "javax.interceptor.AroundInvoke", "javax.interceptor.AroundTimeout", "javax.interceptor.AroundConstruct");
  }

  /**
   * Tells if method is CDI around-invoke method.
   */
  public boolean isCdiAroundInvokeMethod(MethodDef md) {
    return isAnnotatedAny(md, "javax.interceptor.AroundInvoke");
  }

  /**
   * Tells if method is CDI observes method.
   */
  public boolean isCdiObservesMethod(MethodDef md) {
    // Both synchronous and asynchronous observer parameters count.
    return getMethodParameterAnnotated(md, "javax.enterprise.event.Observes") != null
        || getMethodParameterAnnotated(md, "javax.enterprise.event.ObservesAsync") != null;
  }

  /**
   * Get parameter annotated with \@Observes.
   */
  public ParameterDef getCdiObservesParameter(MethodDef md) {
    return getMethodParameterAnnotated(md, "javax.enterprise.event.Observes");
  }

  /**
   * Get parameter annotated with \@ObservesAsync.
   */
  public ParameterDef getCdiObservesAsyncParameter(MethodDef md) {
    return getMethodParameterAnnotated(md, "javax.enterprise.event.ObservesAsync");
  }

  /**
   * Tells if field is annotated with CDI Inject.
   */
  public boolean isCdiInjectedField(FieldDef fd) {
    return isAnnotatedAny(fd, "javax.inject.Inject");
  }

  /**
   * Tells if element is annotated with CDI Initialized.
   */
  public boolean isCdiInitialized(ModifierDef md) {
    return isAnnotatedAny(md, "javax.enterprise.context.Initialized");
  }

  /**
   * Tells if element is annotated with CDI Destroyed.
   */
  public boolean isCdiDestroyed(ModifierDef md) {
    return isAnnotatedAny(md, "javax.enterprise.context.Destroyed");
  }

  /////

  /**
   * Tells if EJB class is marked for startup.
   */
  public boolean isEjbStartupClass(ClassDef cd) {
    return isAnnotatedAny(cd, "javax.ejb.Startup");
  }

  /**
   * Tells if field is annotated with EJB.
   */
  public boolean isEjbInjectedField(FieldDef fd) {
    return isAnnotatedAny(fd, "javax.ejb.EJB");
  }

  /**
   * Tells if field is annotated with JEE injections annotations.
   */
  public boolean isJeeInjectedField(FieldDef fd) {
    return isAnnotatedAny(fd, "javax.inject.Inject", "javax.ejb.EJB", "javax.annotation.Resource", "javax.ws.rs.core.Context");
  }

  /**
   * Tells if field is annotated with JEE field annotations.
   */
  public boolean isJeeAnnotatedField(FieldDef fd) {
    return isAnnotatedAny(fd, "javax.inject.Inject", "javax.ejb.EJB", "javax.annotation.Resource", "javax.ws.rs.core.Context", "javax.enterprise.inject.Produces");
  }

  /**
   * Tells if a class annotated with a JPA Entity related annotation.
   */
  public boolean isJpaAnnotatedClass(ClassDef cd) {
    return isAnnotatedAny(cd, "javax.persistence.Entity", "javax.persistence.Embeddable");
  }

  /**
   * Tells if method is a lifecycle callback or validation method.
   */
  public boolean isJpaCalledMethod(MethodDef md) {
    return isAnnotatedAny(md,
        "javax.validation.constraints.AssertTrue",
        "javax.validation.constraints.AssertFalse",

        "javax.persistence.PostLoad",
        "javax.persistence.PostPersist",
        "javax.persistence.PostRemove",
        "javax.persistence.PostUpdate",
        "javax.persistence.PrePersist",
        "javax.persistence.PreRemove",
        "javax.persistence.PreUpdate"
    );
  }

  //////

  /**
   * Get JEE scoped bean annotation name.
   */
  public String getJeeScopedBeanAnnotation(ClassDef cd) {
    IList<String> ans = CollectionTools.concat(JavaCheckerTools.CdiScopedBeanAnnotations, JavaCheckerTools.EjbScopedBeanAnnotations);
    // CDI names come before EJB names, so a class carrying both kinds reports its CDI scope.
    return getFirstAnnotated(cd, ans.toArray(String.class));
  }

  /**
   * Get the first annotation name annotated for class.
   */
  public String getFirstAnnotated(ClassDef cd, String... names) {
    // Names are tested in the order given and the first match is returned. Null means none is
    // present.
    for (String name : names) {
      if (isAnnotated(cd, name)) {
        return name;
      }
    }
    return null;
  }

  /**
   * Tells if class is marked Java EE scoped class.
   */
  public boolean isJeeScopedBean(ClassDef cd) {
    return isCdiScopedBean(cd) || isEjbScopedBean(cd);
  }

  /** Annotations which indicate a bean with EJB scope. */
  public static final IList<String> EjbScopedBeanAnnotations = GapList.create(
      "javax.ejb.Singleton",
      "javax.ejb.Stateless",
      "javax.ejb.Stateful"
      );

  /** Annotations which indicate a bean with CDI scope. */
  public static final IList<String> CdiScopedBeanAnnotations = GapList.create(
      "javax.enterprise.context.ApplicationScoped",
      "javax.enterprise.context.ConversationScoped",
      "javax.enterprise.context.SessionScoped",
      "javax.enterprise.context.RequestScoped",
      "javax.enterprise.context.Dependent",

      // JSR-330 javax.inject Singleton
      "javax.inject.Singleton"
      );

  /**
   * Annotations which indicate a bean with CDI scope with thread safety issues.
   * Note: excludes RequestScoped and ConversationScoped, they are thread safe.
   */
  public static final IList<String> CdiScopedMtUnsafeBeanAnnotations = GapList.create(
      "javax.enterprise.context.ApplicationScoped",
      "javax.enterprise.context.SessionScoped",
      "javax.enterprise.context.Dependent",

      // JSR-330 javax.inject Singleton
      "javax.inject.Singleton"
      );

  static final String WARNING_Unused = "unused";

  /**
   * Tells if class is a multi-threaded unsafe CDI bean.
   */
  public boolean isCdiMtUnsafeBean(ClassDef cd) {
    return isAnnotatedAny(cd, CdiScopedMtUnsafeBeanAnnotations.toArray(String.class));
  }

  /**
   * Tells if class is a CDI scoped bean.
   */
  public boolean isCdiScopedBean(ClassDef cd) {
    return isAnnotatedAny(cd, CdiScopedBeanAnnotations.toArray(String.class));
  }

  /**
   * Tells if class is marked as an EJB.
   */
  public boolean isEjbScopedBean(ClassDef cd) {
    return isAnnotatedAny(cd, "javax.ejb.Singleton", "javax.ejb.Stateless", "javax.ejb.Stateful");
  }

  /**
   * Tells if class is CDI extended class.
   */
  public boolean isCdiExtendedClass(ClassDef cd) {
    return
        isAnnotated(cd, "javax.enterprise.inject.Alternative")
        || isAnnotated(cd, "javax.enterprise.inject.Specializes");
  }

  /**
   * Tells if class is CDI decorated class.
   */
  public boolean isCdiDecoratedClass(ClassDef cd) {
    return isAnnotated(cd, "javax.decorator.Decorator");
  }

  /**
   * Tells if class is annotated with given annotation, either directly or through superclasses.
   */
  public boolean isAnnotatedOrInherited(ClassDef cd, String name) {
    // Checks the class together with all its supertypes as returned by getAllTypes, so interfaces
    // count as well.
    return isClassOrAllTypes(cd, c -> isAnnotated(c, name));
  }

  /**
   * Tells if class is CDI interceptor class.
   */
  public boolean isCdiInterceptorClass(ClassDef cd) {
    return isAnnotated(cd, "javax.interceptor.Interceptor");
  }

  /**
   * Tells if class is CDI interceptor binding class.
   */
  public boolean isCdiInterceptorBindingClass(ClassDef cd) {
    return isAnnotated(cd, "javax.interceptor.InterceptorBinding");
  }

  /**
   * Tells if class is producing some fields or methods.
   */
  public boolean isCdiProducesClass(ClassDef cd) {
    return isClassOrAllTypes(cd, c -> doIsCdiProducesClass(c));
  }

  boolean doIsCdiProducesClass(ClassDef cd) {
    for (FieldDef fd : cd.getDeclaredFields()) {
      if (isCdiProducesMember(fd)) {
        return true;
      }
    }
    for (MethodDef md : cd.getDeclaredMethods()) {
      if (isCdiProducesMember(md)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Tells if class is observing some events.
   */
  public boolean isCdiObservesClass(ClassDef cd) {
    return isClassOrAllTypes(cd, c -> doIsCdiObservesClass(c));
  }

  boolean doIsCdiObservesClass(ClassDef cd) {
    for (MethodDef md : cd.getDeclaredMethods()) {
      if (isCdiObservesMethod(md)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Indicate if class itself or any of its parents match given predicate.
   */
  public boolean isClassOrAllTypes(ClassDef cd, Predicate<ClassDef> predicate) {
    // Examines every supertype and returns on the first match; the cost grows with the depth and
    // width of the hierarchy.
    IReflection.IReferencedClasses<ClassDef> rcs = analyzerReflection.getAllTypes(cd);

    // Check all classes (might be pretty long...)
    // TODO: should filter for redundants, e.g. interface and super class
    IList<ClassDef> cds = getClasses(rcs);
    for (ClassDef c : cds) {
      if (predicate.test(c)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Indicate if class itself or its specialized superclass match given predicate.
   */
  public boolean isClassOrSpecializedSubclass(ClassDef cd, Predicate<ClassDef> predicate) {
    // The superclass is tested only when cd carries @Specializes, and only one level up.
    if (predicate.test(cd)) {
      return true;
    }

    // If class is annotated @Specializes, then the extended class is used
    if (isAnnotatedSpecialized(cd)) {
      // Assumes a @Specializes class always has a superclass; the predicate receives whatever
      // getSuperclass returns.
      return predicate.test(cd.getSuperclass());
    }
    return false;
  }

  //////

  /**
   * Tells if element is annotated with a given annotation.
   */
  public boolean isAnnotated(ModifierDef md, String name) {
    AnnotationsDef as = getAnnotations(md);
    return AnnotationTools.isAnnotatedWith(as, name);
  }

  /**
   * Tells if element is annotated with annotation.
   */
  public boolean isAnnotatedAny(ModifierDef md, String... names) {
    AnnotationsDef as = getAnnotations(md);
    return AnnotationTools.isAnnotatedWithAny(as, names);
  }

  /**
   * Tells if element is annotated with a matching annotation name.
   */
  public boolean isAnnotated(ModifierDef md, Predicate<String> nameFilter) {
    AnnotationsDef as = getAnnotations(md);
    return AnnotationTools.isAnnotatedWith(as, nameFilter);
  }

  /**
   * Get parameter annotated with given annotation.
   */
  public ParameterDef getMethodParameterAnnotated(MethodDef md, String name) {
    for (ParameterDef p : md.getParameters()) {
      // Relies on getAnnotations returning a non-null value, which holds only when missing types
      // are allowed or the parameter has its own AnnotationsDef.
      AnnotationsDef ad = getAnnotations(p);
      // Matching is by the annotation's full name taken from the keys.
      if (ad.getAnnotations().getDistinctKeys1().contains(name)) {
        return p;
      }
    }
    return null;
  }

  //--------------------------------------------------------------------------

  /**
   * Tells if a method is annotated to override a parent method.
   */
  public boolean isMethodAnnotatedOverride(MethodDef md) {
    return isAnnotatedSource(md, "java.lang.Override");
  }

  /**
   * Tells if a method or its class is annotated as generated.
   */
  boolean isAnnotatedGeneratedMethodOrClass(MethodDef md) {
    // The method's own annotation is checked first, then its declaring class, so a method inside a
    // generated class also counts as generated.
    if (isAnnotatedGenerated(md)) {
      return true;
    }
    return isAnnotatedGenerated(md.getDeclaringClass());
  }

  /**
   * Tells if member is annotated deprecated.
   */
  public boolean isAnnotatedDeprecated(ModifierDef md) {
    return isAnnotated(md, "java.lang.Deprecated");
  }

  /**
   * Tells if member is annotated @Specializes.
   */
  public boolean isAnnotatedSpecialized(ModifierDef md) {
    return isAnnotated(md, "javax.enterprise.inject.Specializes");
  }

  /**
   * Tells if member is annotated as generated.
   * Note: we do not check the Java class file for the annotation, but instead check the source.
   * This is because only annotations which use CLASS or RUNTIME retention policy show up in the
   * class file.
   */
  public boolean isAnnotatedGenerated(ModifierDef md) {
    return isAnnotatedSourceAny(md, getGeneratedAnnotations());
  }

  /**
   * Tells if member is annotated.
   */
  public boolean isAnnotatedSource(ModifierDef md, String annotation) {
    // Elements without a source definition, or whose definition is not a BodyDeclaration, are
    // treated as not annotated.
    Node node = md.getSourceDefinition();
    if (node instanceof BodyDeclaration) {
      return JavaParserTools.isElementAnnotated((BodyDeclaration<?>) node, annotation);
    }
    return false;
  }

  /**
   * Get list of annotations which indicate code generation.
   */
  public IList<String> getGeneratedAnnotations() {
    // A new list is created on each call, so callers may change it without affecting later calls.
    return GapList.create("javax.annotation.Generated");
  }

  /**
   * Tells if member is annotated with one of the given annotations.
   */
  public boolean isAnnotatedSourceAny(ModifierDef md, IList<String> annotations) {
    Node node = md.getSourceDefinition();
    if (node instanceof BodyDeclaration) {
      for (String annotation : annotations) {
        if (JavaParserTools.isElementAnnotated((BodyDeclaration<?>) node, annotation)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Tells if element is annotated as generated.
   */
  public boolean isAnnotatedGenerated(BodyDeclaration<?> bd) {
    IList<String> annotations = getGeneratedAnnotations();
    for (String annotation : annotations) {
      if (JavaParserTools.isElementAnnotated(bd, annotation)) {
        return true;
      }
    }
    return false;
  }

  //////

  // TODO: put below methods in AugmentorTools
  // TODO: check if also candidate classes/methods have unchecked warning

  static final String NAME_SuppressWarnings = ClassTools.getLocalNameByDot(SuppressWarnings.class.getName());

  /**
   * Tells if element has value "unused" inside annotation \@SuppressWarnings.
   */
  public boolean isAnnotatedSuppressWarningUnused(ModifierDef fd) {
    return getAnnotatedSuppressWarnings(fd).contains("unused");
  }

  /**
   * Tells if any declared method or field of the class has the unused warning suppressed.
   */
  public boolean isAnnotatedSuppressWarningUnusedAnyMember(ClassDef cd) {
    for (MethodDef md : cd.getDeclaredMethods()) {
      if (getAnnotatedSuppressWarnings(md).contains("unused")) {
        return true;
      }
    }
    for (FieldDef fd : cd.getDeclaredFields()) {
      if (getAnnotatedSuppressWarnings(fd).contains("unused")) {
        return true;
      }
    }
    return false;
  }

  public IList<String> getAnnotatedSuppressWarnings(ModifierDef cd) {
    Node node = cd.getSourceDefinition();
    // Elements without source, such as library classes, report no suppressed warnings.
    if (node == null) {
      return GapList.create();
    }
    JavassistAnnotations.AnnotationSetCt ans = JavaParserTools.getAnnotations(node);
    return getAnnotatedSuppressWarnings(ans);
  }

  IList<String> getAnnotatedSuppressWarnings(JavassistAnnotations.AnnotationSetCt ans) {
    ReflectAnnotations.IAnnotationVal an = ans.getAnnotations()
        .getByKey1(JavaCheckerTools.NAME_SuppressWarnings);
    // An empty list rather than null is returned, so callers can call contains directly.
    if (an == null) {
      return GapList.create();
    }
    return AnnotationTools.getAnnotationStringListValue(an);
  }

  /**
   * Get value of constant which is annotated with @Named.
   */
  public String getAnnotationNamed(ModifierDef md) {
    return getAnnotationStringValue(md, "javax.inject.Named");
  }

  /**
   * Get transaction type for method, taking into account the class annotation.
   */
  public String getAnnotationTransaction(MethodDef md) {
    // The method-level transaction annotation takes precedence; the class level is used only when
    // the method has none.
    String t = doGetAnnotationTransaction(md);
    if (t == null) {
      // Check transaction type at class level
      t = doGetAnnotationTransaction(md.getDeclaringClass());
    }
    return t;
  }

  /**
   * Get transaction type for given element.
   */
  protected String doGetAnnotationTransaction(ModifierDef md) {
    String t = getAnnotationStringValue(md, "javax.transaction.Transactional");
    if (t == null) {
      // Used only as a fallback when the first lookup yields nothing: the EJB annotation.
      t = getAnnotationStringValue(md, "javax.ejb.TransactionAttribute");
    }
    return t;
  }

  //------

  public <T> IList<T> getAnnotationListValue(ModifierDef md, String anno, Class<T> clazz) {
    AnnotationDef an = getAnnotationByType(md, anno);
    // Null means the annotation is absent, which callers need to tell apart from an empty value.
    if (an == null) {
      return null;
    }
    return AnnotationTools.<T>getAnnotationListValue(an, clazz);
  }

  //------

  /**
   * Get string list value of element
   */
  public IList<String> getAnnotationStringListValue(ModifierDef md, String anno) {
    AnnotationDef an = getAnnotationByType(md, anno);
    if (an == null) {
      return null;
    }
    return AnnotationTools.getAnnotationStringListValue(an);
  }

  /**
   * Get value of element as string.
   */
  public String getAnnotationStringValue(ModifierDef md, String anno) {
    AnnotationDef an = getAnnotationByType(md, anno);
    if (an == null) {
      return null;
    }
    return AnnotationTools.getAnnotationStringValue(an);
  }

  /**
   * Get simple (single param) annotation value.
   */
  public Object getAnnotationValue(ModifierDef md, String anno) {
    AnnotationDef an = getAnnotationByType(md, anno);
    if (an == null) {
      return null;
    }
    return AnnotationTools.getAnnotationValue(an);
  }

  /**
   * Get annotation value for params.
   */
  public Object getAnnotationValue(ModifierDef md, String anno, String param) {
    AnnotationDef an = getAnnotationByType(md, anno);
    if (an == null) {
      return null;
    }
    ReflectAnnotations.IAnnotationParameter apd = an.getParameters()
        .getByKey1(param);
    // Null is returned both when the annotation is missing and when the named parameter is not
    // present on it.
    if (apd == null) {
      return null;
    }
    return apd.getValue();
  }

  /**
   * Get AnnotationDef of annotated element.
   */
  public AnnotationDef getAnnotationByType(ModifierDef md, String anno) {
    // Reads the raw AnnotationsDef rather than getAnnotations, so a missing one yields null even
    // when missing types are allowed.
    AnnotationsDef ans = md.getAnnotationsDef();
    if (ans == null) {
      return null;
    }
    return ans.getAnnotationByType(anno);
  }

  //////

  public boolean isRunnableRunMethod(MethodDef md) {
    // FIXME: Should also check Runnable is actually used, e.g. it is passed as parameter to a new Thread/ExecutorService
    if (!analyzerMethods.isRunnableRunMethod(md)) {
      return false;
    }
    // The inheritance check follows allowMissingTypes, so with missing types allowed
    // java.lang.Runnable is matched by name.
    if (!this.isClassInheriting(md.getDeclaringClass(), "java.lang.Runnable", false)) {
      return false;
    }
    return true;
  }

  /**
   * Tells if class is thread-safe atomic class.
   */
  public boolean isConcurrentAtomicType(ClassDef cd) {
    return ObjectTools.isOneOf(cd.getName(),
        "java.util.concurrent.atomic.AtomicBoolean",
        "java.util.concurrent.atomic.AtomicInteger",
        "java.util.concurrent.atomic.AtomicLong",
        "java.util.concurrent.atomic.AtomicReference",
        "java.util.concurrent.atomic.AtomicReferenceArray");
  }

  /**
   * Tells if class is thread-safe collection class.
   */
  public boolean isConcurrentCollectionType(ClassDef cd) {
    // Note:
    // - did not include blocking queues like ArrayBlockingQueue
    // - also did not include Vector, Hashtable
    return ObjectTools.isOneOf(cd.getName(),
        "java.util.concurrent.ConcurrentHashMap",
        "java.util.concurrent.ConcurrentLinkedDeque",
        "java.util.concurrent.ConcurrentLinkedQueue",
        "java.util.concurrent.CopyOnWriteArrayList",
        "java.util.concurrent.CopyOnWriteArraySet");
  }

  /**
   * Tells if method creates a concurrent collection.
   */
  public boolean isMethodWithCreatingConcurrentCollectionType(MethodDef md) {
    // Scans the methods this method accesses for a constructor of a known concurrent collection
    // class.
    return ICollectionTools.containsIf(md.getAccessedMethods(), m -> isMethodCreatingConcurrentCollectionType(m));
  }

  /**
   * Tells if method creates a concurrent collection class.
   */
  public boolean isMethodCreatingConcurrentCollectionType(MethodDef md) {
    return md.isConstructor() && isConcurrentCollectionType(md.getDeclaringClass());
  }

  /**
   * Tells if method creates an atomic class.
   */
  public boolean isMethodWithCreatingConcurrentAtomicType(MethodDef md) {
    return ICollectionTools.containsIf(md.getAccessedMethods(), m -> isMethodCreatingConcurrentAtomicType(m));
  }

  /**
   * Tells if method is CDI around-invoke method.
   */
  public boolean isMethodAroundInvoke(MethodDef md) {
    return isAnnotated(md, "javax.interceptor.AroundInvoke");
  }

  /**
   * Tells if method creates an atomic class.
   */
  public boolean isMethodCreatingConcurrentAtomicType(MethodDef md) {
    return md.isConstructor() && isConcurrentAtomicType(md.getDeclaringClass());
  }

  /**
   * Tells if method calls methods creating synchronized collections.
   */
  public boolean isMethodWithCreatingSynchronizedCollections(MethodDef md) {
    return ICollectionTools.containsIf(md.getAccessedMethods(), m -> isMethodCreatingSynchronizedCollection(m));
  }

  /**
   * Tells if method creates a synchronized collection.
   */
  public boolean isMethodCreatingSynchronizedCollection(MethodDef md) {
    // The name prefix is checked first so that the reflection lookup below is avoided for most
    // methods.
    if (!md.getName().startsWith("synchronized")) {
      return false;
    }

    // Resolve the method to its declaring class if possible
    MethodDef m = analyzerReflection.getDeclaredMethod(md);
    // The resolved declaring method replaces the reference only when missing types are allowed;
    // otherwise the declaring class of the reference itself is checked.
    if (m != null && allowMissingTypes) {
      md = m;
    }
    return "java.util.Collections".equals(md.getDeclaringClass().getName());
  }

  /**
   * Tells if method is creating an unmodifiable collection.
   */
  public boolean isMethodCreatingUnmodifiableCollection(MethodDef md) {
    if (!md.getName().startsWith("unmodifiable")) {
      return false;
    }

    // Resolve the method to its declaring class if possible
    MethodDef m = analyzerReflection.getDeclaredMethod(md);
    // Same resolution rule as for synchronized collections: the reference is replaced only when a
    // declaration is found and missing types are allowed.
    if (m != null && allowMissingTypes) {
      md = m;
    }
    return "java.util.Collections".equals(md.getDeclaringClass().getName());
  }

  //--------------------------------------------------------------------------

  /**
   * Get the paths of methods accessing the field.
   */
  public IList<IList<MethodDef>> getFieldAccessMethodPaths(FieldDef fd, AccessField.AccessMode mode, boolean onlyDeclared) {
    // The member paths are viewed as method paths through an unchecked cast; no element is checked
    // or converted.
    return (IList) CollectionTools.cast(getFieldAccessMemberPaths(fd, mode, onlyDeclared, false));
  }

  /**
   * Get the paths of methods accessing the field.
   */
  public IList<IList<MethodDef>> getFieldAccessMethodPaths(FieldDef fd, AccessField.AccessMode mode, Predicate<MethodDef> stopper) {
    return (IList) CollectionTools.cast(getFieldAccessMemberPaths(fd, mode, stopper, false));
  }

  /**
   * Get the paths of methods accessing the field.
   */
  public IList<IList<MethodDef>> getFieldAccessMemberPaths(FieldDef fd, AccessField.AccessMode mode, boolean onlyDeclared, boolean self) {
    // With onlyDeclared, the path search stops at methods outside the field's declaring class;
    // otherwise nothing stops it.
    Predicate<MethodDef> stopper = onlyDeclared ? (m -> m.getDeclaringClass() != fd.getDeclaringClass()) : Predicates.deny();
    return getFieldAccessMemberPaths(fd, mode, stopper, self);
  }

  /**
   * Get the paths of methods accessing the field.
   */
  public IList<IList<MethodDef>> getFieldAccessMemberPaths(FieldDef fd, AccessField.AccessMode mode, Predicate<MethodDef> stopPredicate, boolean self) {
    JavaAnalyzerTools.MethodCalledByAnalysis cba = new JavaAnalyzerTools.MethodCalledByAnalysis().setStopPredicate(stopPredicate);
    // Paths are built by a new MethodCalledByAnalysis on each call, so no state is shared between
    // calls.
    return (IList) CollectionTools.cast(cba.getCalledByPaths(fd, mode, self));
  }
}
