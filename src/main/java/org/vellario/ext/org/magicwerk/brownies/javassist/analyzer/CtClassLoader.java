package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import org.vellario.ext.javassist.CtClass;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassPathLoaders;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassPathTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassTools;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistTools;

/**
 * Resolves resources first from the class resource loader, then from the class path loader.
 */
public class CtClassLoader implements ClassPathLoaders.ResourceLoader {

	ClassPathLoaders.ClassResourceLoader classResourceLoader;
	ClassPathLoaders.ClassPathResourceLoader classPathResourceLoader;
	
	static class CtClassPathResource {
		ClassPathTools.ClassPathResource classPathResource;
		CtClass ctClass;
	}
	
	/**
	 * Load specified class.
	 * 
	 * @param className		class name to load
	 * @return {@link CtClassPathResource} object
	 */
    CtClassPathResource loadClass(String className) {
		CtClassPathResource ccpr = new CtClassPathResource();
		// Primitive and array names go straight to Javassist without a class path lookup; only
		// plain class names record a classPathResource.
		if (ClassTools.isPrimitiveClass(className)) {
			// Javassist knows about primitive types
			ccpr.ctClass = JavassistTools.getClass(className);
		} else if (ClassTools.isArrayClass(className)) {
			// Base class could be declared in any class loader
			String baseName = ClassTools.getClassBaseName(className);
			// isLoaded always returns true here, so the base class of an array is never loaded
			// explicitly.
			if (!isLoaded(className)) {
				loadClass(baseName);
			}
			ccpr.ctClass = JavassistTools.getClass(className);
		} else {
			// Try to load class from classpath
			ccpr.classPathResource = getClassFile(className);
			ccpr.ctClass = JavassistTools.getClass(className);
		}
		return ccpr;
	}

    //---+---------------+-------------------------------------------------------------------------------------------
    //       Methods reproducing ClassLoader-API
    //---+---------------+-------------------------------------------------------------------------------------------

    /**
     * Check if specified class has been loaded already.
     * 
     * @param className		class name
     * @return true if class has been loaded already, false otherwise
     */
    boolean isLoaded(String className) {
    	return true;
    }

	@Override
	public ClassPathTools.ClassPathResource getResource(String resource) {
		ClassPathTools.ClassPathResource cpr = classResourceLoader.getResource(resource);
		// The class path loader is consulted only when the class resource loader finds nothing, so
		// the first wins on conflicts.
		if (cpr == null) {
			cpr = classPathResourceLoader.getResource(resource);
		}
		return cpr;
	}

	@Override
	public ClassPathTools.ClassPathResources getResources(String resource) {
		ClassPathTools.ClassPathResources cprs = classResourceLoader.getResources(resource);
		ClassPathTools.ClassPathResources otherCprs = classPathResourceLoader.getResources(resource);
		// Merges into the list returned by the class resource loader, so that result object is
		// modified and returned.
		cprs.getResources().addAll(otherCprs.getResources());
		return cprs;
	}
    
}
