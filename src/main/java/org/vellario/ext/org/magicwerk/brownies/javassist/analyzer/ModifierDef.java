package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import java.lang.reflect.Modifier;
import java.util.EnumSet;
import java.util.Set;

import com.github.javaparser.ast.Node;

import org.vellario.ext.org.magicwerk.brownies.core.reflect.Access;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature;

/**
 * Base of definitions with modifiers, generics and annotations: classes, fields and methods.
 * Getters reading bytecode first load the class if it is only referenced and loading on demand is enabled.
 */
public abstract class ModifierDef extends BaseDef implements IHasAnnotations, IHasGenerics {

	/** Modifiers as defined by {@link Modifier} and the access flags of bytecode */
	int modifiers;
	/** Generic signature from bytecode, "" if there is none */
	String genericSignature;
	/** Annotations, null if missing */
	AnnotationsDef annotationsDef;

	ModifierDef(String name) {
		super(name);
	}

	/**
	 * Loads the class defining this element if it is only referenced.
	 */
	abstract void load();

	/**
	 * Returns true if the element is defined by bytecode, false if it is only referenced.
	 */
	public abstract boolean isBytecodeDefined();

	/**
	 * Returns the class declaring this element: for a field or method its class, for a class its enclosing class
	 * (null for a top level class).
	 */
	public abstract ClassDef getDeclaringClass();

	/**
	 * Returns the declaration in the source, null if no source is attached.
	 */
	public abstract Node getSourceDefinition();

	@Override
	public abstract ReflectSignature.IGeneric getGenericType();

	/**
	 * Returns the modifiers as defined by {@link Modifier}.
	 */
	public int getModifiers() {
		// Load first: a referenced element that has not been loaded yet would report the int
		// default 0 here.
		load();
		return modifiers;
	}

	/**
	 * Returns the modifiers, null if the element is not defined by bytecode.
	 */
	public ModifierSet getModifierSet() {
		load();
		// The check comes after load() so it sees the state after loading. Callers must handle
		// null for an element only referenced.
		return isBytecodeDefined() ? new ModifierSet(modifiers) : null;
	}

	/**
	 * Returns the access level.
	 */
	public Access getAccess() {
		return Access.of(getModifiers());
	}

	/**
	 * Returns true if abstract.
	 */
	public boolean isAbstract() {
		return Modifier.isAbstract(getModifiers());
	}

	@Override
	public AnnotationsDef getAnnotationsDef() {
		// Goes through the application loader, which is given this element. doGetAnnotationsDef
		// below is the direct read of this element's own state.
		return getApplicationLoader().getAnnotationsDef(this);
	}

	/**
	 * Returns the annotations, for an element not defined by bytecode empty ones if the missing mode is USE_DEFAULT.
	 */
	@Override
	public AnnotationsDef doGetAnnotationsDef() {
		load();
		// The empty default is created once and kept in the field, so later calls return the same
		// object. An element defined by bytecode keeps null if it has no annotations.
		if (annotationsDef == null && !isBytecodeDefined()
				&& getApplicationLoader().config.missingMode == JavaAnalyzer.MissingMode.USE_DEFAULT) {
			annotationsDef = new AnnotationsDef(this);
		}
		return annotationsDef;
	}

	/**
	 * Returns the classes referenced in the given ways.
	 */
	public Set<ClassDef> getReferencedClasses(EnumSet<ClassReferencesMode> crms) {
		return getApplicationLoader().getClassReferences(this, crms);
	}
}
