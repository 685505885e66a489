/* Stand-in for the maker's droidutil library, written from the app's calls. */
package br.com.allavio.api.droidutil.http;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * An HTTP reply: its status and its body.
 */
public class Response {

	public class Transformer {

		/**
		 * The body as the server's error text.
		 */
		public String errorString() {
			return body;
		}

		public JsonObject json() {
			return JsonParser.parseString(body).getAsJsonObject();
		}
	}

	private final int httpStatus;
	private final String body;

	public Response(int httpStatus, String body) {
		this.httpStatus = httpStatus;
		this.body = body;
	}

	public boolean is200() {
		return httpStatus == 200;
	}

	public int getHttpStatus() {
		return httpStatus;
	}

	public Transformer transformer() {
		return new Transformer();
	}
}
