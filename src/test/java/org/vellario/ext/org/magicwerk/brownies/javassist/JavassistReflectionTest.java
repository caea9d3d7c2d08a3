/*
 * Checks lookups over Javassist class models of the nested fixture types: finding a main method,
 * resolving fields through superclasses and interfaces, recognizing Runnable.run, finding bean
 * getters and setters, and reflecting on a class whose superclass and parameter type its pool
 * cannot resolve. Base and Sub are read once into static CtClass fields that all tests share, and
 * no test changes them.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertThrows;
import static org.testng.Assert.assertTrue;

import java.util.List;

import org.testng.annotations.Test;
import org.vellario.ext.javassist.ClassPool;
import org.vellario.ext.javassist.CtClass;
import org.vellario.ext.javassist.CtMethod;

public class JavassistReflectionTest {

	/**
	 * IA holds the constant CONST, so testFields can resolve a name that neither Sub nor Base
	 * declares, reached through IB.
	 */
	public interface IA {
		int CONST = 1;

		void a();
	}

	public interface IB extends IA {
	}

	public static class Base implements IA {
		protected int x;
		/**
		 * Private in Base, so the lookup on Sub must not return it.
		 */
		private int hidden;

		@Override
		public void a() {
		}

		/**
		 * Only Base declares main, and getMainMethod(sub) is expected to return null, so an
		 * inherited static main does not count.
		 */
		public static void main(String[] args) {
		}

		public String getName() {
			return null;
		}

		public boolean isOk() {
			return hidden == 0;
		}

	}

	public static class Sub extends Base implements IB, Runnable {
		/**
		 * Hides Base.x, and the lookup on Sub must return this declaration, not the inherited one.
		 */
		public long x;

		@Override
		public void a() {
		}

		@Override
		public void run() {
		}

		/**
		 * Has the name run but takes an int, so isRunnableRunMethod has to check the signature as
		 * well as the name.
		 */
		public static void run(int i) {
		}

		/**
		 * Returns Sub instead of void, yet it is still expected as the setter of name.
		 */
		public Sub setName(String name) {
			return this;
		}
	}

	/**
	 * Initialized once when the class loads and shared by every test method.
	 */
	static final JavassistReflection jr = JavassistTools.javassistReflection;
	static final CtClass base = JavassistTools.getClass(Base.class);
	static final CtClass sub = JavassistTools.getClass(Sub.class);

	@Test
	public void testClasses() {
		JavassistClasses classes = new JavassistClasses();
		assertEquals(classes.getMainMethod(base).getName(), "main");
		assertNull(classes.getMainMethod(sub));
	}

	@Test
	public void testFields() throws Exception {
		JavassistFields fields = new JavassistFields();
		assertEquals(fields.getField(sub, "x"), sub.getDeclaredField("x"));
		// CtClass.getSimpleName keeps the outer class with a $, so the nested interface shows as
		// JavassistReflectionTest$IA.
		assertEquals(fields.getField(sub, "CONST").getDeclaringClass().getSimpleName(), "JavassistReflectionTest$IA");
		assertNull(fields.getField(sub, "hidden"));
	}

	@Test
	public void testMethods() throws Exception {
		JavassistMethods methods = new JavassistMethods();
		assertTrue(methods.isRunnableRunMethod(sub.getDeclaredMethod("run", new CtClass[0])));
		assertEquals(methods.isRunnableRunMethod(sub.getDeclaredMethod("run", new CtClass[] { CtClass.intType })), false);
		assertEquals(methods.isRunnableRunMethod(sub.getDeclaredMethod("a")), false);
	}

	@Test
	public void testProperties() {
		JavassistProperties properties = new JavassistProperties();
		// getName is declared only in Base, so the getter found for Sub is Base's, and its long
		// name carries the declaring class.
		assertEquals(properties.getGetter(sub, "name").getLongName(), Base.class.getName() + ".getName()");
		// A boolean property named ok maps to isOk.
		assertEquals(properties.getGetter(sub, "ok").getName(), "isOk");
		assertEquals(properties.getSetter(sub, "name").getDeclaringClass(), sub);
		// Only a getter exists for ok, so no setter is found.
		assertNull(properties.getSetter(sub, "ok"));
	}

	@Test
	public void testMissingClass() throws Exception {
		// A class whose superclass and parameter type are not in its pool
		ClassPool pool = new ClassPool(true);
		CtClass cc = pool.makeClass("test.Child");
		// Set only by name in the class file, so the pool has no class for it.
		cc.getClassFile().setSuperclass("test.Missing");
		// The parameter type comes from a second, separate pool, so cc's pool cannot resolve it
		// either.
		CtMethod m = new CtMethod(CtClass.voidType, "m", new CtClass[] { new ClassPool().makeClass("test.Missing") }, cc);
		cc.addMethod(m);

		assertEquals(jr.getParentClasses(cc).getClassNames(), List.of("test.Missing"));
		// The unresolved superclass is left out of the types, and only cc remains.
		assertEquals(jr.getAllTypes(cc).getClassObjects(), List.of(cc));
		assertEquals(jr.getMethodParameterTypes(m, false).getClassNames(), List.of("test.Missing"));
		// With true an unresolved type is an error, and with false it is reported by name.
		assertThrows(IllegalArgumentException.class, () -> jr.getMethodParameterTypes(m, true));
	}
}
