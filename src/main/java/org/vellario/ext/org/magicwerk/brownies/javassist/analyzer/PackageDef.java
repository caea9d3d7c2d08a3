package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassTools;

/**
 * Represents a <b>package</b>. A package belongs to the module it was created with (the default module) and
 * lists as parent modules also the modules holding its classes.
 */
public class PackageDef extends BaseDef implements IHasModule {

	/** The owning module followed by the modules holding classes of the package */
	IList<ModuleDef> parentModules = GapList.create();
	/** Parent package, null for a package without known parent */
	PackageDef parentPackage;

	PackageDef(ModuleDef ud, String name) {
		super(name);
		// The creating module goes in first. getDeclaringModule reads the first entry, so nothing
		// may be inserted before it.
		parentModules.add(ud);
	}

	/**
	 * Adds a module holding classes of the package.
	 */
	void addParentModule(ModuleDef ud) {
		// addIfAbsent keeps each module once and only appends, so the owning module stays first.
		parentModules.addIfAbsent(ud);
	}

	/**
	 * Returns the owning module.
	 */
	@Override
	public ModuleDef getDeclaringModule() {
		return parentModules.getFirst();
	}

	/**
	 * Returns the parent package, or the owning module for a package without parent.
	 */
	@Override
	public BaseDef getParent() {
		// A package without a parent package sits directly under its owning module in the tree.
		return (parentPackage != null) ? parentPackage : getDeclaringModule();
	}

	@Override
	public String getTypeName() {
		return "package";
	}

	@Override
	public String getSimpleName() {
		return ClassTools.getLocalNameByDot(name);
	}

	/**
	 * Returns the annotations of the package, given by its class "package-info", null if there is none.
	 */
	public AnnotationsDef getAnnotationsDef() {
		// The default package has the empty name, so its package-info class has no dot prefix. For
		// example, "a.b" gives "a.b.package-info".
		String cn = name.isEmpty() ? "package-info" : name + ".package-info";
		ClassDef cd = getApplication().getClassDef(cn);
		return (cd != null) ? cd.getAnnotationsDef() : null;
	}
}
