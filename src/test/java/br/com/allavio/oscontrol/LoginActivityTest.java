/*
 * Tests logging in from LoginActivity against a stub session started without a login, and the home
 * screen's drawer options for each user's groups. A helper types the user and password and taps
 * Entrar. A second one polls until the login has started another screen or shows a message other
 * than a progress dialog. home() checks that the login started MainActivity, finished itself and
 * set the loggedIn preference, and then builds the home screen from that same intent. The tests
 * cover the crew's four options and the admin's full list with the development server stored. They
 * also cover blank fields, which are caught on the screen itself, and a wrong password, which
 * keeps the user on the login.
 */
package br.com.allavio.oscontrol;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.oscontrol.util.AppConfigs;
import br.com.allavio.veloster.tools.VelosterRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Logging in from the launcher against the stub, and the home screen's drawer by the user's groups. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * Started without a login before each test, since logging in is what the tests exercise.
	 */
	private StubSession session;

	@Before
	public void setUp() throws Exception {
		session = StubSession.start();
		Application app = RuntimeEnvironment.getApplication();
		// Granted before any screen is built, so the tests do not depend on permission prompts.
		shadowOf(app).grantPermissions("android.permission.CAMERA", "android.permission.ACCESS_FINE_LOCATION",
				"android.permission.ACCESS_COARSE_LOCATION", "android.permission.SEND_SMS");
	}

	@After
	public void tearDown() {
		session.stop();
	}

	/** Types the user and password and taps Entrar. */
	private static LoginActivity tapEntrar(String user, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.txtUserName)).setText(user);
		((EditText) login.findViewById(R.id.txtPassword)).setText(password);
		// The idle runs what the click posted, so a check made on the screen itself shows up
		// before the helper returns.
		login.findViewById(R.id.btnLogin).performClick();
		StubSession.idle();
		return login;
	}

	/** Logs in and waits for the first sync to end in the home screen or a message. */
	private static LoginActivity login(String user, String password) throws InterruptedException {
		LoginActivity login = tapEntrar(user, password);
		// At most 800 rounds of 25 ms, about 20 seconds, ending early once a screen is started or
		// a message shows. peekNextStartedActivity leaves the intent in place for home() to read,
		// and a timeout just returns, leaving the later assertions to fail.
		for (int i = 0; i < 800 && shadowOf(login).peekNextStartedActivity() == null && !messageShown(); i++) {
			StubSession.idle();
			Thread.sleep(25);
		}
		return login;
	}

	private static boolean messageShown() {
		Dialog d = ShadowAlertDialog.getLatestDialog();
		// A progress dialog does not count, so the loop keeps waiting through it for the real
		// outcome.
		return d != null && d.isShowing() && !(d instanceof ProgressDialog);
	}

	/** The home screen the login started, once the login has finished. */
	private static MainActivity home(LoginActivity login) {
		// getNextStartedActivity takes the intent, unlike the peek used while waiting.
		Intent home = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(login).getBoolean("loggedIn", false));
		return Robolectric.buildActivity(MainActivity.class, home).setup().get();
	}

	private static List<String> drawerOptions(MainActivity main) {
		ListAdapter options = ((ListView) main.findViewById(R.id.drawerNavMainList)).getAdapter();
		List<String> labels = new ArrayList<>();
		// The drawer's adapter items are the option labels, read in display order.
		for (int i = 0; i < options.getCount(); i++) labels.add((String) options.getItem(i));
		return labels;
	}

	/**
	 * Depth-first search of the view tree for a TextView whose text matches exactly; a message
	 * shown in the screen's own views is found here, not through the dialog shadows.
	 */
	private static boolean showsText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (showsText(((ViewGroup) v).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	@Test
	public void crewLoginLandsOnHomeWithItsOptions() throws Exception {
		MainActivity main = home(login("equipe", "equipe"));
		// The crew user gets four options, in this order.
		assertEquals(Arrays.asList("Controle de Abastecimento", "Gerenciamento de Obras", "Manutenção Hidráulica",
				"Uso de Equipamentos"), drawerOptions(main));
		// The seed's alerts are not done yet: home asks to open the pending maintenances.
		assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString()
				.startsWith("Existem equipamentos com manutenções previstas"));
	}

	@Test
	public void adminGetsEveryOption() throws Exception {
		// The "/dev" suffix picks the development server.
		AppConfigs.URL = session.stub.baseUrl().replace("/rest/", "/producao/");
		// The "/dev" suffix is part of the typed user name; the stored username further down is
		// plain "admin".
		MainActivity main = home(login("admin/dev", "admin"));
		assertEquals(Arrays.asList("Controle de Abastecimento", "Gerenciamento de Obras", "Ligação de Esgoto",
				"Ligação de Água", "Limpeza", "Manutenção Hidráulica", "Manutenção de Equipamentos", "Pavimentação",
				"Relatórios", "Repavimentação", "Uso de Equipamentos"), drawerOptions(main));
		ConfigurationRepository configurations = VelosterRepository.getDynamicFinder(ConfigurationRepository.class, Configuration.class);
		// The production URL no longer points at the stub's path, so a successful login here shows
		// the development server was chosen, and its URL is the one stored.
		assertEquals(AppConfigs.URL_DEV, configurations.findByKey("KEY_SERVER").getValue());
		assertEquals("admin", configurations.findByKey("KEY_USERNAME").getValue());
	}

	@Test
	public void emptyFieldsShowTheMessageAndStay() throws Exception {
		// A password of a single space is refused like an empty one: the message appears on the
		// screen, and no activity is started.
		LoginActivity login = tapEntrar("equipe", " ");
		assertTrue(showsText(login.getWindow().getDecorView(), "Informe usuário e senha"));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void wrongPasswordStaysWithTheError() throws Exception {
		LoginActivity login = login("equipe", "errada");
		// The stub refuses the password with HTTP 401, which the error message shows.
		assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString().contains("401"));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
		// The loggedIn preference stays false, so nothing records this failed attempt as a login.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(login).getBoolean("loggedIn", false));
	}
}
