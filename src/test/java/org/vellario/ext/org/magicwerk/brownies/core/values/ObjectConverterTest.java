/*
 * Tests ObjectConverter, which fills an object's fields from a list of texts, copies fields from
 * one object to another, and reads or writes fields as lists of name and value. Fields are taken
 * in declaration order, as the positional parse and the key order of getFields show.
 */
package org.vellario.ext.org.magicwerk.brownies.core.values;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.expectThrows;

import java.util.Arrays;
import java.util.List;

import org.testng.annotations.Test;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.Key1List;

public class ObjectConverterTest {

	enum Color {
		RED, BLUE
	}

	static class Rec {
		String name;
		int age;
		Color color;
	}

	static class Other {
		String name;
		CharSequence nick;
		long age;
	}

	static class Target {
		String name;
		String nick;
		int age;
	}

	@Test
	public void testParse() {
		Rec rec = new Rec();
		// Texts are assigned by position and converted to the field type, here int and enum.
		ObjectConverter.parse(rec, Arrays.asList("Ann", "3", "BLUE"));
		assertEquals(rec.name, "Ann");
		assertEquals(rec.age, 3);
		assertEquals(rec.color, Color.BLUE);

		Rec rec2 = new Rec();
		// Too few texts throw before any field is set, so name stays null.
		expectThrows(IllegalArgumentException.class, () -> ObjectConverter.parse(rec2, Arrays.asList("Bob", "4")));
		assertNull(rec2.name);
		// A text which cannot be parsed stops with the fields before it set
		expectThrows(IllegalArgumentException.class, () -> ObjectConverter.parse(rec2, Arrays.asList("Bob", "x", "RED")));
		assertEquals(rec2.name, "Bob");
		assertNull(rec2.color);
	}

	@Test
	public void testAssign() {
		Other src = new Other();
		src.name = "Ann";
		src.nick = "A";
		src.age = 7;
		Target dst = new Target();
		ObjectConverter.assign(src, dst);
		// Only fields whose type can take the source type are copied
		assertEquals(dst.name, "Ann");
		assertNull(dst.nick);
		assertEquals(dst.age, 0);
	}

	@Test
	public void testFields() {
		Rec rec = new Rec();
		rec.name = "Ann";
		rec.age = 3;
		Key1List<Field<?>, String> fields = ObjectConverter.getFields(rec);
		assertEquals(fields.getAllKeys1(), GapList.create("name", "age", "color"));
		assertEquals(fields.getByKey1("age").getObject(), 3);

		Target target = new Target();
		List<Field<?>> others = GapList.create(new Field<>("age", "old"), new Field<>("name", "Bob"), new Field<>("zip", 1));
		// With true, name is set although the list also holds an unknown name "zip" and a text for
		// the int field age. With false, the unknown name alone (sublist of name and zip) is
		// enough to throw.
		ObjectConverter.putFields(target, others, true);
		assertEquals(target.name, "Bob");
		expectThrows(IllegalArgumentException.class, () -> ObjectConverter.putFields(target, others.subList(1, 3), false));
		expectThrows(IllegalArgumentException.class, () -> ObjectConverter.putFields(target, others, false));

		Rec copy = new Rec();
		// Fields read from one Rec can be written back into another, including the null color.
		ObjectConverter.putFields(copy, fields, false);
		assertEquals(copy.name, "Ann");
		assertEquals(copy.age, 3);
	}
}
