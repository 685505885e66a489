/*
 * Requests tokens from the server's token path, filtered by optional object name, object id and
 * resource, and returns the first one found. The query is built by plain concatenation, and the
 * request goes through a fresh GenericResourceRest whose list converter uses the resourceRest
 * field built by init. The method returns null when the server sends no tokens.
 */
package br.com.allavio.oscontrol.rest;

import android.content.Context;

import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.api.droidutil.rest.WsEntityConverter;
import br.com.allavio.api.json.JSON;
import br.com.allavio.oscontrol.model.Token;

import java.io.IOException;
import java.util.List;

public class TokenRest {

	@Inject
	private Context context;

	private GenericResourceRest resourceRest;
	private RestDataManager restDataManager;

	private WsEntityConverter<Token> converter = new WsEntityConverter<Token>() {

		private JSON<Token> json = new JSON<Token>(Token.class);

		@Override
		public String toEntity(Token object) {
			return json.toJSON(object).toString();
		}

		@Override
		public Token toObject(String content) {
			return json.fromJSON(content);
		}
	};

	private WsEntityConverter<List<Token>> converterList = new WsEntityConverter<List<Token>>() {

		private JSON<Token> json = new JSON<Token>(Token.class);

		@Override
		public String toEntity(List<Token> object) {
			return json.toJSONArray(object).toString();
		}

		@Override
		public List<Token> toObject(String content) {
			return resourceRest.doJsonArray(content, json);
		}
	};

	/**
	 * Only this constructor creates restDataManager; the no-arg constructor leaves it null.
	 */
	public TokenRest(Context context) {
		this.context = context;
		this.restDataManager = new RestDataManager();
		init();
	}

	public TokenRest() {
		init();
	}

	private void init() {
		resourceRest = new GenericResourceRest(context);
	}

	public Token get(String objectName, Long objectId, String resource) throws IOException {

		// Each present filter is appended as "&name=value" after the leading "?", so objectId 5
		// alone gives "?&objectId=5", and no filters gives just "?". Values are appended without
		// URL encoding.
		String url = "?";

		if(objectName != null) {
			url += "&objectName=" + objectName;
		}

		if(objectId != null) {
			url += "&objectId=" + objectId.toString();
		}

		if(resource != null) {
			url += "&resource=" + resource;
		}

		List<Token> result = new GenericResourceRest(context)
		.setResourceName(Resources.TOKEN + url)
		.setWsEntityConverter(new WsEntityConverter<List<Token>>() {

			private JSON<Token> json = new JSON<Token>(Token.class);

			@Override
			public String toEntity(List<Token> entity) {
				return json.toJSONArray(entity).toString();
			}

			@Override
			public List<Token> toObject(String content) {
				return resourceRest.doJsonArray(content, json);
			}
		})
		.request();

		AppLogger.info(getClass(), "------------------------------");
		AppLogger.info(getClass(), "token request result");
		AppLogger.info(getClass(), "tokens = " + result.size());
		AppLogger.info(getClass(), "------------------------------");

		// Any tokens after the first are discarded; an empty result yields null.
		if(!result.isEmpty()) {
			return result.get(0);
		}

		return null;
	}
}
