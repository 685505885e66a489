/*
 * Checks that the home activity starts the push registration service and that, when the FCM token
 * request fails here, the "token sent to server" preference ends up false. The test logs in a
 * StubSession and touches the Firebase init provider. It presets the flag to true, opens
 * MainActivity, takes the service intent it queued and runs it. It then polls the preference until
 * the service has written false.
 */
package br.com.allavio.oscontrol.push;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import br.com.allavio.oscontrol.MainActivity;
import br.com.allavio.oscontrol.StubSession;
import br.com.allavio.oscontrol.push.fcm.RegistrationIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Push registration: the home starts it, the FCM token is asked for, and its failure here is recorded. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {

	private StubSession session;

	@Before
	public void setUp() throws Exception {
		session = StubSession.start().login("equipe", "equipe");
		// as on a device, FirebaseApp starts with the process
		session.activity.getContentResolver().acquireContentProviderClient("br.com.allavio.oscontrol.firebaseinitprovider").close();
	}

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void tokenRequestFailsWithoutPlayServicesAndIsRecordedAsNotSent() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(session.activity);
		// The flag is preset to true, and every read below defaults to true, so the test passes
		// only if the service itself writes false.
		prefs.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).commit();

		// setup() drives the activity through create, start and resume; Robolectric records the
		// startService call instead of running the service.
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent start = shadowOf(home).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), start.getComponent().getClassName());
		// handleIntent runs the intent service's work for that intent on the test thread.
		Robolectric.buildIntentService(RegistrationIntentService.class, start).create().handleIntent();

		// Polls at most 1200 times with 25 ms sleeps, about 30 seconds, calling StubSession.idle
		// between waits, and stops as soon as the flag reads false.
		for (int i = 0; i < 1200 && prefs.getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true); i++) {
			StubSession.idle();
			Thread.sleep(25);
		}
		assertFalse(prefs.getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true));
	}
}
