/*
 * Logs in as admin against the stub, then carries out an alert with a wrong stored password so the
 * form's sync is refused. The test checks that the form still finishes, that the alert stays
 * unsent locally, and that the server still has it not done. It then restores the password and
 * syncs from the maintenance list's menu, checking both that the maintenance reaches the server
 * with the alert's data and that the alert is now marked done there. Last, the alert list's own
 * sync shows that the alert just done no longer appears. Two helpers wait for a message and accept
 * it, and find a server record by id.
 */
package br.com.allavio.oscontrol;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import br.com.allavio.oscontrol.model.ControleManutencao;
import br.com.allavio.oscontrol.model.ControleManutencaoAlerta;
import br.com.allavio.oscontrol.repositories.ControleManutencaoAlertaRepository;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.veloster.tools.VelosterRepository;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static br.com.allavio.oscontrol.StubSession.idle;
import static br.com.allavio.oscontrol.StubSession.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** An alert carried out while the server refuses, then both the maintenance and the alert sent from the lists' menus. */
@RunWith(RobolectricTestRunner.class)
public class ControleManutencaoSyncTest {

	/**
	 * Started and logged in before each test and stopped after it.
	 */
	private StubSession session;

	@Before
	public void setUp() throws Exception {
		session = StubSession.start().login("admin", "admin");
	}

	@After
	public void tearDown() {
		session.stop();
	}

	/**
	 * Waits until the latest dialog shows this exact message, then presses its positive button and
	 * idles so the click's work runs.
	 */
	private static void answer(String message) throws InterruptedException {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Scans the results of the given path for a matching id and returns null when none matches, so
	 * a missing record fails the test at the first field read.
	 */
	private JsonObject onServer(String path, long id) throws Exception {
		for (JsonElement e : session.get(path, "admin").getAsJsonObject().getAsJsonArray("results")) {
			if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
		}
		return null;
	}

	@Test
	public void alertCarriedOutOfflineIsSentWithItsMaintenance() throws Exception {
		ControleManutencaoAlertaRepository alertas = VelosterRepository.getDynamicFinder(ControleManutencaoAlertaRepository.class, ControleManutencaoAlerta.class);
		// The alert with server id 1 is carried out; its server copy is read back under that id.
		ControleManutencaoAlerta alerta = alertas.findByServerId(1L);
		// With this wrong password the form's sync is refused and shows the failure message.
		StubSession.set("KEY_PASSWORD", "errada");
		Intent intent = new Intent().putExtra("CONTROLE_MANUTENCAO_KEY", alerta.getId());
		ControleManutencaoActivity form = Robolectric.buildActivity(ControleManutencaoActivity.class, intent).setup().get();
		((EditText) form.findViewById(R.id.txtCMHorimetro)).setText("2512");
		((EditText) form.findViewById(R.id.txtCMOrdemServico)).setText("OS-7002");
		// The form gets an hour meter and order number only; equipment and maintenance come from
		// the alert's key.
		shadowOf(form).clickMenuItem(R.id.item_save);
		answer("Não foi possivel sincronizar dados. Tente mais tarde.");
		// After the failure message is accepted, the form still finishes: the data is kept locally
		// and not lost.
		assertTrue(form.isFinishing());
		// NONE marks the alert as not yet sent.
		assertEquals(SyncStatus.NONE, alertas.load(alerta.getId()).getSyncStatus());
		assertFalse(onServer("controle-manutencao-alerta/", 1).get("realizado").getAsBoolean());

		// The correct password is restored, so the next sync can succeed.
		StubSession.set("KEY_PASSWORD", "admin");
		ControleManutencaoListActivity list = Robolectric.buildActivity(ControleManutencaoListActivity.class).setup().get();
		shadowOf(list).clickMenuItem(R.id.menu_sincronizar);
		// This sync, started from the maintenance list's menu, sends the maintenance stored
		// offline.
		answer("Sincronização realizada com sucesso!");
		ControleManutencao feita = VelosterRepository.getVeloster(ControleManutencao.class).list().get(0);
		assertEquals(SyncStatus.SINCRONIZADO, feita.getSyncStatus());
		// Looked up on the server by the server id the sync assigned to the local record.
		JsonObject sent = onServer("controle-manutencao/", feita.getServerId());
		assertEquals("2512", sent.get("horimetro").getAsString());
		assertEquals("OS-7002", sent.get("ordem_servico").getAsString());
		// The maintenance sent is linked to equipamento_manutencao id 1, as taken from the alert.
		assertEquals(1, sent.get("equipamento_manutencao").getAsJsonObject().get("id").getAsLong());
		// The same sync also marked the alert done on the server.
		assertTrue(onServer("controle-manutencao-alerta/", 1).get("realizado").getAsBoolean());

		// The alert list's sync brings the server's alerts back: the one done stays off the list.
		ControleManutencaoAlertaListActivity pendentes = Robolectric.buildActivity(ControleManutencaoAlertaListActivity.class).setup().get();
		// The alert list syncs separately and takes the server's alerts back.
		shadowOf(pendentes).clickMenuItem(R.id.menu_sincronizar);
		answer("Sincronização realizada com sucesso!");
		ListView listView = pendentes.findViewById(R.id.list);
		assertEquals(1, listView.getAdapter().getCount());
		// Only the alert with server id 2 remains pending.
		assertEquals(Long.valueOf(2), ((ControleManutencaoAlerta) listView.getAdapter().getItem(0)).getServerId());
	}
}
