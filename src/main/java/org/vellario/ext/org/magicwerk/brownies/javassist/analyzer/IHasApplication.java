package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

/**
 * An element of an application: the application itself, a module, a file or an application member.
 */
public interface IHasApplication extends ApplicationMember {

	@Override
	IHasApplication getParent();

	@Override
	default IHasApplication getDeclaring() {
		return getParent();
	}
}
