/*
 * Static helpers and small configurable analysis objects work over the analyzer's model of an
 * application (ClassDef, MethodDef, FieldDef and their access records). They collect class
 * references, build class, method and member graphs, walk type hierarchies, and trace the callers
 * and callees of methods and fields. Most analyses are configured through chained setters and then
 * queried, and they keep settings and intermediate results in fields that each query on the same
 * instance reuses. Hierarchy lookups start from the application's class hierarchy graph, where
 * supertypes are reached as descendants and subtypes as ancestors. Caller graphs point from a
 * member to the methods that use it. The shared static helpers ar, jr and cc resolve declared,
 * accessed and overridden members, javassist class names and CDI observer parameters for all of
 * them.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.tools;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.vellario.ext.javassist.CtBehavior;
import org.vellario.ext.javassist.CtClass;
import org.vellario.ext.javassist.CtMethod;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.ICollectionTools;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.collections.Key1Set;
import org.vellario.ext.org.magicwerk.brownies.collections.Key2Set;
import org.vellario.ext.org.magicwerk.brownies.collections.KeyCollection;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.CollectionTools;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectHelper;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectTools;
import org.vellario.ext.org.magicwerk.brownies.core.collections.GraphTraverser;
import org.vellario.ext.org.magicwerk.brownies.core.collections.ISplitter;
import org.vellario.ext.org.magicwerk.brownies.core.collections.MapTree;
import org.vellario.ext.org.magicwerk.brownies.core.collections.Tree;
import org.vellario.ext.org.magicwerk.brownies.core.collections.TreeTools;
import org.vellario.ext.org.magicwerk.brownies.core.function.Predicates;
import org.vellario.ext.org.magicwerk.brownies.core.graph.Graph;
import org.vellario.ext.org.magicwerk.brownies.core.graph.GraphTools;
import org.vellario.ext.org.magicwerk.brownies.core.logback.LogbackTools;
import org.vellario.ext.org.magicwerk.brownies.core.objects.IArray;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflection;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectTypes;
import org.vellario.ext.org.magicwerk.brownies.core.strings.StringFormatter;
import org.vellario.ext.org.magicwerk.brownies.core.strings.StringPrinter;
import org.vellario.ext.org.magicwerk.brownies.javassist.BytecodeTools;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistReflection;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.AccessField;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.AccessMember;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.AccessMethod;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.AnnotationDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.AnnotationParameterDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.AnnotationsDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ApplicationDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ApplicationQueries;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.BaseDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ClassDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ClassReferencesMode;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.FieldDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.MemberDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.MethodDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ModifierDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ModifierSet;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.PackageDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.ParameterDef;
import org.vellario.ext.org.magicwerk.brownies.javassist.reflect.AnalyzerClasses;
import org.vellario.ext.org.magicwerk.brownies.javassist.reflect.AnalyzerReflection;
import org.vellario.ext.org.slf4j.Logger;

//CHECKSTYLE:OFF
/**
 * Class JavaAnalyzerTools.
 */
public class JavaAnalyzerTools {

	/**
	 * Class ReferenceType.
	 */
	public static enum ReferenceType {
		/** Generic of class type. This generic may belong to a superclass or interface. ToRefClass is the upper bound for the
		 * given generic. */
		CLASS_TYPE_GENERIC,

		/**
		 * Set by ClassReferenceAnalysis for the direct superclass of a class, with the class
		 * itself as container.
		 */
		SUPERCLASS,

		/**
		 * One reference per interface returned by getInterfaces of the class.
		 */
		INTERFACE,

		/**
		 * Declared type of each declared field; the FieldDef is the container.
		 */
		FIELD_TYPE,

		/**
		 * Class named in the generic signature of a field; the FieldDef is the container.
		 */
		FIELD_TYPE_GENERIC,

		/**
		 * Return type of each declared method; the MethodDef is the container.
		 */
		RETURN_TYPE,

		RETURN_TYPE_GENERIC,

		/**
		 * Type of each parameter of each declared method; the ParameterDef is the container, so
		 * two parameters of the same type give two distinct references.
		 */
		PARAMETER_TYPE,

		PARAMETER_TYPE_GENERIC,

		/** Class of annotation value. */
		ANNOTATION_VALUE,
		;
	}

	/**
	 * Helper class with predefined sets.
	 */
	public static class ReferenceTypes {
		/**
		 * Returns set with all reference types.
		 *
		 * @return all reference types
		 */
		public EnumSet<ReferenceType> all() {
			// EnumSet.allOf builds a new mutable set on each call, so the result can be handed to
			// withoutGenerics, which changes its argument.
			return EnumSet.allOf(ReferenceType.class);
		}

		/**
		 * Returns generic reference types.
		 *
		 * @return generic reference types
		 */
		public EnumSet<ReferenceType> generics() {
			//@formatter:off
			return EnumSet.of(
				ReferenceType.CLASS_TYPE_GENERIC,
				ReferenceType.FIELD_TYPE_GENERIC,
				ReferenceType.RETURN_TYPE_GENERIC,
				ReferenceType.PARAMETER_TYPE_GENERIC
				);
			//@formatter:on
		}

		/**
		 * Returns set of reference types without generic types.
		 *
		 * @param rts list of reference types
		 *
		 * @return reference types without generic types
		 */
		public EnumSet<ReferenceType> withoutGenerics(EnumSet<ReferenceType> rts) {
			// Modifies and returns the given set itself.
			rts.removeAll(generics());
			// Example: withoutGenerics(all()) keeps the six kinds SUPERCLASS, INTERFACE,
			// FIELD_TYPE, RETURN_TYPE, PARAMETER_TYPE and ANNOTATION_VALUE out of the ten
			// constants.
			return rts;
		}

	}

	/**
	 * Class ClassReference.
	 */
	public static class ClassReference {
		/**
		 * Member, class, parameter or annotation parameter in which the reference occurs.
		 */
		BaseDef refContainer;
		ReferenceType type;
		ClassDef classRef;

		public ClassReference(BaseDef refContainer, ReferenceType type, ClassDef classRef) {
			this.refContainer = refContainer;
			this.type = type;
			this.classRef = classRef;
		}

		public BaseDef getContainer() {
			return refContainer;
		}

		public ReferenceType getReferencedType() {
			return type;
		}

		public ClassDef getReferencedClass() {
			return classRef;
		}

		@Override
		public boolean equals(Object obj) {
			// Two references are equal only if container, kind and referenced class all match, so
			// the result set of ClassReferenceAnalysis keeps one entry per such triple.
			return ObjectHelper.implEquals(this, obj, ClassReference::getContainer, ClassReference::getReferencedType,
					ClassReference::getReferencedClass);
		}

		@Override
		public int hashCode() {
			// Hashes the same three values as equals, which the HashSet in ClassReferenceAnalysis
			// depends on.
			return ObjectHelper.implHashCode(this, ClassReference::getContainer, ClassReference::getReferencedType,
					ClassReference::getReferencedClass);
		}

		@Override
		public String toString() {
			// Renders as "<container> has <KIND> <class>", e.g. a class with its superclass gives
			// "... has SUPERCLASS ...".
			return StringFormatter.format("{} has {} {}", refContainer, type, classRef);
		}

	}

	/**
	 * Class ClassReferenceAnalysis.
	 */
	public static class ClassReferenceAnalysis {

		/**
		 * Optional filters; any of them left null is skipped when createFilter combines them.
		 */
		Predicate<ClassReference> classReferenceFilter;
		Predicate<ReferenceType> referencedTypeFilter;
		Predicate<ClassDef> referencedClassFilter;

		/**
		 * Collects the filtered references of every given class into one set, so duplicates across
		 * classes collapse through ClassReference.equals; an empty collection yields an empty set.
		 */
		public Set<ClassReference> getClassReferences(Collection<ClassDef> cds) {
			if (filterImpl == null) {
				// Lazily create filter
				filterImpl = createFilter();
			}

			Set<ClassReference> crs = new HashSet<>();
			for (ClassDef cd : cds) {
				getClassReferences(crs, cd);
			}

			return crs;
		}

		/**
		 * Adds the six non-generic reference kinds of one class to crs and returns the same set.
		 * It needs filterImpl to be non-null, which the public overload ensures before calling it.
		 */
		Set<ClassReference> getClassReferences(Set<ClassReference> crs, ClassDef cd) {
			addClassReferences(crs, getSuperclassReference(cd));
			addClassReferences(crs, getInterfaceReferences(cd));
			addClassReferences(crs, getFieldTypeReferences(cd));
			addClassReferences(crs, getReturnTypeReferences(cd));
			addClassReferences(crs, getParameterTypeReferences(cd));
			addClassReferences(crs, getAnnotationValueReferences(cd));
			return crs;
		}

		/**
		 * Each setter drops the combined filter so the next query rebuilds it from the current
		 * three filters; all setters return this for chaining.
		 */
		public ClassReferenceAnalysis setClassReferenceFilter(Predicate<ClassReference> classReferenceFilter) {
			this.classReferenceFilter = classReferenceFilter;
			filterImpl = null;
			return this;
		}

		public ClassReferenceAnalysis setReferencedTypeFilter(Predicate<ReferenceType> referencedTypeFilter) {
			this.referencedTypeFilter = referencedTypeFilter;
			filterImpl = null;
			return this;
		}

		public ClassReferenceAnalysis setReferencedClassFilter(Predicate<ClassDef> referencedClassFilter) {
			this.referencedClassFilter = referencedClassFilter;
			filterImpl = null;
			return this;
		}

		/**
		 * Cached conjunction of the three filters; null until the first query and again after any
		 * setter.
		 */
		Predicate<ClassReference> filterImpl;

		/**
		 * Create the filter. All single predicates are and'ed together.
		 * 
		 * @return resulting filter
		 */
		Predicate<ClassReference> createFilter() {
			// Starts from Predicates.allow() and and's each filter that is set, so the order of
			// the checks is reference, kind, class.
			Predicate<ClassReference> filter = Predicates.allow();

			if (classReferenceFilter != null) {
				filter = filter.and(classReferenceFilter);
			}

			if (referencedTypeFilter != null) {
				// The kind and class filters are adapted to ClassReference by testing the matching
				// getter.
				filter = filter.and(cr -> referencedTypeFilter.test(cr.getReferencedType()));
			}

			if (referencedClassFilter != null) {
				filter = filter.and(cr -> referencedClassFilter.test(cr.getReferencedClass()));
			}

			return filter;
		}

		void addClassReferences(Set<ClassReference> crs, List<ClassReference> add) {
			// Only add references accepted by the filter
			for (ClassReference cr : add) {
				if (filterImpl.test(cr)) {
					crs.add(cr);
				}
			}
		}

		List<ClassReference> getSuperclassReference(ClassDef cd) {
			ClassDef c = cd.getSuperclass();
			// A class without superclass yields an empty list rather than null so
			// addClassReferences can iterate it.
			return c != null ? Collections.singletonList(new ClassReference(cd, ReferenceType.SUPERCLASS, c)) : GapList
					.<ClassReference> EMPTY();
		}

		IList<ClassReference> getInterfaceReferences(ClassDef cd) {
			IList<ClassDef> cds = cd.getInterfaces();
			// A null interface list yields no references through the IList overload.
			return getClassReferences(cd, ReferenceType.INTERFACE, cds);
		}

		IList<ClassReference> getFieldTypeReferences(ClassDef cd) {
			IList<FieldDef> fds = cd.getDeclaredFields();
			// One reference per declared field, with the field as container and its declared type
			// as target.
			return getClassReferences(fds, ReferenceType.FIELD_TYPE, FieldDef::getFieldType);
		}

		IList<ClassReference> getReturnTypeReferences(ClassDef cd) {
			IList<MethodDef> mds = cd.getDeclaredMethods();
			return getClassReferences(mds, ReferenceType.RETURN_TYPE, MethodDef::getReturnType);
		}

		List<ClassReference> getReturnTypeReferences(MethodDef md) {
			// Single reference for one method's return type; the class-level variant above maps
			// every declared method instead.
			return Collections.singletonList(new ClassReference(md, ReferenceType.RETURN_TYPE, md.getReturnType()));
		}

		IList<ClassReference> getParameterTypeReferences(ClassDef cd) {
			IList<MethodDef> mds = cd.getDeclaredMethods();
			// Flattens the parameters of all declared methods so that each ParameterDef becomes
			// its own container.
			IList<ParameterDef> pds = mds.flatMap(md -> md.getParameters());
			return getClassReferences(pds, ReferenceType.PARAMETER_TYPE, ParameterDef::getParamType);
		}

		IList<ClassReference> getClassTypeGenericReferences(ClassDef cd) {
			// Resolves each class name in the generic signature of the class through its
			// application; a null signature gives an empty list.
			return getClassReferences(cd, ReferenceType.CLASS_TYPE_GENERIC, cd.getGenericType());
		}

		IList<ClassReference> getReturnTypeGenericReferences(MethodDef md) {
			return getClassReferences(md, ReferenceType.RETURN_TYPE_GENERIC, md.getGenericType());
		}

		IList<ClassReference> getFieldTypeGenericReferences(FieldDef fd) {
			return getClassReferences(fd, ReferenceType.FIELD_TYPE_GENERIC, fd.getGenericType());
		}

		IList<ClassReference> getAnnotationValueReferences(ClassDef cd) {
			IList<ClassReference> crs = GapList.create();
			AnnotationsDef ans = cd.getAnnotationsDef();
			if (ans == null) {
				return crs;
			}

			IList<AnnotationDef> annotationDefs = ans.getAnnotationsTyped();
			// Only the AnnotationsDef of the class itself is read, and the parameters of all its
			// annotations are flattened into one list.
			IList<AnnotationParameterDef> aps = annotationDefs.flatMap(a -> a.getParametersTyped());
			for (AnnotationParameterDef ap : aps) {
				// Parameter may be class reference or array of class references, get corresponding class list
				IList<ClassDef> cds = getClassValues(ap);
				crs.addAll(getClassReferences(ap, ReferenceType.ANNOTATION_VALUE, cds));
			}

			return crs;
		}

		IList<ClassDef> getClassValues(AnnotationParameterDef ap) {
			IList<ClassDef> cds = GapList.create();

			// Example: a parameter holding one class value gives a list with that class, an array
			// of two class values gives both, and any other value gives an empty list; non-class
			// array elements are dropped.
			Object val = ap.getValue();
			if (val instanceof ClassDef) {
				cds.add((ClassDef) val);
			} else if (val instanceof IArray) {
				IArray<?> arr = (IArray<?>) val;
				for (Object obj : arr) {
					if (obj instanceof ClassDef) {
						cds.add((ClassDef) obj);
					}
				}
			}

			return cds;
		}

		IList<ClassReference> getClassReferences(BaseDef refContainer, ReferenceType rt, ReflectSignature.IGeneric generic) {
			// Each name from getRefClasses is looked up in the container's application to obtain
			// the ClassDef; a null generic gives an empty list.
			return generic != null //
					? ICollectionTools.map(generic.getRefClasses(),
							cn -> new ClassReference(refContainer, rt, refContainer.getApplication().getClassDef(cn)),
							GapList::new) //
							: GapList.<ClassReference> EMPTY();
		}

		IList<ClassReference> getClassReferences(BaseDef refContainer, ReferenceType rt, IList<ClassDef> cds) {
			// A null class list gives an empty result instead of failing.
			return cds != null ? cds.map(c -> new ClassReference(refContainer, rt, c)) : GapList.<ClassReference> EMPTY();
		}

		<T extends BaseDef> IList<ClassReference> getClassReferences(IList<T> refContainers, ReferenceType rt,
				Function<T, ClassDef> get) {
			// The getter extracts the target from each container, e.g. FieldDef::getFieldType for
			// fields; a null container list gives an empty result.
			return refContainers != null //
					? refContainers.map(rc -> new ClassReference(rc, rt, get.apply(rc))) //
							: GapList.<ClassReference> EMPTY();
		}

	}

	// ---------------------------------------------------------------------------

	/**
	 * Class FieldAccess.
	 */
	public static enum FieldAccess {
		/** Field is only read. */
		READ,

		/** Field is only written. */
		WRITE,

		/** Field is read and written. */
		READ_WRITE,
		;

		/**
		 * Returns a field access given an access mode.
		 * 
		 * @param am access mode
		 * @return field access
		 */
		public static FieldAccess of(AccessField.AccessMode am) {
			CheckTools.checkNonNull(am);
			// Any mode other than READ maps to WRITE; a null mode is rejected by the check.
			return am == AccessField.AccessMode.READ ? READ : WRITE;
		}

		/**
		 * Indicate whether field is read.
		 * 
		 * @return true if field is read
		 */
		public boolean canRead() {
			return this == READ || this == READ_WRITE;
		}

		/**
		 * Indicate whether field is written.
		 * 
		 * @return true if field is written
		 */
		public boolean canWrite() {
			return this == WRITE || this == READ_WRITE;
		}

		/**
		 * Merge two field access objects.
		 * 
		 * @param fa field access to merge
		 * @return resulting field access
		 */
		public FieldAccess merge(FieldAccess fa) {
			// Equal values are kept as they are; any two different values combine to READ_WRITE,
			// e.g. READ.merge(WRITE) and READ_WRITE.merge(READ) both give READ_WRITE. updateEdge
			// uses this to accumulate the accesses on one graph edge.
			CheckTools.checkNonNull(fa);
			if (fa == this) {
				return this;
			} else {
				return READ_WRITE;
			}
		}

	}

	// ---------------------------------------------------------------------------

	static final Logger LOG = LogbackTools.getLogger();

	/**
	 * Shared helper instances for the static methods and nested analyses: ar resolves declared,
	 * accessed and overridden members, jr maps javassist classes to names, and cc finds CDI
	 * observer parameters.
	 */
	static final AnalyzerReflection ar = new AnalyzerReflection();
	static final JavassistReflection jr = new JavassistReflection();
	static final JavaCheckerTools cc = new JavaCheckerTools();

	/**
	 * Finds the classes reachable from start members by repeatedly following referenced classes,
	 * and optionally fields, methods and subtypes of each class, with a graph traversal; the
	 * result is either the set of reached classes or, in graph mode, the graph of all visited
	 * members.
	 */
	public static class ReferencedClassesAnalysis {

		class ReferencedClassesTraverser extends GraphTraverser<ModifierDef> {

			@Override
			protected Collection<ModifierDef> expand(ModifierDef md) {
				// Expansion of each node is delegated to expandReferencedClasses, which applies
				// this analysis' settings.
				return expandReferencedClasses(md);
			}

			@Override
			protected boolean doAddNode(ModifierDef srcNode, ModifierDef tgtNode, int level) {
				// In set mode a field or method target is passed over without super.doAddNode,
				// which keeps the traversed set limited to classes.
				if (!returnGraph) {
					// Do not add if not in graph mode and node is not a ClassDef or should not be followed
					if (!(tgtNode instanceof ClassDef)) {
						return true;
					} else if (!followClasses && level > 0 && tgtNode instanceof ClassDef) {
						// Add node but do not traverse deeper
						super.doAddNode(srcNode, tgtNode, level);
						return false;
					}
				}

				// In graph mode every target, class or member, goes to the base traverser, so the
				// returned graph also contains fields and methods.
				return super.doAddNode(srcNode, tgtNode, level);
			}

		}

		/**
		 * Selects which fields or methods of a class are expanded: ALL, ACCESS and DECLARED map to
		 * the matching ar lookups in getFields and getMethods, and a null mode expands none.
		 */
		public enum AccessMode {
			ALL,
			ACCESS,
			DECLARED,
		}

		/**
		 * Reference kinds passed to getReferencedClasses of classes, fields and methods; defaults
		 * to every ClassReferencesMode.
		 */
		EnumSet<ClassReferencesMode> crms = ClassReferencesMode.all();

		AccessMode accessModeFields;
		AccessMode accessModeMethods;
		boolean followClasses;
		boolean followSubtypes;

		/**
		 * Copied into each new traverser by createTraverser.
		 */
		boolean omitStart = true;

		/**
		 * Set by the graph queries and read by doAddNode to choose between set and graph behavior.
		 */
		boolean returnGraph;

		public ReferencedClassesAnalysis setAccessModeFields(AccessMode accessModeFields) {
			this.accessModeFields = accessModeFields;
			return this;
		}

		public ReferencedClassesAnalysis setAccessModeMethods(AccessMode accessModeMethods) {
			this.accessModeMethods = accessModeMethods;
			return this;
		}

		public ReferencedClassesAnalysis setFollowClasses(boolean followClasses) {
			this.followClasses = followClasses;
			return this;
		}

		public ReferencedClassesAnalysis setFollowSubtypes(boolean followSubtypes) {
			this.followSubtypes = followSubtypes;
			return this;
		}

		public ReferencedClassesAnalysis setOmitStart(boolean omitStart) {
			this.omitStart = omitStart;
			return this;
		}

		/**
		 * Dispatches by member kind; only ClassDef, FieldDef and MethodDef are expected and
		 * anything else raises AssertionError. The raw casts widen Set<ClassDef> to
		 * Set<ModifierDef>.
		 */
		Set<ModifierDef> expandReferencedClasses(ModifierDef dd) {
			if (dd instanceof ClassDef) {
				return doGetReferencedClasses((ClassDef) dd);
			} else if (dd instanceof FieldDef) {
				return (Set<ModifierDef>) (Set) doGetReferencedClasses((FieldDef) dd);
			} else if (dd instanceof MethodDef) {
				return (Set<ModifierDef>) (Set) doGetReferencedClasses((MethodDef) dd);
			} else {
				throw new AssertionError();
			}
		}

		// TODO: should be cached
		protected Set<ClassDef> doGetReferencedClasses(FieldDef fd) {
			return fd.getReferencedClasses(crms);
		}

		// TODO: should be cached
		protected Set<ClassDef> doGetReferencedClasses(MethodDef md) {
			return md.getReferencedClasses(crms);
		}

		// TODO: should be cached
		protected Set<ModifierDef> doGetReferencedClasses(ClassDef cd) {
			// Collects in one set the directly referenced classes, the subtypes if enabled, and
			// the fields and methods chosen by the access modes, so the traverser expands those
			// members next.
			Set<ModifierDef> mds = new HashSet<>();
			mds.addAll(cd.getReferencedClasses(crms));
			mds.addAll(getReferencedSubTypes(cd));
			mds.addAll(getFields(cd));
			mds.addAll(getMethods(cd));
			return mds;
		}

		protected Collection<ClassDef> getReferencedSubTypes(ClassDef cd) {
			// java.lang.Object is excluded because every class is its subtype, which would make
			// all known classes reachable.
			if (followSubtypes && !"java.lang.Object".equals(cd.getName())) {
				return getSubTypes(cd, true);
			} else {
				return Collections.<ClassDef> emptyList();
			}
		}

		public <T extends ModifierDef> Set<ClassDef> getReferencedClasses(Collection<T> mds) {
			// Each query uses a fresh traverser, so visited state never carries over between
			// calls; the unchecked cast relies on doAddNode keeping non-class members out of the
			// traversed set.
			ReferencedClassesTraverser rct = createTraverser();
			rct.addAll(mds);
			return (Set<ClassDef>) (Set) rct.getTraversed();
		}

		public <T extends ModifierDef> Set<ClassDef> getReferencedClasses(T md) {
			ReferencedClassesTraverser rct = createTraverser();
			rct.add(md);
			return (Set<ClassDef>) (Set) rct.getTraversed();
		}

		public <T extends ModifierDef> Graph<ModifierDef> getReferencedClassesGraph(Collection<T> mds) {
			// Graph mode is recorded both on this analysis, for doAddNode, and on the traverser,
			// whose graph is returned.
			this.returnGraph = true;
			ReferencedClassesTraverser rct = createTraverser();
			rct.setReturnGraph(true);
			rct.addAll(mds);
			return rct.getTraversedGraph();
		}

		public <T extends ModifierDef> Graph<ModifierDef> getReferencedClassesGraph(T md) {
			this.returnGraph = true;
			ReferencedClassesTraverser rct = createTraverser();
			rct.setReturnGraph(true);
			rct.add(md);
			return rct.getTraversedGraph();
		}

		ReferencedClassesTraverser createTraverser() {
			ReferencedClassesTraverser rct = new ReferencedClassesTraverser();
			rct.setOmitStart(omitStart);
			return rct;
		}

		IList<FieldDef> getFields(ClassDef cd) {
			// Without a field access mode a class is not expanded into its fields; getMethods
			// treats a null method mode the same way.
			if (accessModeFields == null) {
				return GapList.<FieldDef> EMPTY();
			}
			switch (accessModeFields) {
			case ALL:
				return ar.getAllFields(cd);
			case ACCESS:
				return ar.getAccessedFields(cd);
			case DECLARED:
				return ar.getDeclaredFields(cd);
			default:
				throw new AssertionError();
			}
		}

		IList<MethodDef> getMethods(ClassDef cd) {
			if (accessModeMethods == null) {
				return GapList.<MethodDef> EMPTY();
			}
			switch (accessModeMethods) {
			case ALL:
				return ar.getAllMethods(cd);
			case ACCESS:
				return ar.getAccessedMethods(cd);
			case DECLARED:
				return ar.getDeclaredMethods(cd);
			default:
				throw new AssertionError();
			}
		}
	}

	// ---------------------------------------------------------------------------

	/**
	 * Return all types called by the given method access.
	 * 
	 * @param am method access
	 * @return types called or null if accessing behavior is not a method
	 */
	public static IList<ClassDef> getCallTypes(AccessMethod am) {
		// Only CtMethod behaviors are analyzed; constructors and class initializers are javassist
		// CtConstructor instances, so they give null.
		CtBehavior cb = am.getAccessingMethod().getCtBehavior();
		if (!(cb instanceof CtMethod)) {
			return null;
		}

		ApplicationDef app = am.getAccessingClass().getApplication();
		int pos = am.getCodePos();
		// The types at the call's bytecode position are read from the accessing method, then each
		// CtClass is resolved to the application's ClassDef by name; a null CtClass stays null in
		// the list.
		IList<CtClass> ccs = BytecodeTools.getCallTypes((CtMethod) cb, pos);
		return ccs.map(cc -> getClassDef(app, cc));
	}

	static ClassDef getClassDef(ApplicationDef app, CtClass cc) {
		return cc != null ? app.getClassDef(jr.getClassName(cc)) : null;
	}

	public static boolean isFullyDefined(ClassDef cd) {
		// True when no type in getAllTypes is undefined; a class whose type list is empty counts
		// as fully defined.
		return !cd.getAllTypes().containsIf(c -> !c.isDefined());
	}

	/**
	 * True only when every declared method is a class or default constructor and every declared
	 * field passes isFieldOfClassInlined; a class with no declared members qualifies.
	 */
	public static boolean isPossibleClassInlined(ClassDef cd) {
		IList<MethodDef> mds = cd.getDeclaredMethods();
		if (mds.containsIf(m -> !isMethodOfClassInlined(m))) {
			return false;
		}

		IList<FieldDef> fds = cd.getDeclaredFields();
		if (fds.containsIf(f -> !isFieldOfClassInlined(f))) {
			return false;
		}

		return true;
	}

	static boolean isMethodOfClassInlined(MethodDef md) {
		return md.isClassConstructor() || md.isDefaultConstructor();
	}

	public static boolean isFieldOfClassInlined(FieldDef fd) {
		ModifierSet ms = fd.getModifierSet();
		// Both static and final must hold before the type name is checked; a static non-final
		// field returns false whatever its type.
		if (ms.isStatic() && ms.isFinal()) {
			String cn = fd.getFieldType().getName();
			if (ReflectTypes.isConstantClass(cn)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the methods that invoke any declared constructor of the class; a method calling
	 * several of them appears once in the set.
	 */
	public static Set<MethodDef> getObjectCreation(ClassDef cd) {
		Set<MethodDef> mds = new HashSet<>();

		for (MethodDef md : cd.getDeclaredConstructors()) {
			doGetObjectCreation(mds, md);
		}

		return mds;
	}

	public static Set<MethodDef> getObjectCreation(MethodDef md) {
		// Rejects a non-constructor with an error up front instead of relying on the assertion in
		// doGetObjectCreation.
		CheckTools.check(md.isConstructor(), "Not a constructor: {}", md);
		Set<MethodDef> mds = new HashSet<>();
		doGetObjectCreation(mds, md);
		return mds;
	}

	static void doGetObjectCreation(Set<MethodDef> mds, MethodDef md) {
		assert md.isConstructor();

		Key2Set<AccessMethod, MethodDef, MethodDef> ams = md.getClientAccess();
		// Accesses flagged isAccessSuper are skipped, so a subclass constructor calling this one
		// through super(...) is not counted as creating an object; each remaining access
		// contributes its accessing method.
		mds.addAll(ams.filterMap(am -> !am.isAccessSuper(), am -> am.getAccessingMethod()));
	}

	// ----------------------------------------------------------------------------

	public static Graph<ClassDef> getClassGraphAccessed(ApplicationDef ad) {
		return getClassGraphAccessed(ad.getClassDefs());
	}

	/**
	 * Edges run from each class to every class it accesses; a class that accesses nothing appears
	 * only if another class accesses it.
	 */
	public static Graph<ClassDef> getClassGraphAccessed(Collection<ClassDef> cds) {
		Graph<ClassDef> graph = new Graph<>();
		for (ClassDef cd : cds) {
			addClassAccessed(graph, cd);
		}
		return graph;
	}

	static void addClassAccessed(Graph<ClassDef> graph, ClassDef cd) {
		for (ClassDef c : cd.getAccessedClasses()) {
			graph.addEdge(cd, c);
		}
	}

	// ----------------------------------------------------------------------------

	public static final String EDGE_SUPERCLASS = "superclass";
	public static final String EDGE_INTERFACE = "interface";

	/**
	 * Return class hierarchy.
	 * 
	 * @param ad application
	 * @return class hierarchy
	 */
	public static Graph<ClassDef> getClassGraph(ApplicationDef ad) {
		IList<ClassDef> cds = GapList.create(ad.getClassDefs());

		Graph<ClassDef> graph = new Graph<>();
		for (ClassDef cd : cds) {
			// Classes without a CtClass are not used as starting points, but they still enter the
			// graph when reached as superclass or interface of a class that is.
			if (cd.getCtClass() != null) {
				addClass(graph, cd);
			}
		}
		return graph;
	}

	static void addClass(Graph<ClassDef> graph, ClassDef cd) {
		// Edges point from subtype to supertype, labeled EDGE_SUPERCLASS or EDGE_INTERFACE, and
		// the method recurses up every superclass and interface, so a shared ancestor is revisited
		// once per path reaching it. A class without superclass is added as a plain node so roots
		// are present.
		ClassDef c = cd.getSuperclass();
		if (c != null) {
			graph.addEdge(cd, c, EDGE_SUPERCLASS);
			addClass(graph, c);
		} else {
			graph.addNode(cd);
		}
		IList<ClassDef> its = cd.getInterfaces();
		if (its != null) {
			for (ClassDef intf : its) {
				graph.addEdge(cd, intf, EDGE_INTERFACE);
				addClass(graph, intf);
			}
		}
	}

	public static final String EDGE_METHOD = "method";

	public static Graph<MethodDef> getMethodGraph(ApplicationDef ad) {
		Key1Set<MethodDef, String> mds = ad.getMethods();

		Graph<MethodDef> graph = new Graph<>();
		// Each method gets an edge labeled EDGE_METHOD to every method it accesses; a method that
		// neither accesses nor is accessed does not appear.
		for (MethodDef md : mds) {
			addMethod(graph, md);
		}
		return graph;
	}

	static void addMethod(Graph<MethodDef> graph, MethodDef md) {
		for (MethodDef m : md.getAccessedMethods()) {
			graph.addEdge(md, m, EDGE_METHOD);
		}
	}

	// ----------------------------------------------------------------------------

	public static final String EDGE_FIELD = "field";

	public static Graph<MemberDef> getMemberGraph(ApplicationDef ad) {
		Key1Set<MethodDef, String> mds = ad.getMethods();

		Graph<MemberDef> graph = new Graph<>();
		for (MethodDef md : mds) {
			addMember(graph, md);
		}
		return graph;
	}

	static void addMember(Graph<MemberDef> graph, MethodDef md) {
		// Same as addMethod, plus edges labeled EDGE_FIELD to each accessed field, so the graph
		// mixes MethodDef and FieldDef nodes.
		for (MethodDef m : md.getAccessedMethods()) {
			graph.addEdge(md, m, EDGE_METHOD);
		}
		for (FieldDef f : md.getAccessedFields()) {
			graph.addEdge(md, f, EDGE_FIELD);
		}
	}

	// ----------------------------------------------------------------------------

	public static MapTree<String, ClassDef> getClassTree(ApplicationDef ad, boolean usePackage) {
		return getClassTree(ad.getClassDefs(), usePackage);
	}

	public static MapTree<String, ClassDef> getClassTree(Collection<ClassDef> cds, boolean usePackage) {
		// The splitter turns a class name into the path of tree keys: package names when
		// usePackage is set, otherwise the names returned by ClassTools.getParentNames.
		ISplitter<ClassDef, String> f;
		if (usePackage) {
			f = cd -> ClassTools.getPackageNames(cd.getName());
		} else {
			f = cd -> ClassTools.getParentNames(cd.getName());
		}
		return TreeTools.createMapTree(cds, f);
	}

	public static Set<ClassDef> getMainClasses(ApplicationDef ad) {
		Set<ClassDef> cds = new HashSet<>();
		for (ClassDef cd : ad.getClassDefs()) {
			// A class counts when AnalyzerClasses finds a main method in it; a new AnalyzerClasses
			// is created for each class.
			if (new AnalyzerClasses().getMainMethod(cd) != null) {
				cds.add(cd);
			}
		}
		return cds;
	}

	// TODO: if provided classes are inside a jar file, then packages are not known and general class implementation fails
	// -> implementation of specific application...
	public static PackageDef getCommonBasePackage(Collection<ClassDef> cds) {
		// Folds the declaring package names: the first class sets the start value and each later
		// one narrows it through ClassTools.getCommonBasePackageForPackages. Returns null as soon
		// as no common package remains or for an empty collection; the result is looked up in the
		// application of the first class.
		ApplicationDef ad = null;
		String pkg = null;
		for (ClassDef cd : cds) {
			if (ad == null) {
				ad = cd.getApplication();
				pkg = cd.getDeclaringPackage().getName();
			} else {
				pkg = ClassTools.getCommonBasePackageForPackages(cd.getDeclaringPackage().getName(), pkg);
			}
			if (pkg == null) {
				return null;
			}
		}

		if (ad == null) {
			return null;
		}
		return ad.getPackageDef(pkg);
	}

	// ----------------------------------------------------------------------------

	public static Graph<ClassDef> getClassHierarchy(ClassDef clazz) {
		// The three hierarchy views all start from the application's class hierarchy graph; a
		// class missing from it gives a new empty graph.
		Graph<ClassDef> g = clazz.getApplication().getClassHierarchy();
		if (g.hasNode(clazz)) {
			// The ancestor-descendant graph holds the class together with both its supertypes and
			// its subtypes.
			return g.getAncestorDescendantGraph(clazz);
		}
		return new Graph<>();
	}

	public static Graph<ClassDef> getSuperTypeHierarchy(ClassDef clazz) {
		Graph<ClassDef> g = clazz.getApplication().getClassHierarchy();
		if (g.hasNode(clazz)) {
			// Supertypes are taken as descendants, matching edges that point from subtype to
			// supertype as addClass builds them.
			return g.getDescendantGraph(clazz);
		}
		return new Graph<>();
	}

	public static Graph<ClassDef> getSubTypeHierarchy(ClassDef clazz) {
		Graph<ClassDef> g = clazz.getApplication().getClassHierarchy();
		if (g.hasNode(clazz)) {
			// Subtypes are taken as ancestors under the same edge direction.
			return g.getAncestorGraph(clazz);
		}
		return new Graph<>();
	}

	/**
	 * Returns all supertypes of a given class in the current application, directly as well as indirectly. The start class may
	 * be included or not.
	 * 
	 * @param clazz class to scan
	 * @param includeSelf if start class itself should be included
	 * @return list of all supertypes
	 */
	public static IList<ClassDef> getSuperTypes(ClassDef clazz, boolean includeSelf) {
		// The node list is copied so removing the start class does not change the graph it came
		// from.
		IList<ClassDef> cds = getSuperTypeHierarchy(clazz).getNodeList().copy();
		if (!includeSelf) {
			// May not be included if graph is empty
			cds.remove(clazz);
		}
		return cds;
	}

	/**
	 * Returns all supertypes of a given class as tree. The start class is always included. If a class inherits from multiple
	 * subclasses (one as a class, the others as interfaces), then it is duplicated for every inheritance instance.
	 * 
	 * @param clazz class to scan
	 * @return tree of all supertypes
	 */
	public static Tree<ClassDef> getSuperTypes(ClassDef clazz) {
		Graph<ClassDef> graph = getSuperTypeHierarchy(clazz);
		return GraphTools.createDescendantTree(graph, clazz, GraphTools.DuplicateMode.TREE);
	}

	public static Tree<ClassDef> getSuperClasses(ClassDef cd) {
		// The class chain from ar.getAllClasses is reversed before it becomes a single-branch
		// tree, so the tree path runs in the opposite order of that list.
		IList<ClassDef> ls = ar.getAllClasses(cd).getClassObjects();
		ls.reverse();
		return TreeTools.createTree(ls);
	}

	public static Tree<ClassDef> getSuperClasses(IList<ClassDef> cds) {
		Tree<ClassDef> tree = new Tree<>();
		// Each class's single-branch tree is merged into the accumulated tree with
		// TreeTools.merge; an empty list gives an empty tree.
		for (ClassDef cd : cds) {
			Tree<ClassDef> t = getSuperClasses(cd);
			TreeTools.merge(tree, t, true);
		}
		return tree;
	}

	/**
	 * Returns all subtypes of a given class in the current application, directly as well as indirectly. The start class may be
	 * included or not.
	 * 
	 * @param clazz class to scan
	 * @param includeSelf if start class itself should be included
	 * @return list of all subtypes
	 */
	public static IList<ClassDef> getSubTypes(ClassDef clazz, boolean includeSelf) {
		// Mirror of getSuperTypes on the subtype graph; the node list is copied before the start
		// class is removed.
		IList<ClassDef> cds = getSubTypeHierarchy(clazz).getNodeList().copy();
		if (!includeSelf) {
			// May not be included if graph is empty
			cds.remove(clazz);
		}
		return cds;
	}

	/**
	 * Returns all subtypes of a given class as tree. The start class is always included. If a class inherits from multiple
	 * subclasses (one as a class, the others as interfaces), then it is duplicated for every inheritance instance.
	 * 
	 * @param clazz class to scan
	 * @return tree of all subtypes
	 */
	public static Tree<ClassDef> getSubTypes(ClassDef clazz) {
		Graph<ClassDef> graph = getSubTypeHierarchy(clazz);
		return GraphTools.createAncestorTree(graph, clazz, GraphTools.DuplicateMode.TREE);
	}

	// ---------------------------------------------------------------------------

	public static abstract class SubMembersAnalysis<E, T extends SubMembersAnalysis<E, T>> {
		/**
		 * Enum with methods used.
		 */
		public static enum AncestorMode {
			/** Get first method accessed in hierarchy. */
			ACCESSED,

			/** Get first method overridden in hierarchy. */
			OVERRIDDEN,

			/** Get all method implementations in hierarchy (call could be done to any such method). */
			USING,

			/** Get overriding methods in hierarchy. */
			REDEFINED;
		}

		/**
		 * Required: init rejects a query while it is null. It selects which related members
		 * doGetSubMembers adds, as handled per mode in each subclass.
		 */
		AncestorMode ancestorMode;

		public AncestorMode getAncestorMode() {
			return ancestorMode;
		}

		public T setAncestorMode(AncestorMode ancestorMode) {
			this.ancestorMode = ancestorMode;
			return (T) this;
		}

		/**
		 * Only the set query honors this: getSubMemberSet adds the start member after the walk,
		 * while the tree query always has it as root.
		 */
		boolean includeSelf;

		public boolean isIncludeSelf() {
			return includeSelf;
		}

		public T setIncludeSelf(boolean includeSelf) {
			this.includeSelf = includeSelf;
			return (T) this;
		}

		/**
		 * When set, the walk along one hierarchy path ends right after the first member is added.
		 */
		boolean stopInHierarchy;

		public boolean isStopInHierarchy() {
			return stopInHierarchy;
		}

		/**
		 * Specifies if traversal should stop if methods is added.
		 * 
		 * @param stopInHierarchy true if traversal should stop in hierarchy
		 * @return this object
		 */
		public T setStopInHierarchy(boolean stopInHierarchy) {
			this.stopInHierarchy = stopInHierarchy;
			return (T) this;
		}

		/**
		 * Runs at the start of every query and clears the result fields; a set returned by an
		 * earlier query stays valid for its caller because each query allocates a new one.
		 */
		void init() {
			CheckTools.checkNonNull(ancestorMode, "ancestorMode must be set");
			methodsSet = null;
			methodsTree = null;
			methodsNode = null;
		}

		// Result of analysis
		Set<E> methodsSet;
		/**
		 * Non-null only during a tree query; add treats a null methodsSet as tree mode.
		 */
		Tree<E> methodsTree;

		// Used internally
		Tree<E> methodsNode;

		/**
		 * In tree mode returns to first parent.
		 */
		void reset() {
			// In a tree query methodsNode is null until the first reset, so subclasses must call
			// reset before their first add; in set mode this does nothing.
			if (methodsTree != null) {
				methodsNode = methodsTree;
			}
		}

		/**
		 * In tree mode add moves a cursor: the current node's own value is ignored, an existing
		 * node with that value becomes the cursor, and otherwise a new child is added and becomes
		 * the cursor. Example: after reset, adding A then B gives root→A→B; a further reset and
		 * adding C gives the second branch root→C.
		 */
		void add(E md) {
			if (methodsSet != null) {
				methodsSet.add(md);
			} else {
				if (!methodsNode.getValue().equals(md)) {
					// Check if node already added
					Tree<E> node = methodsNode.getNodeByValue(md);
					if (node != null) {
						methodsNode = node;
					} else {
						methodsNode = methodsNode.addNode(md);
					}
				}
			}
		}

		/**
		 * Runs the walk in set mode; the returned set belongs to the caller and is not touched by
		 * later queries.
		 */
		Set<E> getSubMemberSet(E md) {
			init();
			methodsSet = new HashSet<>();

			doGetSubMembers(md);

			if (includeSelf) {
				add(md);
			}

			return methodsSet;
		}

		/**
		 * Runs the walk in tree mode with the start member as root; includeSelf has no effect
		 * here.
		 */
		public Tree<E> getSubMembersTree(E md) {
			init();
			methodsTree = new Tree<>(md);

			doGetSubMembers(md);

			return methodsTree;
		}

		/**
		 * Implemented per member kind; it must call reset before adding anything.
		 */
		abstract void doGetSubMembers(E member);

	}

	public static class SubMethodsAnalysis extends SubMembersAnalysis<MethodDef, SubMethodsAnalysis> {

		public Set<MethodDef> getSubMethodsSet(MethodDef md) {
			return super.getSubMemberSet(md);
		}

		public Tree<MethodDef> getSubMethodsTree(MethodDef md) {
			return super.getSubMembersTree(md);
		}

		@Override
		void doGetSubMembers(MethodDef md) {
			// Get all implementations of a method
			ClassDef cd = md.getDeclaringClass();
			// Methods of classes missing from the hierarchy graph produce no results, only md
			// itself in a set query with includeSelf.
			Graph<ClassDef> g = cd.getApplication().getClassHierarchy();
			if (!g.hasNode(cd)) {
				return;
			}

			// The traversal over the subtypes of the declaring class is walked from index 1, so
			// its first entry is not examined. declaredMethod is the declaration md resolves to
			// and stays fixed for the whole walk.
			IList<ClassDef> path = g.getAncestorTraversal(cd, true);
			MethodDef declaredMethod = ar.getDeclaredMethod(md);
			reset();

			outer: //
			for (int i = 1; i < path.size(); i++) {
				// declared is reset to declaredMethod in each step, so an abstract declaration
				// replaced in one subtype is not carried into the next.
				MethodDef declared = declaredMethod;
				ClassDef p = path.get(i);
				// accessed is the method a call to md resolves to in subtype p; a null value ends
				// the walk in every mode except REDEFINED.
				MethodDef accessed = ar.getAccessedMethod(md, p);

				// REDEFINED looks only at subtypes where md does not resolve and takes a method of
				// the same typed name found there; without stopInHierarchy md then becomes that
				// method, so later subtypes are resolved against it.
				if (ancestorMode == AncestorMode.REDEFINED) {
					if (accessed == null) {
						MethodDef found = p.getMethodByTypedName(md.getTypedName());
						if (found != null) {
							add(found);
							if (stopInHierarchy) {
								break outer;
							} else {
								md = found;
							}
						}
					}
				} else if (ancestorMode == AncestorMode.OVERRIDDEN) {
					// OVERRIDDEN adds the resolved method of p whenever a call in p resolves to a
					// method other than md.
					if (accessed == null) {
						break outer;
					}
					if (!ObjectTools.equals(accessed, md)) {
						add(accessed); // Alternative: get in typed name!
						if (stopInHierarchy) {
							break outer;
						}
					}
				} else if (ancestorMode == AncestorMode.ACCESSED) {
					if (accessed == null) {
						break outer;
					}
					// If a subtype resolves to a different method, the walk goes on only past an
					// abstract declaration, which is then replaced by the resolved method. A
					// subtype overriding a concrete declaration is skipped, not its siblings.
					if (!ObjectTools.equals(accessed, declared)) {
						if (declared.isAbstract()) {
							declared = accessed;
						} else {
							continue outer;
						}
					}
					// The lookup in p uses the typed name of the original declaration, not of md.
					MethodDef found = p.getMethodByTypedName(declaredMethod.getTypedName());
					if (found != null) {
						add(found);
						if (stopInHierarchy) {
							break outer;
						}
					}
				} else if (ancestorMode == AncestorMode.USING) {
					// USING adds the method of p with md's typed name for every subtype in which
					// the call still resolves; getSubMethods uses this mode to find every
					// implementation a call may reach.
					if (accessed == null) {
						break outer;
					}
					MethodDef found = p.getMethodByTypedName(md.getTypedName());
					if (found != null) {
						add(found);
						if (stopInHierarchy) {
							break outer;
						}
					}
				} else {
					throw new AssertionError();
				}
			}
		}

	}

	public static class SubFieldsAnalysis extends SubMembersAnalysis<FieldDef, SubFieldsAnalysis> {

		public Set<FieldDef> getSubFieldsSet(FieldDef fd) {
			return super.getSubMemberSet(fd);
		}

		public Tree<FieldDef> getSubFieldsTree(FieldDef fd) {
			return super.getSubMembersTree(fd);
		}

		@Override
		void doGetSubMembers(FieldDef fd) {
			// Get all implementations of a field
			ClassDef cd = fd.getDeclaringClass();
			// Fields use the combined ancestor-descendant hierarchy and follow each subtype path
			// from the declaring class separately; the reset before each path starts a new branch
			// at the root in tree mode.
			Graph<ClassDef> g = getClassHierarchy(cd);

			IList<IList<ClassDef>> paths = g.getAncestorPaths(cd, false);
			for (IList<ClassDef> path : paths) {
				reset();

				inner: //
				for (int i = 0; i < path.size(); i++) {
					ClassDef p = path.get(i);
					// f is the field that an access to fd resolves to in class p.
					FieldDef f = ar.getAccessedField(fd, p);

					// OVERRIDDEN and REDEFINED are handled alike for fields: a path ends where
					// nothing resolves, and a resolved field other than fd is added.
					if (ancestorMode == AncestorMode.OVERRIDDEN || ancestorMode == AncestorMode.REDEFINED) {
						if (f == null) {
							break inner;
						}
						if (!ObjectTools.equals(f, fd)) {
							add(f);
							if (stopInHierarchy) {
								break inner;
							}
						}
					} else if (ancestorMode == AncestorMode.ACCESSED || ancestorMode == AncestorMode.USING) {
						// ACCESSED and USING follow a path only while an access in p still
						// resolves to fd itself. In each such class a field of the same name
						// reported by p is added, which the assertions expect to differ from fd
						// and not be defined in bytecode.
						if (f == null || !ObjectTools.equals(f, fd)) {
							break inner;
						}
						assert f.equals(fd);
						FieldDef namedField = p.getField(fd.getName());
						if (namedField != null) {
							assert !namedField.equals(f) && !namedField.isBytecodeDefined();
							add(namedField);
							if (stopInHierarchy) {
								break inner;
							}
						}
					} else {
						throw new AssertionError();
					}
				}
			}
		}

	}

	// ----------------------------------------------------------------------------

	public static class MethodCallAnalysisCdi extends MethodCallAnalysis {

		@Override
		MethodDef getAccessedMethod(AccessMethod am) {
			// Returning null makes doGetCallingGraph take the multi-target path for every access.
			return null;
		}

		@Override
		Collection<MethodDef> getAccessedMethods(AccessMethod am) {
			// Only calls to fire or fireAsync of javax.enterprise.event.Event produce targets;
			// every other access yields null and is skipped, so this subclass follows event
			// dispatch to observers only.
			MethodDef md = am.getAccessedMethod();
			boolean async;
			if (isEventFireMethod(md)) {
				async = false;
			} else if (isEventFireAsyncMethod(md)) {
				async = true;
			} else {
				return null;
			}

			// The assertion expects exactly two call types at the call position; the second is
			// treated as the event class and matched against observer parameter types.
			IList<ClassDef> cds = getCallTypes(am);
			assert cds.size() == 2;
			ClassDef cd = cds.get(1);
			return getObservingMethods(cd, async);
		}

		Collection<MethodDef> getObservingMethods(ClassDef cd, boolean async) {
			// async selects the ObservesAsync annotation name, otherwise Observes.
			String cn = async ? "javax.enterprise.event.ObservesAsync" : "javax.enterprise.event.Observes";
			ApplicationQueries aq = new ApplicationQueries();
			aq.setApplication(cd.getApplication());
			aq.setAnnotationFilter(an -> cn.equals(an.getAnnotationType().getName()));

			// Each step feeds its result back into the query: matching annotations first, then
			// their parameters whose type isAssignable(cd), then the methods declaring those
			// parameters.
			Collection<AnnotationDef> ans = aq.getAnnotations();
			aq.setAnnotations(ans);

			Collection<ParameterDef> pds = aq.getParameters();
			pds.removeIf(p -> !p.getParamType().isAssignable(cd));
			aq.setParameters(pds);

			return aq.getMethods();
		}

		boolean isEventFireMethod(MethodDef md) {
			// Matched by declaring class name and method name only, so every overload of fire
			// counts; isEventFireAsyncMethod does the same for fireAsync.
			if ("javax.enterprise.event.Event".equals(md.getDeclaringClass().getName())) {
				if ("fire".equals(md.getName())) {
					return true;
				}
			}
			return false;
		}

		boolean isEventFireAsyncMethod(MethodDef md) {
			if ("javax.enterprise.event.Event".equals(md.getDeclaringClass().getName())) {
				if ("fireAsync".equals(md.getName())) {
					return true;
				}
			}
			return false;
		}

	}

	/**
	 * Builds the graph of methods called from a start method, recursively, with edges from caller
	 * to callee; subclasses override getAccessedMethod and getAccessedMethods to decide the
	 * targets of each access.
	 */
	public static class MethodCallAnalysis {
		/**
		 * Enum with methods used.
		 */
		public static enum WalkMode {
			/** Calling-> referenced */
			REFERENCED,

			/** Calling->declared. Try to find the declared method actually getting called in the client code. */
			DECLARED,

			/** Calling->referenced and subtleNodes. Very slow variant if referenced method in graph should be replaced by
			 * declared method. */
			REFERENCED_AND_SUBMETHODS,

			/** Calling->declared and subtleNodes. Very slow variant. */
			DECLARED_AND_SUBMETHODS
		}

		/**
		 * Passed to GraphTools.createDescendantTree by getCallingTree.
		 */
		GraphTools.DuplicateMode duplicateMode = GraphTools.DuplicateMode.TREE_OR_NODE;

		/**
		 * The default DECLARED maps each target to its declared method before adding it.
		 */
		WalkMode walkMode = WalkMode.DECLARED;

		public MethodCallAnalysis setDuplicateMode(GraphTools.DuplicateMode duplicateMode) {
			this.duplicateMode = CheckTools.checkNonNull(duplicateMode, "duplicateMode");
			return this;
		}

		public MethodCallAnalysis setWalkMode(WalkMode walkMode) {
			this.walkMode = walkMode;
			return this;
		}

		public Tree<MethodDef> getCallingTree(MethodDef md) {
			Graph<MethodDef> graph = getCallingGraph(md);
			if (graph.isEmpty()) {
				// In this case start must be explicitly set in tree
				return new Tree<>(md);
			}
			// The tree is rooted at md and follows the caller→callee edges.
			return GraphTools.createDescendantTree(graph, md, duplicateMode);
		}

		public Graph<MethodDef> getCallingGraph(MethodDef md) {
			Graph<MethodDef> graph = new Graph<>();
			doGetCallingGraph(md, graph);
			// Maybe self references should be removed if last occurrence in path
			return graph;
		}

		void doGetCallingGraph(MethodDef md, Graph<MethodDef> graph) {
			// For each access recorded in md a single target from getAccessedMethod wins; only
			// when it is null are the targets of getAccessedMethods used, and a null collection
			// adds nothing.
			Set<AccessMethod> ams = md.getAccessMethods();
			for (AccessMethod am : ams) {
				MethodDef tgtMd = getAccessedMethod(am);
				if (tgtMd != null) {
					doGetCallingGraph(md, tgtMd, graph);
				} else {
					Collection<MethodDef> tgtMds = getAccessedMethods(am);
					if (tgtMds != null) {
						for (MethodDef tgt : tgtMds) {
							doGetCallingGraph(md, tgt, graph);
						}
					}
				}
			}
		}

		void doGetCallingGraph(MethodDef md, MethodDef tgtMd, Graph<MethodDef> graph) {
			MethodDef addMd;
			// In the DECLARED modes the target is replaced by its declared method when ar finds
			// one, else kept as is.
			if (walkMode == WalkMode.DECLARED || walkMode == WalkMode.DECLARED_AND_SUBMETHODS) {
				addMd = ar.getDeclaredMethod(tgtMd);
				if (addMd == null) {
					addMd = tgtMd;
				}
			} else {
				addMd = tgtMd;
			}

			// Recursion follows only edges that addEdge reports as newly added, so a call repeated
			// from the same caller, or a cycle of methods, is expanded once.
			if (addMd != null && graph.addEdge(md, addMd)) {
				doGetCallingGraph(addMd, graph);
			}

			// Sub-methods are added only for targets that can be overridden, and only in the two
			// _AND_SUBMETHODS modes; each implementation found in subtypes, including the target
			// itself, gets its own edge from the caller.
			if (allowSubMethods(tgtMd)) {
				if (walkMode == WalkMode.REFERENCED_AND_SUBMETHODS || walkMode == WalkMode.DECLARED_AND_SUBMETHODS) {
					Set<MethodDef> subMds = getSubMethods(tgtMd, true);
					for (MethodDef subMd : subMds) {
						if (graph.addEdge(md, subMd)) {
							doGetCallingGraph(subMd, graph);
						}
					}
				}
			}
		}

		MethodDef getAccessedMethod(AccessMethod am) {
			return am.getAccessedMethod();
		}

		Collection<MethodDef> getAccessedMethods(AccessMethod am) {
			return null;
		}

		/**
		 * A missing modifier set is treated as overridable; otherwise static or final methods have
		 * no sub-methods.
		 */
		boolean allowSubMethods(MethodDef md) {
			ModifierSet ms = md.getModifierSet();
			if (ms == null) {
				return true;
			} else {
				return !ms.isStatic() && !ms.isFinal();
			}
		}

	}

	public static Set<MethodDef> getUsedMethods(MethodDef md) {
		// A constructor yields just itself, without overridden or overriding methods.
		if (md.isConstructor()) {
			return Collections.singleton(md);
		}
		IList<MethodDef> parentMethods = ar.getAllOverriddenMethods(md);
		ModifierSet ms = md.getModifierSet();
		// A final method yields only the methods from getAllOverriddenMethods, since no subtype
		// can override it.
		if (ms != null && ms.isFinal()) {
			return new HashSet<>(parentMethods);
		}

		// Otherwise the subtype implementations (USING mode, without md) are joined with the
		// overridden methods; the assertion expects md to enter through getAllOverriddenMethods.
		Set<MethodDef> subMds = getSubMethods(md, false);
		subMds.addAll(parentMethods);
		assert subMds.contains(md);
		return subMds;
	}

	/**
	 * Return all subtle nodes of a given method. This includes overriding methods in the sub hierarchy of the declaring
	 * method.
	 * 
	 * @param md method to scan
	 * @param includeSelf if the method itself should be included
	 * @return set of sub methods
	 */
	public static Set<MethodDef> getSubMethods(MethodDef md, boolean includeSelf) {
		// USING mode yields every subtype implementation a call to md may reach.
		SubMethodsAnalysis sma = new SubMethodsAnalysis().setAncestorMode(SubMembersAnalysis.AncestorMode.USING)
				.setIncludeSelf(includeSelf);
		return sma.getSubMethodsSet(md);
	}

	public static IList<MethodDef> getMethodsAccessing(MethodDef md) {
		CheckTools.checkNonNull(md, "md");
		// maxLevel 1 keeps only direct callers, and self=false leaves md out of the list.
		MethodCalledByAnalysis cba = new MethodCalledByAnalysis().setMaxLevel(1);
		return cba.getCalledByList(md, false);
	}

	public static IList<MethodDef> getMethodsAccessing(FieldDef fd, AccessField.AccessMode accessMode) {
		CheckTools.checkNonNull(fd, "fd");
		MethodCalledByAnalysis cba = new MethodCalledByAnalysis().setMaxLevel(1);
		// With maxLevel 1 the direct accessors of the field are added at depth 0 and their callers
		// are cut off at depth 1, so every node besides the field is an accessing method and the
		// cast to IList<MethodDef> holds. A null accessMode includes reads and writes.
		IList<MemberDef> mds = cba.getCalledByList(fd, accessMode, false);
		return (IList<MethodDef>) (IList) mds;
	}

	public static boolean isFieldUsed(FieldDef fd) {
		// Direct client methods are checked first; otherwise callers with any access mode are
		// searched through the field hierarchy.
		if (!fd.getClientMethods().isEmpty()) {
			return true;
		}
		return !getMethodsAccessing(fd, null).isEmpty();
	}

	public static boolean isMethodUsed(MethodDef md) {
		// A method counts as used if it, any method it overrides, or any subtype implementation
		// found in USING mode has client methods.
		if (!md.getClientMethods().isEmpty()) {
			return true;
		}

		IList<MethodDef> parentMds = ar.getParentOverriddenMethods(md);
		for (MethodDef m : parentMds) {
			if (!m.getClientMethods().isEmpty()) {
				return true;
			}
		}

		SubMethodsAnalysis sma = new SubMethodsAnalysis().setAncestorMode(SubMembersAnalysis.AncestorMode.USING);
		Set<MethodDef> subMds = sma.getSubMethodsSet(md);
		for (MethodDef m : subMds) {
			if (!m.getClientMethods().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Class MethodCalledByAnalysisCdi.
	 */
	public static class MethodCalledByAnalysisCdi extends MethodCalledByAnalysis {
		/**
		 * Adds to the accessors of m the callers of Event.fire or Event.fireAsync whose event
		 * class matches the observer parameter of m, so an observer method is reported as called
		 * by the code that fires its event.
		 */
		@Override
		Set<MethodDef> getAccessingMethod(MethodDef md, MethodDef m) {
			// The base result is a new HashSet, so adding to it here leaves the access data
			// unchanged.
			Set<MethodDef> result = super.getAccessingMethod(md, m);

			// Handle CDI
			String fireName = null;
			// The synchronous observer parameter is checked first; a method with neither kind
			// returns the base result unchanged.
			ParameterDef pd = cc.getCdiObservesParameter(m);
			if (pd != null) {
				fireName = "fire";
			} else {
				pd = cc.getCdiObservesAsyncParameter(m);
				if (pd != null) {
					fireName = "fireAsync";
				}
			}
			if (fireName == null) {
				return result;
			}

			// Now check fire(Async) callers
			ClassDef fireType = pd.getParamType();
			// ToDo: simplify to obtain Event
			ClassDef eventClass = md.getApplication().getClassDef("javax.enterprise.event.Event");
			String mn = fireName;
			// All Event methods with the chosen name are scanned, so every overload of it is
			// included.
			IList<MethodDef> fireMethods = eventClass.getMethodDefs().filter(m2 -> m2.getName().equals(mn));
			for (MethodDef fireMethod : fireMethods) {
				Key2Set<AccessMethod, MethodDef, MethodDef> ams = fireMethod.getClientAccess();
				for (AccessMethod am : ams) {
					// ToDo: also check which method was accessed if not self
					IList<ClassDef> cds = getCallTypes(am);
					// As in MethodCallAnalysisCdi the second call type is taken as the event
					// class, and the access is kept when the observer's parameter type
					// isAssignable from it.
					ClassDef cd = cds.get(1);
					if (fireType.isAssignable(cd)) {
						result.add(am.getAccessingMethod());
					}
				}
			}

			return result;
		}
	}

	/**
	 * Class MethodCalledByAnalysis.
	 */
	public static class MethodCalledByAnalysis {
		/**
		 * Members are related through the hierarchy in ACCESSED mode including the start member;
		 * both sub-analyses are reused across the recursive walk, which works because each query
		 * hands back a new set.
		 */
		final SubMembersAnalysis.AncestorMode am = SubMembersAnalysis.AncestorMode.ACCESSED;
		final SubFieldsAnalysis sfa = new SubFieldsAnalysis().setAncestorMode(am).setIncludeSelf(true);
		final SubMethodsAnalysis sma = new SubMethodsAnalysis().setAncestorMode(am).setIncludeSelf(true);

		GraphTools.DuplicateMode duplicateMode = GraphTools.DuplicateMode.TREE_OR_NODE;

		/**
		 * -1 means no depth limit; otherwise doGetCalledByMethod stops expanding at depth
		 * maxLevel.
		 */
		int maxLevel = -1;

		/**
		 * Accessors matching this predicate end the walk at that point; addStopMethod decides
		 * whether they still appear in the graph.
		 */
		Predicate<MethodDef> stopPredicate = Predicates.deny();

		boolean addStopMethod;

		public MethodCalledByAnalysis setMaxLevel(int maxLevel) {
			this.maxLevel = maxLevel;
			return this;
		}

		public MethodCalledByAnalysis setStopPredicate(Predicate<MethodDef> stopPredicate) {
			this.stopPredicate = stopPredicate;
			return this;
		}

		public MethodCalledByAnalysis setAddStopMethod(boolean addStopMethod) {
			this.addStopMethod = addStopMethod;
			return this;
		}

		public MethodCalledByAnalysis setDuplicateMode(GraphTools.DuplicateMode duplicateMode) {
			this.duplicateMode = CheckTools.checkNonNull(duplicateMode, "duplicateMode");
			return this;
		}

		public Tree<MethodDef> getCalledByTree(MethodDef md) {
			Graph<MethodDef> graph = getCalledByGraph(md);
			// Edges point from a member to its callers, so the descendant tree is rooted at md and
			// grows toward callers. Example: with maxLevel 2, md's callers are added at depth 0
			// and theirs at depth 1, while depth 2 returns at once, giving tree depth 3, so the
			// assertion checks 3 - 1 <= 2.
			Tree<MethodDef> tree = GraphTools.createDescendantTree(graph, md, duplicateMode);
			assert maxLevel == -1 || tree.getMaxDepth() - 1 <= maxLevel;
			return tree;
		}

		public IList<MethodDef> getCalledByList(MethodDef md, boolean self) {
			Graph<MethodDef> graph = getCalledByGraph(md);
			// Callers at any distance, with md itself only when self is true.
			return graph.getDescendantNodes(md, self);
		}

		public Graph<MethodDef> getCalledByGraph(MethodDef md) {
			Graph<MethodDef> graph = new Graph<>();
			doGetCalledByMethod(md, graph, 0, null);
			if (graph.isEmpty()) {
				// In this case start must be explicitly set in tree
				graph.addNode(md);
			}
			return graph;
		}

		/**
		 * ac is the access mode of the originating field edge and is copied onto every caller edge
		 * below it; method-only queries pass null.
		 */
		void doGetCalledByMethod(MethodDef md, Graph<MethodDef> graph, int depth, FieldAccess ac) {
			LOG.debug("doGetCalledByMethod {}: {}", depth, md);

			if (maxLevel != -1 && depth >= maxLevel) {
				return;
			}

			// use hierarchy (subtype/supertype!)

			IList<MethodDef> parentMethods = ar.getAllOverriddenMethods(md);
			// Callers may reach md through any resolving implementation or through an overridden
			// method, so the accessors of all of them are gathered; the set from sma is new for
			// each query, so addAll does not disturb the reused analysis.
			Set<MethodDef> implementing = sma.getSubMethodsSet(md);
			implementing.addAll(parentMethods);
			for (MethodDef m : implementing) {
				Set<MethodDef> accessors = getAccessingMethod(md, m);
				for (MethodDef accessor : accessors) {
					boolean stop = stopPredicate.test(accessor);
					boolean add = addStopMethod || !stop;
					// An existing edge only has its access data merged and is not expanded again,
					// so each caller is expanded once per callee; a stopping accessor gets an edge
					// only with addStopMethod and is never expanded.
					if (add && !updateEdge(graph, md, accessor, ac)) {
						graph.addEdge(md, accessor, ac);
						if (!stop) {
							doGetCalledByMethod(accessor, graph, depth + 1, ac);
						}
					}
				}
			}
		}

		Set<MethodDef> getAccessingMethod(MethodDef md, MethodDef m) {
			Key2Set<AccessMethod, MethodDef, MethodDef> ams = m.getClientAccess();
			// Super calls are counted only when they target md itself; all other accesses are
			// kept. Example: when m is a parent implementation, a super.m() call from a subclass
			// method is dropped unless m is md.
			return ICollectionTools.filterMap(ams,
					am -> !am.isAccessSuperMethod() || am.getAccessedMethod() == md, am -> am.getAccessingMethod(),
					HashSet::new);
		}

		public IList<MemberDef> getCalledByList(FieldDef fd, AccessField.AccessMode mode, boolean self) {
			Graph<MemberDef> graph = getCalledByGraph(fd, mode);
			// Includes both the accessing methods and their callers at any depth; self adds the
			// field itself.
			return graph.getDescendantNodes(fd, self);
		}

		/**
		 * Returns all paths for the methods accessing the given field. The first path is from the field to a field accessing
		 * method.
		 * 
		 * @param fd field to scan
		 * @param mode field access mode
		 * @param self if field should be included
		 * @return list of caller paths
		 */
		public IList<IList<MemberDef>> getCalledByPaths(FieldDef fd, AccessField.AccessMode mode, boolean self) {
			Graph<MemberDef> graph = getCalledByGraph(fd, mode);
			// Paths run from the field through its accessors to their callers, since edges point
			// toward callers.
			return graph.getDescendantPaths(fd, self);
		}

		public Tree<MemberDef> getCalledByTree(FieldDef fd, AccessField.AccessMode mode) {
			Graph<MemberDef> graph = getCalledByGraph(fd, mode);
			Tree<MemberDef> tree = GraphTools.createDescendantTree(graph, fd, duplicateMode);

			assert maxLevel == -1 || tree.getMaxDepth() - 1 <= maxLevel;
			return tree;
		}

		public Graph<MemberDef> getCalledByGraph(FieldDef fd, AccessField.AccessMode mode) {
			Graph<MemberDef> graph = new Graph<>();
			// Depth 0 belongs to the field and its accessors are expanded from depth 1, so
			// maxLevel counts the field edge as the first level.
			doGetCalledField(fd, mode, graph, 0);
			if (graph.isEmpty()) {
				// In this case start must be explicitly set in tree
				graph.addNode(fd);
			}
			return graph;
		}

		void doGetCalledField(FieldDef fd, AccessField.AccessMode mode, Graph<MemberDef> graph, int depth) {
			LOG.debug("doGetCalledField {}: {}", depth, fd);

			// The set from sfa holds fd plus the same-named fields found in subtypes, and accesses
			// to any of them become edges from fd.
			Set<FieldDef> implementing = sfa.getSubFieldsSet(fd);
			for (FieldDef f : implementing) {
				Key2Set<AccessField, MethodDef, FieldDef> afs = f.getClientAccess();
				for (AccessField af : afs) {
					if (include(af, mode)) {
						// Each access becomes READ or WRITE; when one method accesses the field
						// again, updateEdge merges the modes, so a read and a write by the same
						// method leave the edge at READ_WRITE.
						FieldAccess fa = FieldAccess.of(af.getAccessMode());
						if (!updateEdge(graph, fd, af.getAccessingMethod(), fa)) {
							graph.addEdge(fd, af.getAccessingMethod(), fa);
							// Below the field only methods are added, so the member graph is
							// reused as a method graph through an unchecked cast.
							Graph<MethodDef> g = (Graph<MethodDef>) (Graph) graph;
							doGetCalledByMethod(af.getAccessingMethod(), g, depth + 1, fa);
						}
					}
				}
			}
		}

		<T extends MemberDef> boolean updateEdge(Graph<T> graph, T start, T end, FieldAccess f) {
			// Returns false only when no edge start→end exists; an existing edge whose data is
			// null keeps null.
			Graph.Edge<T> edge = graph.getEdge(start, end);
			if (edge == null) {
				return false;
			}

			FieldAccess fa = (FieldAccess) edge.getData();
			if (fa != null) {
				fa = fa.merge(f);
				edge.setData(fa);
			}

			return true;
		}

		/**
		 * Indicate whether the given field access should be included. The field access is included if field access mode fits
		 * to the given mode.
		 * 
		 * @param af field access
		 * @param mode field access mode
		 * @return true if included
		 */
		boolean include(AccessField af, AccessField.AccessMode mode) {
			// A null mode includes every access, which the null-mode queries above rely on.
			return mode == null || mode == af.getAccessMode();
		}

	}

	// ----------------------------------------------------------------------------

	public static class GenericTypeAnalysis {
		/**
		 * Instance through which add calls isClassInheriting.
		 */
		static final JavaAnalyzerTools ca = new JavaAnalyzerTools();

		ClassDef clazz;
		/**
		 * One counting collection per type parameter of clazz, in declaration order; index i
		 * gathers the type arguments that subclasses give to parameter i.
		 */
		IList<KeyCollection<ReflectSignature.GenericType>> gtss;

		public GenericTypeAnalysis(ClassDef clazz) {
			this.clazz = clazz;

			ReflectSignature.GenericClassType gct = clazz.getGenericType();
			IList<ReflectSignature.GenericParameterType> gpts = gct.getGenericTypes();
			// A class without type parameters is rejected, since there would be no position to
			// collect for.
			CheckTools.check(gpts.size() > 0, "Class has no generics: {}", clazz);

			gtss = new GapList<>(gpts.size());
			for (int i = 0; i < gpts.size(); i++) {
				// withElemCount makes the collection count repeated types, so an argument used by
				// two subclasses is recorded twice.
				KeyCollection<ReflectSignature.GenericType> coll = new KeyCollection.Builder<ReflectSignature.GenericType>()
						.withElemCount(true).build();
				gtss.add(coll);
			}
		}

		public IList<KeyCollection<ReflectSignature.GenericType>> getGenericTypesMultiSet() {
			return gtss;
		}

		public IList<Set<ReflectSignature.GenericType>> getGenericTypesSet() {
			// Example: for Base<T> with A extends Base<String>, B extends Base<String> and C
			// extends Base<Integer>, the multiset at index 0 holds String twice and Integer once,
			// and this view holds String and Integer.
			return gtss.map(s -> s.getDistinct());
		}

		public void add(Collection<ClassDef> cds) {
			cds.forEach(this::add);
		}

		public void add(ClassDef cd) {
			// Only direct subclasses are analyzed; an indirect subclass and an unrelated class
			// both raise an error through CheckTools.error.
			if (clazz.equals(cd.getSuperclass())) {
				addDirect(cd);
			} else if (ca.isClassInheriting(cd, clazz, false)) {
				CheckTools.error("not implemented");
			} else {
				CheckTools.error("Class {} does not inherit from {}", cd, clazz);
			}
		}

		void addDirect(ClassDef cd) {
			ReflectSignature.GenericClassType gct = cd.getGenericType();
			// The top-level type arguments of each inherited type are distributed by position; the
			// assertion expects as many arguments as clazz has type parameters.
			for (ReflectSignature.GenericType inheritType : gct.getInheritTypes()) {
				ReflectSignature.GenericSingleType gst = inheritType.getTopLevelType();
				IList<ReflectSignature.GenericType> gts = gst.getGenericTypes();
				assert gts.size() == gtss.size();
				for (int i = 0; i < gts.size(); i++) {
					gtss.get(i).add(gts.get(i));
				}
			}
		}

	}

	// ----------------------------------------------------------------------------

	/**
	 * Indicate whether the first class is the second class or inherits from it.
	 * 
	 * @param cd class to check
	 * @param className class name of class inherited from
	 * 
	 * @return true if the first class is or inherits from the second class
	 */
	public static boolean isClassInheritingOrSelf(ClassDef cd, String className) {
		// Name equality short-circuits before the inheritance check.
		if (cd.getName().equals(className)) {
			return true;
		}
		return isClassInheriting(cd, className, false);
	}

	/**
	 * Indicate whether the first class inherits from the second class.
	 * 
	 * @param cd class to check
	 * @param className class name of class inherited from
	 * @param directly only check if class inherits directly
	 * 
	 * @return true if the first class inherits from the second class
	 */
	public static boolean isClassInheriting(ClassDef cd, String className, boolean directly) {
		// Primitive and array names can never be supertypes, so the parent lookup is skipped.
		if (isCannotInheritFrom(className)) {
			return false;
		}

		// directly compares only the immediate supertypes; otherwise all parent types, classes and
		// interfaces alike, are compared by name.
		IReflection.IReferencedClasses<ClassDef> cds = directly ? ar.getSuperTypes(cd) : ar.getParentTypes(cd);
		return cds.getClassNames().contains(className);
	}

	static boolean isCannotInheritFrom(String className) {
		return ClassTools.isPrimitiveClass(className) || ClassTools.isArrayClass(className);
	}

	/**
	 * Indicate whether the first class inherits from the second class.
	 * 
	 * @param cd class to check
	 * @param cls class inherited from
	 * @param directly only check if class inherits directly
	 * 
	 * @return true if the first class inherits from the second class
	 */
	public static boolean isClassInheriting(ClassDef cd, ClassDef cls, boolean directly) {
		if (isCannotInheritFrom(cls)) {
			return false;
		}

		IReflection.IReferencedClasses<ClassDef> cds;
		// The kind of the target picks the list searched: superclasses for a class, interfaces for
		// an interface, and both otherwise. Example: for an interface target with directly set,
		// only the interfaces cd lists itself are checked.
		final ClassType ct = cls.getClassType();
		if (ct == ClassType.CLASS) {
			// Without superclass (interface, java.lang.Object) the parent classes are empty
			cds = (directly && ar.getSuperclass(cd) != null) ? ar.getSuperclass(cd).toClasses() : ar.getParentClasses(cd);
		} else if (ct == ClassType.INTERFACE) {
			cds = directly ? ar.getInterfaces(cd) : ar.getParentInterfaces(cd);
		} else {
			cds = directly ? ar.getSuperTypes(cd) : ar.getParentTypes(cd);
		}

		return cds.getClassObjects().contains(cls);
	}

	static boolean isCannotInheritFrom(ClassDef cd) {
		return ObjectTools.isOneOf(cd.getClassType(), new ClassType[] {ClassType.PRIMITVE, ClassType.ARRAY});
	}

	public static boolean isClassInheritingNamePredicate(ClassDef cd, Predicate<String> classNamePredicate,
			boolean directly) {
		// Unlike isClassInheriting, the indirect case uses getAllTypes and tests the names against
		// a predicate; the next method does the same with class objects.
		IReflection.IReferencedClasses<ClassDef> cds = directly ? ar.getSuperTypes(cd) : ar.getAllTypes(cd);
		return cds.getClassNames().containsIf(classNamePredicate);
	}

	public static boolean isClassInheritingClassPredicate(ClassDef cd, Predicate<ClassDef> classPredicate,
			boolean directly) {
		IReflection.IReferencedClasses<ClassDef> cds = directly ? ar.getSuperTypes(cd) : ar.getAllTypes(cd);
		return cds.getClassObjects().containsIf(classPredicate);
	}

	/**
	 * Class AnalyzeInlineField.
	 */
	public static class AnalyzeInlineField {
		FieldDef field;
		/**
		 * All member accesses of the application, filtered per edge by accessing method and
		 * accessed member when code positions are needed.
		 */
		Key2Set<AccessMember, MethodDef, MemberDef> accessMembers;

		/**
		 * For each method, the mode of its first relevant access by code position: WRITE if it
		 * writes first, directly or through a callee, READ if it reads first.
		 */
		Map<MethodDef, AccessField.AccessMode> nodeModes;
		/**
		 * Methods whose first access writes or reads; both sets are empty after a failed analysis.
		 */
		Set<MethodDef> writers;
		Set<MethodDef> readers;

		/**
		 * Pairs the mode of one access with its bytecode position so accesses can be ordered.
		 */
		static class AccessModeWithPos {
			AccessField.AccessMode accessMode;
			int codePos;
		}

		public AnalyzeInlineField(FieldDef field) {
			this.field = field;

			ClassDef cd = field.getDeclaringClass();
			// The called-by graph of the field stops at methods of other classes, which are left
			// out because addStopMethod is off; the null mode includes reads and writes.
			MethodCalledByAnalysis ma = new MethodCalledByAnalysis().setStopPredicate(md -> !md.getDeclaringClass().equals(
					cd));
			Graph<MemberDef> g = ma.getCalledByGraph(field, null);
			// Self references are removed so a recursive method does not see its own edge.
			GraphTools.removeSelfReferences(g);
			// doAnalyze relies on this order: a callee must already have a mode when its caller is
			// reached, or the analysis fails; the assertion expects the field first.
			IList<MemberDef> mds = g.getSortedNodes(false);

			assert mds.getFirst() == field;

			accessMembers = cd.getApplication().getAccessMembers();
			nodeModes = new HashMap<>();
			// On failure the partial modes are dropped and both sets become empty, so canBeInlined
			// returns false and getInlineInfo reports that the field cannot be inlined.
			if (!doAnalyze(g, mds)) {
				nodeModes.clear();
				writers = Collections.emptySet();
				readers = Collections.emptySet();
			}
		}

		public boolean canBeInlined() {
			// True when at least one method writes the field before reading it.
			return !writers.isEmpty();
		}

		public String getInlineInfo() {
			StringPrinter buf = new StringPrinter();
			if (writers.isEmpty()) {
				buf.println("Field {} cannot be inlined", field);
			} else {
				buf.println("Field {} can be inlined.", field);
				buf.println("- Writers:\n{}", StringPrinter.formatLines(writers));
				// Readers are listed with a suggested parameter built from the field's simple type
				// name and name.
				buf.println("- Readers (add parameter '{} {}'):\n{}", field.getFieldType().getSimpleName(), field.getName(),
						StringPrinter.formatLines(readers));
			}
			return buf.toString();
		}

		boolean doAnalyze(Graph<MemberDef> g, IList<MemberDef> mds) {
			// Index 0 is the field itself; every later node is a method.
			for (int i = 1; i < mds.size(); i++) {
				MethodDef md = (MethodDef) mds.get(i);

				IList<AccessModeWithPos> aps = GapList.create();

				// Edges are selected by md as second key, i.e. those arriving at md from the field
				// or from a callee.
				Set<Graph.Edge<MemberDef>> es = g.getEdges().getAllByKey2(md);
				for (Graph.Edge<MemberDef> e : es) {
					// Important: Only process edges starting in the same class => cross class edges would not work with the current
					// analysis!
					if (!e.getStart().getDeclaringClass().equals(md.getDeclaringClass())) {
						continue;
					}

					AccessModeWithPos ap = getAccessModeWithPos(e);
					if (ap == null) {
						return false;
					}
					aps.add(ap);
				}

				if (!aps.isEmpty()) {
					// The method takes the mode of its earliest access. Example: run() calls
					// init() at position 2 and use() at position 8, with init() writing and use()
					// reading the field; run() gets WRITE.
					aps.sort(Comparator.comparing(ap -> ap.codePos));
					AccessModeWithPos ap = aps.getFirst();
					nodeModes.put(md, ap.accessMode);
				}
			}

			// In that example writers are init and run and the only reader is use.
			writers = CollectionTools.getKeysByValue(nodeModes, AccessField.AccessMode.WRITE);
			readers = CollectionTools.getKeysByValue(nodeModes, AccessField.AccessMode.READ);

			// Every reader needs a direct or indirect caller among the writers, otherwise the
			// analysis fails; in the example use passes because its caller run is a writer.
			for (MethodDef reader : readers) {
				Set<MemberDef> callers = new HashSet<>(g.getDescendantNodes(reader, false));
				if (CollectionTools.intersect(callers, writers).isEmpty()) {
					return false;
				}
			}

			return true;
		}

		AccessModeWithPos getAccessModeWithPos(Graph.Edge<MemberDef> e) {
			// Consider multiple matches because MethodClient/Field can be accessed multiple times

			// Find corresponding AccessMember(s)
			IList<AccessMember> matching = GapList.create(accessMembers
					.getAllByKey1((MethodDef) e.getEnd())
					.getAllByKey2(e.getStart()));
			// A method can access the same member several times, so the matching accesses are
			// sorted by code position and the lowest one is used.
			matching.sort(Comparator.comparing(AccessMember::getCodePos));

			// Take the one with lowest position
			AccessMember am = matching.getFirst();

			AccessModeWithPos ap = new AccessModeWithPos();
			ap.codePos = am.getCodePos();
			MemberDef m = e.getStart();
			// For a field edge the mode comes from the access record; for a callee edge it is the
			// mode already computed for the callee, and a callee without one makes the analysis
			// fail.
			if (m instanceof FieldDef) {
				AccessField af = (AccessField) am;
				ap.accessMode = af.getAccessMode();
			} else {
				ap.accessMode = nodeModes.get(m);
				if (ap.accessMode == null) {
					return null;
				}
			}

			return ap;
		}

	}

}
