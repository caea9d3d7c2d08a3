package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

/**
 * Represents a <b>parameter</b> of a method.
 */
public class ParameterDef extends BaseDef implements IHasMethod, IHasAnnotations {

	/** Method of the parameter */
	MethodDef parentMethod;
	/** Type of the parameter */
	ClassDef paramType;
	/** Annotations, null if missing */
	AnnotationsDef annotationsDef;

	ParameterDef(MethodDef md, int index, String name, ClassDef paramType) {
		super(name);
		this.parentMethod = md;
		this.paramType = paramType;
	}

	@Override
	public String getTypeName() {
		return "parameter";
	}

	@Override
	public MethodDef getDeclaringMethod() {
		return parentMethod;
	}

	@Override
	public MethodDef getParent() {
		return parentMethod;
	}

	/**
	 * Returns the type of the parameter.
	 */
	public ClassDef getParamType() {
		return paramType;
	}

	@Override
	public AnnotationsDef getAnnotationsDef() {
		// Goes through the application loader. doGetAnnotationsDef below reads this parameter's
		// own state.
		return getApplicationLoader().getAnnotationsDef(this);
	}

	/**
	 * Returns the annotations, for a parameter of a method not defined by bytecode empty ones if the missing mode
	 * is USE_DEFAULT.
	 */
	@Override
	public AnnotationsDef doGetAnnotationsDef() {
		// Decided by the declaring method's state. A parameter of a method not defined by bytecode
		// gets empty annotations once in USE_DEFAULT mode, and keeps them for later calls.
		if (annotationsDef == null && !parentMethod.isBytecodeDefined()
				&& getApplicationLoader().config.missingMode == JavaAnalyzer.MissingMode.USE_DEFAULT) {
			annotationsDef = new AnnotationsDef(this);
		}
		return annotationsDef;
	}
}
