package org.vellario.ext.org.magicwerk.brownies.javassist.helper;

/**
 * Helper for the modules of a Java application, i.e. the directories and jar files of the class path.
 */
public class JavaModuleHelper {

	/**
	 * Returns the module name for a module directory: the name of a jar file without ".jar", the project
	 * directory for a Maven output directory ("proj" for "proj/target/classes" or "proj/target/test-classes"),
	 * otherwise the last path element. The default module "" keeps its name.
	 */
	public static String getModuleName(String moduleDir) {
		// Backslashes become slashes and trailing slashes are dropped, so "proj\target\classes\"
		// splits into "proj", "target", "classes". "" splits to one empty part and stays "".
		String[] parts = moduleDir.replace('\\', '/').replaceAll("/+$", "").split("/");
		int num = parts.length;
		String name = parts[num - 1];
		// num >= 3 keeps "target/classes" alone from indexing before the array start.
		if ((name.equals("classes") || name.equals("test-classes")) && num >= 3 && parts[num - 2].equals("target")) {
			return parts[num - 3];
		}
		return name.endsWith(".jar") ? name.substring(0, name.length() - 4) : name;
	}
}
