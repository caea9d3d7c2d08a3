package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import java.util.HashSet;
import java.util.Set;

import com.github.javaparser.ast.body.TypeDeclaration;

import org.vellario.ext.javassist.CtClass;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.collections.Key1Set;
import org.vellario.ext.org.magicwerk.brownies.collections.Key2Set;
import org.vellario.ext.org.magicwerk.brownies.core.classloader.ClassPathResource;
import org.vellario.ext.org.magicwerk.brownies.core.files.FileInfo;
import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassTools.NestedClassType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassType;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflection;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature;

/**
 * Represents a <b>class</b> (also interface, enum, annotation, array or primitive type). A class which is only
 * referenced is not defined by bytecode; if loading on demand is enabled, it is loaded when its hierarchy or a
 * property read from bytecode is asked for (but not by the getters of its members, so classes can be iterated
 * while asking for members). Its fields and methods include those only referenced by accesses through this class,
 * which are not declared by it.
 */
public class ClassDef extends ModifierDef implements IHasPackage, IReflection.IClassRefType<ClassDef> {

	/** Module holding the class */
	ModuleDef parentModule;
	/** Package of the class */
	PackageDef parentPackage;
	/** Enclosing class of a nested class, known from its name */
	ClassDef parentClass;

	/** Class read from bytecode, null if only referenced */
	CtClass ctClass;
	/** Kind of class */
	ClassType classType;
	/** Kind of nesting */
	NestedClassType nestedClassType;
	/** Name of the source file, null if unknown */
	String sourceFile;
	/** Generic signature */
	ReflectSignature.GenericClassType genericType;
	/** File information of the class file */
	FileInfo fileInfo;
	/** Declaration in the attached source */
	TypeDeclaration<?> typeDeclaration;

	/** True if loading has been done, also if the class was not found */
	boolean loadingDone;
	/** Classes referenced by the class and its members, empty if references are not analyzed */
	Set<ClassDef> referencedClasses = new HashSet<>();

	/** Fields, found by name */
	Key1Set<FieldDef, String> fields = new Key1Set.Builder<FieldDef, String>().withPrimaryKey1Map(FieldDef::getName).build();
	/** Methods, found by typed name */
	Key1Set<MethodDef, String> methods = new Key1Set.Builder<MethodDef, String>().withKey1Map(MethodDef::getTypedName).build();

	/**
	 * Creates a class of the module and package.
	 */
	protected ClassDef(ModuleDef ud, PackageDef pd, String name) {
		super(name);
		this.parentModule = ud;
		this.parentPackage = pd;
	}

	/**
	 * Returns a new set of class accesses, found by accessing and accessed class.
	 */
	public static Key2Set<AccessClass, ClassDef, ClassDef> createAccessClassSet() {
		// Accesses can be looked up by the accessing class or by the accessed class.
		return new Key2Set.Builder<AccessClass, ClassDef, ClassDef>().withKey1Map(AccessClass::getAccessingClass)
				.withKey2Map(AccessClass::getAccessedClass).build();
	}

	@Override
	void load() {
		// loadingDone is also true when the class was not found, so a missing class is searched
		// only once.
		if (!loadingDone) {
			// The loader fills this object in place.
			getApplicationLoader().getClassDefined(this);
		}
	}

	@Override
	public String getTypeName() {
		return "class";
	}

	@Override
	public String getSimpleName() {
		// This is computed from the name alone, so the class is not loaded.
		return ClassTools.getLocalNameByDotOrDollar(name);
	}

	@Override
	public String getClassName() {
		return name;
	}

	/**
	 * Returns the class itself.
	 */
	@Override
	public ClassDef getClassObject() {
		return this;
	}

	@Override
	public ModuleDef getDeclaringModule() {
		return parentModule;
	}

	/**
	 * Returns the module holding the class.
	 */
	public ModuleDef getModule() {
		return parentModule;
	}

	@Override
	public PackageDef getDeclaringPackage() {
		return parentPackage;
	}

	@Override
	public ClassDef getDeclaringClass() {
		return parentClass;
	}

	/**
	 * Returns the enclosing class of a nested class, otherwise the package.
	 */
	@Override
	public BaseDef getParent() {
		// parentClass is derived from the name, so a nested class hangs under its enclosing class
		// and a top level class under its package.
		return (parentClass != null) ? parentClass : parentPackage;
	}

	@Override
	public boolean isBytecodeDefined() {
		// This does not call load(), so a referenced class that loading on demand would find still
		// reports false until something loads it.
		return ctClass != null;
	}

	/**
	 * Returns true if the class was found and read from bytecode.
	 */
	public boolean isDefined() {
		return isBytecodeDefined();
	}

	/**
	 * Returns true if the class is declared by the application, i.e. read from bytecode, not only referenced.
	 */
	public boolean isDeclared() {
		return isBytecodeDefined();
	}

	/**
	 * Returns true for the class "package-info" of a package.
	 */
	public boolean isPackageInfo() {
		return getSimpleName().equals("package-info");
	}

	/**
	 * Returns true for the class "module-info" of a module.
	 */
	public boolean isModuleInfo() {
		// This checks the end of the full name, while isPackageInfo compares the simple name.
		return name.endsWith("module-info");
	}

	/**
	 * Returns the class read from bytecode, null if it is only referenced.
	 */
	public CtClass getCtClass() {
		// This may read bytecode from the class path if loading on demand is enabled.
		load();
		return ctClass;
	}

	/**
	 * Returns the kind of class, null if it is only referenced and the name does not tell it.
	 */
	public ClassType getClassType() {
		load();
		return classType;
	}

	/**
	 * Returns the kind of nesting, null if the class is not defined by bytecode.
	 */
	public NestedClassType getNestedClassType() {
		load();
		return nestedClassType;
	}

	@Override
	public ReflectSignature.GenericClassType getGenericType() {
		load();
		return genericType;
	}

	/**
	 * Returns the class path resource the class was read from, null if not known.
	 */
	public ClassPathResource getClassPathResource() {
		// This does not call load(), so it returns null for a class not yet loaded. The default
		// module has no directory of its own.
		if (ctClass == null || parentModule.isDefaultModule()) {
			return null;
		}
		return ClassPathResource.of(FilePath.of(parentModule.moduleDir), FilePath.of(ClassTools.getClassFileFromClass(name)));
	}

	//-- Source

	/**
	 * Returns the path of the source file relative to its source module, e.g. "a/b/C.java", null if unknown.
	 */
	public FilePath getSourceRelativePath() {
		load();
		// A class that is only referenced has no source file name.
		if (sourceFile == null) {
			return null;
		}
		String pkg = parentPackage.getName();
		// Package "a.b" with source file "C.java" gives "a/b/C.java". The default package "" gives
		// "C.java".
		return FilePath.of(pkg.isEmpty() ? sourceFile : pkg.replace('.', '/') + "/" + sourceFile);
	}

	/**
	 * Returns the source file, null if there is none.
	 */
	public SourceDef getSourceDef() {
		FilePath path = getSourceRelativePath();
		// Source files are keyed by this relative path string.
		return (path != null) ? getApplication().getSourceDefs().getByKey1(path.getPath()) : null;
	}

	/**
	 * Returns the declaration in the attached source, null if there is none.
	 */
	public TypeDeclaration<?> getTypeDeclaration() {
		return typeDeclaration;
	}

	@Override
	public TypeDeclaration<?> getSourceDefinition() {
		return getTypeDeclaration();
	}

	//-- Hierarchy

	/**
	 * Returns the superclass, null for java.lang.Object, interfaces, primitive types and classes not found.
	 */
	public ClassDef getSuperclass() {
		// Hierarchy queries go through the loader, which may load this class and its supertypes.
		return getApplicationLoader().getSuperclass(this);
	}

	/**
	 * Returns the interfaces implemented or extended directly.
	 */
	public IList<ClassDef> getInterfaces() {
		return getApplicationLoader().getInterfaces(this);
	}

	/**
	 * Returns the classes nested directly in this class.
	 */
	public IList<ClassDef> getNestedClasses() {
		return getApplicationLoader().getNestedClasses(this);
	}

	/**
	 * Returns the enclosing class of a nested, local or anonymous class, null for a top level class.
	 */
	public ClassDef getEnclosingClass() {
		return getApplicationLoader().getEnclosingClass(this);
	}

	/**
	 * Returns the method enclosing a local or anonymous class, null if there is none.
	 */
	public MethodDef getEnclosingMethod() {
		return getApplicationLoader().getEnclosingMethod(this);
	}

	/**
	 * Returns the class itself followed by all its supertypes.
	 */
	public IList<ClassDef> getAllTypes() {
		return getApplicationLoader().getAllTypes(this);
	}

	/**
	 * Returns true if instances of the class can be assigned to this class, false also if this is not known.
	 */
	public boolean isAssignable(ClassDef cd) {
		// The loader answers null when assignability is unknown. Both null and FALSE give false
		// here.
		return Boolean.TRUE.equals(getApplicationLoader().isAssignable(this, cd));
	}

	//-- Fields

	/**
	 * Returns all fields, also those only referenced through this class. The class is not loaded.
	 */
	public IList<FieldDef> getFieldDefs() {
		// This does not call load(), so only the fields created so far are returned.
		return GapList.create(fields);
	}

	/**
	 * Returns the fields declared by the class.
	 */
	public IList<FieldDef> getDeclaredFields() {
		// Fields that are only referenced have no bytecode and are left out.
		return getFieldDefs().filter(FieldDef::isBytecodeDefined);
	}

	/**
	 * Returns the field with the name, null if there is none. The class is not loaded.
	 */
	public FieldDef getField(String name) {
		// Name is the primary key, so a class holds at most one field per name.
		return fields.getByKey1(name);
	}

	FieldDef getOrCreateFieldDef(String name, String javaSig) {
		FieldDef fd = getField(name);
		// An existing field is returned even if javaSig differs; javaSig is used only when the
		// field is created.
		if (fd == null) {
			fd = new FieldDef(this, name, javaSig);
			fields.add(fd);
		}
		return fd;
	}

	//-- Methods

	/**
	 * Returns all methods and constructors, also those only referenced through this class. The class is not loaded.
	 */
	public IList<MethodDef> getMethodDefs() {
		return GapList.create(methods);
	}

	/**
	 * Returns the methods and constructors declared by the class.
	 */
	public IList<MethodDef> getDeclaredMethods() {
		return getMethodDefs().filter(MethodDef::isBytecodeDefined);
	}

	/**
	 * Returns the constructors declared by the class.
	 */
	public IList<MethodDef> getDeclaredConstructors() {
		return getDeclaredMethods().filter(MethodDef::isConstructor);
	}

	/**
	 * Returns the method with the name and Java signature (e.g. "(int)void"), null if there is none. The class is not loaded.
	 */
	public MethodDef getMethod(String name, String javaSig) {
		// Typed names omit the return type, and the key is not unique. Methods differing only in
		// return type, e.g. a covariant bridge, share "get(int)". The full signature picks the
		// right one.
		return methods.getAllByKey1(MethodDef.getTypedName(name, javaSig)).getIf(md -> md.javaSignature.equals(javaSig));
	}

	/**
	 * Returns the method with the typed name (e.g. "get(int)"), null if there is none. The class is not loaded.
	 */
	public MethodDef getMethodByTypedName(String typedName) {
		// If several methods share the typed name, only one of them is returned.
		return methods.getByKey1(typedName);
	}

	/**
	 * Returns the first method with the name, null if there is none. The class is not loaded.
	 */
	public MethodDef getMethodByName(String name) {
		// This scans every method. With overloads, the result is whichever comes first in the set.
		return methods.getIf(md -> md.getName().equals(name));
	}

	MethodDef getOrCreateMethodDef(String name, String javaSig) {
		MethodDef md = getMethod(name, javaSig);
		// The key is name plus full signature, so methods differing only in return type get
		// separate definitions.
		if (md == null) {
			md = new MethodDef(this, name, javaSig);
			methods.add(md);
		}
		return md;
	}

	//-- References

	/**
	 * Returns the classes referenced by the class and its members, see {@link ClassReferencesMode}.
	 */
	public Set<ClassDef> getAccessedClasses() {
		// This is the live set, not a copy. It is empty if class references are not analyzed.
		return referencedClasses;
	}

	/**
	 * Returns the field accesses of the methods of the class.
	 */
	public Key2Set<AccessField, MethodDef, FieldDef> getAccessFields() {
		Key2Set<AccessField, MethodDef, FieldDef> afs = MethodDef.createAccessFieldSet();
		// This reads the fields of the methods directly, so neither the class nor its methods are
		// loaded. A new set is built on each call.
		methods.forEach(md -> afs.addAll(md.accessFields));
		return afs;
	}

	/**
	 * Returns the method accesses of the methods of the class.
	 */
	public Key2Set<AccessMethod, MethodDef, MethodDef> getAccessMethods() {
		Key2Set<AccessMethod, MethodDef, MethodDef> ams = MethodDef.createAccessMethodSet();
		methods.forEach(md -> ams.addAll(md.accessMethods));
		return ams;
	}
}
