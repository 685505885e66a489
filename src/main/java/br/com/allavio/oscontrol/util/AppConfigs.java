package br.com.allavio.oscontrol.util;

/**
 * Server addresses and the geocoding key. Each is a setting: a run points it elsewhere with a
 * Java system property (e.g. -Doscontrol.url=http://127.0.0.1:8080/rest/); the defaults are
 * placeholders.
 */
public class AppConfigs {

	public static String URL = System.getProperty("oscontrol.url", "https://www.app-server.example/rest/");

	public static String URL_DEV = System.getProperty("oscontrol.url.dev", "https://dev.app-server.example/rest/");

	public static String GoogleGeoCoddingApiUrl = System.getProperty("oscontrol.geocoding.url",
			"https://www.app-server.example/maps/api/geocode/json");

	public static String GoogleGeoLocationApiKey = System.getProperty("oscontrol.geocoding.key", "GEOCODING-API-KEY");

	public static final boolean DEBUG = false;
}
