/*
 * Exercises OrdemServicoListActivity against a StubSession that is started in setUp and stopped in
 * tearDown. login stores credentials and runs OrdemServicoLoader once. open then builds the list
 * for one "OsTipo" and waits for an exact row count. Interaction goes through static helpers: row
 * finds a row by client order number, tap clicks it and pick chooses an option of whichever
 * options dialog is showing, and menu waits out a refresh before opening a filter or sort menu.
 * Results are checked in OrdemServicoRepository, on the stub over HTTP as another device would see
 * it, and in the intents the list starts.
 */
package br.com.allavio.oscontrol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.allavio.oscontrol.loaders.OrdemServicoLoader;
import br.com.allavio.oscontrol.model.Equipe;
import br.com.allavio.oscontrol.model.ItemRemovido;
import br.com.allavio.oscontrol.model.OrdemServico;
import br.com.allavio.oscontrol.model.PavimentacaoOrdemServico;
import br.com.allavio.oscontrol.model.Rua;
import br.com.allavio.oscontrol.model.enums.CalceteiroStatus;
import br.com.allavio.oscontrol.model.enums.OrdemServicoStatus;
import br.com.allavio.oscontrol.repositories.EquipeRepository;
import br.com.allavio.oscontrol.repositories.ItemRemovidoRepository;
import br.com.allavio.oscontrol.repositories.OrdemServicoRepository;
import br.com.allavio.oscontrol.repositories.PavimentacaoOrdemServicoRepository;
import br.com.allavio.oscontrol.repositories.RuaRepository;
import br.com.allavio.oscontrol.rest.OrdemServicoSincronizer;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.veloster.tools.VelosterRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static br.com.allavio.oscontrol.StubSession.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The service-order lists of the drawer, as the crew and the admin use them, against the stub. */
@RunWith(RobolectricTestRunner.class)
public class OrdemServicoListActivityTest {

	private StubSession session;
	private OrdemServicoRepository ordens;

	@Before
	public void setUp() throws Exception {
		// DATA_UPDATING is static and outlives each activity, so every test starts with it cleared
		// rather than inheriting a value left by an earlier test.
		OrdemServicoListActivity.DATA_UPDATING = false;
		session = StubSession.start();
		ordens = VelosterRepository.getDynamicFinder(OrdemServicoRepository.class, OrdemServico.class);
	}

	@After
	public void tearDown() {
		session.stop();
	}

	/** Logs in and runs the first order sync as the list's menu does. */
	private void login(String user) throws Exception {
		// The seed users' password equals their user name.
		session.login(user, user);
		StubSession.run(new OrdemServicoLoader(session.activity));
	}

	static OrdemServicoListActivity open(String osTipo, int rows) throws InterruptedException {
		Intent intent = new Intent().putExtra("OsTipo", osTipo);
		OrdemServicoListActivity list = Robolectric.buildActivity(OrdemServicoListActivity.class, intent).setup().get();
		// Waits for the exact count, not just a non-empty list, so an extra or missing row keeps
		// the condition false.
		waitFor(() -> list.getListView().getAdapter().getCount() == rows);
		return list;
	}

	/**
	 * Matches on getOsCliente() and inflates a fresh view of that row. An unlisted order throws
	 * AssertionError naming it, instead of returning null.
	 */
	static View row(ListView list, String osCliente) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (osCliente.equals(((OrdemServico) list.getAdapter().getItem(i)).getOsCliente())) {
				return list.getAdapter().getView(i, null, list);
			}
		}
		throw new AssertionError(osCliente + " not listed");
	}

	/** Taps the order's row and picks the option of the dialog it opens. */
	static void tap(OrdemServicoListActivity list, String osCliente, String option) {
		ListView view = list.getListView();
		View row = row(view, osCliente);
		view.performItemClick(row, 0, 0);
		pick(option);
	}

	/** Picks an item of the options dialog on screen (a list reload's progress dialog may stand above it). */
	static void pick(String option) {
		// Idling first lets the dialog opened by the preceding click come up before the dialogs
		// are scanned.
		StubSession.idle();
		for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
			// Only AlertDialogs that are showing and have a list view count as options dialogs,
			// which skips progress dialogs and dismissed ones.
			boolean options = shown instanceof AlertDialog && shown.isShowing() && ((AlertDialog) shown).getListView() != null;
			CharSequence[] items = options ? shadowOf((AlertDialog) shown).getItems() : null;
			for (int i = 0; items != null && i < items.length; i++) {
				// Item text must match exactly; the first match across the shown dialogs is
				// clicked.
				if (option.equals(items[i].toString())) {
					shadowOf((AlertDialog) shown).clickOnItem(i);
					// Drains the looper so the option's handler has run before the helper returns.
					StubSession.idle();
					return;
				}
			}
		}
		throw new AssertionError(option + " not offered");
	}

	static String status(View row) {
		return ((TextView) row.findViewById(R.id.textColumnStatusAdm)).getText().toString();
	}

	static int statusColour(View row) {
		// The status background must be a ColorDrawable, or this cast throws. Its packed ARGB int
		// is compared with hex literals in the tests.
		return ((ColorDrawable) row.findViewById(R.id.textColumnStatusAdm).getBackground()).getColor();
	}

	/**
	 * osCliente of row 0, used to check the current sort order.
	 */
	static String first(ListView list) {
		return ((OrdemServico) list.getAdapter().getItem(0)).getOsCliente();
	}

	static boolean refreshing(OrdemServicoListActivity list) {
		return ((SwipeRefreshLayout) list.findViewById(R.id.swiperefresh)).isRefreshing();
	}

	static void menu(OrdemServicoListActivity list, int item, String option) throws InterruptedException {
		// The filter options are not offered while the list refreshes.
		waitFor(() -> !refreshing(list));
		// Clicks the menu item, which opens an options dialog; pick then chooses from it.
		shadowOf(list).clickMenuItem(item);
		pick(option);
	}

	/** Calls the stub as another device would. */
	private HttpURLConnection call(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(session.stub.baseUrl() + path).openConnection();
		// Always authenticates as admin, whatever user the device session logged in as.
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
		return c;
	}

	private int serverImages(long serverId) throws Exception {
		// Counts the entries of the JSON array the stub returns for this server id; 0 means no
		// photo for the order has reached the server.
		JsonArray images = JsonParser.parseReader(new InputStreamReader(call("ordem-servico/imagens?id=" + serverId).getInputStream(), StandardCharsets.UTF_8)).getAsJsonArray();
		return images.size();
	}

	/** Gives the order a photo taken on the device, to be sent with it. */
	private OrdemServico withPhoto(String osCliente) throws Exception {
		// First order whose osCliente starts with the given prefix.
		OrdemServico os = ordens.findAllByOsClienteStartsWith(osCliente).get(0);
		// Writes an 8x8 JPEG at quality 90 as foto.jpg in the image directory. try-with-resources
		// closes the file before the order refers to it.
		try (OutputStream out = new FileOutputStream(new File(OrdemServicoActivity.getImageDir(session.activity), "foto.jpg"))) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		os.setImagens("foto.jpg");
		// The image flag together with SyncStatus NONE makes the order count as changed, with a
		// photo to send, on the next post.
		os.setImageUpdated(true);
		os.setSyncStatus(SyncStatus.NONE);
		ordens.merge(os);
		return os;
	}

	@Test
	public void crewSeesItsOrdersOfEachTypeWithStatusColours() throws Exception {
		login("equipe");

		// The crew sees two hydraulic-maintenance orders, one water-connection order and one
		// sewer-connection order.
		ListView hidraulica = open("MANUTENCAO_HIDRAULICA", 2).getListView();
		View aguardando = row(hidraulica, "OS-0101");
		assertEquals("Aguardando", status(aguardando));
		assertEquals(0xFFD9534F, statusColour(aguardando));
		// An order not yet received shows this prompt in the address column instead of its
		// address.
		assertEquals("Receba a O.S para ver mais", ((TextView) aguardando.findViewById(R.id.textColumnEnderecoAdm)).getText().toString());
		assertEquals(0xFFF0AD4E, statusColour(row(hidraulica, "OS-0102")));
		assertEquals(1, open("LIGACAO_AGUA", 1).getListView().getAdapter().getCount());
		View finalizado = row(open("LIGACAO_ESGOTO", 1).getListView(), "OS-0104");
		assertEquals("Finalizado", status(finalizado));
		assertEquals(0xFF5CB85C, statusColour(finalizado));
	}

	@Test
	public void receberMovesTheOrderToReceivedAndTheSyncSendsIt() throws Exception {
		login("equipe");
		OrdemServicoListActivity list = open("MANUTENCAO_HIDRAULICA", 2);

		// Receiving from the row's dialog starts a list update. The test waits for DATA_UPDATING
		// to clear, then for the row to show "Recebido".
		tap(list, "OS-0101", "Receber O.S");
		waitFor(() -> !OrdemServicoListActivity.DATA_UPDATING);
		waitFor(() -> "Recebido".equals(status(row(list.getListView(), "OS-0101"))));

		OrdemServico os = ordens.findAllByOsClienteStartsWith("OS-0101").get(0);
		assertEquals(OrdemServicoStatus.RECEBIDO, os.getStatus());
		// SINCRONIZADO shows the receipt was sent during that update, not left for a later sync.
		assertEquals(SyncStatus.SINCRONIZADO, os.getSyncStatus());
	}

	@Test
	public void menuSyncSendsChangesWithPhotosAndBringsTheServersChanges() throws Exception {
		login("equipe");
		// ENVIAR_FOTOS true lets the sync upload photos.
		StubSession.set("ENVIAR_FOTOS", "true");
		OrdemServicoListActivity list = open("MANUTENCAO_HIDRAULICA", 2);
		long serverId = withPhoto("OS-0102").getServerId();
		HttpURLConnection c = call("ordem-servico/");
		c.setDoOutput(true);
		// Creates OS-0200 on the stub as another device would. The numeric fields are ids of the
		// stub's own records, and only a 200 reply lets the test go on.
		c.getOutputStream().write(("{\"os_cliente\": \"OS-0200\", \"os_tipo\": 1, \"tipo_ordem\": 1, \"cliente\": 1, \"contrato\": 1, "
				+ "\"rua\": 3, \"bairro\": 3, \"numero\": \"5\", \"prioridade\": 1, \"status\": 1, \"agua_fechada\": 3, "
				+ "\"uso_maquina\": 3, \"uso_caminhao\": 3, \"tipo_servico\": 3}").getBytes(StandardCharsets.UTF_8));
		assertEquals(200, c.getResponseCode());

		shadowOf(list).clickMenuItem(R.id.sincronizar_ordem_servico_e);
		// Three rows: the two existing orders plus OS-0200, which the sync brought from the
		// server.
		waitFor(() -> list.getListView().getAdapter().getCount() == 3);

		// After the sync nothing is unsynced, the photo flag is cleared and the server holds one
		// image for the order.
		assertTrue(ordens.findAllBySyncStatus(SyncStatus.NONE).isEmpty());
		assertFalse(ordens.findByServerId(serverId).isImageUpdated());
		assertEquals(1, serverImages(serverId));
		row(list.getListView(), "OS-0200");
	}

	@Test
	public void photosHeldBackBySettingGoUpWhenTheListOpensOnWifi() throws Exception {
		login("equipe");
		// With ENVIAR_FOTOS false the post sends the order but holds its photo back: the flag
		// stays set and the server has no image.
		StubSession.set("ENVIAR_FOTOS", "false");
		long serverId = withPhoto("OS-0102").getServerId();
		new OrdemServicoSincronizer(session.activity).post(false);
		assertTrue(ordens.findByServerId(serverId).isImageUpdated());
		assertEquals(0, serverImages(serverId));

		ConnectivityManager cm = (ConnectivityManager) session.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks the active network as connected Wi-Fi through the shadow ConnectivityManager.
		// Opening the list after this is expected to send the held photo.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		open("MANUTENCAO_HIDRAULICA", 2);
		waitFor(() -> !ordens.findByServerId(serverId).isImageUpdated());
		assertEquals(1, serverImages(serverId));
	}

	@Test
	public void adminFiltersByStatusAndDateOrdersAndSearches() throws Exception {
		login("admin");
		OrdemServicoListActivity list = open("MANUTENCAO_HIDRAULICA", 2);
		ListView rows = list.getListView();
		assertEquals("OS-0101", first(rows)); // Centro before Jardim das Flores

		menu(list, R.id.filter_ordem_servico, "Recebido");
		// "Recebido" leaves only OS-0102, "Hoje" leaves no row, and "Nenhum" brings both orders
		// back.
		waitFor(() -> rows.getAdapter().getCount() == 1 && "OS-0102".equals(first(rows)));
		menu(list, R.id.filter_ordem_servico, "Hoje");
		waitFor(() -> rows.getAdapter().getCount() == 0);
		menu(list, R.id.filter_ordem_servico, "Nenhum");
		waitFor(() -> rows.getAdapter().getCount() == 2);
		// Three sorts follow; each is expected to put OS-0102 first.
		menu(list, R.id.order_ordem_servico, "Data de Abertura - Crescente");
		waitFor(() -> "OS-0102".equals(first(rows)));
		menu(list, R.id.order_ordem_servico, "Bairro - Decrescente");
		waitFor(() -> "OS-0102".equals(first(rows)));
		menu(list, R.id.order_ordem_servico, "Rua - Crescente");
		waitFor(() -> "OS-0102".equals(first(rows))); // Avenida dos Ipês before Rua das Araucárias

		Spinner type = list.findViewById(R.id.spSearchType);
		AutoCompleteTextView search = list.findViewById(R.id.textSearch);
		// Each row holds the search-type index to select, the text to filter by and the only order
		// expected. For example, index 1 with "Ipês" must find just OS-0102.
		String[][] searches = {{"0", "OS-0103", "OS-0103"}, {"1", "Ipês", "OS-0102"}, {"2", "Vila", "OS-0103"}};
		for (String[] s : searches) {
			type.setSelection(Integer.parseInt(s[0]));
			((Filterable) search.getAdapter()).getFilter().filter(s[1]);
			waitFor(() -> search.getAdapter().getCount() == 1 && s[2].equals(((OrdemServico) search.getAdapter().getItem(0)).getOsCliente()));
		}
		// After the loop the suggestion list holds only OS-0103, so completing with item 0 opens
		// the form for that order.
		search.showDropDown();
		StubSession.idle();
		search.setListSelection(0);
		search.performCompletion();
		Intent form = shadowOf(list).getNextStartedActivity();
		assertEquals(OrdemServicoActivity.class.getName(), form.getComponent().getClassName());
		assertEquals(ordens.findAllByOsClienteStartsWith("OS-0103").get(0).getId().longValue(), form.getLongExtra("OS_KEY", -1));
	}

	@Test
	public void moreOrdersLoadAsTheListScrolls() throws Exception {
		login("admin");
		OrdemServico model = ordens.findAllByOsClienteStartsWith("OS-0104").get(0);
		// Adds 24 unsynced copies of OS-0104's fields, named OS-30 to OS-323. Together with
		// OS-0104 they make 25 sewer-connection orders.
		for (int i = 0; i < 24; i++) {
			OrdemServico os = new OrdemServico();
			os.setOsCliente("OS-3" + i);
			os.setOsTipo(model.getOsTipo());
			os.setStatus(OrdemServicoStatus.AGUARDANDO);
			os.setDataAbertura(model.getDataAbertura());
			os.setRua(model.getRua());
			os.setBairro(model.getBairro());
			os.setCliente(model.getCliente());
			os.setContrato(model.getContrato());
			os.setPrioridade(model.getPrioridade());
			os.setTipoServico(model.getTipoServico());
			os.setAguaFechada(model.getAguaFechada());
			os.setUsoMaquina(model.getUsoMaquina());
			os.setSyncStatus(SyncStatus.NONE);
			ordens.persist(os);
		}
		// The first load shows 20 rows. Selecting row 19, the last one loaded, is expected to
		// fetch the remaining 5.
		OrdemServicoListActivity list = open("LIGACAO_ESGOTO", 20);
		list.getListView().setSelection(19);
		waitFor(() -> list.getListView().getAdapter().getCount() == 25);
	}

	@Test
	public void adminNewAndEditOpenTheFormAndRemoveTakesTheOrderOut() throws Exception {
		login("admin");
		OrdemServicoListActivity list = open("LIGACAO_AGUA", 1);

		shadowOf(list).clickMenuItem(R.id.add_ordem_sevico);
		Intent novo = shadowOf(list).getNextStartedActivity();
		assertEquals(OrdemServicoActivity.class.getName(), novo.getComponent().getClassName());
		// A new order is opened with OS_KEY 0 and the list's own OsTipo; the btnNew button below
		// does the same.
		assertEquals(0, novo.getLongExtra("OS_KEY", -1));
		assertEquals("LIGACAO_AGUA", novo.getStringExtra("OsTipo"));
		list.findViewById(R.id.btnNew).performClick();
		assertEquals(0, shadowOf(list).getNextStartedActivity().getLongExtra("OS_KEY", -1));

		long id = ordens.findAllByOsClienteStartsWith("OS-0103").get(0).getId();
		// "Editar O.S" and "Detalhes" both pass the local id but start different activities.
		tap(list, "OS-0103", "Editar O.S");
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals(OrdemServicoActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(id, edit.getLongExtra("OS_KEY", -1));
		tap(list, "OS-0103", "Detalhes");
		Intent view = shadowOf(list).getNextStartedActivity();
		assertEquals(OrdemServicoViewActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(id, view.getLongExtra("OS_KEY", -1));

		long serverId = ordens.load(id).getServerId();
		// Removing asks for a confirmation. Afterwards the row and the local order are gone, and
		// an ItemRemovido named "ordem-servico" holds the order's server id.
		tap(list, "OS-0103", "Remover O.S");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StubSession.idle();
		assertEquals(0, list.getListView().getAdapter().getCount());
		assertNull(ordens.findByServerId(serverId));
		assertEquals(serverId, VelosterRepository.getDynamicFinder(ItemRemovidoRepository.class, ItemRemovido.class)
				.findAllByName("ordem-servico").get(0).getValue().longValue());
	}

	@Test
	public void pavingCrewReceivesFinishesAndSeesTheClosedStretch() throws Exception {
		login("calceteiro");
		PavimentacaoOrdemServicoRepository trechos = VelosterRepository.getDynamicFinder(PavimentacaoOrdemServicoRepository.class, PavimentacaoOrdemServico.class);
		PavimentacaoOrdemServico trecho = trechos.list().get(0);
		// The stretch is forced to ABERTO before the list opens, so the row shows "Aberto".
		trecho.setStatusCalceteiro(CalceteiroStatus.ABERTO);
		trechos.merge(trecho);

		OrdemServicoListActivity list = open("PAVIMENTACAO", 1);
		View aberto = row(list.getListView(), "OS-0105");
		assertEquals("Aberto", status(aberto));
		assertEquals(0xFFD9534F, statusColour(aberto));
		tap(list, "OS-0105", "Receber O.S");
		// Waits for the update to end with nothing left unsynced. By then the stretch has moved to
		// TRECHO and the row is recoloured.
		waitFor(() -> !OrdemServicoListActivity.DATA_UPDATING && ordens.findAllBySyncStatus(SyncStatus.NONE).isEmpty());
		assertEquals(CalceteiroStatus.TRECHO, trechos.list().get(0).getStatusCalceteiro());
		waitFor(() -> "Trecho".equals(status(row(list.getListView(), "OS-0105"))));
		assertEquals(0xFFF0AD4E, statusColour(row(list.getListView(), "OS-0105")));

		// For a paving order, "Finalizar O.S" opens the form with OsTipo PAVIMENTACAO instead of
		// finishing in place.
		tap(list, "OS-0105", "Finalizar O.S");
		Intent form = shadowOf(list).getNextStartedActivity();
		assertEquals(OrdemServicoActivity.class.getName(), form.getComponent().getClassName());
		assertEquals("PAVIMENTACAO", form.getStringExtra("OsTipo"));

		trecho = trechos.list().get(0);
		// The stretch is closed directly in the store; the "Fechado" filter must then list the
		// order with that status.
		trecho.setStatusCalceteiro(CalceteiroStatus.FECHADO);
		trechos.merge(trecho);
		menu(list, R.id.filter_ordem_servico, "Fechado");
		waitFor(() -> list.getListView().getAdapter().getCount() == 1 && "Fechado".equals(status(row(list.getListView(), "OS-0105"))));
		tap(list, "OS-0105", "Detalhes");
		assertEquals(OrdemServicoViewActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aPavingOrderOfTwoStretchesLoadsOnceAndACrewWithoutTeamSeesTheUnassignedOne() throws Exception {
		login("calceteiro");
		PavimentacaoOrdemServicoRepository trechos = VelosterRepository.getDynamicFinder(PavimentacaoOrdemServicoRepository.class, PavimentacaoOrdemServico.class);
		PavimentacaoOrdemServico trecho = trechos.list().get(0);
		// Clearing id and serverId makes persist insert a second stretch for the same order, yet
		// the list below must still hold one row.
		trecho.setId(null);
		trecho.setServerId(null);
		trechos.persist(trecho);
		OrdemServicoListActivity list = open("PAVIMENTACAO", 1);
		list.getListView().setSelection(0); // back at the end of the list
		waitFor(() -> !refreshing(list));
		// Exactly one log line under the tag PAVIMENTACOES is expected, even after scrolling back
		// to the end.
		assertEquals(1, ShadowLog.getLogsForTag("PAVIMENTACOES").size());

		// The stretch loses its executor and the user's team is disabled; the list must still open
		// with the one order.
		trecho.setExecutorCalceteiro(null);
		trechos.merge(trecho);
		EquipeRepository equipes = VelosterRepository.getDynamicFinder(EquipeRepository.class, Equipe.class);
		Equipe equipe = equipes.findByAllowAndEquipe(true, true);
		equipe.setAllow(false); // the user's team is no longer configured
		equipes.merge(equipe);
		open("PAVIMENTACAO", 1);
	}

	@Test
	public void openInGoogleMapsNavigatesToTheGeocodedAddress() throws Exception {
		login("equipe");
		// The maps app, as far as the package manager knows it.
		ComponentName maps = new ComponentName("com.google.android.apps.maps", "Navigation");
		// Registers an activity for ACTION_VIEW on the google.navigation scheme in the default
		// category, so the navigation intent resolves under Robolectric.
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("google.navigation");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(session.activity.getPackageManager()).addActivityIfNotPresent(maps);
		shadowOf(session.activity.getPackageManager()).addIntentFilterForActivity(maps, filter);
		OrdemServicoListActivity list = open("MANUTENCAO_HIDRAULICA", 2);

		tap(list, "OS-0102", "Abrir no Google Maps");
		Intent intent = shadowOf(list).getNextStartedActivity();
		// Avenida dos Ipês in the stub's table, offset by the house number 455.
		assertEquals("google.navigation:q=-29.17005,-51.17755", intent.getData().toString());

		OrdemServico os = ordens.findAllByOsClienteStartsWith("OS-0102").get(0);
		// A street with only a description, which the stub's coordinate table does not know.
		Rua rua = new Rua();
		rua.setDescricao("Rua Sem Mapa");
		VelosterRepository.getDynamicFinder(RuaRepository.class, Rua.class).persist(rua);
		os.setRua(rua);
		ordens.merge(os);
		// Switching the filter to "Nenhum" reloads the list, so the row picks up the new street.
		menu(list, R.id.filter_ordem_servico_e, "Nenhum");
		waitFor(() -> list.getListView().getAdapter().getCount() == 2 && ((TextView) row(list.getListView(), "OS-0102")
				.findViewById(R.id.textColumnEnderecoAdm)).getText().toString().startsWith("Rua Sem Mapa"));
		tap(list, "OS-0102", "Abrir no Google Maps");
		// With no coordinates no activity is started, and an alert explains why.
		assertNull(shadowOf(list).getNextStartedActivity());
		assertEquals("Não foi possível encontrar as coordenadas para o endereço solicitado.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void adminFiltersThePavingListByCrewState() throws Exception {
		login("admin");
		OrdemServicoListActivity list = open("PAVIMENTACAO", 1);
		ListView rows = list.getListView();
		assertEquals("Trecho", status(row(rows, "OS-0105")));

		// "Sem equipe" leaves no row. A sort keeps that empty result, "Trecho" brings the stretch
		// back, and "Hoje" leaves no row.
		menu(list, R.id.filter_ordem_servico, "Sem equipe");
		waitFor(() -> rows.getAdapter().getCount() == 0);
		menu(list, R.id.order_ordem_servico, "Data de Abertura - Decrescente");
		waitFor(() -> !refreshing(list) && rows.getAdapter().getCount() == 0);
		menu(list, R.id.filter_ordem_servico, "Trecho");
		waitFor(() -> rows.getAdapter().getCount() == 1);
		menu(list, R.id.filter_ordem_servico, "Hoje");
		waitFor(() -> rows.getAdapter().getCount() == 0);
	}

	@Test
	public void aFailedSyncEndsTheRefresh() throws Exception {
		login("equipe");
		OrdemServicoListActivity list = open("MANUTENCAO_HIDRAULICA", 2);
		// Stopping the stub makes the sync's connection fail. The latest alert is kept to prove
		// that no new alert appears.
		session.stop();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();

		shadowOf(list).clickMenuItem(R.id.sincronizar_ordem_servico_e);
		// The menu click sets DATA_UPDATING synchronously, before the sync finishes.
		assertTrue(OrdemServicoListActivity.DATA_UPDATING);
		waitFor(() -> !OrdemServicoListActivity.DATA_UPDATING);
		assertFalse(((SwipeRefreshLayout) list.findViewById(R.id.swiperefresh)).isRefreshing());
		// After the failure the refresh indicator is off and the two rows already listed remain.
		assertEquals(2, list.getListView().getAdapter().getCount());
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog()); // a refused connection ends silently
	}

	@Test
	public void aServerThatNeverAnswersBringsTheRetryQuestion() throws Exception {
		login("equipe");
		OrdemServicoListActivity list = open("MANUTENCAO_HIDRAULICA", 2);
		// Accepts connections (backlog) and never answers.
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// Points the server setting at the silent socket, so the sync connects but never gets
			// a reply.
			StubSession.set("KEY_SERVER", "http://127.0.0.1:" + silent.getLocalPort() + "/rest/");
			shadowOf(list).clickMenuItem(R.id.sincronizar_ordem_servico_e);
			String question = "O servidor demorou para responder. Tentar novamente?";
			for (int i = 0; i < 240 && !question.equals(StubSession.latestMessage()); i++) { // the loader's timeout is 10 s
				// Each pass drains the main looper so the loader's result can show its dialog; 240
				// passes of 250 ms give up to 60 s.
				StubSession.idle();
				Thread.sleep(250);
			}
			// The socket stays open until after the assertion, then try-with-resources closes it.
			assertEquals(question, StubSession.latestMessage());
		}
	}
}
