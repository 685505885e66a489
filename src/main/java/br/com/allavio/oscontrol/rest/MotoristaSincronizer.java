/*
 * Sets each local user's driver flag from the list the server returns. get fetches "motoristas/"
 * through a fresh GenericResourceRest with its own inline list converter. Each returned user that
 * already exists locally, matched by server id, is flagged as a driver and saved; every other
 * local user has the flag cleared. Returned users without a local row are skipped rather than
 * created.
 */
package br.com.allavio.oscontrol.rest;

import android.content.Context;

import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.api.droidutil.rest.WsEntityConverter;
import br.com.allavio.api.json.JSON;
import br.com.allavio.oscontrol.model.User;
import br.com.allavio.oscontrol.repositories.UserRepository;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MotoristaSincronizer {

	private UserRepository userRepository;
	private GenericResourceRest resourceRest;
	
	@Inject
	private Context context;

	
	private WsEntityConverter<User> converter = new WsEntityConverter<User>() {
		private JSON<User> json = new JSON<User>(User.class);

		@Override
		public String toEntity(User value) {
			return json.toJSON(value).toString();
		}

		@Override
		public User toObject(String value) {
			return json.fromJSON(value);
		}
	};


	private WsEntityConverter<List<User>> converterList = new WsEntityConverter<List<User>>() {
		private JSON<User> json = new JSON<User>(User.class);

		@Override
		public String toEntity(List<User> values) {
			return json.toJSONArray(values).toString();
		}

		@Override
		public List<User> toObject(String value) {
			// Uses the resourceRest built in init, so init must run before any conversion.
			return resourceRest.doJsonArray(value, json);
		}
	};
	
	public MotoristaSincronizer(Context context) {
		this.context = context;
		init();
	}
	
	private void init() {
		userRepository = VelosterRepository.getDynamicFinder(UserRepository.class, User.class);
		resourceRest = new GenericResourceRest(context);
	}
	
	
	public void get() throws IOException {
		
		List<User> returnObject = null;
		do {
			
			returnObject = new GenericResourceRest(context)
			.setResourceName("motoristas/")
			.setWsEntityConverter(new WsEntityConverter<List>() {
			private JSON<User> json = new JSON<User>(User.class);
			@Override
			public String toEntity(List value) {
				return json.toJSONArray(value).toString();
			}
		
			@Override
			public List toObject(String value) {
				return resourceRest.doJsonArray(value,json);
			}
		}).request();
			
			AppLogger.info(getClass(), "## processando items motoristas " + returnObject.size());
			AppLogger.info(getClass(), returnObject.toString());

			// Read before the flags change, so it holds every local user; removeAll below drops
			// those matched through User equality.
			List<User> buffer = userRepository.list();
			List<User> processados = new ArrayList<User>();

			for(User u : returnObject) {
				// Example: the server returns ids 7 and 9, and local users have ids 7 and 12. User
				// 7 is set true, 9 is skipped, and 12 is set false below.
				User user = userRepository.findByServerId(u.getServerId());
				if(user == null)
					continue;
				user.setMotorista(true);
				userRepository.merge(user);
				processados.add(user);
			}
			
			// local users not returned by the server are no longer drivers
			buffer.removeAll(processados);
			for(User user : buffer) {
				user.setMotorista(false);
				userRepository.merge(user);
			}
 
		} while(returnObject == null);
	}
	
}
