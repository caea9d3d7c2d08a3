package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import java.util.HashSet;

import org.vellario.ext.javassist.bytecode.BadBytecode;
import org.vellario.ext.javassist.bytecode.CodeAttribute;
import org.vellario.ext.javassist.bytecode.CodeIterator;
import org.vellario.ext.javassist.bytecode.ConstPool;
import org.vellario.ext.javassist.bytecode.Descriptor;
import org.vellario.ext.javassist.bytecode.MethodInfo;
import org.vellario.ext.javassist.bytecode.Opcode;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.WrapperException;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature;

/**
 * Analyzes the bytecode of methods: the calls of methods, the accesses to fields and the classes used. A member
 * accessed is found in the class named by the bytecode; if this class does not declare it (e.g. because it
 * inherits it), a definition only referenced is added to the class.
 */
public class ApplicationLoaderMethods {

	ApplicationLoader applicationLoader;

	ApplicationLoaderMethods(ApplicationLoader applicationLoader) {
		this.applicationLoader = applicationLoader;
	}

	/**
	 * Analyzes the bytecode of the method, which replaces the results of an earlier analysis.
	 */
	void analyzeMethod(MethodDef md) {
		// Fresh collections first, so a new analysis replaces the old results, and a method
		// without code ends with empty ones.
		md.accessMethods = MethodDef.createAccessMethodSet();
		md.accessFields = MethodDef.createAccessFieldSet();
		md.referencedClassesByBody = new HashSet<>();
		MethodInfo mi = md.ctMethod.getMethodInfo2();
		CodeAttribute ca = mi.getCodeAttribute();
		if (ca == null) {
			return;
		}
		ConstPool cp = mi.getConstPool();
		JavaAnalyzer.Config config = applicationLoader.config;
		try {
			CodeIterator it = ca.iterator();
			// Position of the call of super(...) or this(...) in a constructor
			int superPos = md.isConstructor() ? it.skipConstructor() : -1;
			// skipConstructor moved the iterator; rewind so the loop also sees the instructions up
			// to and including super(...) or this(...).
			it.begin();
			while (it.hasNext()) {
				int pos = it.next();
				int op = it.byteAt(pos);
				switch (op) {
				case Opcode.INVOKEVIRTUAL:
				case Opcode.INVOKESPECIAL:
				case Opcode.INVOKESTATIC:
				case Opcode.INVOKEINTERFACE:
					if (config.analyzeMethodAccess) {
						// For all four invokes the operand is a two-byte constant pool index;
						// INVOKESPECIAL marks possible super calls.
						analyzeCall(md, cp, it.u16bitAt(pos + 1), op == Opcode.INVOKESPECIAL, pos, superPos);
					}
					break;
				case Opcode.GETFIELD:
				case Opcode.GETSTATIC:
				case Opcode.PUTFIELD:
				case Opcode.PUTSTATIC:
					if (config.analyzeFieldAccess) {
						boolean read = (op == Opcode.GETFIELD || op == Opcode.GETSTATIC);
						analyzeFieldAccess(md, cp, it.u16bitAt(pos + 1), read, pos);
					}
					break;
				case Opcode.NEW:
				case Opcode.ANEWARRAY:
				case Opcode.CHECKCAST:
				case Opcode.INSTANCEOF:
				case Opcode.MULTIANEWARRAY:
					// cp.getClassInfo returns array classes in descriptor form, which addClass
					// converts.
					addClass(md, cp.getClassInfo(it.u16bitAt(pos + 1)));
					break;
				case Opcode.LDC:
				case Opcode.LDC_W:
					// LDC has a one-byte index, LDC_W a two-byte one; only class constants are
					// recorded, strings and numbers are ignored.
					int index = (op == Opcode.LDC) ? it.byteAt(pos + 1) : it.u16bitAt(pos + 1);
					if (cp.getTag(index) == ConstPool.CONST_Class) {
						addClass(md, cp.getClassInfo(index));
					}
					break;
				default:
					break;
				}
			}
		} catch (BadBytecode e) {
			throw new WrapperException(e);
		}
	}

	void analyzeCall(MethodDef md, ConstPool cp, int index, boolean special, int pos, int superPos) {
		// Interface and class method references are read through different ConstPool accessors,
		// chosen by the tag.
		boolean intf = (cp.getTag(index) == ConstPool.CONST_InterfaceMethodref);
		String owner = intf ? cp.getInterfaceMethodrefClassName(index) : cp.getMethodrefClassName(index);
		String name = intf ? cp.getInterfaceMethodrefName(index) : cp.getMethodrefName(index);
		String desc = intf ? cp.getInterfaceMethodrefType(index) : cp.getMethodrefType(index);
		ClassDef cd = addClass(md, owner);
		// For <init> only the call at the super(...) or this(...) position counts, since new X()
		// also calls <init> by INVOKESPECIAL. For other methods INVOKESPECIAL to another class is
		// a super call, to its own class a private call.
		boolean accessSuper = special && (name.equals("<init>") ? pos == superPos : !cd.equals(md.getDeclaringClass()));
		AccessMethod am = new AccessMethod(md, getOrCreateMethodDef(cd, name, desc), accessSuper);
		am.codePos = pos;
		md.accessMethods.add(am);
	}

	void analyzeFieldAccess(MethodDef md, ConstPool cp, int index, boolean read, int pos) {
		ClassDef cd = addClass(md, cp.getFieldrefClassName(index));
		String jsig = ReflectSignature.getJavaSignatureFromBytecodeSignature(cp.getFieldrefType(index));
		FieldDef fd = applicationLoader.getOrCreateFieldDef(cd, cp.getFieldrefName(index), jsig);
		// A field that is only referenced has no type yet, so it is created here once.
		if (fd.fieldType == null) {
			fd.fieldType = applicationLoader.createFieldType(fd);
		}
		AccessField af = new AccessField(md, fd, read ? AccessField.AccessMode.READ : AccessField.AccessMode.WRITE);
		af.codePos = pos;
		md.accessFields.add(af);
	}

	/**
	 * Adds the class given by a class name or an encoded array name (e.g. "[Ljava.lang.String;") to the classes
	 * used by the method.
	 */
	ClassDef addClass(MethodDef md, String className) {
		// Descriptor.toClassName expects slashes, e.g. "[Ljava.lang.String;" becomes
		// "java.lang.String[]", "[I" becomes "int[]".
		String cn = className.startsWith("[") ? Descriptor.toClassName(className.replace('.', '/')) : className;
		ClassDef cd = applicationLoader.getOrCreateClassFromClass(md.getDeclaringClass(), cn);
		md.referencedClassesByBody.add(cd);
		return cd;
	}

	/**
	 * Returns the method of the class with the name and descriptor; a new one only referenced gets its
	 * parameters and return type from the descriptor.
	 */
	MethodDef getOrCreateMethodDef(ClassDef cd, String name, String desc) {
		MethodDef md = applicationLoader.getOrCreateMethodDef(cd, name, ReflectSignature.getJavaSignatureFromBytecodeSignature(desc));
		// Only a method without parameters is filled in; an existing one keeps its own parameters
		// and return type.
		if (md.parameters == null) {
			ReflectSignature.GenericMethodType gmt = ReflectSignature.getGenericMethodTypeFromBytecodeSignature(desc);
			IList<ParameterDef> pds = GapList.create();
			for (int i = 0; i < gmt.getParameterTypes().size(); i++) {
				ClassDef type = applicationLoader.getOrCreateClassFromModule(cd.getDeclaringModule(), gmt.getParameterTypes().get(i).toString());
				// The descriptor holds no names, so parameters are named arg0, arg1 and so on.
				pds.add(new ParameterDef(md, i, "arg" + i, type));
			}
			md.parameters = pds;
			md.returnType = applicationLoader.getOrCreateClassFromModule(cd.getDeclaringModule(), gmt.getReturnType().toString());
		}
		return md;
	}
}
