/*
 * Tests for the load-call form. Each test logs in through StubSession with the user it needs,
 * pulls the works and days of the started work, then opens CargaChamadaActivity. The admin chooses
 * a driver and the load is sent and then read back from the server's JSON. The crew user has no
 * driver field, and with a wrong stored password the send fails and the form offers the error
 * report by e-mail. Validation lists the missing day and material, and picks today's day of the
 * chosen work. open has to run first, because it sets the session that tearDown stops.
 */
package br.com.allavio.oscontrol;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import br.com.allavio.oscontrol.loaders.ObraDiarioDiaLoader;
import br.com.allavio.oscontrol.loaders.ObraLoader;
import br.com.allavio.oscontrol.model.Obra;
import br.com.allavio.oscontrol.model.ObraDiario;
import br.com.allavio.oscontrol.model.ObraDiarioDia;
import br.com.allavio.oscontrol.model.ObraDiarioDiaCarga;
import br.com.allavio.oscontrol.model.User;
import br.com.allavio.oscontrol.model.enums.ObraTipo;
import br.com.allavio.oscontrol.repositories.ObraRepository;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.veloster.tools.VelosterRepository;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;

import static br.com.allavio.oscontrol.StubSession.idle;
import static br.com.allavio.oscontrol.StubSession.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Load calls ("Entrega de material"): a load saved and sent; a failure offers the report e-mail; the form's check. */
@RunWith(RobolectricTestRunner.class)
public class CargaChamadaActivityTest {

	private StubSession session;

	/** Logs in and pulls the works and the days of the started one, as the works screens do. */
	private CargaChamadaActivity open(String user) throws Exception {
		session = StubSession.start().login(user, user);
		// FileProvider keeps the roots it read in a static cache: a former test's data folder would stay there.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		// The field is private, so access is forced; clearing the map makes FileProvider read this
		// test's roots again on its next lookup.
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		StubSession.run(new ObraLoader(session.activity, ObraTipo.NORMAL));
		// The days are pulled for id 1L, the same work diary that sentLoad queries on the server.
		StubSession.run(new ObraDiarioDiaLoader(session.activity, 1L));
		return Robolectric.buildActivity(CargaChamadaActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		session.stop();
	}

	/**
	 * Chooses the work at position 1 and idles so the dependent lists load. Product suggestions
	 * are filtered off the main thread, so the test waits for results, then opens the drop-down
	 * and completes with the first entry as a tap would. Typed text alone does not count as a
	 * chosen material.
	 */
	private static void fill(CargaChamadaActivity form) throws InterruptedException {
		((Spinner) form.findViewById(R.id.spObra)).setSelection(1);
		idle();
		AutoCompleteTextView produto = form.findViewById(R.id.spProduto);
		((Filterable) produto.getAdapter()).getFilter().filter("Brita");
		waitFor(() -> produto.getAdapter().getCount() > 0);
		produto.showDropDown();
		idle();
		produto.setListSelection(0);
		produto.performCompletion();
		((EditText) form.findViewById(R.id.textQuantidade)).setText("6");
	}

	private static AlertDialog waitForMessage(String message) throws InterruptedException {
		// Polls until the latest alert is showing with exactly this message, then returns it so
		// the caller can press a button.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void assertNoProgressShown() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Any progress dialog still showing after a flow has ended fails the test.
			assertFalse(d instanceof android.app.ProgressDialog && d.isShowing());
		}
	}

	/**
	 * Persists a day for the given diary, owned by the current user and dated now plus offset
	 * milliseconds; for example, 86400000 gives the same time tomorrow.
	 */
	private static ObraDiarioDia dia(ObraDiario diario, long offset) {
		ObraDiarioDia dia = new ObraDiarioDia();
		dia.setData(new Date(System.currentTimeMillis() + offset));
		dia.setObraDiario(diario);
		dia.setUser(User.getCurrentUser());
		VelosterRepository.getVeloster(ObraDiarioDia.class).persist(dia);
		return dia;
	}

	@Test
	public void adminSendsALoadWithItsDriver() throws Exception {
		CargaChamadaActivity form = open("admin");
		fill(form);
		((Spinner) form.findViewById(R.id.spMotorista)).setSelection(1);
		// The save menu item both stores the load locally and sends it; the success alert appears
		// only after the server has answered.
		shadowOf(form).clickMenuItem(R.id.item_save);
		waitForMessage("Sincronização realizada com sucesso!").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(form.isFinishing());
		assertNoProgressShown();

		// The only stored load must be marked as synchronized; its server id is used to find it
		// among the server's data.
		ObraDiarioDiaCarga carga = VelosterRepository.getVeloster(ObraDiarioDiaCarga.class).list().get(0);
		assertEquals(SyncStatus.SINCRONIZADO, carga.getSyncStatus());
		JsonObject sent = sentLoad(carga.getServerId());
		assertEquals(2, sent.getAsJsonObject("obra_diario_dia").get("id").getAsLong()); // the latest day comes first
		assertEquals("Brita nº 1", sent.getAsJsonObject("produto").get("descricao").getAsString());
		assertEquals(6, sent.get("quantidade").getAsDouble(), 0.001);
		assertEquals("marcos", sent.getAsJsonObject("motorista").get("username").getAsString());
		assertEquals("admin", sent.getAsJsonObject("user").get("username").getAsString());
	}

	/** The load among the days of the started work on the server. */
	private JsonObject sentLoad(long id) throws Exception {
		// Asks the server, as admin, for the components of diary 1 and walks each day's list of
		// loads. It returns the first load whose id matches; a load on no day fails the test.
		for (JsonElement day : session.get("obra/dia/componentes/?obra_diario_id=1", "admin").getAsJsonObject().getAsJsonArray("results")) {
			for (JsonElement carga : day.getAsJsonObject().getAsJsonArray("cargas")) {
				if (carga.getAsJsonObject().get("id").getAsLong() == id) return carga.getAsJsonObject();
			}
		}
		throw new AssertionError("load not on the server: " + id);
	}

	@Test
	public void crewLoadThatFailsOffersTheReportByEmail() throws Exception {
		CargaChamadaActivity form = open("equipe");
		// The driver spinner is hidden for the crew user, so the driver is not chosen in this
		// test.
		assertEquals(android.view.View.GONE, form.findViewById(R.id.spMotorista).getVisibility());
		fill(form);
		// A wrong stored password makes the server refuse the send, which leads to the error
		// alert.
		StubSession.set("KEY_PASSWORD", "errada");
		shadowOf(form).clickMenuItem(R.id.item_save);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).endsWith("Enviar o relatório do erro por e-mail?"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		// Answering yes opens a chooser that wraps an ACTION_SEND intent carrying the report.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
		assertTrue(form.isFinishing());
		ObraDiarioDiaCarga carga = VelosterRepository.getVeloster(ObraDiarioDiaCarga.class).list().get(0);
		// The load stays stored locally with status NONE, and the driver falls back to the
		// logged-in crew user.
		assertEquals(SyncStatus.NONE, carga.getSyncStatus());
		assertEquals("equipe", carga.getMotorista().getUsername());
	}

	@Test
	public void loadWithoutDayOrMaterialIsRefused() throws Exception {
		CargaChamadaActivity form = open("equipe");
		// With nothing chosen, both problems are listed in one alert, each line ending in a
		// newline, and no progress dialog is opened.
		shadowOf(form).clickMenuItem(R.id.item_save);
		idle();
		assertEquals("Selecione o dia\nSelecione o material\n", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertNoProgressShown();
		// Three days compete for the default: another work's day dated today, and tomorrow's and
		// today's days of work 1. After work 1 is chosen, the day spinner must land on today's day
		// of that work, not on the other work's day or the future one.
		ObraDiario outra = new ObraDiario();
		outra.setLastUpdate(new Date());
		VelosterRepository.getVeloster(ObraDiario.class).persist(outra);
		dia(outra, 0); // another work's day, dated today
		ObraDiario diario = VelosterRepository.getDynamicFinder(ObraRepository.class, Obra.class).findByServerId(1L).getObraDiario();
		dia(diario, 86400000L); // tomorrow's, planned ahead
		ObraDiarioDia hoje = dia(diario, 0);
		((Spinner) form.findViewById(R.id.spObra)).setSelection(1);
		idle();
		assertEquals(hoje, ((Spinner) form.findViewById(R.id.spObraDiarioDia)).getSelectedItem());
		((AutoCompleteTextView) form.findViewById(R.id.spProduto)).setText("Brita"); // typed, no suggestion picked
		shadowOf(form).clickMenuItem(R.id.item_save);
		idle();
		// Typing "Brita" without picking a suggestion still leaves the material missing, and
		// nothing is stored.
		assertEquals("Selecione o material\n", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertEquals(0, VelosterRepository.getVeloster(ObraDiarioDiaCarga.class).count());
	}
}
