/*
 * Fuel-record tests, all logged in as the crew user. openList opens the list and waits for its
 * loading dialog to close. openNew starts the form through the list and keeps the start request in
 * started. save then hands the form's result code back to the list for that request, so save must
 * follow openNew. Rows are found by hour meter, and their sync state is read from the icon's
 * drawable resource. The tests cover sending, the unsent state, the hour-meter check, a missing
 * record and the month's start.
 */
package br.com.allavio.oscontrol;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.allavio.oscontrol.model.ControleAbastecimento;
import br.com.allavio.oscontrol.model.Equipamento;
import br.com.allavio.oscontrol.model.Posto;
import br.com.allavio.oscontrol.model.User;
import br.com.allavio.oscontrol.model.enums.TipoCombustivel;
import br.com.allavio.oscontrol.repositories.ControleAbastecimentoRepository;
import br.com.allavio.veloster.tools.VelosterRepository;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static br.com.allavio.oscontrol.StubSession.idle;
import static br.com.allavio.oscontrol.StubSession.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Fuel records: a new record from the form reaches the list and the server; its sync status; the form's check. */
@RunWith(RobolectricTestRunner.class)
public class ControleAbastecimentoActivityTest {

	private StubSession session;

	@Before
	public void setUp() throws Exception {
		session = StubSession.start().login("equipe", "equipe");
	}

	@After
	public void tearDown() {
		session.stop();
	}

	private static ListView openList() throws InterruptedException {
		ControleAbastecimentoListActivity list = Robolectric.buildActivity(ControleAbastecimentoListActivity.class).setup().get();
		idle();
		// After idle, the latest dialog is taken as the loading one; the list is ready once it is
		// hidden.
		android.app.Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
		return list.findViewById(R.id.list);
	}

	/**
	 * Set by openNew and read by save, which returns the form's result for this request.
	 */
	private ShadowActivity.IntentForResult started;

	private ControleAbastecimentoActivity openNew(ControleAbastecimentoListActivity list) {
		list.onNew(null);
		started = shadowOf(list).getNextStartedActivityForResult();
		return Robolectric.buildActivity(ControleAbastecimentoActivity.class, started.intent).setup().get();
	}

	/** Fills the form: user, station, equipment (its fuel follows), hour meter and litres. */
	private static void fill(ControleAbastecimentoActivity form, String horimetro, String litros) {
		((Spinner) form.findViewById(R.id.spCAUsuario)).setSelection(2);
		((Spinner) form.findViewById(R.id.spCAPosto)).setSelection(1);
		((Spinner) form.findViewById(R.id.spCAEquipamento)).setSelection(2);
		idle();
		((EditText) form.findViewById(R.id.txtCAHorimetro)).setText(horimetro);
		((EditText) form.findViewById(R.id.txtCAListros)).setText(litros);
	}

	private static String lastMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// null when no alert is shown, so waiting on a message keeps polling until the right one
		// is visible.
		return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/** The row of the record with the given hour meter. */
	private static View row(ListView list, String horimetro) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (horimetro.equals(((ControleAbastecimento) adapter.getItem(i)).getHorimetro())) {
				return adapter.getView(i, null, list);
			}
		}
		throw new AssertionError("not listed: " + horimetro);
	}

	private static int statusIcon(View row) {
		// Reports the drawable resource the status icon's background was made from, so it can be
		// compared with ic_read and ic_unread.
		return shadowOf(((ImageView) row.findViewById(R.id.txtCAStatus)).getBackground()).getCreatedFromResId();
	}

	/** Saves the form and answers the message that ends it with the given text. */
	private void save(ControleAbastecimentoListActivity list, ControleAbastecimentoActivity form, String message) throws Exception {
		shadowOf(form).clickMenuItem(R.id.item_save);
		waitFor(() -> message.equals(lastMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Delivers the form's result code to the list for the intent it started, as the framework
		// does when the form closes.
		shadowOf(list).receiveResult(started.intent, shadowOf(form).getResultCode(), null);
	}

	@Test
	public void newRecordIsSavedSentAndListed() throws Exception {
		ListView listView = openList();
		ControleAbastecimentoListActivity list = (ControleAbastecimentoListActivity) listView.getContext();
		ControleAbastecimentoActivity form = openNew(list);
		// The litres are typed with a decimal comma; they are shown as 60.5 and sent as 60.5.
		fill(form, "5301", "60,5");
		assertEquals(TipoCombustivel.DIESEL_S10, ((Spinner) form.findViewById(R.id.spCATipoCombustivel)).getSelectedItem());
		save(list, form, "Operação realizada com sucesso");
		assertTrue(form.isFinishing());

		View row = row(listView, "5301");
		assertEquals(R.drawable.ic_read, statusIcon(row));
		assertEquals("60.5 litros - " + TipoCombustivel.DIESEL_S10, ((TextView) row.findViewById(R.id.txtCAAbastecido)).getText().toString());

		JsonArray onServer = session.get("controle-abastecimento/", "admin").getAsJsonObject().getAsJsonArray("results");
		// The last record in the server's results is taken to be the one just sent.
		JsonObject sent = onServer.get(onServer.size() - 1).getAsJsonObject();
		assertEquals(60.5, sent.get("litros").getAsDouble(), 0.001);
		assertEquals("5301", sent.get("horimetro").getAsString());
	}

	@Test
	public void recordKeptWhileTheServerRefusesShowsUnsentUntilTheListSyncs() throws Exception {
		StubSession.set("KEY_PASSWORD", "errada");
		ListView listView = openList();
		ControleAbastecimentoListActivity list = (ControleAbastecimentoListActivity) listView.getContext();
		ControleAbastecimentoActivity form = openNew(list);
		fill(form, "5302", "40");
		// The record is kept locally while the server refuses the password, so its row shows the
		// unread icon.
		save(list, form, "Não foi possivel sincronizar dados. Tente mais tarde.");
		assertEquals(R.drawable.ic_unread, statusIcon(row(listView, "5302")));

		StubSession.set("KEY_PASSWORD", "equipe");
		// With the right password back, the list's sync sends the kept record and the row turns to
		// the read icon.
		shadowOf(list).clickMenuItem(R.id.menu_sincronizar);
		waitFor(() -> "Sincronização realizada com sucesso!".equals(lastMessage()));
		assertEquals(R.drawable.ic_read, statusIcon(row(listView, "5302")));
	}

	@Test
	public void hourMeterIsRequiredOnlyWithLitres() throws Exception {
		ListView listView = openList();
		ControleAbastecimentoListActivity list = (ControleAbastecimentoListActivity) listView.getContext();
		ControleAbastecimentoActivity form = openNew(list);
		// 30 litres with no hour meter is refused before anything is stored, and the form stays
		// open.
		fill(form, "", "30");
		shadowOf(form).clickMenuItem(R.id.item_save);
		assertEquals("Informe o valor do horímetro", lastMessage());
		assertFalse(form.isFinishing());
		assertEquals(0, repository().count());

		((EditText) form.findViewById(R.id.txtCAListros)).setText("0");
		// With the litres set to 0, the same empty hour meter is accepted.
		save(list, form, "Operação realizada com sucesso");
		assertTrue(form.isFinishing());
		assertEquals(R.drawable.ic_read, statusIcon(row(listView, "")));
	}

	@Test
	public void formOpenedForARecordNoLongerStoredStartsANewOne() {
		// The ID 999 has no stored record, so the form starts empty, with the litres shown as 0.0.
		ControleAbastecimentoActivity form = Robolectric.buildActivity(ControleAbastecimentoActivity.class, new Intent().putExtra("ID", 999L)).setup().get();
		assertEquals("0.0", ((EditText) form.findViewById(R.id.txtCAListros)).getText().toString());
	}

	@Test
	public void monthListStartsAtMidnightOfTheFirst() throws Exception {
		// The record is dated 00:30 on the first of the current month; it must still be listed, so
		// the month's range starts at midnight.
		Calendar first = Calendar.getInstance();
		first.set(Calendar.DAY_OF_MONTH, 1);
		first.set(Calendar.HOUR_OF_DAY, 0);
		first.set(Calendar.MINUTE, 30);
		ControleAbastecimento early = new ControleAbastecimento();
		early.setUser(VelosterRepository.getVeloster(User.class).list().get(0));
		early.setEquipamento(VelosterRepository.getVeloster(Equipamento.class).list().get(0));
		early.setPosto(VelosterRepository.getVeloster(Posto.class).list().get(0));
		early.setTipoCombustivel(TipoCombustivel.DIESEL_S10);
		early.setDataHora(first.getTime());
		early.setHorimetro("2290");
		repository().persist(early);

		row(openList(), "2290");
	}

	private static ControleAbastecimentoRepository repository() {
		return VelosterRepository.getDynamicFinder(ControleAbastecimentoRepository.class, ControleAbastecimento.class);
	}
}
