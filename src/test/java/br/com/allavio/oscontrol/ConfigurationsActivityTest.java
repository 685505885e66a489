package br.com.allavio.oscontrol;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen: server, user, password and photo settings, syncs, logs, backup and restore. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationsActivityTest {

	private StubSession session;
	private ConfigurationsActivity settings;

	@Before
	public void setUp() throws Exception {
		session = StubSession.start().login("admin", "admin");
		// as on a device: FirebaseApp starts with the process, and the memory card is there
		session.activity.getContentResolver().acquireContentProviderClient("br.com.allavio.oscontrol.firebaseinitprovider").close();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowAlertDialog.reset();
		settings = Robolectric.buildActivity(ConfigurationsActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		session.stop();
	}

	private static String value(String key) {
		Configuration c = VelosterRepository.getDynamicFinder(ConfigurationRepository.class, Configuration.class).findByKey(key);
		return c == null ? null : c.getValue();
	}

	private Preference click(String title) {
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Preference p = (Preference) adapter.getItem(i);
			if (adapter.isEnabled(i) && title.contentEquals(p.getTitle())) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				StubSession.idle();
				return p;
			}
		}
		throw new AssertionError("no entry " + title);
	}

	/** Opens the entry's dialog, types the text and presses OK. */
	private Preference type(String title, String text) {
		EditTextPreference p = (EditTextPreference) click(title);
		p.getEditText().setText(text);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StubSession.idle();
		return p;
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static String message() {
		return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
	}

	private static void answerYes() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StubSession.idle();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			StubSession.idle();
			Thread.sleep(25);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void serverUserPasswordAndPhotosAreStored() {
		assertEquals("https://example.org/rest/", type("Servidor", "http://example.org/rest/").getSummary());
		assertEquals("https://example.org/rest/", value("KEY_SERVER"));
		type("Servidor", "example.org/rest/");
		assertEquals("https://example.org/rest/", value("KEY_SERVER"));
		AppConfigs.URL_DEV = "https://dev.example/rest/";
		type("Servidor", "dev");
		assertEquals(AppConfigs.URL_DEV, value("KEY_SERVER"));
		type("Servidor", "prod");
		assertEquals(AppConfigs.URL, value("KEY_SERVER"));
		type("Servidor", "");
		assertEquals(AppConfigs.URL, value("KEY_SERVER"));

		type("Usuário", "equipe");
		assertEquals("equipe", value("KEY_USERNAME"));
		assertEquals("******", type("Senha", "segredo").getSummary());
		assertEquals("segredo", value("KEY_PASSWORD"));

		click("Enviar fotos na sincronização");
		assertEquals("false", value("ENVIAR_FOTOS"));
	}

	@Test
	public void syncsRunAgainstTheServer() throws Exception {
		for (String entry : new String[]{"Sincronização", "Sincronização Forçada", "Sincronização Imagens"}) {
			click(entry);
			AlertDialog question = dialog();
			answerYes();
			waitFor(() -> dialog() != question && "Sucesso".contentEquals(shadowOf(dialog()).getTitle()));
		}
	}

	/** One test, as FileProvider keeps the folders of the first test that shares a file. */
	@Test
	public void backupIsRestoredAfterConfirmationAndMailedLikeTheLogs() throws Exception {
		click("Backup");
		assertTrue(message(), message().startsWith("Backup realizado com sucesso"));
		StubSession.set("KEY_USERNAME", "outro");

		click("Restore");
		shadowOf(dialog()).clickOnItem(0);
		StubSession.idle();
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("outro", value("KEY_USERNAME"));

		click("Restore");
		shadowOf(dialog()).clickOnItem(0);
		StubSession.idle();
		assertTrue(message(), message().startsWith("Deseja restaurar o backup de "));
		answerYes();
		assertEquals("Restauração da base de dados realizada com sucesso!", message());
		assertEquals("admin", value("KEY_USERNAME"));

		click("Enviar Backup");
		shadowOf(dialog()).clickOnItem(0);
		StubSession.idle();
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		Uri attached = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(attached.toString(), attached.getLastPathSegment().startsWith("backup_"));

		click("Logs");
		answerYes();
		chooser = shadowOf(settings).getNextStartedActivity();
		attached = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("logs.txt", attached.getLastPathSegment());
	}
}
