/*
 * Tests the maintenance list and the pending-alert list, each opening ControleManutencaoActivity
 * for a result and refreshing once the form's result is delivered back. No StubSession is used
 * here. Instead, setUp starts a stub REST server, initialises Veloster storage from a plain
 * activity and stores the server address and admin credentials as Configuration rows. It then runs
 * ResourcesLoader and blocks until that task finishes, so the screens open over data that is
 * already stored. The save helper works the form as a user does: save, wait for the success
 * message once the sync ends, accept it, then check the result code the list will receive.
 */
package br.com.allavio.oscontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.allavio.oscontrol.loaders.DataLoader;
import br.com.allavio.oscontrol.loaders.ResourcesLoader;
import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.oscontrol.model.ControleManutencao;
import br.com.allavio.oscontrol.model.ControleManutencaoAlerta;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.oscontrol.repositories.ControleManutencaoAlertaRepository;
import br.com.allavio.veloster.tools.VelosterConfig;
import br.com.allavio.veloster.tools.VelosterRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;


import stub.RestStubServer;

import static br.com.allavio.oscontrol.StubSession.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The maintenance list and the pending-alert list, each with ControleManutencaoActivity as they open it. */
@RunWith(RobolectricTestRunner.class)
public class ControleManutencaoListasTest {

	/**
	 * Started in setUp with a port argument of 0, and stopped after each test.
	 */
	private RestStubServer stub;

	@Before
	public void setUp() throws Exception {
		stub = RestStubServer.start(0);
		// A plain Activity serves only as the context for storage and the loader.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		VelosterConfig.init(activity);
		ConfigurationRepository configurations = VelosterRepository.getDynamicFinder(ConfigurationRepository.class, Configuration.class);
		// These rows are written before the loader runs; the server address is the base URL of the
		// stub just started.
		configurations.persist(new Configuration("KEY_SERVER", stub.baseUrl()));
		configurations.persist(new Configuration("KEY_USERNAME", "admin"));
		configurations.persist(new Configuration("KEY_PASSWORD", "admin"));
		DataLoader loader = new ResourcesLoader(activity);
		loader.execute();
		// The loader is an AsyncTask, so setUp polls until it reaches FINISHED rather than
		// returning while data is still arriving.
		waitFor(() -> loader.getStatus() == AsyncTask.Status.FINISHED);
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	/** Saves the form as the user does and answers the success message once its sync is done. */
	private static void save(ControleManutencaoActivity form) throws Exception {
		shadowOf(form).clickMenuItem(R.id.item_save);
		// The success message only appears once the form's sync completes, so the helper polls for
		// it instead of reading the latest dialog straight away.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Operação realizada com sucesso".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A result code of 1 equals Activity.RESULT_FIRST_USER rather than RESULT_OK, which is -1.
		assertEquals(1, shadowOf(form).getResultCode());
	}

	@Test
	public void maintenanceListShowsTheRecordSavedFromIt() throws Exception {
		ControleManutencaoListActivity list = Robolectric.buildActivity(ControleManutencaoListActivity.class).setup().get();
		ListView listView = list.findViewById(R.id.list);
		list.onNew(null);
		// onNew(null) starts the form for a result; the captured intent builds the form and later
		// carries its result back.
		ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();

		ControleManutencaoActivity form = Robolectric.buildActivity(ControleManutencaoActivity.class, started.intent).setup().get();
		((Spinner) form.findViewById(R.id.spCMEquipamento)).setSelection(1);
		// Idling lets the equipment selection's listener run before the maintenance spinner is
		// set.
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) form.findViewById(R.id.spCMManutencao)).setSelection(1);
		((EditText) form.findViewById(R.id.txtCMHorimetro)).setText("2400");
		((EditText) form.findViewById(R.id.txtCMDetalhes)).setText("Correia trocada");
		// The form gets hour meter 2400 and detail text so the saved record can be picked out of
		// the list below.
		save(form);
		shadowOf(list).receiveResult(started.intent, shadowOf(form).getResultCode(), null);

		// The list may hold other stored records, so the saved one is found by its hour meter
		// "2400". The check then compares its row's equipment text and reopens it by ID to confirm
		// the same maintenance is selected. The test returns on the first match and fails if none
		// is found.
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			ControleManutencao cm = (ControleManutencao) listView.getAdapter().getItem(i);
			if ("2400".equals(cm.getHorimetro())) {
				TextView equipamento = listView.getAdapter().getView(i, null, listView).findViewById(R.id.txtCMEquipamento);
				assertEquals(cm.getEquipamentoManutencao().getEquipamento().getDescricao(), equipamento.getText().toString());
				ControleManutencaoActivity edit = Robolectric.buildActivity(ControleManutencaoActivity.class, new Intent().putExtra("ID", cm.getId())).setup().get();
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals(cm.getEquipamentoManutencao(), ((Spinner) edit.findViewById(R.id.spCMManutencao)).getSelectedItem());
				return;
			}
		}
		fail("saved record not listed");
	}

	@Test
	public void alertDoneFromTheAlertListLeavesIt() throws Exception {
		int pending = VelosterRepository.getDynamicFinder(ControleManutencaoAlertaRepository.class, ControleManutencaoAlerta.class)
				.findAllByRealizado(false).size();
		assertTrue(pending > 0);
		ControleManutencaoAlertaListActivity list = Robolectric.buildActivity(ControleManutencaoAlertaListActivity.class).setup().get();
		ListView listView = list.findViewById(R.id.list);
		// Waits until the list shows exactly the pending count, as the adapter is filled after
		// setup returns.
		waitFor(() -> listView.getAdapter().getCount() == pending);

		shadowOf(listView).performItemClick(0);
		ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		// The form is started for a result with the alert's key, not a maintenance ID.
		assertTrue(started.intent.hasExtra("CONTROLE_MANUTENCAO_KEY"));
		ControleManutencaoActivity form = Robolectric.buildActivity(ControleManutencaoActivity.class, started.intent).setup().get();
		((EditText) form.findViewById(R.id.txtCMHorimetro)).setText("2500");
		((EditText) form.findViewById(R.id.txtCMOrdemServico)).setText("OS-7001");
		// No spinner is touched here; the test relies on the alert supplying equipment and
		// maintenance, and fills in only hour meter and order number.
		save(form);
		shadowOf(list).receiveResult(started.intent, shadowOf(form).getResultCode(), null);

		// The alert carried out leaves the list, so it holds one fewer than before.
		assertEquals(pending - 1, listView.getAdapter().getCount());
	}
}
