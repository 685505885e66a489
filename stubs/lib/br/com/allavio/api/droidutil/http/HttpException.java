/* Stand-in for the maker's droidutil library, written from the app's calls. */
package br.com.allavio.api.droidutil.http;

import java.io.IOException;

/**
 * A reply whose HTTP status is not a success.
 */
public class HttpException extends IOException {

	public HttpException(int httpStatus, String message) {
		super("HTTP " + httpStatus + ": " + message);
	}
}
