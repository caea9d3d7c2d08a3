package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.Key2Set;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.EnumTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.IReflection;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectTypes;
import org.vellario.ext.org.magicwerk.brownies.core.strings.StringPrinter;

public class ApplicationNames {
	
	public static enum ClassNameMode {
		/** Simple (aka local) class name */
		SimpleType,
		/** Short class name (like j.l.String) */
		ShortType,
		/** Full class name */
		FullType;
	}
	
	public static enum MethodNameMode {
		/** Field/Method name.*/
		Name(null),
		/** Field/Method name as "get()". */
		MethodName(null),
		/** Method name with simple types for parameters (like "get(String)"). */
		MethodNameWithSimpleTypes(ClassNameMode.SimpleType),
		/** Method name with short types for parameters. */
		MethodNameWithShortTypes(ClassNameMode.ShortType),
		/** Method name with full types for parameters (like "get(java.lang.String)"). */
		MethodNameWithFullTypes(ClassNameMode.FullType);		
		
		ClassNameMode classNameMode;
		
		MethodNameMode(ClassNameMode classNameMode) {
			this.classNameMode = classNameMode;
		}
		
		public ClassNameMode getClassNameMode() {
			return classNameMode;
		}
	}
	
	public static class NamedBaseDef<T> {
		T obj;
		String name;
		
		public NamedBaseDef(T obj, String name) {
			this.obj = obj;
			this.name = name;
		}

		public T get() {
			return obj;
		}

		public String getName() {
			return name;
		}
		
		@Override
		public String toString() {
			return name + "=" + obj;
		}
	}

	boolean uniformNames;
	
	public ApplicationNames setUniformNames(boolean uniformNames) {
		this.uniformNames = uniformNames;
		return this;
	}
	
	/**
	 * Returns unique names for the given objects.
	 * Names are made longer step by step (following MethodNameMode) until they are unique.
	 * If uniformNames is true, a name clash makes the names of all given objects longer,
	 * so all names use the same mode. Otherwise only the clashing names get longer.
	 */
	public Key2Set<NamedBaseDef<IReflection.IMethodName>, IReflection.IMethodName, String> getUniqueNames(Collection<IReflection.IMethodName> objs) {
		Key2Set<NamedBaseDef<IReflection.IMethodName>, IReflection.IMethodName, String> names = new Key2Set.Builder<NamedBaseDef<IReflection.IMethodName>, IReflection.IMethodName, String>()
				.withPrimaryKey1Map(NamedBaseDef::get)
				.withKey2Map(NamedBaseDef::getName)
				.build();

		MethodNameMode mnm = EnumTools.first(MethodNameMode.class);
		Map<String, Collection<IReflection.IMethodName>> todo = new HashMap<>();
		todo.put(null, objs); // Push null to get started

		while (true) {
			// Takes out all pending groups; none means every object has a unique name. All groups
			// pending at one mode are resolved before the mode advances.
			if (todo.isEmpty()) {
				// Nothing left to resolve
				return names;
			}
			Collection<IReflection.IMethodName> mds = GapList.create();
			todo.values().forEach(mds::addAll);
			todo.clear();

			for (IReflection.IMethodName md : mds) {
				String name = getMethodName(md, mnm);
				// An object whose name is already a known clash joins that group instead of being
				// named.
				Collection<IReflection.IMethodName> dups = todo.get(name);
				if (dups != null) {
					dups.add(md);
					continue;
				}

				NamedBaseDef<IReflection.IMethodName> nbd = new NamedBaseDef<>(md, name);
				NamedBaseDef<IReflection.IMethodName> oldNbd = names.putByKey2(nbd);
				if (oldNbd == null) {
					continue;
				}

				// Neither object keeps a clashing name; both are resolved again with a longer
				// mode.
				names.remove(nbd);

				if (uniformNames) {
					// Start again with longer names
					names.clear();
					// Restarting discards all names so the whole group moves to the next mode
					// together.
					todo.put(null, mds); // Restart all
					break;
				}

				// Example: get(String) and get(int) both give "get" and "get()", and only split at
				// "get(String)" and "get(int)".
				todo.put(name, GapList.create(oldNbd.get(), nbd.get()));
			}

			mnm = EnumTools.next(mnm);
		}
	}

	public String getMethodName(IReflection.IMethodName mn, MethodNameMode mode) {
		switch (mode) {
			case Name:
				return mn.getMethodName();

			case MethodName:
				return mn.getMethodName() + "()";

			case MethodNameWithSimpleTypes:
			case MethodNameWithShortTypes:
			case MethodNameWithFullTypes:
				StringPrinter buf = new StringPrinter().setElemMarker(",");
				buf.addAll(mn.getParameterTypes().stream().map(c -> getClassName(c, mode.getClassNameMode())));

				String params = buf.toString();
				return mn.getMethodName() + "(" + params + ")";

			default:
				throw CheckTools.error("Unknown mode: {}", mode);
		}
	}

	public String getClassName(IReflection.IClassType ct, ClassNameMode mode) {
		String name = ct.getClassName();

		switch (mode) {
			case SimpleType:
				return ClassTools.getLocalNameByDotOrDollar(name);
			case ShortType:
				String n = ReflectTypes.StandardClasses.getSourceName(name);
				// Identity check: getSourceName returns the same instance when it has no mapping,
				// and then the name is shortened instead.
				return (n != name) ? n : getShortClassName(name);
			case FullType:
				return name;
			default:
				throw CheckTools.error("Unknown mode: {}", mode);
		}
	}

	/**
	 * Each segment before the last becomes its first character plus its separator, e.g.
	 * "java.lang.String" gives "j.l.String" and "a.b.Outer$Inner" gives "a.b.O$Inner".
	 */
	public static String getShortClassName(String name) {
		StringBuilder buf = new StringBuilder();
		int pos  = 0;
		while (true) {
			int start = pos;
			int pos1 = name.indexOf('.', start);
			int pos2 = name.indexOf('$', start);
			if (pos1 != -1) {
				if (pos2 != -1) {
					pos = Math.min(pos1, pos2);
				} else {
					pos = pos1;
				}
			} else {
				if (pos2 == -1) {
					buf.append(name.substring(pos));
					return buf.toString();
				}
				pos = pos2;
			}
			buf.append(name.charAt(start));
			buf.append(name.charAt(pos));
			pos++;
		}
	}

}
