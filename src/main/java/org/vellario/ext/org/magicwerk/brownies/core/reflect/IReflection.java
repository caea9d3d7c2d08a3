package org.vellario.ext.org.magicwerk.brownies.core.reflect;

import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;

/**
 * Reflection over a model of classes, methods and fields, e.g. Javassist's CtClass, CtBehavior and CtField.
 * An implementation answers the few basic questions (the abstract methods); the hierarchy, member lookup
 * and overriding are answered here from them, the same way for every model.
 * <p>
 * Types are returned as references ({@link IReferencedClass}): the class name is always known, the class
 * object only if the class can be found. Walks through the hierarchy stop at a class that cannot be found.
 * Methods include constructors; {@link #getMethodName} returns the bytecode name, so "&lt;init&gt;" for a
 * constructor. Class names are Java names with "[]" for arrays, e.g. "java.lang.String[]".
 *
 * @param <C> type of classes
 * @param <M> type of methods
 * @param <F> type of fields
 */
public interface IReflection<C, M, F> {

	/**
	 * A type known by its class name.
	 */
	interface IClassType {
		/**
		 * Returns the class name.
		 */
		String getClassName();
	}

	/**
	 * A type known by its class name, which may also give the class object.
	 */
	interface IClassRefType<C> extends IClassType {
		/**
		 * Returns the class object, null if the class cannot be found.
		 */
		C getClassObject();
	}

	/**
	 * A class referenced by a class, method or field.
	 */
	interface IReferencedClass<C> extends IClassRefType<C> {
		/**
		 * Returns a list holding only this reference.
		 */
		IReferencedClasses<C> toClasses();
	}

	/**
	 * A list of referenced classes.
	 */
	interface IReferencedClasses<C> {
		/**
		 * Returns the references.
		 */
		IList<IReferencedClass<C>> getClasses();

		/**
		 * Returns the class objects of the references, leaving out classes that cannot be found.
		 */
		IList<C> getClassObjects();

		/**
		 * Returns the class names of all references.
		 */
		IList<String> getClassNames();
	}

	/**
	 * A method known by its name and parameter types.
	 */
	interface IMethodName {
		/**
		 * Returns the method name.
		 */
		String getMethodName();

		/**
		 * Returns the parameter types.
		 */
		List<? extends IClassType> getParameterTypes();
	}

	/**
	 * A referenced class. The class object is given or looked up by name on first use through
	 * {@link #resolveClassObject}, which a model overrides.
	 */
	class ReferencedClass<C> implements IReferencedClass<C> {
		final String className;
		C classObject;
		/**
		 * This is kept apart from a null classObject, so a lookup that found nothing is not
		 * repeated.
		 */
		boolean resolved;

		/**
		 * Creates a reference of the class name and object (null to be looked up).
		 */
		public ReferencedClass(String className, C classObject) {
			this.className = className;
			this.classObject = classObject;
			// A given object counts as resolved. A null object is looked up on the first
			// getClassObject.
			this.resolved = (classObject != null);
		}

		@Override
		public String getClassName() {
			return className;
		}

		@Override
		public C getClassObject() {
			// The lookup runs at most once, and a null result is kept as well.
			if (!resolved) {
				classObject = resolveClassObject();
				resolved = true;
			}
			return classObject;
		}

		/**
		 * Looks up the class object by name, null if it cannot be found. This implementation finds none.
		 */
		protected C resolveClassObject() {
			return null;
		}

		@Override
		public IReferencedClasses<C> toClasses() {
			ReferencedClasses<C> rcs = new ReferencedClasses<>();
			rcs.getClasses().add(this);
			return rcs;
		}

		@Override
		public String toString() {
			return className;
		}
	}

	/**
	 * A modifiable list of referenced classes.
	 */
	class ReferencedClasses<C> implements IReferencedClasses<C> {
		final IList<IReferencedClass<C>> classes = new GapList<>();

		@Override
		public IList<IReferencedClass<C>> getClasses() {
			return classes;
		}

		@Override
		public IList<C> getClassObjects() {
			// The size is only an upper bound, since classes that cannot be found are left out.
			IList<C> objs = new GapList<>(classes.size());
			for (IReferencedClass<C> rc : classes) {
				C obj = rc.getClassObject();
				if (obj != null) {
					objs.add(obj);
				}
			}
			return objs;
		}

		@Override
		public IList<String> getClassNames() {
			return classes.map(IReferencedClass::getClassName);
		}

		@Override
		public String toString() {
			return getClassNames().toString();
		}
	}

	//-- Basic questions answered by the model

	/**
	 * Returns the class name.
	 */
	String getClassName(C clazz);

	/**
	 * Returns the modifiers of the class as defined by {@link Modifier}.
	 */
	int getClassModifiers(C clazz);

	/**
	 * Returns the superclass, null for java.lang.Object, interfaces and primitive types.
	 */
	IReferencedClass<C> getSuperclass(C clazz);

	/**
	 * Returns the interfaces the class implements or the interface extends directly.
	 */
	IReferencedClasses<C> getInterfaces(C clazz);

	/**
	 * Returns the fields declared by the class.
	 */
	IList<F> getDeclaredFields(C clazz);

	/**
	 * Returns the methods and constructors declared by the class.
	 */
	IList<M> getDeclaredMethods(C clazz);

	/**
	 * Returns the bytecode name of the method, "&lt;init&gt;" for a constructor.
	 */
	String getMethodName(M method);

	/**
	 * Returns the class declaring the method.
	 */
	C getMethodDeclaringClass(M method);

	/**
	 * Returns the modifiers of the method as defined by {@link Modifier}.
	 */
	int getMethodModifiers(M method);

	/**
	 * Returns the parameter types of the method.
	 *
	 * @param resolve true to look up the classes now and fail if one cannot be found, false to keep the
	 *                names and look up on demand
	 */
	IReferencedClasses<C> getMethodParameterTypes(M method, boolean resolve);

	/**
	 * Returns the return type of the method, "void" for a constructor.
	 *
	 * @param resolve as for {@link #getMethodParameterTypes}
	 */
	IReferencedClass<C> getMethodReturnType(M method, boolean resolve);

	/**
	 * Returns the field name.
	 */
	String getFieldName(F field);

	/**
	 * Returns the modifiers of the field as defined by {@link Modifier}.
	 */
	int getFieldModifiers(F field);

	//-- Class hierarchy

	/**
	 * Returns the direct supertypes: the superclass, if any, followed by the interfaces.
	 */
	default IReferencedClasses<C> getSuperTypes(C clazz) {
		ReferencedClasses<C> rcs = new ReferencedClasses<>();
		IReferencedClass<C> sc = getSuperclass(clazz);
		if (sc != null) {
			rcs.getClasses().add(sc);
		}
		// The superclass, if any, always comes first, followed by the interfaces in the model's
		// order.
		rcs.getClasses().addAll(getInterfaces(clazz).getClasses());
		return rcs;
	}

	/**
	 * Returns the superclass, its superclass and so on, the nearest first.
	 */
	default IReferencedClasses<C> getParentClasses(C clazz) {
		ReferencedClasses<C> rcs = new ReferencedClasses<>();
		IReferencedClass<C> rc = getSuperclass(clazz);
		// The walk ends at a class without a superclass or at one that cannot be found. That last
		// reference is still listed.
		while (rc != null) {
			rcs.getClasses().add(rc);
			C c = rc.getClassObject();
			rc = (c != null) ? getSuperclass(c) : null;
		}
		return rcs;
	}

	/**
	 * Returns the class itself followed by its parent classes.
	 */
	default IReferencedClasses<C> getAllClasses(C clazz) {
		ReferencedClasses<C> rcs = new ReferencedClasses<>();
		// The class is wrapped with its object, so it counts as resolved and no lookup by name
		// happens.
		rcs.getClasses().add(new ReferencedClass<>(getClassName(clazz), clazz));
		rcs.getClasses().addAll(getParentClasses(clazz).getClasses());
		return rcs;
	}

	/**
	 * Returns all interfaces of the class and its parent classes, directly or through other interfaces,
	 * each once in the order first met.
	 */
	default IReferencedClasses<C> getParentInterfaces(C clazz) {
		// Duplicates are removed by class name, keeping the first occurrence and so the order of
		// first meeting.
		return getDistinct(getDuplicateInterfaces(clazz));
	}

	/**
	 * Returns the interfaces as {@link #getParentInterfaces}, but an interface reached on several paths is
	 * listed once for each: for "A implements B, C" and "C extends B", B is listed twice.
	 */
	default IReferencedClasses<C> getDuplicateInterfaces(C clazz) {
		ReferencedClasses<C> rcs = new ReferencedClasses<>();
		// Only classes that can be found contribute interfaces.
		for (C c : getAllClasses(clazz).getClassObjects()) {
			addInterfaces(c, rcs.getClasses());
		}
		return rcs;
	}

	private void addInterfaces(C clazz, IList<IReferencedClass<C>> list) {
		// The walk is depth first: each interface is followed by its own superinterfaces before
		// the next sibling. An interface that cannot be found is listed but not descended into.
		for (IReferencedClass<C> rc : getInterfaces(clazz).getClasses()) {
			list.add(rc);
			C c = rc.getClassObject();
			if (c != null) {
				addInterfaces(c, list);
			}
		}
	}

	/**
	 * Returns all supertypes: the parent classes followed by the parent interfaces.
	 */
	default IReferencedClasses<C> getParentTypes(C clazz) {
		ReferencedClasses<C> rcs = new ReferencedClasses<>();
		rcs.getClasses().addAll(getParentClasses(clazz).getClasses());
		rcs.getClasses().addAll(getParentInterfaces(clazz).getClasses());
		return rcs;
	}

	/**
	 * Returns the class itself followed by all its supertypes.
	 */
	default IReferencedClasses<C> getAllTypes(C clazz) {
		ReferencedClasses<C> rcs = new ReferencedClasses<>();
		rcs.getClasses().addAll(getAllClasses(clazz).getClasses());
		// This is the same as getParentTypes with the class itself in front.
		rcs.getClasses().addAll(getParentInterfaces(clazz).getClasses());
		return rcs;
	}

	private IReferencedClasses<C> getDistinct(IReferencedClasses<C> rcs) {
		ReferencedClasses<C> distinct = new ReferencedClasses<>();
		Set<String> names = new HashSet<>();
		for (IReferencedClass<C> rc : rcs.getClasses()) {
			// add is false for a name already seen, so later duplicates are skipped.
			if (names.add(rc.getClassName())) {
				distinct.getClasses().add(rc);
			}
		}
		return distinct;
	}

	//-- Fields

	/**
	 * Returns the fields declared by the class and all its supertypes, hidden ones included.
	 */
	default IList<F> getAllFields(C clazz) {
		IList<F> fields = new GapList<>();
		for (C c : getAllTypes(clazz).getClassObjects()) {
			fields.addAll(getDeclaredFields(c));
		}
		return fields;
	}

	/**
	 * Returns the fields that can be accessed by name in the class: the declared fields and the inherited
	 * ones that are not private and not hidden by a field of the same name nearer to the class.
	 */
	default IList<F> getAccessedFields(C clazz) {
		// The declared fields claim their names first, so inherited fields of the same name are
		// hidden.
		IList<F> fields = GapList.create(getDeclaredFields(clazz));
		Set<String> names = new HashSet<>(fields.map(this::getFieldName));
		for (C c : getParentTypes(clazz).getClassObjects()) {
			for (F f : getDeclaredFields(c)) {
				// Parent classes come before interfaces, so a superclass field wins over an
				// interface field of the same name. A private field is skipped before its name is
				// added, so it hides nothing farther away.
				if (!Modifier.isPrivate(getFieldModifiers(f)) && names.add(getFieldName(f))) {
					fields.add(f);
				}
			}
		}
		return fields;
	}

	/**
	 * Returns the field with the name of the given field that is accessed in the class, null if none.
	 */
	default F getAccessedField(F field, C clazz) {
		String name = getFieldName(field);
		return getAccessedFields(clazz).filter(f -> getFieldName(f).equals(name)).peek();
	}

	//-- Methods

	/**
	 * Returns the methods and constructors declared by the class and all its supertypes, overridden ones
	 * included.
	 */
	default IList<M> getAllMethods(C clazz) {
		IList<M> methods = new GapList<>();
		for (C c : getAllTypes(clazz).getClassObjects()) {
			methods.addAll(getDeclaredMethods(c));
		}
		return methods;
	}

	/**
	 * Returns the methods that are called on the class: the declared methods and constructors and the
	 * inherited methods that are not private and not overridden by a method with the same name and parameter
	 * types nearer to the class. Methods of classes come before those of interfaces.
	 */
	default IList<M> getAccessedMethods(C clazz) {
		// Declared constructors and initializers are kept here, but inherited ones are excluded
		// below by their '<' names.
		IList<M> methods = GapList.create(getDeclaredMethods(clazz));
		// The key is name plus parameter type names, without the return type.
		Set<String> keys = new HashSet<>(methods.map(this::getMethodKey));
		for (C c : getParentTypes(clazz).getClassObjects()) {
			for (M m : getDeclaredMethods(c)) {
				if (!Modifier.isPrivate(getMethodModifiers(m)) && !getMethodName(m).startsWith("<")
						&& keys.add(getMethodKey(m))) {
					methods.add(m);
				}
			}
		}
		return methods;
	}

	/**
	 * Returns the method with the name and parameter types of the given method that is called on the class,
	 * null if none.
	 */
	default M getAccessedMethod(M method, C clazz) {
		String key = getMethodKey(method);
		// The accessed list runs nearest first, so the first match is the one called on the class.
		return getAccessedMethods(clazz).filter(m -> getMethodKey(m).equals(key)).peek();
	}

	/**
	 * Returns the method which declares the given method: the method with its name and parameter types
	 * called on its declaring class, null if none.
	 */
	default M getDeclaredMethod(M method) {
		// Declared methods head the accessed list, so any result is declared by the method's own
		// class.
		return getAccessedMethod(method, getMethodDeclaringClass(method));
	}

	/**
	 * Returns the method itself followed by the methods of all supertypes it overrides: those with the same
	 * name and parameter types which are neither private nor static. A constructor, private or static
	 * method overrides none.
	 */
	default IList<M> getAllOverriddenMethods(M method) {
		// The method itself always comes first, even if it overrides nothing.
		IList<M> methods = GapList.create(method);
		if (!isOverriding(method)) {
			return methods;
		}
		String key = getMethodKey(method);
		// Interfaces in the parent types are distinct, so each supertype is searched once.
		// Supertypes that cannot be found are skipped.
		for (C c : getParentTypes(getMethodDeclaringClass(method)).getClassObjects()) {
			for (M m : getDeclaredMethods(c)) {
				if (isOverriding(m) && getMethodKey(m).equals(key)) {
					methods.add(m);
				}
			}
		}
		return methods;
	}

	/**
	 * Returns the methods of all supertypes the method overrides, see {@link #getAllOverriddenMethods}.
	 */
	default IList<M> getParentOverriddenMethods(M method) {
		IList<M> methods = getAllOverriddenMethods(method);
		// Index 0 always holds the method itself, so the removal never fails.
		methods.remove(0);
		return methods;
	}

	private boolean isOverriding(M method) {
		int mod = getMethodModifiers(method);
		// '<' excludes "<init>" and "<clinit>", which never override.
		return !Modifier.isPrivate(mod) && !Modifier.isStatic(mod) && !getMethodName(method).startsWith("<");
	}

	private String getMethodKey(M method) {
		Collection<String> params = getMethodParameterTypes(method, false).getClassNames();
		// Two keys are equal only if the names and all parameter type names are equal in order.
		return getMethodName(method) + params;
	}
}
