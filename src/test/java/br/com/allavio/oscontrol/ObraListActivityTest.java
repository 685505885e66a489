/*
 * Robolectric tests of the works list for its three drawer entries: NORMAL works, repaving, and
 * repaving opened with the cleaning flag. Each test logs in to the stub server as a different
 * user, opens the list and waits until its first sync fills it, then checks row texts and label
 * colours, search, the status filter dialogs, opening while offline, the cleaning crew's receive
 * and finish steps, and the retry question from a server that never answers. serverObra reads a
 * work back from the server as admin to confirm what the phone sent.
 */
package br.com.allavio.oscontrol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import br.com.allavio.oscontrol.model.Obra;
import br.com.allavio.oscontrol.model.enums.ObraFotoTipo;
import br.com.allavio.oscontrol.model.enums.ObraStatusLimpeza;
import br.com.allavio.oscontrol.model.enums.ObraStatusProcessamento;
import br.com.allavio.oscontrol.model.enums.ObraTipo;
import br.com.allavio.oscontrol.repositories.ObraRepository;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.veloster.tools.VelosterRepository;

import static br.com.allavio.oscontrol.StubSession.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The works lists of the three drawer entries: rows, search, filter, sync and the cleaning crew's "received". */
@RunWith(RobolectricTestRunner.class)
public class ObraListActivityTest {

	private StubSession session;

	@Before
	public void setUp() throws Exception {
		session = StubSession.start();
		// The flag is static, so it is reset before each test rather than carrying a value from an
		// earlier one.
		ObraListActivity.DATA_UPDATING = false;
	}

	@After
	public void tearDown() {
		session.stop();
	}

	/** Opens the list as MainActivity's drawer entry does and waits for the first sync to fill it. */
	private static ObraListActivity open(ObraTipo tipo, boolean limpeza) throws InterruptedException {
		// The type goes by enum name; LIMPEZA_KEY is added only for the cleaning entry.
		Intent intent = new Intent().putExtra("ObraTipo", tipo.name());
		if (limpeza) intent.putExtra("LIMPEZA_KEY", true);
		ObraListActivity list = Robolectric.buildActivity(ObraListActivity.class, intent).setup().get();
		ListView view = list.findViewById(R.id.listViewObraList);
		// Rows arrive from a sync started during setup, so this polls until at least one is shown.
		waitFor(() -> view.getAdapter().getCount() > 0);
		return list;
	}

	private static View row(ObraListActivity list, int position) {
		ListView view = list.findViewById(R.id.listViewObraList);
		// Builds a new row view each call, with no view to reuse, so reading it reflects the
		// current item only.
		return view.getAdapter().getView(position, null, view);
	}

	private static int count(ObraListActivity list) {
		return ((ListView) list.findViewById(R.id.listViewObraList)).getAdapter().getCount();
	}

	private static void assertLabel(View row, int id, String text, int color) {
		TextView label = row.findViewById(id);
		assertEquals(text, label.getText().toString());
		// The label's background must be a ColorDrawable; its colour is compared with the resolved
		// colour resource.
		assertEquals(row.getContext().getColor(color), ((ColorDrawable) label.getBackground()).getColor());
	}

	/**
	 * Clicks an item of the latest dialog, then idles so the chosen filter or action runs before
	 * the next check.
	 */
	private static void pick(int position) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(position);
		StubSession.idle();
	}

	/**
	 * As the crew user, the NORMAL list holds one work; search and status filter narrow it, and an
	 * offline open still shows it from the database.
	 */
	@Test
	public void worksAreListedSearchedAndFilteredByStatus() throws Exception {
		session.login("equipe", "equipe");
		ObraListActivity list = open(ObraTipo.NORMAL, false);
		assertEquals("Obras", list.getTitle().toString());
		assertEquals(1, count(list));
		View row = row(list, 0);
		assertEquals("Substituição de rede na Rua das Araucárias", ((TextView) row.findViewById(R.id.txtObraDescricao)).getText().toString());
		assertLabel(row, R.id.txtObraStatus, "Obra iniciada", R.color.label_primary);
		assertLabel(row, R.id.txtObraLembretesCount, "Lembrar: 1", R.color.label_danger);
		assertEquals(View.GONE, row.findViewById(R.id.layoutObraRepavimentacao).getVisibility());

		EditText search = list.findViewById(R.id.textSearchObra);
		// The work's code, typed in lower case, still finds it; so does its district below.
		search.setText("ob-011");
		list.onSearch(search);
		assertEquals(1, count(list));
		search.setText("centro"); // the district
		list.onSearch(search);
		assertEquals(1, count(list));
		search.setText("Ipês");
		list.onSearch(search);
		assertEquals(0, count(list));
		// With no match the list is empty and its empty view is shown.
		assertEquals(View.VISIBLE, list.findViewById(R.id.listEmptyObras).getVisibility());

		shadowOf(list).clickMenuItem(R.id.filter_obra);
		pick(3); // "Obra parada"
		assertEquals(0, count(list));
		shadowOf(list).clickMenuItem(R.id.filter_obra);
		pick(2); // "Obra iniciada"
		assertEquals(1, count(list));

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the list does not sync, so the count comes from the stored works.
		shadowOf(cm).setActiveNetworkInfo(null); // offline, a list opened shows the works stored
		assertEquals(1, count(Robolectric.buildActivity(ObraListActivity.class, list.getIntent()).setup().get()));
	}

	/**
	 * As admin, the repaving list shows its extra priority and processing-status labels, and the
	 * processing filter is checked.
	 */
	@Test
	public void repavingListShowsPriorityAndProcessingStatus() throws Exception {
		session.login("admin", "admin");
		ObraListActivity list = open(ObraTipo.REPAVIMENTACAO, false);
		assertEquals("Repavimentação", list.getTitle().toString());
		assertEquals(1, count(list));
		View row = row(list, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.layoutObraRepavimentacao).getVisibility());
		assertLabel(row, R.id.txtObraPrioridade, "Urgente", R.color.label_danger);
		assertLabel(row, R.id.txtObraStatusProcessamento, "Liberado", R.color.label_purple);
		assertLabel(row, R.id.txtObraStatus, "Obra não iniciada", R.color.label_default);

		shadowOf(list).clickMenuItem(R.id.filter_obra);
		pick(2); // "Status de Processamento"
		// Two dialogs: the first picks the filter kind, the second its value; no work is received
		// yet, so the list empties.
		pick(2); // "Recebido"
		assertEquals(0, count(list));

		ObraRepository obras = VelosterRepository.getDynamicFinder(ObraRepository.class, Obra.class);
		Obra obra = obras.findByServerId(2L);
		// The work is marked finished locally, so the "Nenhum" filter must still list it.
		obra.setStatusProcessamento(ObraStatusProcessamento.FINALIZADO);
		obras.merge(obra);
		shadowOf(list).clickMenuItem(R.id.filter_obra);
		pick(2); // "Status de Processamento"
		pick(0); // "Nenhum": every processing status, the finished too
		assertEquals(1, count(list));
	}

	/** The server's copy of a work, as the admin reads it. */
	static JsonObject serverObra(StubSession session, long id) throws Exception {
		// One page of up to 100 works since lastUpdate 0; returns null when the id is absent from
		// that page.
		HttpURLConnection c = (HttpURLConnection) new URL(session.stub.baseUrl() + "obra/?lastUpdate=0&page_size=100&page=1").openConnection();
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
		JsonObject page = JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
		for (com.google.gson.JsonElement e : page.getAsJsonArray("results")) {
			if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
		}
		return null;
	}

	/**
	 * The repaving crew receives a cleaning, the change reaches the server, then finishing opens
	 * the cleaning photo whose save finishes it on the server.
	 */
	@Test
	public void cleaningCrewReceivesTheCleaningAndTheServerIsTold() throws Exception {
		session.login("repav", "repav");
		ObraListActivity list = open(ObraTipo.REPAVIMENTACAO, true);
		assertEquals("Limpeza", list.getTitle().toString());
		assertEquals(1, count(list));
		// The latest dialog is the sync's progress dialog; once hidden, it still being the latest
		// shows no error dialog opened after it.
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		waitFor(() -> !progress.isShowing());
		assertSame(progress, ShadowAlertDialog.getLatestAlertDialog()); // the sync ended without an error
		assertLabel(row(list, 0), R.id.txtObraStatusLimpeza, "Pendente", R.color.label_waning);

		ListView view = list.findViewById(R.id.listViewObraList);
		view.performItemClick(row(list, 0), 0, 0);
		pick(0); // "Receber"
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StubSession.idle(); // the click runs from the looper: before it the work is still synced
		ObraRepository obras = VelosterRepository.getDynamicFinder(ObraRepository.class, Obra.class);
		// Saving marks the work unsynced until the send completes, so this waits for SINCRONIZADO
		// before reading the server.
		waitFor(() -> obras.findByServerId(3L).getSyncStatus() == SyncStatus.SINCRONIZADO);
		assertEquals(ObraStatusLimpeza.RECEBIDA, obras.findByServerId(3L).getStatusLimpeza());
		// The server holds 3 for the received cleaning, moving to 4 when finished below.
		assertEquals(3, serverObra(session, 3).get("status_limpeza").getAsInt());

		// The row's label updates asynchronously, so the test waits for it before tapping the row
		// again.
		waitFor(() -> "Recebida".equals(((TextView) row(list, 0).findViewById(R.id.txtObraStatusLimpeza)).getText().toString()));
		view.performItemClick(row(list, 0), 0, 0);
		pick(0); // "Finalizar" opens the cleaning photo
		// Finalizar starts the photo form with the LIMPEZA type rather than changing the status
		// directly.
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(ObraDiarioDiaFotoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(ObraFotoTipo.LIMPEZA.name(), next.getStringExtra("ObraFotoTipo"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Takes and saves the cleaning photo through ObraActivityTest's helper.
		ObraActivityTest.photo(obras.findByServerId(3L), ObraFotoTipo.LIMPEZA);
		waitFor(() -> "Operação realizada com sucesso!".equals(StubSession.latestMessage()));
		assertEquals(4, serverObra(session, 3).get("status_limpeza").getAsInt()); // Finalizada
	}
	/**
	 * A server that accepts connections and never replies must end in the retry question rather
	 * than a hang.
	 */
	@Test
	public void aServerThatNeverAnswersBringsTheRetryQuestion() throws Exception {
		session.login("admin", "admin");
		// Accepts connections (backlog) and never answers.
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// Port 0 lets the system pick a free port; the app's server address now points at this
			// silent socket.
			StubSession.set("KEY_SERVER", "http://127.0.0.1:" + silent.getLocalPort() + "/rest/");
			Robolectric.buildActivity(ObraListActivity.class, new Intent().putExtra("ObraTipo", ObraTipo.NORMAL.name())).setup();
			String question = "O servidor demorou para responder. Tentar novamente?";
			// Up to 240 rounds of 250 ms, about 60 s, idling the looper each round so the question
			// dialog can be posted.
			for (int i = 0; i < 240 && !question.equals(StubSession.latestMessage()); i++) { // the loader's timeout is 10 s
				StubSession.idle();
				Thread.sleep(250);
			}
			assertEquals(question, StubSession.latestMessage());
		}
	}
}
