/* Stand-in for the maker's droidutil library, written from the app's calls. */
package br.com.allavio.api.droidutil.rest;

/**
 * The user and password WsExecutor sends as HTTP Basic authentication.
 */
public class BasicAuthentication {

	final String user;
	final String password;

	public BasicAuthentication(String user, String password) {
		this.user = user;
		this.password = password;
	}
}
