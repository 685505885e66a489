/*
 * Geocodes a service order's address into a latitude and longitude pair by calling the configured
 * geocoding endpoint and reading the first result. findCoordinates builds the query and throws an
 * HttpException on any non-200 response. It returns null when the JSON lacks the expected nesting.
 * MapCoordinate keeps the coordinates as the strings found in the response.
 */
package br.com.allavio.oscontrol.services;

import android.net.Uri;

import br.com.allavio.api.droidutil.http.Http;
import br.com.allavio.api.droidutil.http.HttpException;
import br.com.allavio.api.droidutil.http.Response;
import br.com.allavio.oscontrol.model.OrdemServico;
import br.com.allavio.oscontrol.util.AppConfigs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Collections;

public class MapsService {
	
	public static class MapCoordinate {
		
		public final String lat;
		public final String lng;
		
		public MapCoordinate(String lat, String lng) {
			this.lat = lat;
			this.lng = lng;
		}
		
	}
	
	public MapCoordinate findCoordinates(OrdemServico ordemServico) throws IOException {
		// Street, number and neighbourhood description come from the order, while city and state
		// are fixed; the parts are joined by spaces and then URL-encoded.
		String address = String.format("%s %s %s %s %s",
			ordemServico.getRua(),
			ordemServico.getNumero(),
			ordemServico.getBairro().getDescricao(),
			"Caxias do Sul",
			"RS"
		);
		address = Uri.encode(address);
		
		String uri = String.format("%s?address=%s&components=&key=%s", 
			AppConfigs.GoogleGeoCoddingApiUrl,
			address,
			AppConfigs.GoogleGeoLocationApiKey
		);
		
		Response resp = new Http().get(uri, Collections.singletonMap("Content-Type", "application/json"));
		if (!resp.is200())
			throw new HttpException(resp.getHttpStatus(), resp.transformer().errorString());
		
		JsonObject json = resp.transformer().json();
		JsonArray results;
		JsonObject first;
		JsonObject geometry;
		JsonObject location;
		
		// Walks results[0].geometry.location; a missing key or an empty results array at any level
		// falls through to the null return.
		if (json.has("results")) {
			results = json.getAsJsonArray("results");
			if (!results.isEmpty()) {
				first = results.get(0).getAsJsonObject();
				
				if (first.has("geometry")) {
					geometry = first.getAsJsonObject("geometry");
					
					if (geometry.has("location")) {
						location = geometry.getAsJsonObject("location");
						
						return new MapCoordinate(location.get("lat").getAsString(), location.get("lng").getAsString());
					}
				}
			}
		}
		
		return null;
	}
	
}
