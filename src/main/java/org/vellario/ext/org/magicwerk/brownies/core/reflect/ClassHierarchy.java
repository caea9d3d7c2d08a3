package org.vellario.ext.org.magicwerk.brownies.core.reflect;

import org.vellario.ext.org.magicwerk.brownies.core.collections.Tree;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflection.IReferencedClass;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflection.ReferencedClass;

/**
 * The supertypes of a class as tree: the root holds the class, the children of a node its superclass
 * followed by its interfaces. A type reached on several paths appears on each; a type that cannot be found
 * is a leaf.
 *
 * @param <C> type of classes
 * @param <H> type of the hierarchy itself
 */
public class ClassHierarchy<C, H extends ClassHierarchy<C, H>> {

	final IReflection<C, ?, ?> reflection;

	/**
	 * Creates a hierarchy answered by the reflection.
	 */
	public ClassHierarchy(IReflection<C, ?, ?> reflection) {
		this.reflection = reflection;
	}

	/**
	 * Returns the hierarchy of the class as tree.
	 */
	public Tree<IReferencedClass<C>> getHierarchy(C clazz) {
		// The root holds the class itself; its supertypes become the children.
		Tree<IReferencedClass<C>> tree = new Tree<>(new ReferencedClass<>(reflection.getClassName(clazz), clazz));
		addSuperTypes(tree, clazz);
		return tree;
	}

	/**
	 * No types are remembered, so a supertype reached on several paths is expanded again on each;
	 * depth is bounded by the acyclic type hierarchy.
	 */
	void addSuperTypes(Tree<IReferencedClass<C>> node, C clazz) {
		for (IReferencedClass<C> rc : reflection.getSuperTypes(clazz).getClasses()) {
			Tree<IReferencedClass<C>> child = node.addNode(rc);
			C c = rc.getClassObject();
			// A null class object means the type could not be found, so its node stays a leaf with
			// only its name.
			if (c != null) {
				addSuperTypes(child, c);
			}
		}
	}
}
