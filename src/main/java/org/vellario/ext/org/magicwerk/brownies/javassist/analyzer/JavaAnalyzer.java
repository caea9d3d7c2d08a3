package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import java.util.function.Function;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.classloader.ClassPath;
import org.vellario.ext.org.magicwerk.brownies.core.classloader.ClassPathResource;
import org.vellario.ext.org.magicwerk.brownies.core.classloader.ClassPathResources;
import org.vellario.ext.org.magicwerk.brownies.core.classloader.ResourceLoaderClassPath;
import org.vellario.ext.org.magicwerk.brownies.core.logback.LogbackTools;
import org.vellario.ext.org.magicwerk.brownies.core.strings.StringFormatter;
import org.vellario.ext.org.magicwerk.brownies.javassist.helper.JavaModuleHelper;
import org.vellario.ext.org.slf4j.Logger;

/**
 * Analyzes the bytecode of a Java application: set the class path (class directories and jar files) and, if
 * wanted, the source path, then {@link #analyze} reads all classes and resources of the class path into an
 * {@link ApplicationDef}, attaching the sources found. Problems found are recorded, see {@link #getProblems}.
 * Single classes can also be analyzed with the loader, see {@link #getApplicationLoader}.
 */
public class JavaAnalyzer {

	static final Logger LOG = LogbackTools.getLogger();

	/** Problem: a class is found in a second module, which is ignored. Arguments: class, module, ignored module */
	public static final String ClassAlreadyHasDeclaringModule = "Class {} already has declaring module {}, module {} is ignored";
	/** Problem: a class file does not hold the class its path names. Argument: class path resource */
	public static final String ClassFileNotLoaded = "Class file {} does not hold the class its path names";

	/**
	 * When referenced classes are loaded.
	 */
	public enum LoadingMode {
		/** When they are needed */
		LAZY,
		/** Superclass and interfaces together with the class, the others when needed */
		JVM,
		/** All referenced classes together with the class */
		EAGER
	}

	/**
	 * What getters return for information that is missing, e.g. the annotations of a class not found.
	 */
	public enum MissingMode {
		/** Return null */
		RETURN_NULL,
		/** Throw an exception */
		THROW_EXCEPTION,
		/** Return a default, e.g. empty annotations */
		USE_DEFAULT
	}

	/**
	 * Configuration of the analysis.
	 */
	public static class Config {
		/** When referenced classes are loaded */
		public LoadingMode loadingMode = LoadingMode.LAZY;
		/** What getters return for missing information */
		public MissingMode missingMode = MissingMode.RETURN_NULL;
		/** If referenced classes are loaded from the class path when needed; otherwise they stay only referenced */
		public boolean loadOnDemand = true;
		/** If each directory or jar file of the class path is a module; otherwise all classes are in the default module */
		public boolean supportModules = true;
		/** Gives the classifier (main or test) of a module directory */
		public Function<String, String> moduleClassifierProducer = dir -> dir.contains("test-classes")
				? ApplicationModuleDef.MODULE_CLASSIFIER_TEST : ApplicationModuleDef.MODULE_CLASSIFIER_MAIN;
		/** If fields are analyzed */
		public boolean analyzeFields = true;
		/** If methods are analyzed */
		public boolean analyzeMethods = true;
		/** If the classes referenced by each class are collected */
		public boolean analyzeClassReferences = true;
		/** If the calls of methods are analyzed */
		public boolean analyzeMethodAccess = true;
		/** If the field accesses of methods are analyzed */
		public boolean analyzeFieldAccess = true;
		/** If a class referencing itself is left out of its referenced classes */
		public boolean removeSelfReference = true;
		/** If annotations are read */
		public boolean handleAnnotations = true;
		/** If only the declared annotation values are read, without the defaults of the annotation types */
		public boolean handleDeclaredAnnotations;
		/** If generic signatures are read */
		public boolean handleGenerics = true;
	}

	Config config = new Config();
	String classPath;
	boolean useApplicationClassPath;
	boolean useSystemClassLoader;
	ApplicationSourceLoader applicationSourceLoader = new ApplicationSourceLoader();
	ApplicationDef app;
	ApplicationLoader applicationLoader;
	IList<String> problems = GapList.create();

	/**
	 * Returns the configuration, which may be changed before the analysis starts.
	 */
	public Config getConfig() {
		return config;
	}

	/**
	 * Sets the class path to analyze: class directories and jar files separated by the path separator.
	 */
	public JavaAnalyzer setClassPath(String classPath) {
		// The class path is read only by analyze, so it may be set at any time before that.
		this.classPath = classPath;
		return this;
	}

	/**
	 * Sets the directories holding the sources, separated by the path separator.
	 */
	public JavaAnalyzer setSourcePath(String sourcePath) {
		applicationSourceLoader.setSourcePath(sourcePath);
		return this;
	}

	/**
	 * Sets if referenced classes are also searched on the class path of the running application.
	 */
	public JavaAnalyzer setUseApplicationClassPath(boolean useApplicationClassPath) {
		this.useApplicationClassPath = useApplicationClassPath;
		return this;
	}

	/**
	 * Sets if referenced classes are also searched with the system class loader, which finds the classes of the
	 * Java runtime.
	 */
	public JavaAnalyzer setUseSystemClassLoader(boolean useSystemClassLoader) {
		this.useSystemClassLoader = useSystemClassLoader;
		return this;
	}

	/**
	 * Returns the loader filling the application, created with the application and the sources on first call.
	 */
	public ApplicationLoader getApplicationLoader() {
		// The application is created once, together with the loader. Source path or class loader
		// settings changed after this first call are not applied to the loader.
		if (applicationLoader == null) {
			app = new ApplicationDef();
			applicationLoader = new ApplicationLoader(this);
			// The application gets its loader before init runs.
			app.applicationLoader = applicationLoader;
			applicationLoader.init();
			// Sources are loaded once, after the loader is initialized. A later setSourcePath has
			// no effect.
			applicationSourceLoader.loadSources(applicationLoader);
		}
		return applicationLoader;
	}

	/**
	 * Analyzes all classes and resources of the class path and returns the application.
	 */
	public ApplicationDef analyze() {
		// This creates the application if needed. Without a class path, only what the loader
		// created on init is returned.
		ApplicationLoader al = getApplicationLoader();
		if (classPath != null) {
			ClassPathResources cprs = new ResourceLoaderClassPath().setClassPath(new ClassPath(classPath)).listResources();
			ClassPathResources classes = new ClassPathResources();
			for (ClassPathResource cpr : cprs) {
				String relPath = cpr.getRelativePath().getPath();
				// Class files are collected and analyzed together. Every other resource is
				// attached to a resource module named after its class path directory.
				if (relPath.endsWith(".class")) {
					classes.add(cpr);
				} else {
					String dir = cpr.getClassPathDir().getPath();
					// get-or-create, so all resources of one directory share one module.
					ResourceModuleDef od = al.getOrCreateResourceModule(app, JavaModuleHelper.getModuleName(dir), dir);
					al.getOrCreateResource(od, relPath);
				}
			}
			// The loader returns the class files that did not hold the class named by their path.
			// Each one becomes a problem.
			for (ClassPathResource cpr : al.analyzeClassPathResources(classes)) {
				recordProblem(ClassFileNotLoaded, cpr);
			}
		}
		return app;
	}

	/**
	 * Records a problem found by the analysis.
	 *
	 * @param problem problem as message with "{}" for the arguments, e.g. {@link #ClassAlreadyHasDeclaringModule}
	 * @param args    arguments
	 */
	public void recordProblem(String problem, Object... args) {
		// Problems are logged and kept. The list is never cleared, so repeated analyses
		// accumulate.
		String msg = StringFormatter.format(problem, args);
		LOG.warn(msg);
		problems.add(msg);
	}

	/**
	 * Returns the messages of the problems recorded.
	 */
	public IList<String> getProblems() {
		// This is the live list, not a copy.
		return problems;
	}
}
