/*
 * Drives the equipment-hours screens under Robolectric against a stub REST session logged in as
 * the crew user, with fine location granted so the screens can take a simulated GPS fix. The first
 * test follows one record from start to finish. The list's pending-maintenance prompt comes first,
 * then a sync that stores equipment totals, then the form that opens a record using the
 * equipment's current hour meter. The record is closed from the list with a new reading, and the
 * test checks the local sync status, the server's copy and the updated total. The second test
 * checks the order of the form's save validations. Helpers wait for a dialog by its exact message
 * and click its buttons, idling the main looper after every click.
 */
package br.com.allavio.oscontrol;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import br.com.allavio.oscontrol.model.ControleHoras;
import br.com.allavio.oscontrol.model.Equipamento;
import br.com.allavio.oscontrol.model.EquipamentoTotalHoras;
import br.com.allavio.oscontrol.repositories.ControleHorasRepository;
import br.com.allavio.oscontrol.repositories.EquipamentoRepository;
import br.com.allavio.oscontrol.repositories.EquipamentoTotalHorasRepository;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.veloster.tools.VelosterRepository;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import static br.com.allavio.oscontrol.StubSession.idle;
import static br.com.allavio.oscontrol.StubSession.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Equipment hours: a record opened from the form and closed from the list, with hour meter and location, synced. */
@RunWith(RobolectricTestRunner.class)
public class ControleHorasActivityTest {

	/**
	 * The list shows this prompt when it opens and again after each of its syncs, so the first
	 * test waits for it at both points.
	 */
	private static final String PENDENTES = "Existem equipamentos com manutenções previstas para logo. Deseja ir para a lista de manutenções pendentes?";

	/**
	 * Started and logged in for each test and stopped afterwards; the first test also reads the
	 * server's stored records through it.
	 */
	private StubSession session;

	@Before
	public void setUp() throws Exception {
		session = StubSession.start().login("equipe", "equipe");
		// Granted before any screen is built, so the location requests of the screens under test
		// find the permission already held.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@After
	public void tearDown() {
		session.stop();
	}

	/** A GPS fix for the screen's location service. */
	private static void locate(Activity activity) {
		// Location and the GPS provider are enabled before the fix is simulated; the form's save
		// looks for an enabled GPS, and the second test shows the message it gives when both
		// providers are off.
		ShadowLocationManager gps = shadowOf((LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE));
		gps.setLocationEnabled(true);
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-29.1601);
		fix.setLongitude(-51.1702);
		fix.setAltitude(760);
		fix.setTime(System.currentTimeMillis());
		// The same fix serves both ends of a record: the first test later finds -29.1601 as
		// latitude_fim and -51.1702 as longitude_inicio on the server.
		gps.simulateLocation(fix);
	}

	/**
	 * Polls until the latest dialog is showing and its message equals the text exactly, so an
	 * earlier dialog with another message never satisfies it; String.valueOf turns a null message
	 * into "null" rather than throwing.
	 */
	private static AlertDialog waitForMessage(String message) throws InterruptedException {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * The idle runs whatever the click posted to the main looper before the caller asserts
	 * anything.
	 */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void recordOpenedInTheFormIsClosedFromTheListAndSent() throws Exception {
		// setup() takes the list through create, start and resume, which is where its pending
		// prompt is raised.
		ControleHorasListActivity list = Robolectric.buildActivity(ControleHorasListActivity.class).setup().get();
		locate(list);
		ListView listView = list.findViewById(R.id.list);
		click(waitForMessage(PENDENTES), AlertDialog.BUTTON_POSITIVE);
		// Accepting the prompt starts the alert list; Robolectric only records that intent, so the
		// test stays on this list.
		assertEquals(ControleManutencaoAlertaListActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		// The list's sync brings the equipment totals, then the alerts, and asks again.
		shadowOf(list).clickMenuItem(R.id.menu_sincronizar);
		// Declined this time, so no activity is started, and the equipment totals come from the
		// sync just run.
		click(waitForMessage(PENDENTES), AlertDialog.BUTTON_NEGATIVE);
		Equipamento retro = VelosterRepository.getDynamicFinder(EquipamentoRepository.class, Equipamento.class).findByServerId(1L);
		EquipamentoTotalHorasRepository totals = VelosterRepository.getDynamicFinder(EquipamentoTotalHorasRepository.class, EquipamentoTotalHoras.class);
		// The equipment with server id 1 holds 2304 hours after the sync; the form later shows
		// this same value as "2304.0".
		assertEquals(2304, totals.findByEquipamento(retro).getTotalHoras(), 0.001);

		list.onNew(null);
		// onNew(null) starts the form for a result; the captured intent both builds the form and
		// routes its result back to the list.
		ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		ControleHorasActivity form = Robolectric.buildActivity(ControleHorasActivity.class, started.intent).setup().get();
		locate(form);
		((Spinner) form.findViewById(R.id.spCHContrato)).setSelection(1);
		((Spinner) form.findViewById(R.id.spCHEquipamento)).setSelection(1);
		// Idling runs the spinners' selection listeners, which raise the per-equipment maintenance
		// prompt and fill in the hour meter.
		idle();
		click(waitForMessage("Este equipamento tem uma manutenção prevista para logo. Deseja ir para a lista de manutenções pendentes?"), AlertDialog.BUTTON_NEGATIVE);
		// The double total 2304 is shown with its decimal as "2304.0".
		assertEquals("2304.0", ((EditText) form.findViewById(R.id.txtCHHorimetro)).getText().toString());
		((EditText) form.findViewById(R.id.txtCHOrdemServico)).setText("OS-0102");
		shadowOf(form).clickMenuItem(R.id.item_save);
		click(waitForMessage("Operação realizada com sucesso"), AlertDialog.BUTTON_POSITIVE);
		// Delivers the form's result code to the list, which then shows the one open record.
		shadowOf(list).receiveResult(started.intent, shadowOf(form).getResultCode(), null);
		assertEquals(1, listView.getAdapter().getCount());
		idle();

		// Finishing asks for the hour meter, stores the end and its place, and syncs.
		shadowOf(listView).performItemClick(0);
		// Tapping the record opens a choice dialog; its first option opens an input dialog whose
		// view is the EditText for the end reading.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(input).getView()).setText("2310");
		click(input, AlertDialog.BUTTON_POSITIVE);
		// Closing runs a sync, after which the list raises its prompt again; the closed record is
		// no longer listed.
		waitForMessage(PENDENTES);
		assertEquals(0, listView.getAdapter().getCount());

		// This test stores a single record, so the first in the list is the one just closed.
		ControleHoras closed = VelosterRepository.getDynamicFinder(ControleHorasRepository.class, ControleHoras.class).list().get(0);
		assertEquals(SyncStatus.SINCRONIZADO, closed.getSyncStatus());
		JsonArray onServer = session.get("controle-horas/", "admin").getAsJsonObject().getAsJsonArray("results");
		// The newest server record is taken as the last entry in results, and its id must match
		// the local record's server id.
		JsonObject sent = onServer.get(onServer.size() - 1).getAsJsonObject();
		assertEquals(closed.getServerId().longValue(), sent.get("id").getAsLong());
		// The start reading keeps the form's text "2304.0", while the end reading is "2310"
		// exactly as typed.
		assertEquals("2304.0", sent.get("horimetro_inicio").getAsString());
		assertEquals("2310", sent.get("horimetro_fim").getAsString());
		assertEquals("-29.1601", sent.get("latitude_fim").getAsString());
		assertEquals("-51.1702", sent.get("longitude_inicio").getAsString());
		// Closing moved the equipment total from 2304 to 2310.
		assertEquals(2310, totals.findByEquipamento(retro).getTotalHoras(), 0.001);

		// Opened again, the record shows its own start reading, not the equipment's new total.
		ControleHorasActivity edit = Robolectric.buildActivity(ControleHorasActivity.class, new Intent().putExtra("ID", closed.getId())).setup().get();
		// Opened by its local ID, not from the list; the idle lets the form load the record before
		// its hour meter is read.
		idle();
		assertEquals("2304.0", ((EditText) edit.findViewById(R.id.txtCHHorimetro)).getText().toString());
	}

	/**
	 * Returns the latest dialog's message without waiting, so each check must show its dialog
	 * within the save click itself.
	 */
	private static String save(ControleHorasActivity form) {
		shadowOf(form).clickMenuItem(R.id.item_save);
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void formAsksForLocationOrderNumberAndHourMeter() throws Exception {
		ActivityController<ControleHorasActivity> controller = Robolectric.buildActivity(ControleHorasActivity.class);
		// Both providers are turned off on the shadow before setup, so the form starts with no way
		// to get a location.
		ShadowLocationManager gps = shadowOf((LocationManager) controller.get().getSystemService(Activity.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		ControleHorasActivity form = controller.setup().get();
		// The GPS check comes before every field check.
		assertEquals("GPS não está habilitado. Você quer ver suas configurações?", save(form));

		locate(form);
		// With a fix present, the next missing item is the order number.
		assertEquals("Informe o número da O.S", save(form));
		((Spinner) form.findViewById(R.id.spCHTipoControle)).setSelection(1); // SEM_OS
		// Idling applies the switch to SEM_OS, which makes the order-number field non-focusable
		// and moves the check on to the hour meter.
		idle();
		assertFalse(form.findViewById(R.id.txtCHOrdemServico).isFocusable());
		assertEquals("Informe o valor do horímetro", save(form));
		// None of the three refused saves stored a record.
		assertEquals(0, VelosterRepository.getVeloster(ControleHoras.class).count());
	}
}
