/* Stand-in for the maker's droidutil library, written from the app's calls. */
package br.com.allavio.api.droidutil.rest;

import android.content.Context;
import android.util.Base64;

import br.com.allavio.api.droidutil.http.Http;
import br.com.allavio.api.droidutil.http.HttpException;
import br.com.allavio.api.droidutil.tools.ConnectionTools;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON web-service call on HttpURLConnection to baseUrl + resource + operation. Every failure
 * is an IOException: a reply outside 2xx an HttpException, a timeout a SocketTimeoutException.
 */
public class WsExecutor<T> {

	private static final int DEFAULT_TIMEOUT = 30000;

	private final Context context;
	private final int timeout;
	private String baseUrl;
	private String resource = "";
	private String operation = "";
	private WsEntityConverter<T> converter;
	private T objectEntity;
	private String entity;
	private BasicAuthentication basicAuthentication;
	private String authentication;
	private boolean encodeAuthenticationBase64;
	private boolean testConnection;
	private final Map<String, String> headerParams = new LinkedHashMap<String, String>();

	public WsExecutor(Context context) {
		this(context, DEFAULT_TIMEOUT);
	}

	/**
	 * @param timeout connect and read timeout in milliseconds
	 */
	public WsExecutor(Context context, int timeout) {
		this.context = context;
		this.timeout = timeout;
	}

	public WsExecutor<T> setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
		return this;
	}

	public WsExecutor<T> setResource(String resource) {
		this.resource = resource;
		return this;
	}

	public WsExecutor<T> setOperation(String operation) {
		this.operation = operation;
		return this;
	}

	public WsExecutor<T> setConverter(WsEntityConverter<T> converter) {
		this.converter = converter;
		return this;
	}

	/**
	 * The object posted, as the converter's toEntity writes it.
	 */
	public WsExecutor<T> setObjectEntity(T objectEntity) {
		this.objectEntity = objectEntity;
		return this;
	}

	/**
	 * A body posted as given, when there is no object entity.
	 */
	public WsExecutor<T> setEntity(String entity) {
		this.entity = entity;
		return this;
	}

	public WsExecutor<T> setBasicAuthentication(BasicAuthentication basicAuthentication) {
		this.basicAuthentication = basicAuthentication;
		return this;
	}

	/**
	 * "user:password" for Basic authentication when no BasicAuthentication is set.
	 */
	public WsExecutor<T> setAuthentication(String authentication) {
		this.authentication = authentication;
		return this;
	}

	public WsExecutor<T> setEncodeAuthenticationBase64(boolean encodeAuthenticationBase64) {
		this.encodeAuthenticationBase64 = encodeAuthenticationBase64;
		return this;
	}

	public WsExecutor<T> addHeaderParam(String name, String value) {
		headerParams.put(name, value);
		return this;
	}

	/**
	 * When true, a device without a network connection fails before any request.
	 */
	public WsExecutor<T> setTestConnection(boolean testConnection) {
		this.testConnection = testConnection;
		return this;
	}

	public T executeGet() throws IOException {
		return toObject(execute("GET"));
	}

	public T executePost() throws IOException {
		return toObject(execute("POST"));
	}

	public String executeGetAsString() throws IOException {
		return execute("GET");
	}

	public String executePostAsString() throws IOException {
		return execute("POST");
	}

	@SuppressWarnings("unchecked")
	private T toObject(String body) throws IOException {
		if (converter == null)
			return (T) body;
		try {
			return converter.toObject(body);
		} catch (RuntimeException e) {
			throw new IOException("Invalid reply: " + e.getMessage(), e);
		}
	}

	private String execute(String method) throws IOException {
		// TokenRest() hands its executors no context: then there is nothing to test the connection with.
		if (testConnection && context != null && !ConnectionTools.isConnected(context))
			throw new IOException("Sem conexão com a internet");

		String body = null;
		if ("POST".equals(method)) {
			try {
				body = converter != null && objectEntity != null ? converter.toEntity(objectEntity) : entity;
			} catch (RuntimeException e) {
				throw new IOException("Invalid entity: " + e.getMessage(), e);
			}
		}

		URL url = new URL(baseUrl + (resource == null ? "" : resource) + (operation == null ? "" : operation));
		// Plain text in queries has its spaces and accents escaped, and what is escaped already
		// stays as it is ("%" comes back from "%25"), as Android's HTTP client does.
		try {
			url = new URL(new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(),
					url.getQuery(), url.getRef()).toASCIIString().replace("%25", "%"));
		} catch (URISyntaxException e) {
			throw new IOException("Invalid URL: " + url, e);
		}
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestMethod(method);
			connection.setRequestProperty("Accept", "application/json");
			String authorization = authorization();
			if (authorization != null)
				connection.setRequestProperty("Authorization", authorization);
			for (Map.Entry<String, String> header : headerParams.entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue());

			if (body != null) {
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				connection.setFixedLengthStreamingMode(bytes.length);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(bytes);
				}
			}

			int status = connection.getResponseCode();
			String reply = Http.read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
			if (status < 200 || status >= 300)
				throw new HttpException(status, reply);
			return reply;
		} finally {
			connection.disconnect();
		}
	}

	private String authorization() {
		if (basicAuthentication != null)
			return "Basic " + base64(basicAuthentication.user + ":" + basicAuthentication.password);
		if (authentication != null)
			return "Basic " + (encodeAuthenticationBase64 ? base64(authentication) : authentication);
		return null;
	}

	private static String base64(String text) {
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
