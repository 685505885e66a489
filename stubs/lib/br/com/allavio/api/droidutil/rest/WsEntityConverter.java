/* Stand-in for the maker's droidutil library, written from the app's calls. */
package br.com.allavio.api.droidutil.rest;

/**
 * Turns a request's object into its body and a reply's body into an object.
 */
public interface WsEntityConverter<T> {
	String toEntity(T object);

	T toObject(String entity);
}
