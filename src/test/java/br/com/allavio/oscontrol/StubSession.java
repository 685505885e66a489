package br.com.allavio.oscontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import br.com.allavio.oscontrol.loaders.DataLoader;
import br.com.allavio.oscontrol.loaders.ResourcesLoader;
import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.oscontrol.util.AppConfigs;
import br.com.allavio.veloster.tools.VelosterConfig;
import br.com.allavio.veloster.tools.VelosterRepository;
import java.util.function.BooleanSupplier;

import stub.RestStubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: the stub server on a free loopback port, the app's settings pointed at it, and a
 * user's first resource sync as LoginActivity runs it.
 */
public class StubSession {

	public final RestStubServer stub;
	public final Activity activity;

	private StubSession(RestStubServer stub, Activity activity) {
		this.stub = stub;
		this.activity = activity;
	}

	/** Starts the stub and points the app at it; the database is opened but empty. */
	public static StubSession start() throws Exception {
		RestStubServer stub = RestStubServer.start(0);
		AppConfigs.URL = stub.baseUrl();
		AppConfigs.URL_DEV = stub.baseUrl();
		AppConfigs.GoogleGeoCoddingApiUrl = stub.geocodeUrl();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		VelosterConfig.init(activity);
		return new StubSession(stub, activity);
	}

	/** Stores the user's settings as LoginActivity does and runs the first resource sync. */
	public StubSession login(String user, String password) throws Exception {
		set("KEY_SERVER", stub.baseUrl());
		set("KEY_USERNAME", user);
		set("KEY_PASSWORD", password);
		run(new ResourcesLoader(activity));
		return this;
	}

	public static void set(String key, String value) {
		ConfigurationRepository configurations = VelosterRepository.getDynamicFinder(ConfigurationRepository.class, Configuration.class);
		Configuration c = configurations.findByKey(key);
		if (c == null) {
			configurations.persist(new Configuration(key, value));
		} else {
			c.setValue(value);
			configurations.merge(c);
		}
	}

	/** Runs a loader as the screens do and lets its onPostExecute run. */
	public static void run(DataLoader loader) throws Exception {
		loader.execute();
		idle();
		loader.get();
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (10 s at most) and asserts it. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(25);
		}
		idle();
		assertTrue(condition.getAsBoolean());
	}

	/** Waits for the progress dialog of a loader that a screen started, if one shows, to close. */
	public static void waitForProgress() throws InterruptedException {
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		waitFor(() -> !(progress instanceof android.app.ProgressDialog) || !progress.isShowing());
	}

	/** What the stub answers to a GET of the path (after "rest/") for a seed user whose password is its name. */
	public JsonElement get(String path, String user) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(stub.baseUrl() + path).openConnection();
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
		try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(in);
		}
	}

	/** The message of the last dialog shown, or null. */
	public static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	public void stop() {
		stub.stop();
	}
}
