/*
 * Builds and runs authenticated GET requests against a server whose address and credentials come
 * from stored Configuration rows, and turns paged JSON replies into lists. A caller sets a
 * resource name and a list converter, then calls request. request reads the server url and
 * attaches both a BasicAuthentication and an "Authentication" header holding the Base64 of
 * "user:password", then returns the converter's list. Empty credentials fall back to fixed
 * defaults, and a missing or empty server key falls back to a fixed host. doJsonArray and hasNext
 * read either a bare JSON array, or an object whose "results" holds the rows and whose "next"
 * marks another page.
 */
package br.com.allavio.oscontrol.rest;

import android.content.Context;
import android.util.Log;

import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.rest.BasicAuthentication;
import br.com.allavio.api.droidutil.rest.WsEntityConverter;
import br.com.allavio.api.droidutil.rest.WsExecutor;
import br.com.allavio.api.json.JSON;
import br.com.allavio.api.json.JSONArray;
import br.com.allavio.api.json.JSONObject;
import br.com.allavio.api.security.key.Base64;
import br.com.allavio.api.utils.AllaVioUtil;
import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.oscontrol.util.AppConfigs;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class GenericResourceRest {

	private String resourceName;
	/**
	 * Stored with the raw List type so that a converter for any typed list fits; request hands it
	 * to the executor unchanged.
	 */
	private WsEntityConverter<List> converter;
	@Inject
	private Context context;
	
	private ConfigurationRepository repository;
	
	public GenericResourceRest(Context context) {
		super();
		this.context = context;
		// Configuration rows looked up by key: KEY_SERVER, KEY_USERNAME and KEY_PASSWORD.
		repository = VelosterRepository.getDynamicFinder(ConfigurationRepository.class, Configuration.class);
	}

	/**
	 * Puts a fixed credential string on the executor, asks it to Base64-encode that string, and
	 * returns the same executor so calls can be chained.
	 */
	public WsExecutor configureAuthetication(WsExecutor executor){
		executor.setAuthentication("USERNAME:PASSWORD");
		executor.setEncodeAuthenticationBase64(true);
		return executor;
	}
	
	/**
	 * Returns this so the setters can be chained before request; resourceName stays null until
	 * this is called.
	 */
	public GenericResourceRest setResourceName(String resourceName) {
		this.resourceName = resourceName;
		return this;
	}

	@SuppressWarnings("unchecked")
	public GenericResourceRest setWsEntityConverter(WsEntityConverter<? extends List> converter) {
		this.converter = (WsEntityConverter<List>) converter;
		return this;
	}
	

	/**
	 * setResourceName and setWsEntityConverter must both run first, because their fields go
	 * straight to the executor.
	 */
	public List request() throws IOException {
		String serverurl = getServerUrl();
		Log.i("severurl", serverurl);

		WsExecutor<List> exec = new WsExecutor<List>(context, 15000);
		
		exec.setBaseUrl(serverurl)
			.setResource(resourceName)
			.setBasicAuthentication(createBasicAuthentication())
			.addHeaderParam("Authentication", Base64.encodeBytes(createAuthentication().getBytes()))
			.setConverter(converter)
			.setTestConnection(true);
		return exec.executeGet();
	}

	public BasicAuthentication createBasicAuthentication() {

		String user = null;
		String password = null;

		// Both rows must exist, because getValue is called on the lookup result directly; only an
		// empty or null value falls back to the defaults below.
		user = repository.findByKey("KEY_USERNAME").getValue();
		password = repository.findByKey("KEY_PASSWORD").getValue();

		if(AllaVioUtil.isNullOrEmpty(user))
			user = "user";
		
		if(AllaVioUtil.isNullOrEmpty(password))
			password = "password";

		if(AppConfigs.DEBUG)
			Log.i("LOGIN", " ** user = " + user);

		return new BasicAuthentication(user, password);
	}
	
	/**
	 * Same lookups and defaults as createBasicAuthentication, joined with a colon: user "u1" and
	 * password "p1" give "u1:p1". Unlike createBasicAuthentication, it logs the user whether or
	 * not DEBUG is set.
	 */
	public String createAuthentication() {
		
		String user = null;
		String password = null;
		
		user = repository.findByKey("KEY_USERNAME").getValue();
		password = repository.findByKey("KEY_PASSWORD").getValue();

		if(AllaVioUtil.isNullOrEmpty(user))
			user = "user";
		
		if(AllaVioUtil.isNullOrEmpty(password))
			password = "password";
		
		Log.i("LOGIN", " ** user = " + user);
		return user + ":" + password;
	}


	/**
	 * Unlike the credential lookups, this tolerates a missing row.
	 */
	public String getServerUrl() {
		
		Configuration config = repository.findByKey("KEY_SERVER");
		
		if(config == null || AllaVioUtil.isNullOrEmpty(config.getValue())) {
			return "www.app-server.example";
		}
		return config.getValue();
	}
	
	/**
	 * The server's current time, which a sync stores as its next lastUpdate. Each sync reads it
	 * before its first page, so a row changed on the server while the pages are read is asked for
	 * again next time. A quoted reply such as "12345" becomes 12345.
	 */
	public String getTimestamp() throws IOException {
		WsExecutor<String> exec = new WsExecutor<String>(context, 5000);
		exec.setBaseUrl(getServerUrl())
			.setResource(Resources.TIMESTAMP)
			.setBasicAuthentication(createBasicAuthentication())
			.setTestConnection(true);
		return exec.executeGetAsString().trim().replace("\"", "");
	}

	public String serverUrlSemRest() {
		return getServerUrl().replace("/rest","");
	}


	/**
	 * null or blank input gives an empty list. An object with "results" gives that array parsed,
	 * an object without it gives an empty list, and text starting with "[" is parsed as the array
	 * itself. The prefix checks use the untrimmed text, so " [1]" also gives an empty list.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> doJsonArray(String value, JSON json) {
		if(value == null || "".equals(value.trim()))
			return new LinkedList<T>(); 
		if(value.startsWith("{")) {
			JSONObject jsonObj = new JSONObject(value);
			if(jsonObj.has("results")) {
				return json.fromJSONArray(jsonObj.getJSONArray("results"));
			}
			return new LinkedList<T>();
		}

		if(value.startsWith("[")) {
			JSONArray jsonArr = new JSONArray(value);
			return json.fromJSONArray(jsonArr);
		}
		
		return new LinkedList<T>();
	}

	/**
	 * true only for object text whose "next" is non-blank; an array or null input gives false.
	 */
	public boolean hasNext(String value) {
		boolean result = false;
		if(value != null && value.startsWith("{")) {
			JSONObject jsonObj = new JSONObject(value);
			String next = jsonObj.getString("next");
			if(next != null && !next.trim().equals("")) {
				result = true;
			}
		}
		return result;
	}
	
	
	/**
	 * Static copy of getServerUrl's lookup and fallback, for callers that have no instance.
	 */
	public static String getServerUrlBase() {
		ConfigurationRepository repository = VelosterRepository.getDynamicFinder(ConfigurationRepository.class, Configuration.class);
		Configuration config = repository.findByKey("KEY_SERVER");
		String server = "www.app-server.example";
		if(config != null && !AllaVioUtil.isNullOrEmpty(config.getValue())) {
			server =  config.getValue();
		}
		// Unlike serverUrlSemRest, this removes the "rest" that ends the address, keeping the slash
		// after it, and no "rest" inside a host or path name. It reads configuration without needing
		// an instance.
		return server.replaceFirst("rest(?=/?$)", "");
	}

}
