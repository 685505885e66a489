/*
 * Registers this device with a push server. onRegister reads the stored username configuration and
 * builds a JSON body with the package name, debug flag, FCM token and user fields. It then posts
 * that body to a fixed URL and action through WsExecutor, with a connection test turned on. The
 * boolean result reports only whether the post finished without throwing.
 */
package br.com.allavio.oscontrol.push;

import android.content.Context;
import android.util.Log;

import br.com.allavio.api.droidutil.rest.WsExecutor;
import br.com.allavio.api.json.JSONObject;
import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.veloster.tools.VelosterRepository;

public class PushRegistrationService {

	static String TAG = "PUSH_REGISTER";	
	static String PUSH_SERVER_URL = "https://push.example";
	static String PUSH_SERVER_ACTION = "/apps/register";
	
	
	public static boolean onRegister(Context context, String registrationToken, String packageName, boolean modeDebug) {

		// The value stored under KEY_USERNAME is sent as both appUserEmail and appUserName below.
		Configuration configUser = VelosterRepository.getDynamicFinder(ConfigurationRepository.class, Configuration.class).findByKey("KEY_USERNAME");
		JSONObject reg = new JSONObject();
		reg.put("appId", packageName);
		reg.put("appDebug", modeDebug);
		reg.put("appHash", registrationToken);
		reg.put("appUserEmail", configUser.getValue());
		reg.put("appUserName", configUser.getValue());
		reg.put("os", "android");
		// The os and proto fields are fixed, so the server always sees an Android device on FCM.
		reg.put("proto", "fcm");
		WsExecutor<String> service = new WsExecutor<String>(context, 15000);
		service.setBaseUrl(PUSH_SERVER_URL)
			.setResource(PUSH_SERVER_ACTION)
			.setEntity(reg.toString())
			.setTestConnection(true);
		String result;
		// Errors are logged, and false tells the caller the token was not sent.
		try {
			// The response body is only logged; any reply that does not throw counts as a
			// successful registration.
			result = service.executePostAsString();
			Log.d(TAG, "## push register result = " + result);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "## push register error", e);
			return false;
		}
	}	
}
