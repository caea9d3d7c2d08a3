package org.vellario.ext.org.magicwerk.brownies.core.classloader;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

import org.vellario.ext.org.magicwerk.brownies.core.exceptions.WrapperException;
import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;

/**
 * Loads resources with the system class loader. A resource in a jar file is given
 * by a path into the archive (e.g. "/x/lib.jar/a/B.class"), a resource of the Java runtime by its URL (e.g.
 * "jrt:/java.base/java/lang/Object.class").
 */
public class ResourceLoaderClassLoader implements ResourceLoader {

	final ClassLoader classLoader = ClassLoader.getSystemClassLoader();

	@Override
	public ClassPathResource getResource(String resource) {
		URL url = classLoader.getResource(resource);
		if (url == null) {
			return null;
		}
		String path;
		try {
			if (url.getProtocol().equals("file")) {
				path = new File(url.toURI()).getPath();
			} else if (url.getProtocol().equals("jar") && url.getPath().startsWith("file:")) {
				// A jar URL path looks like "file:/x/lib.jar!/a/B.class"; the part before "!/" is
				// the archive's URL.
				String jar = url.getPath().substring(0, url.getPath().indexOf("!/"));
				// Appending the resource treats the archive as a directory.
				path = new File(new URL(jar).toURI()).getPath() + "/" + resource;
			} else {
				path = url.toString();
			}
		} catch (URISyntaxException | java.net.MalformedURLException e) {
			throw new WrapperException(e);
		}
		// Cuts the separator plus the resource, e.g. "/x/classes/a/B.class" gives "/x/classes"; a
		// "jrt:" URL gives e.g. "jrt:/java.base".
		String dir = path.substring(0, path.length() - resource.length() - 1);
		return ClassPathResource.of(FilePath.of(dir), FilePath.of(resource));
	}
}
