/*
 * Drives the service-order form end to end against a REST stub started fresh for each test. Each
 * test logs in first, then opens OrdemServicoActivity with the "OS_KEY" and "OsTipo" extras.
 * Confirmations go through answerYes, and results are checked three ways: in
 * OrdemServicoRepository, in the status column of the order list, and on the stub's image endpoint
 * after OrdemServicoSincronizer posts.
 */
package br.com.allavio.oscontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.allavio.oscontrol.loaders.DataLoader;
import br.com.allavio.oscontrol.loaders.ResourcesLoader;
import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.oscontrol.model.OrdemServico;
import br.com.allavio.oscontrol.model.PavimentacaoOrdemServico;
import br.com.allavio.oscontrol.model.enums.CalceteiroStatus;
import br.com.allavio.oscontrol.model.enums.OrdemServicoStatus;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.oscontrol.repositories.OrdemServicoRepository;
import br.com.allavio.oscontrol.rest.OrdemServicoSincronizer;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.veloster.tools.VelosterConfig;
import br.com.allavio.veloster.tools.VelosterRepository;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import stub.RestStubServer;

import static br.com.allavio.oscontrol.StubSession.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The service-order form: a new order reaches the list and the server with its photo; finishing. */
@RunWith(RobolectricTestRunner.class)
public class OrdemServicoActivityTest {

	private RestStubServer stub;
	private Activity activity;
	private OrdemServicoRepository ordens;

	@Before
	public void setUp() throws Exception {
		stub = RestStubServer.start(0);
		// A bare Activity is the Context for configuration, repositories, loaders and the
		// sincronizer; it is not the form under test.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Initialised with the activity before the repository below is obtained.
		VelosterConfig.init(activity);
		ordens = VelosterRepository.getDynamicFinder(OrdemServicoRepository.class, OrdemServico.class);
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	/** Logs in as the given seed user and pulls the resources, as the login screen does. */
	private void login(String user) throws Exception {
		// The seed users use their user name as password, so the same string is stored twice.
		ConfigurationRepository configurations = VelosterRepository.getDynamicFinder(ConfigurationRepository.class, Configuration.class);
		configurations.persist(new Configuration("KEY_SERVER", stub.baseUrl()));
		configurations.persist(new Configuration("KEY_USERNAME", user));
		configurations.persist(new Configuration("KEY_PASSWORD", user));
		DataLoader loader = new ResourcesLoader(activity);
		loader.execute();
		// Blocks until the AsyncTask reports FINISHED, so the resources are in place before any
		// form opens.
		waitFor(() -> loader.getStatus() == android.os.AsyncTask.Status.FINISHED);
	}

	/**
	 * id 0 opens an empty form for a new order, and a stored id reopens that order; setup() runs
	 * the lifecycle through resume.
	 */
	private static OrdemServicoActivity openForm(long id, String osTipo) {
		Intent intent = new Intent().putExtra("OS_KEY", id).putExtra("OsTipo", osTipo);
		return Robolectric.buildActivity(OrdemServicoActivity.class, intent).setup().get();
	}

	/**
	 * Clicks the positive button of the most recent AlertDialog, then drains the main looper so
	 * the click's effects have run before the next step. Call it once for each confirmation the
	 * flow asks.
	 */
	private static void answerYes() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into the street or district field and picks the first suggestion. */
	private static void pick(AutoCompleteTextView view, String text) throws InterruptedException {
		((Filterable) view.getAdapter()).getFilter().filter(text);
		// Filtering is asynchronous, so the drop-down is only opened once at least one suggestion
		// has arrived.
		waitFor(() -> view.getAdapter().getCount() > 0);
		view.showDropDown();
		shadowOf(Looper.getMainLooper()).idle();
		view.setListSelection(0);
		// Completes with list item 0, as if the user tapped the first suggestion.
		view.performCompletion();
	}

	/**
	 * Matches by equals() on the adapter items and inflates a fresh row view (null convertView) to
	 * read the status column. Returns null when the order is not listed, so the caller's getText()
	 * then throws.
	 */
	private static TextView rowStatus(ListView list, OrdemServico os) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (os.equals(adapter.getItem(i))) {
				return adapter.getView(i, null, list).findViewById(R.id.textColumnStatusAdm);
			}
		}
		return null;
	}

	/**
	 * Waits for at least one row, because the list fills asynchronously after setup().
	 */
	private static ListView openList(String osTipo) throws InterruptedException {
		Intent intent = new Intent().putExtra("OsTipo", osTipo);
		ListView list = Robolectric.buildActivity(OrdemServicoListActivity.class, intent).setup().get().getListView();
		waitFor(() -> list.getAdapter().getCount() > 0);
		return list;
	}

	/** The first service row of the form. */
	private static String servico(OrdemServicoActivity form) {
		// findViewById returns the first match inside layoutServicos, which is the first service
		// row.
		return ((TextView) form.findViewById(R.id.layoutServicos).findViewById(R.id.textColumnServicoOuMaterial)).getText().toString();
	}

	@Test
	public void newOrderIsListedAndPostedWithItsPhoto() throws Exception {
		login("admin");
		OrdemServicoActivity form = openForm(0, "LIGACAO_ESGOTO");
		// Opens the service picker with no clicked view, picks item 0, puts "2" in the text field
		// of the next alert and confirms it.
		form.onAddServico(null);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, 0, 0);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("2");
		answerYes();
		assertEquals("Ligação de esgoto", servico(form));
		((EditText) form.findViewById(R.id.textOsCliente)).setText("OS-9001");
		// Selects index 1 in each of the four spinners.
		for (int id : new int[]{R.id.spCliente, R.id.spContrato, R.id.spPrioridade, R.id.spTipoServico}) {
			((Spinner) form.findViewById(id)).setSelection(1);
		}
		pick(form.findViewById(R.id.textRua), "Arauc");
		pick(form.findViewById(R.id.textBairro), "Centro");
		// Hands the form an 8x8 bitmap as the taken photo. The save below is expected to write it
		// into the image directory, which is checked on the stored order.
		form.done(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		shadowOf(form).clickMenuItem(R.id.menu_ordem_servico_salvar);
		answerYes();
		assertTrue(form.isFinishing());

		// The newly saved order has not been sent yet, so it is found by SyncStatus.NONE.
		OrdemServico os = ordens.findAllBySyncStatus(SyncStatus.NONE).get(0);
		assertEquals("OS-9001", os.getOsCliente());
		assertTrue(new File(OrdemServicoActivity.getImageDir(form), os.getImagens()).exists());
		// Latitude is written straight into the store before the form is reopened and saved. The
		// save that follows must keep -29.17 rather than overwrite it.
		os.setLatitude("-29.17");
		ordens.merge(os);
		form = openForm(os.getId(), "LIGACAO_ESGOTO");
		assertEquals("Ligação de esgoto", servico(form));
		shadowOf(form).clickMenuItem(R.id.menu_ordem_servico_salvar); // the providers are on, with no fix
		answerYes();
		assertEquals("-29.17", ordens.load(os.getId()).getLatitude());
		assertEquals("Aguardando", rowStatus(openList("LIGACAO_ESGOTO"), os).getText().toString());

		// post(false) sends the unsynced order; afterwards it is SINCRONIZADO and its image flag
		// is cleared.
		new OrdemServicoSincronizer(activity).post(false);
		OrdemServico sent = ordens.findAllBySyncStatus(SyncStatus.SINCRONIZADO).get(0);
		assertEquals("OS-9001", sent.getOsCliente());
		assertFalse(sent.isImageUpdated());
		HttpURLConnection c = (HttpURLConnection) new URL(stub.baseUrl() + "ordem-servico/imagens?id=" + sent.getServerId()).openConnection();
		// Basic auth header: Base64 of "admin:admin" in UTF-8.
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
		JsonArray images = JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonArray();
		assertEquals(1, images.size());
		// Exactly one photo reached the server, and it has the same file name as stored locally.
		assertEquals(os.getImagens(), images.get(0).getAsJsonObject().get("photo_name").getAsString());
	}

	@Test
	public void receivedOrderFinishedInTheFormShowsAsFinished() throws Exception {
		login("equipe");
		// get() pulls the crew's orders from the stub, which supplies a RECEBIDO order.
		new OrdemServicoSincronizer(activity).get();
		OrdemServico os = ordens.findAllByStatus(OrdemServicoStatus.RECEBIDO).get(0);
		OrdemServicoActivity form = openForm(os.getId(), os.getOsTipo().name());
		shadowOf(form).clickMenuItem(R.id.menu_ordem_servico_finalizar);
		answerYes();
		// Finishing asks for two confirmations in a row, so answerYes runs twice.
		answerYes();
		assertTrue(form.isFinishing());

		os = ordens.load(os.getId());
		assertEquals(OrdemServicoStatus.FINALIZADO, os.getStatus());
		// The finished state stays local (NONE) until a sync sends it.
		assertEquals(SyncStatus.NONE, os.getSyncStatus());
		assertEquals("Finalizado", rowStatus(openList(os.getOsTipo().name()), os).getText().toString());
	}

	@Test
	public void pavingCrewClosesItsStretchWithMeasuresAndPavingPhoto() throws Exception {
		login("equipe");
		new OrdemServicoSincronizer(activity).get();
		OrdemServico os = VelosterRepository.getDynamicFinder(OrdemServicoRepository.class, OrdemServico.class)
				.findAllByOsClienteStartsWith("OS-0105").get(0);
		OrdemServicoActivity form = openForm(os.getId(), "PAVIMENTACAO");
		((EditText) form.findViewById(R.id.textComprimentoCalceteiro)).setText("2,5");
		((EditText) form.findViewById(R.id.textLarguraCalceteiro)).setText("2");
		form.done(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		shadowOf(form).clickMenuItem(R.id.menu_ordem_servico_finalizar);
		answerYes();
		answerYes();

		os = ordens.load(os.getId());
		PavimentacaoOrdemServico trecho = os.getPavimentacoes().get(0);
		assertEquals(CalceteiroStatus.FECHADO, trecho.getStatusCalceteiro());
		assertEquals(5.0, trecho.getAreaCalceteiro(), 0.001);
		assertTrue(os.getImagens().startsWith("PAVIMENTACAO_"));
		// The paving photo is named with the PAVIMENTACAO_ prefix and stays flagged for upload
		// because no sync has run.
		assertTrue(os.isImageUpdated());
	}
}
