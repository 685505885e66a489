/* Stand-in for the maker's droidutil library, written from the app's calls. */
package br.com.allavio.api.droidutil.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Plain HTTP requests on HttpURLConnection.
 */
public class Http {

	public Response get(String url, Map<String, String> headers) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			for (Map.Entry<String, String> header : headers.entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue());
			int status = connection.getResponseCode();
			return new Response(status, read(status < 400 ? connection.getInputStream() : connection.getErrorStream()));
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The whole stream as UTF-8 text; no stream reads as "".
	 */
	public static String read(InputStream in) throws IOException {
		if (in == null)
			return "";
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = stream.read(buffer)) != -1;)
				out.write(buffer, 0, n);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
