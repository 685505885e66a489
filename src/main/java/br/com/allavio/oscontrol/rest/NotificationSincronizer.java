/*
 * Syncs notifications in both directions with the "notifications/" resource. post sends each local
 * notification that is still unsynced and has a read time, stores the id the server answers with
 * as plain text, and marks it synced. get reads pages of 100 filtered by the lastUpdate value kept
 * under KEY_NOTIFICATION. It flattens each result before mapping, then inserts or updates rows by
 * server id and links each one to its local user. One GenericResourceRest supplies the url and
 * credentials for both directions.
 */
package br.com.allavio.oscontrol.rest;

import android.content.Context;
import android.util.Log;

import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.rest.WsEntityConverter;
import br.com.allavio.api.droidutil.rest.WsExecutor;
import br.com.allavio.api.json.JSON;
import br.com.allavio.api.json.JSONArray;
import br.com.allavio.api.json.JSONObject;
import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.oscontrol.model.Notification;
import br.com.allavio.oscontrol.model.User;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.oscontrol.repositories.NotificationRepository;
import br.com.allavio.oscontrol.repositories.UserRepository;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class NotificationSincronizer {

	private NotificationRepository repository;
	private UserRepository userRepository;
	private ConfigurationRepository configurationRepository;
	private GenericResourceRest resourceRest;
	
	@Inject
	private Context context;

	private WsEntityConverter<Notification> converter = new WsEntityConverter<Notification>() {
		private JSON<Notification> json = new JSON<Notification>(Notification.class);

		@Override
		public String toEntity(Notification value) {
			return json.toJSON(value).toString();
		}

		@Override
		public Notification toObject(String value) {
			return json.fromJSON(value);
		}
	};

	private WsEntityConverter<List<Notification>> converterList = new WsEntityConverter<List<Notification>>() {
		private JSON<Notification> json = new JSON<Notification>(Notification.class);

		@Override
		public String toEntity(List<Notification> values) {
			return json.toJSONArray(values).toString();
		}

		@Override
		public List<Notification> toObject(String value) {
			// The reply must be an object with "results", and each result must hold a
			// "notification" object.
			JSONArray jsonArr = new JSONObject(value).getJSONArray("results");

			// copy the fields of the nested "notification" object into each result, keeping the result's own id
			for(int i=0;i<jsonArr.length();i++) {
				// Example: {"id":5,"notification":{"id":2,"k":"v"}} becomes {"id":5,"k":"v"}, so
				// the outer id wins.
				JSONObject jsonObj = jsonArr.getJSONObject(i);
				JSONObject notification = jsonObj.getJSONObject("notification");
				jsonObj.remove("notification");
				for (Iterator it = notification.keys(); it.hasNext();) {
					String key = (String) it.next();
					if("id".equals(key))
						continue;
					jsonObj.put(key, notification.get(key));
				}
			}
			
			Log.i("# JSON PARSER", jsonArr.toString());
			
			// The array text starts with "[", so doJsonArray takes its array branch.
			return resourceRest.doJsonArray(jsonArr.toString(), json);
		}
	};

	public NotificationSincronizer(Context context) {
		this.context = context;
		init();
	}
	
	
	/**
	 * Leaves context unset; the executors built later receive whatever context holds then.
	 */
	public NotificationSincronizer() {
		init();
	}
	
	private void init() {
		resourceRest = new GenericResourceRest(context);
		configurationRepository = VelosterRepository.getDynamicFinder(ConfigurationRepository.class, Configuration.class);
		userRepository = VelosterRepository.getDynamicFinder(UserRepository.class, User.class);
		repository = VelosterRepository.getDynamicFinder(NotificationRepository.class, Notification.class);
	}
	
	
	public void post() throws IOException {
    	
		// Only rows with status NONE and a read time set are sent.
		List<Notification> notifications = repository.findAllBySyncStatusAndReadAtNotIsNull(SyncStatus.NONE);
		
			for(Notification notification : notifications) {
				
				WsExecutor<Notification> execPost = new WsExecutor<Notification>(context, 20000);

				execPost.setBaseUrl(resourceRest.getServerUrl() )
						.setResource("notifications/")
						.setConverter(converter)
						.setObjectEntity(notification)
						.setBasicAuthentication(resourceRest.createBasicAuthentication())
						.setTestConnection(true);
				
				// The reply must be a bare number. Otherwise parseLong throws, and the rest of the
				// loop stops, while notifications already merged stay marked as synced.
				long serverId  = Long.parseLong(execPost.executePostAsString().trim());

				notification.setServerId(serverId);
				notification.setSyncStatus(SyncStatus.SINCRONIZADO);
				
				repository.merge(notification);
			}
		
	}
	
	public void get() throws IOException {
		// A missing row falls back to "0". This method reads the value but never stores a new one.
		Configuration configuration = configurationRepository.findByKey("KEY_NOTIFICATION");
		
		if(configuration == null)
			configuration = new Configuration("KEY_NOTIFICATION", "0");
		
		int page = 1;
		
		boolean next = true;
		while(next) {
			WsExecutor<List<Notification>> exec = new WsExecutor<List<Notification>>(context, 10000);
			
			exec.setBaseUrl(resourceRest.getServerUrl() )
				.setResource("notifications/")
				.setOperation("?page_size=100&page="+page+"&lastUpdate="+configuration.getValue())
				.setConverter(converterList)
				.setBasicAuthentication(resourceRest.createBasicAuthentication())
				.setTestConnection(true);
			
			List<Notification> returnObject = exec.executeGet();
			for(Notification notification : returnObject) {
				// A row found by server id keeps its local id and is merged; otherwise the
				// notification is persisted as new. Both paths mark it synced and resolve its user
				// by server id, so each reply row needs a user.
				Notification existente = repository.findByServerId(notification.getServerId());
				if(existente != null) {
					notification.setId(existente.getId());
					notification.setSyncStatus(SyncStatus.SINCRONIZADO);
					notification.setUser(userRepository.findByServerId(notification.getUser().getServerId()));
					repository.merge(notification);
				}  else {
					notification.setSyncStatus(SyncStatus.SINCRONIZADO);
					notification.setUser(userRepository.findByServerId(notification.getUser().getServerId()));
					repository.persist(notification);
				}
			}
			
			// A page with fewer than 100 rows ends the loop. If the last page holds exactly 100,
			// one more request is made, and it comes back short.
			if(returnObject == null || returnObject.size() < 100) {
				next = false;
			}
			
			page++;
		}
	}
	
}
