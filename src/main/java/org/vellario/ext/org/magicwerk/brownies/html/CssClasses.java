/*
 * Keeps the CSS class names of an HTML class attribute as an ordered list without duplicates, read
 * from and written back to a space-separated string. The constructor decodes the attribute text
 * with a shared escaper that splits on single spaces, then adds each name to a KeyList whose
 * constraint rejects names containing a space. classSet is taken once from that same list with
 * asSet. Equality and hash code use only that set, so two instances with the same names in a
 * different order compare equal by the Set contract.
 */
package org.vellario.ext.org.magicwerk.brownies.html;

import java.util.Set;

import org.vellario.ext.org.jdom2.Attribute;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.collections.KeyList;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectHelper;
import org.vellario.ext.org.magicwerk.brownies.core.strings.escape.Separator;
import org.vellario.ext.org.magicwerk.brownies.core.strings.escape.StringListEscaper;

/**
 * Provides access to css classes list as well as helper functions.
 */
public class CssClasses {

	static class ClassesList extends KeyList<String> {
		public ClassesList() {
			getBuilder().withPrimaryElem().withConstraint(CssClasses::isValidClass).build();
		}

		@Override
		protected boolean doAdd(int index, String elem) {
			// Duplicates return false here instead of reaching super.doAdd, so decoding "a b a"
			// leaves the list as [a, b].
			if (contains(elem)) {
				return false;
			}
			return super.doAdd(index, elem);
		}
	};

	public static boolean isValidClass(String name) {
		// Only the space character is tested; a name holding a tab or newline passes.
		return name.indexOf(' ') == -1;
	}

	public static StringListEscaper CssClassesEscaper() {
		StringListEscaper sle = new StringListEscaper();
		sle.setSeparator(new Separator(" "));
		sle.setCombineSeparators(true);
		return sle;
	}

	/**
	 * Escaper for the class attribute.
	 */
	final static StringListEscaper ESCAPER = CssClassesEscaper();
	KeyList<String> classList = new ClassesList();
	Set<String> classSet = classList.asSet();

	/**
	 * Constructor.
	 */
	public CssClasses() {
	}

	/**
	 * Constructor.
	 * 
	 * @param attr class attribute
	 */
	public CssClasses(String attr) {
		this.classList.addAll(ESCAPER.decode(attr));
	}

	/**
	 * @return the class list
	 */
	public IList<String> getClassList() {
		return classList;
	}

	/**
	 * @return the class set
	 */
	public Set<String> getClassSet() {
		return classSet;
	}

	/**
	 * @return the class string attribute
	 */
	public String getClassString() {
		return ESCAPER.encode(classList);
	}

	/**
	 * @return the class attribute
	 */
	public Attribute getClassAttribute() {
		return new Attribute(HtmlConst.ATTR_CLASS, getClassString());
	}

	@Override
	public boolean equals(Object obj) {
		return ObjectHelper.implEquals(this, obj, CssClasses::getClassSet);
	}

	@Override
	public int hashCode() {
		return ObjectHelper.implHashCode(this, CssClasses::getClassSet);
	}

	@Override
	public String toString() {
		return getClassString();
	}
}
