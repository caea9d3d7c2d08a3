package org.vellario.ext.org.magicwerk.brownies.html.content;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.ExceptionTools;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlResource;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlTools;

/**
 * JavaScript libraries for HTML content: jQuery and the jQuery treetable plugin, read from their WebJars on the
 * class path.
 */
public class HtmlJs {

	/**
	 * Returns a resource with the script of jQuery.
	 */
	public static HtmlResource getJqueryResource() {
		HtmlResource res = new HtmlResource("jquery");
		// Normalized because the text goes unescaped into a script element, where a closing script
		// tag would end the element.
		res.getHead().addScriptJs(HtmlTools.normalizeJs(readWebJar("org.webjars", "jquery", "jquery.min.js")));
		return res;
	}

	/**
	 * Returns the script of the jQuery treetable plugin.
	 */
	public static String getTreeTableJs() {
		// Returned as read and not normalized, unlike getJqueryResource.
		return readWebJar("org.webjars.bower", "jquery-treetable", "jquery.treetable.js");
	}

	/**
	 * Returns the style sheet of the jQuery treetable plugin.
	 */
	public static String getTreeTableCss() {
		return readWebJar("org.webjars.bower", "jquery-treetable", "css/jquery.treetable.css");
	}

	/**
	 * Returns the default theme style sheet of the jQuery treetable plugin.
	 */
	public static String getTreeTableThemeCss() {
		return readWebJar("org.webjars.bower", "jquery-treetable", "css/jquery.treetable.theme.default.css");
	}

	/**
	 * Reads a file of the WebJar, in the folder of the version found on the class path.
	 */
	static String readWebJar(String group, String artifact, String file) {
		Properties props = new Properties();
		// Maven puts pom.properties into the jar, so the path follows whichever WebJar version is
		// on the class path.
		try (InputStream in = getStream("/META-INF/maven/" + group + "/" + artifact + "/pom.properties")) {
			props.load(in);
		} catch (IOException e) {
			throw ExceptionTools.wrap(e);
		}
		// Example: artifact jquery with version V gives
		// /META-INF/resources/webjars/jquery/V/jquery.min.js. A missing version property puts
		// "null" into the path, so the lookup below fails with that path.
		String path = "/META-INF/resources/webjars/" + artifact + "/" + props.getProperty("version") + "/" + file;
		try (InputStream in = getStream(path)) {
			// Decoded as UTF-8 whatever the platform charset is.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw ExceptionTools.wrap(e);
		}
	}

	static InputStream getStream(String path) {
		// The leading slash makes the path absolute from the class path root, not relative to this
		// package.
		InputStream in = HtmlJs.class.getResourceAsStream(path);
		// A missing resource fails here with its path, instead of later in load or readAllBytes.
		CheckTools.check(in != null, "Resource not found on class path: {}", path);
		return in;
	}
}
