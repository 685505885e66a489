/*
 * Logs the crew user into the stub, builds MainActivity and polls the first tab's title until the
 * unread count appears. open clicks the list row whose notification message contains the given
 * text and returns the intent this starts. readAtOnServer queries the stub's notifications
 * endpoint directly to see whether a read time was stored. One test checks where two messages lead
 * and that the read state reaches the server only when the home starts again. The other checks
 * that the list is filled again after a recreate.
 */
package br.com.allavio.oscontrol;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import br.com.allavio.oscontrol.model.Notification;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static br.com.allavio.oscontrol.StubSession.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The home's messages tab: the crew's notifications, the unread count, reading and opening them. */
@RunWith(RobolectricTestRunner.class)
public class TabHomeMessagesFragTest {

	private StubSession session;

	@Before
	public void setUp() throws Exception {
		session = StubSession.start().login("equipe", "equipe");
	}

	@After
	public void tearDown() {
		session.stop();
	}

	/**
	 * The unread count is read from the first tab's label, such as "MENSAGENS (2)".
	 */
	private static String tab(MainActivity home) {
		TabLayout tabs = home.findViewById(R.id.tab_layout);
		return String.valueOf(tabs.getTabAt(0).getText());
	}

	/**
	 * Clicks the first row whose message contains the text. If no row matches, it throws an
	 * AssertionError.
	 */
	private static Intent open(MainActivity home, String text) {
		ListView list = home.findViewById(R.id.listMessages);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((Notification) adapter.getItem(i)).getMessage().contains(text)) {
				// performItemClick calls the list's item listener with the row view, position and
				// id, as a tap would.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				return shadowOf(home).getNextStartedActivity();
			}
		}
		throw new AssertionError("no message " + text);
	}

	/** The read_at the server holds for the user's notification with this text. */
	private JsonElement readAtOnServer(String text) throws Exception {
		// One page of up to 100 rows with lastUpdate=0, so the answer covers every notification of
		// the user.
		HttpURLConnection c = (HttpURLConnection) new URL(session.stub.baseUrl() + "notifications/?page_size=100&page=1&lastUpdate=0").openConnection();
		// Basic authentication as the crew user, the same user that logged in during setUp.
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("equipe:equipe".getBytes(StandardCharsets.UTF_8)));
		for (JsonElement e : JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("results")) {
			JsonObject row = e.getAsJsonObject();
			// Each result nests the notification, and the match is made on its message. read_at is
			// returned as the JSON value, which is JsonNull while the notification is unread.
			if (row.getAsJsonObject("notification").get("message").getAsString().contains(text))
				return row.get("read_at");
		}
		throw new AssertionError("no message " + text);
	}

	@Test
	public void messagesAreCountedReadAndOpened() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Polls because the count is filled in after the notifications load, not during setup().
		waitFor(() -> tab(home).equals("MENSAGENS (2)"));

		Intent it = open(home, "manutenção hidráulica");
		assertEquals(OrdemServicoListActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("MANUTENCAO_HIDRAULICA", it.getStringExtra("OsTipo"));
		// The intent asks the order list to sync through its SYNC extra.
		assertTrue(it.getBooleanExtra("SYNC", false));

		it = open(home, "repavimentação");
		assertEquals(ObraListActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("REPAVIMENTACAO", it.getStringExtra("ObraTipo"));
		// Both messages were opened, yet the server still holds no read time: opening records the
		// read state only on the device until the home starts again.
		assertTrue(readAtOnServer("hidráulica").isJsonNull());

		// the next start of the home sends the read state and counts again
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A second start sends the read state and counts again, so both messages now count as
		// read.
		waitFor(() -> tab(again).equals("MENSAGENS (0)"));
		assertFalse(readAtOnServer("hidráulica").isJsonNull());
		assertFalse(readAtOnServer("repavimentação").isJsonNull());
	}

	@Test
	public void messagesAreListedAgainAfterRotation() throws Exception {
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> tab(home.get()).equals("MENSAGENS (2)"));
		// recreate destroys and rebuilds the activity as a rotation does, and the count must come
		// back.
		home.recreate();
		waitFor(() -> tab(home.get()).equals("MENSAGENS (2)"));
		// The list is filled again too, not only the tab title.
		assertEquals(2, ((ListView) home.get().findViewById(R.id.listMessages)).getAdapter().getCount());
	}
}
