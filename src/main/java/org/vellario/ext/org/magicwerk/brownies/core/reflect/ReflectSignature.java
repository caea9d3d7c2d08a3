package org.vellario.ext.org.magicwerk.brownies.core.reflect;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;

/**
 * Parses bytecode signatures, plain descriptors like "(ILjava/lang/String;)V" as well as generic signatures
 * like "&lt;T:Ljava/lang/Object;&gt;(Ljava/util/List&lt;TT;&gt;;)TT;", into generic types, and writes them as
 * Java signatures: a type as "java.util.List&lt;T&gt;" or "int[]", a method as
 * "&lt;T&gt;(java.util.List&lt;T&gt;,int)T", with nested classes named by '$' as in class names.
 */
public class ReflectSignature {

	/**
	 * The first eight names are in the order of the descriptor letters "BCDFIJSZV" in parseType,
	 * which looks them up by index, so the order must not change.
	 */
	static final IList<String> PRIMITIVES = GapList.immutable("byte", "char", "double", "float", "int", "long", "short",
			"boolean", "void");

	/**
	 * A parsed signature.
	 */
	public interface IGeneric {
		/**
		 * Returns the names of the classes the signature refers to, each once; primitive types and type
		 * variables are left out.
		 */
		Collection<String> getRefClasses();
	}

	/**
	 * A type: a class type, a type variable, a wildcard or a primitive type, possibly as array.
	 * Types are equal if their Java signatures are.
	 */
	public static class GenericType implements IGeneric {
		final GenericSingleType topLevelType;
		final int arrayDims;

		GenericType(GenericSingleType topLevelType, int arrayDims) {
			this.topLevelType = topLevelType;
			this.arrayDims = arrayDims;
		}

		/**
		 * Returns the type without array dimensions.
		 */
		public GenericSingleType getTopLevelType() {
			return topLevelType;
		}

		@Override
		public Collection<String> getRefClasses() {
			Set<String> names = new LinkedHashSet<>();
			addRefClasses(names);
			return names;
		}

		void addRefClasses(Set<String> names) {
			topLevelType.addRefClasses(names);
		}

		/**
		 * Equality and hash code both go through the Java signature, so types printing the same
		 * are equal however they were built.
		 */
		@Override
		public boolean equals(Object obj) {
			return obj instanceof GenericType && toString().equals(obj.toString());
		}

		@Override
		public int hashCode() {
			return toString().hashCode();
		}

		@Override
		public String toString() {
			// E.g. "int" with two array dimensions prints as "int[][]".
			return topLevelType + "[]".repeat(arrayDims);
		}
	}

	/**
	 * A type without array dimensions: a class type with its type arguments, a type variable, a wildcard with
	 * its bound as type argument, or a primitive type.
	 */
	public static class GenericSingleType {
		final String name;
		final boolean typeVariable;
		/**
		 * Null for all but wildcards; "" for an unbounded "*", otherwise "extends" or "super",
		 * with the bound as the only type argument.
		 */
		final String wildcardBound;
		/**
		 * Set only when the enclosing class or one of its own enclosing classes has type
		 * arguments; otherwise name alone holds the full '$' name.
		 */
		final GenericSingleType outerType;
		final IList<GenericType> genericTypes = new GapList<>();

		GenericSingleType(String name, boolean typeVariable, String wildcardBound, GenericSingleType outerType) {
			this.name = name;
			this.typeVariable = typeVariable;
			this.wildcardBound = wildcardBound;
			this.outerType = outerType;
		}

		/**
		 * Returns the type arguments, for a wildcard its bound.
		 */
		public IList<GenericType> getGenericTypes() {
			return genericTypes;
		}

		void addRefClasses(Set<String> names) {
			// A wildcard's name "?" is left out, but its bound is still visited through the type
			// arguments.
			if (!typeVariable && wildcardBound == null && !PRIMITIVES.contains(name)) {
				names.add(name);
			}
			if (outerType != null) {
				outerType.addRefClasses(names);
			}
			genericTypes.forEach(gt -> gt.addRefClasses(names));
		}

		@Override
		public String toString() {
			if (wildcardBound != null) {
				// E.g. "+Ljava/lang/Number;" prints as "? extends java.lang.Number", "*" as "?".
				return genericTypes.isEmpty() ? "?" : "? " + wildcardBound + " " + genericTypes.get(0);
			}
			// name already holds the full '$' name, so with an outer type only the last part is
			// appended after the printed outer type, e.g. "a.Outer<T>$Inner".
			String str = (outerType == null) ? name : outerType + "$" + name.substring(name.lastIndexOf('$') + 1);
			return genericTypes.isEmpty() ? str : str + "<" + join(genericTypes) + ">";
		}
	}

	/**
	 * A type parameter with its bounds, e.g. "T extends java.lang.Comparable&lt;T&gt;".
	 */
	public static class GenericParameterType {
		final String name;
		final IList<GenericType> bounds = new GapList<>();

		GenericParameterType(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			// A single Object bound is dropped, giving "T"; an interface-only bound such as
			// "T::Ljava/lang/Comparable;" prints as "T extends java.lang.Comparable".
			boolean object = bounds.size() == 1 && bounds.get(0).toString().equals("java.lang.Object");
			return object ? name : name + " extends " + join(bounds, " & ");
		}
	}

	/**
	 * The signature of a class: its type parameters, its superclass and interfaces.
	 */
	public static class GenericClassType implements IGeneric {
		final IList<GenericParameterType> genericTypes = new GapList<>();
		final IList<GenericType> inheritTypes = new GapList<>();

		/**
		 * Returns the type parameters.
		 */
		public IList<GenericParameterType> getGenericTypes() {
			return genericTypes;
		}

		/**
		 * Returns the superclass followed by the interfaces.
		 */
		public IList<GenericType> getInheritTypes() {
			return inheritTypes;
		}

		@Override
		public Collection<String> getRefClasses() {
			Set<String> names = new LinkedHashSet<>();
			genericTypes.forEach(gpt -> gpt.bounds.forEach(gt -> gt.addRefClasses(names)));
			inheritTypes.forEach(gt -> gt.addRefClasses(names));
			return names;
		}

		@Override
		public String toString() {
			// Type parameters, then superclass and interfaces joined by ",".
			return typeParams(genericTypes) + join(inheritTypes);
		}
	}

	/**
	 * The signature of a method: its type parameters, parameter types, return type and exception types.
	 */
	public static class GenericMethodType implements IGeneric {
		final IList<GenericParameterType> genericTypes = new GapList<>();
		final IList<GenericType> parameterTypes = new GapList<>();
		GenericType returnType;
		final IList<GenericType> exceptionTypes = new GapList<>();

		/**
		 * Returns the parameter types.
		 */
		public IList<GenericType> getParameterTypes() {
			return parameterTypes;
		}

		/**
		 * Returns the return type.
		 */
		public GenericType getReturnType() {
			return returnType;
		}

		@Override
		public Collection<String> getRefClasses() {
			Set<String> names = new LinkedHashSet<>();
			genericTypes.forEach(gpt -> gpt.bounds.forEach(gt -> gt.addRefClasses(names)));
			parameterTypes.forEach(gt -> gt.addRefClasses(names));
			// The parser always sets returnType for method signatures, so it is not null here.
			returnType.addRefClasses(names);
			exceptionTypes.forEach(gt -> gt.addRefClasses(names));
			return names;
		}

		@Override
		public String toString() {
			// Exception types are read but not part of the Java signature.
			return typeParams(genericTypes) + "(" + join(parameterTypes) + ")" + returnType;
		}
	}

	/**
	 * Parses the signature of a class.
	 */
	public static GenericClassType getGenericClassTypeFromBytecodeSignature(String sig) {
		Parser p = new Parser(sig);
		GenericClassType gct = new GenericClassType();
		p.parseTypeParams(gct.genericTypes);
		// Every remaining type up to the end is a superclass or interface, so no end check
		// follows.
		while (!p.atEnd()) {
			gct.inheritTypes.add(p.parseType());
		}
		return gct;
	}

	/**
	 * Parses the signature of a method.
	 */
	public static GenericMethodType getGenericMethodTypeFromBytecodeSignature(String sig) {
		Parser p = new Parser(sig);
		GenericMethodType gmt = new GenericMethodType();
		p.parseTypeParams(gmt.genericTypes);
		p.expect('(');
		// ')' is tried first so "()V" gives no parameters; a missing ')' fails in parseType at the
		// end of the string.
		while (!p.accept(')')) {
			gmt.parameterTypes.add(p.parseType());
		}
		gmt.returnType = p.parseType();
		// Each thrown type is introduced by its own '^'.
		while (p.accept('^')) {
			gmt.exceptionTypes.add(p.parseType());
		}
		p.checkEnd();
		return gmt;
	}

	/**
	 * Parses the signature of a field or another single type.
	 */
	public static GenericType getGenericTypeFromBytecodeSignature(String sig) {
		Parser p = new Parser(sig);
		GenericType gt = p.parseType();
		p.checkEnd();
		return gt;
	}

	/**
	 * Returns the Java signature of a method signature (starting with '(' or '&lt;') or of a type signature.
	 */
	public static String getJavaSignatureFromBytecodeSignature(String sig) {
		// A leading '<' counts as a method only if a '(' follows somewhere in the string.
		boolean method = sig.startsWith("(") || (sig.startsWith("<") && sig.contains("("));
		return method ? getGenericMethodTypeFromBytecodeSignature(sig).toString()
				: getGenericTypeFromBytecodeSignature(sig).toString();
	}

	/**
	 * Returns the Java signature of the type.
	 */
	public static String getJavaSignature(GenericType gt) {
		return gt.toString();
	}

	static String join(IList<?> list) {
		return join(list, ",");
	}

	static String join(IList<?> list, String sep) {
		// Elements are converted with String.valueOf, so a null element prints as "null".
		return String.join(sep, list.map(String::valueOf));
	}

	static String typeParams(IList<GenericParameterType> gpts) {
		return gpts.isEmpty() ? "" : "<" + join(gpts) + ">";
	}

	/**
	 * Recursive descent parser over a signature, see the JVM specification 4.7.9.1.
	 */
	static class Parser {
		final String sig;
		/**
		 * Index of the next unread character, starting at 0.
		 */
		int pos;

		Parser(String sig) {
			this.sig = sig;
		}

		boolean atEnd() {
			return pos == sig.length();
		}

		void checkEnd() {
			CheckTools.check(atEnd(), "Invalid signature: {}", sig);
		}

		boolean accept(char c) {
			if (!atEnd() && sig.charAt(pos) == c) {
				pos++;
				return true;
			}
			return false;
		}

		void expect(char c) {
			CheckTools.check(accept(c), "Invalid signature: {}", sig);
		}

		/**
		 * Reads up to the first of the stop characters and leaves it unread, e.g. on "TT;" after
		 * the 'T' tag, readUntil(";") gives "T" with pos at ';'.
		 */
		String readUntil(String stops) {
			int start = pos;
			while (!atEnd() && stops.indexOf(sig.charAt(pos)) == -1) {
				pos++;
			}
			// Fails if no stop character follows or the text read would be empty.
			CheckTools.check(!atEnd() && pos > start, "Invalid signature: {}", sig);
			return sig.substring(start, pos);
		}

		void parseTypeParams(IList<GenericParameterType> gpts) {
			if (accept('<')) {
				while (!accept('>')) {
					GenericParameterType gpt = new GenericParameterType(readUntil(":"));
					// Each ':' introduces one bound.
					while (accept(':')) {
						// The class bound may be empty, e.g. "T::Ljava/lang/Comparable;"
						if (!atEnd() && sig.charAt(pos) != ':') {
							gpt.bounds.add(parseType());
						}
					}
					gpts.add(gpt);
				}
			}
		}

		GenericType parseType() {
			int dims = 0;
			while (accept('[')) {
				dims++;
			}
			CheckTools.check(!atEnd(), "Invalid signature: {}", sig);
			// The tag character is consumed here.
			char c = sig.charAt(pos++);
			GenericSingleType gst;
			switch (c) {
			case 'L':
				gst = parseClassType();
				break;
			case 'T':
				gst = new GenericSingleType(readUntil(";"), true, null, null);
				// Skips the ';' that readUntil left unread.
				pos++;
				break;
			default:
				// 'V' is accepted in any type position, giving "void".
				int index = "BCDFIJSZV".indexOf(c);
				CheckTools.check(index != -1, "Invalid signature: {}", sig);
				gst = new GenericSingleType(PRIMITIVES.get(index), false, null, null);
			}
			return new GenericType(gst, dims);
		}

		GenericSingleType parseClassType() {
			GenericSingleType gst = null;
			String name = "";
			while (true) {
				// Names accumulate across inner classes, e.g. "Ljava/util/Map.Entry;" gives
				// "java.util.Map", then "java.util.Map$Entry".
				name = name + readUntil("<.;").replace('/', '.');
				// An enclosing class is kept only if it or its own enclosing class has type arguments
				boolean outer = gst != null && (!gst.genericTypes.isEmpty() || gst.outerType != null);
				gst = new GenericSingleType(name, false, null, outer ? gst : null);
				parseTypeArgs(gst.genericTypes);
				if (accept(';')) {
					return gst;
				}
				// After a name and its type arguments only ';' or '.' for an inner class may
				// follow.
				expect('.');
				name = name + "$";
			}
		}

		void parseTypeArgs(IList<GenericType> gts) {
			if (accept('<')) {
				while (!accept('>')) {
					if (accept('*')) {
						// "*" becomes a wildcard with bound "" and no bound type, printed as "?".
						gts.add(new GenericType(new GenericSingleType("?", false, "", null), 0));
					} else if (accept('+') || accept('-')) {
						// pos - 1 is the '+' or '-' just accepted.
						String bound = (sig.charAt(pos - 1) == '+') ? "extends" : "super";
						GenericSingleType wc = new GenericSingleType("?", false, bound, null);
						wc.genericTypes.add(parseType());
						gts.add(new GenericType(wc, 0));
					} else {
						gts.add(parseType());
					}
				}
			}
		}
	}
}
