/*
 * Tests JavassistAnnotations, which reads annotations from Javassist classes, methods, fields and
 * constructors, either as typed annotation sets built from class file data or as runtime
 * annotation instances. Sample carries every kind of member value, an annotation with CLASS
 * retention, a repeated annotation with its container and a holder that is not a container, so the
 * tests can compare both views through str, which strips this test's class prefix from nested type
 * names.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist;

import static java.lang.annotation.RetentionPolicy.CLASS;
import static java.lang.annotation.RetentionPolicy.RUNTIME;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertThrows;

import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.util.List;

import org.testng.annotations.Test;
import org.vellario.ext.javassist.CtBehavior;
import org.vellario.ext.javassist.CtClass;
import org.vellario.ext.javassist.CtField;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations.AnnotationParameterClass;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations.AnnotationValClass;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistAnnotations.AnnotationValCt;

public class JavassistAnnotationsTest {

	public enum Color {
		RED, GREEN
	}

	@Retention(RUNTIME)
	public @interface Inner {
		String value() default "in";
	}

	@Retention(RUNTIME)
	public @interface All {
		/**
		 * One member of each primitive type, then String, Class, enum, annotation and array
		 * members, plus def, the only one with a default.
		 */
		boolean z(); byte b(); char c(); short s(); int i(); long j(); float f(); double d();
		String str(); Class<?> cls(); Color en(); Inner an(); int[] arr();
		String def() default "dflt";
	}

	/**
	 * CLASS retention keeps the annotation in the class file but not at runtime.
	 */
	@Retention(CLASS)
	public @interface Invisible {
	}

	@Repeatable(Tags.class)
	@Retention(RUNTIME)
	public @interface Tag {
		String value();
	}

	@Retention(RUNTIME)
	public @interface Tags {
		Tag[] value();
	}

	/** Holds annotations that are not repeatable, so it is no container. */
	@Retention(RUNTIME)
	public @interface Holder {
		Inner[] value();
	}

	@All(z = true, b = 1, c = 'c', s = 2, i = 3, j = 4, f = 5, d = 6, str = "x", cls = String.class, en = Color.GREEN,
			an = @Inner("y"), arr = { 7, 8 })
	@Invisible
	@Tag("a")
	@Tag("b")
	public static class Sample {
		@Inner
		@Holder(@Inner("h"))
		public int field;

		@Inner("m")
		public void method(int a, @Inner("p") @Invisible String b) {
		}

		@Tag("c")
		public class Nested {
			/**
			 * Nested is not static, so its compiled constructor has an extra first parameter for
			 * the outer instance.
			 */
			public Nested(@Inner("q") String s) {
			}
		}
	}

	/**
	 * The binary name of nested types separates them from this class with '$'.
	 */
	static final String PREFIX = JavassistAnnotationsTest.class.getName() + "$";

	static String str(Object obj) {
		return String.valueOf(obj).replace(PREFIX, "");
	}

	static CtClass getClass(Class<?> clazz) {
		return JavassistTools.getClass(clazz);
	}

	@Test
	public void testDeclaredAnnotationSet() throws Exception {
		CtClass cc = getClass(Sample.class);
		JavassistAnnotations.AnnotationSetCt set = JavassistAnnotations.getDeclaredAnnotationSet(cc);
		// Visible before invisible, repeated annotations taken out of their container
		assertEquals(str(set), "[@All(z=true, b=1, c=c, s=2, i=3, j=4, f=5.0, d=6.0, str=x, cls=java.lang.String, en=GREEN, "
				+ "an=@Inner(value=y), arr=[7, 8]), @Tag(value=a), @Tag(value=b), @Invisible()]");
		AnnotationValCt all = set.getAnnotationsTyped().getFirst();
		assertEquals(all.getParametersTyped().map(p -> p.getValue().getClass().getSimpleName()), List.of("Boolean", "Byte",
				"Character", "Short", "Integer", "Long", "Float", "Double", "String", "String", "String", "AnnotationValCt", "Array"));
		assertEquals(str(all.getParametersTyped().map(p -> p.getType().getClassName())), "[boolean, byte, char, short, int, long, "
				+ "float, double, java.lang.String, java.lang.Class, Color, Inner, int[]]");

		CtBehavior method = cc.getDeclaredMethod("method");
		assertEquals(str(JavassistAnnotations.getDeclaredAnnotationSet(method)), "[@Inner(value=m)]");
		// There is one list per parameter, and the first parameter has none.
		assertEquals(str(JavassistAnnotations.getDeclaredParameterAnnotationSet(method)), "[[], [@Inner(value=p), @Invisible()]]");
		// Defaults are not read; a holder of annotations which are not repeatable stays
		assertEquals(str(JavassistAnnotations.getDeclaredAnnotationSet(cc.getField("field"))), "[@Inner(), @Holder(value=[@Inner(value=h)])]");
		// A primitive type gives an empty set.
		assertEquals(JavassistAnnotations.getDeclaredAnnotationSet(CtClass.intType).getAnnotations().size(), 0);
	}

	@Test
	public void testAnnotations() throws Exception {
		CtClass cc = getClass(Sample.class);
		// getRawAnnotations gives 3 entries, while getAnnotations gives 4 because the Tags
		// container is expanded into two Tag entries. Invisible comes first here, unlike in the
		// declared set.
		assertEquals(JavassistAnnotations.getRawAnnotations(cc).length, 3);
		assertEquals(JavassistAnnotations.getAnnotations(cc).map(a -> a.annotationType().getSimpleName()),
				List.of("Invisible", "All", "Tag", "Tag"));
		assertEquals(((All) JavassistAnnotations.getRawAnnotation(cc, All.class)).an().value(), "y");

		// The set built from runtime annotations holds Class objects and enum constants instead of
		// names, and fills def with its default.
		AnnotationValClass all = JavassistAnnotations.getAnnotationSet(cc).getAnnotationsTyped().getByKey1(All.class.getName());
		AnnotationParameterClass an = all.getParametersTyped().getByKey1("an");
		assertEquals(an.getType().getClassObject(), Inner.class);
		assertEquals(((AnnotationValClass) an.getValue()).getParametersTyped().getByKey1("value").getValue(), "y");
		assertEquals(all.getParametersTyped().getByKey1("cls").getValue(), String.class);
		assertEquals(all.getParametersTyped().getByKey1("en").getValue(), Color.GREEN);
		assertEquals(all.getParametersTyped().getByKey1("arr").getValue().toString(), "[7, 8]");
		assertEquals(all.getParametersTyped().getByKey1("def").getValue(), "dflt");

		CtBehavior method = cc.getDeclaredMethod("method");
		assertEquals(JavassistAnnotations.getRawAnnotation(method, Inner.class).value(), "m");
		// For the second parameter the runtime view lists Invisible before Inner, so index 1 below
		// is Inner.
		assertEquals(str(JavassistAnnotations.getParameterAnnotations(method).map(l -> l.map(a -> a.annotationType().getSimpleName()))),
				"[[], [Invisible, Inner]]");
		assertEquals(str(JavassistAnnotations.getParameterAnnotationSet(method).get(1).getAnnotations().get(1)), "@Inner(value=p)");
		CtField field = cc.getField("field");
		// The runtime view fills the default "in", while the declared set shows @Inner() without
		// it.
		assertEquals(JavassistAnnotations.getRawAnnotation(field, Inner.class).value(), "in");
		assertEquals(str(JavassistAnnotations.getAnnotationSet(field)), "[@Inner(value=in), @Holder(value=[@Inner(value=h)])]");
	}

	@Test
	public void testAnnotationsByType() {
		// Repeated in a container, once directly, or not at all
		assertEquals(JavassistAnnotations.getAnnotationsByType(getClass(Sample.class), Tag.class).length, 2);
		assertEquals(JavassistAnnotations.getAnnotationsByType(getClass(Sample.Nested.class), Tag.class).length, 1);
		assertEquals(JavassistAnnotations.getAnnotationsByType(getClass(Inner.class), Tag.class).length, 0);
	}

	@Test
	public void testDefaultAnnotationValue() {
		// For an annotation type, each member value is null unless it declares a default, which
		// only def does.
		AnnotationValCt dv = JavassistAnnotations.getDefaultAnnotationValue(getClass(All.class));
		assertEquals(str(dv.getParametersTyped().map(p -> p.getType().getClassName() + " " + p.getName() + "=" + p.getValue())),
				"[boolean z=null, byte b=null, char c=null, short s=null, int i=null, long j=null, float f=null, double d=null, "
						+ "java.lang.String str=null, java.lang.Class cls=null, Color en=null, Inner an=null, int[] arr=null, "
						+ "java.lang.String def=dflt]");
		// A class that is not an annotation type throws.
		assertThrows(IllegalArgumentException.class, () -> JavassistAnnotations.getDefaultAnnotationValue(getClass(Sample.class)));
	}

	@Test
	public void testParameterAnnotationsAlignedToEnd() throws Exception {
		// The constructor of an inner class has the outer instance as first parameter, which javac leaves out of
		// the parameter annotations
		CtBehavior cons = getClass(Sample.Nested.class).getDeclaredConstructors()[0];
		// The runtime view has one list, for the String parameter. The declared set has two, with
		// an empty one first, so the entries line up with the last parameters.
		assertEquals(JavassistAnnotations.getParameterAnnotations(cons).size(), 1);
		assertEquals(str(JavassistAnnotations.getDeclaredParameterAnnotationSet(cons)), "[[], [@Inner(value=q)]]");
	}
}
