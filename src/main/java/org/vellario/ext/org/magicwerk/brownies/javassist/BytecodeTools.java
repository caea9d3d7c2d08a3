package org.vellario.ext.org.magicwerk.brownies.javassist;

import org.vellario.ext.javassist.CtClass;
import org.vellario.ext.javassist.CtMethod;
import org.vellario.ext.javassist.bytecode.BadBytecode;
import org.vellario.ext.javassist.bytecode.CodeIterator;
import org.vellario.ext.javassist.bytecode.ConstPool;
import org.vellario.ext.javassist.bytecode.Descriptor;
import org.vellario.ext.javassist.bytecode.Opcode;
import org.vellario.ext.javassist.bytecode.analysis.Analyzer;
import org.vellario.ext.javassist.bytecode.analysis.Frame;
import org.vellario.ext.javassist.bytecode.analysis.Type;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.WrapperException;

/**
 * Tool methods for the bytecode of methods.
 */
public class BytecodeTools {

	/**
	 * Returns the types of the values a call passes, as the bytecode analysis finds them on the operand stack: first
	 * the object called (unless the method is static), then the arguments. A type is the static type of the value
	 * passed, e.g. the class of the object created for a parameter of type Object. An element is null where the value
	 * has no class, e.g. null.
	 *
	 * @param method	method containing the call
	 * @param pos		code position of the invoke instruction
	 */
	public static IList<CtClass> getCallTypes(CtMethod method, int pos) {
		try {
			CodeIterator ci = method.getMethodInfo().getCodeAttribute().iterator();
			ConstPool cp = method.getMethodInfo().getConstPool();
			int op = ci.byteAt(pos);
			int index = ci.u16bitAt(pos + 1);
			// The range covers invokevirtual, invokespecial, invokestatic and invokeinterface.
			// Invokedynamic lies outside it and is rejected.
			CheckTools.check(op >= Opcode.INVOKEVIRTUAL && op <= Opcode.INVOKEINTERFACE, "No call at position {}", pos);
			String desc = (cp.getTag(index) == ConstPool.CONST_InterfaceMethodref) ? cp.getInterfaceMethodrefType(index)
					: cp.getMethodrefType(index);
			// The number of stack slots the call takes. paramSize counts long and double as two,
			// and a non-static call adds one for the object. Example: descriptor (JI)V on an
			// object gives 2 + 1 + 1 = 4.
			int size = Descriptor.paramSize(desc) + ((op != Opcode.INVOKESTATIC) ? 1 : 0);

			// The frame at pos is the state before the invoke runs, so the top of the stack still
			// holds the values passed. The whole method is analyzed again on each call.
			Frame frame = new Analyzer().analyze(method)[pos];
			IList<CtClass> types = GapList.create();
			// Walks from the deepest passed slot up to the top, so the list starts with the object
			// called.
			for (int i = frame.getTopIndex() - size + 1; i <= frame.getTopIndex(); i++) {
				Type type = frame.getStack(i);
				types.add(type.getCtClass());
				// a long or double takes two slots
				i += type.getSize() - 1;
			}
			return types;
		} catch (BadBytecode e) {
			throw new WrapperException(e);
		}
	}
}
