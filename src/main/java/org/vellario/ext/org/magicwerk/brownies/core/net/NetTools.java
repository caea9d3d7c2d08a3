package org.vellario.ext.org.magicwerk.brownies.core.net;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Tools for network addresses.
 */
public class NetTools {

	/**
	 * Returns the URI for the string, throws an IllegalArgumentException if it is not a valid URI.
	 */
	public static URI getUri(String uri) {
		try {
			return new URI(uri);
		} catch (URISyntaxException e) {
			// Turns the checked exception into an unchecked one, keeping the offending text in the
			// message and the cause.
			throw new IllegalArgumentException("Invalid URI: " + uri, e);
		}
	}
}
