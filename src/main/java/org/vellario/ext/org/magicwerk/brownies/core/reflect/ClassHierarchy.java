package org.vellario.ext.org.magicwerk.brownies.core.reflect;

import org.vellario.ext.org.magicwerk.brownies.core.collections.Tree;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflection.IReferencedClass;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflection.IReferencedClasses;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflection.ReferencedClass;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflection.ReferencedClasses;

/**
 * The supertypes of a class as tree: the root holds the class, the children of a node its superclass
 * followed by its interfaces. A type reached on several paths appears on each; a type that cannot be found
 * is a leaf.
 *
 * @param <C> type of classes
 * @param <H> type of the hierarchy itself, returned by the setters
 */
public class ClassHierarchy<C, H extends ClassHierarchy<C, H>> {

	final IReflection<C, ?, ?> reflection;
	boolean interfaces = true;

	/**
	 * Creates a hierarchy answered by the reflection.
	 */
	public ClassHierarchy(IReflection<C, ?, ?> reflection) {
		this.reflection = reflection;
	}

	/**
	 * Sets whether interfaces are included (default true); if not, the tree is the chain of superclasses.
	 */
	@SuppressWarnings("unchecked")
	public H setInterfaces(boolean interfaces) {
		this.interfaces = interfaces;
		return (H) this;
	}

	/**
	 * Returns the hierarchy of the class as tree.
	 */
	public Tree<IReferencedClass<C>> getHierarchy(C clazz) {
		Tree<IReferencedClass<C>> tree = new Tree<>(new ReferencedClass<>(reflection.getClassName(clazz), clazz));
		addSuperTypes(tree, clazz);
		return tree;
	}

	void addSuperTypes(Tree<IReferencedClass<C>> node, C clazz) {
		IReferencedClasses<C> rcs;
		if (interfaces) {
			rcs = reflection.getSuperTypes(clazz);
		} else {
			IReferencedClass<C> sc = reflection.getSuperclass(clazz);
			rcs = (sc != null) ? sc.toClasses() : new ReferencedClasses<>();
		}
		for (IReferencedClass<C> rc : rcs.getClasses()) {
			Tree<IReferencedClass<C>> child = node.addNode(rc);
			C c = rc.getClassObject();
			if (c != null) {
				addSuperTypes(child, c);
			}
		}
	}
}
