/*
 * Drives the daily-log screens of one work end to end under Robolectric, against a stub REST
 * server. setUp logs in as the crew user, loads the NORMAL works, takes the work with server id 1
 * and loads its daily-log components, so every test starts from the same seeded rows. Tests build
 * list and form activities from intents, fill views, click menu items and confirm dialogs, then
 * check local lists, pending removal records and the server's copy read back over HTTP. The KINDS
 * table lets one loop run the same create, edit and remove steps for every kind of entry.
 */
package br.com.allavio.oscontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import br.com.allavio.api.utils.DateUtil;
import br.com.allavio.oscontrol.loaders.ObraDiarioDiaComponentesLoader;
import br.com.allavio.oscontrol.loaders.ObraDiarioDiaLoader;
import br.com.allavio.oscontrol.loaders.ObraLoader;
import br.com.allavio.oscontrol.model.EntityImpl;
import br.com.allavio.oscontrol.model.ItemRemovido;
import br.com.allavio.oscontrol.model.Obra;
import br.com.allavio.oscontrol.model.ObraDiarioDia;
import br.com.allavio.oscontrol.model.ObraDiarioDiaEquipamento;
import br.com.allavio.oscontrol.model.ObraDiarioLembrete;
import br.com.allavio.oscontrol.model.enums.ObraDiarioLembreteStatus;
import br.com.allavio.oscontrol.model.enums.ObraTipo;
import br.com.allavio.oscontrol.repositories.ItemRemovidoRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaEquipamentoRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioLembreteRepository;
import br.com.allavio.oscontrol.repositories.ObraRepository;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.veloster.tools.VelosterRepository;

import stub.RestStubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The daily log of a work: each kind's list, form (create, edit, remove) and sync with the server. */
@RunWith(RobolectricTestRunner.class)
public class ObraDiarioTest {

	/** One kind of daily-log entry, as ObraActivity's drawer opens it. */
	static class Kind {
		final String name;            // the server's component list and the removal path's kind
		final String list;            // component list in obra/dia/componentes/, or null for the reminders' own list
		/**
		 * List activity for this kind, built by openList with the work's daily-log and work ids.
		 */
		final Class<? extends Activity> screen;
		final String extra;           // PRODUTO_TIPO_DESTINO, or null
		final int saved;              // rows of the seed's first day
		/**
		 * Fills the form of a new row; run after the form is built and before its save item is
		 * clicked, and may open the time dialog that time() answers.
		 */
		final Consumer<Activity> fill;
		final String field, value;    // what the server's copy of the new row holds

		/**
		 * Takes the values in the order the KINDS table lists them; nothing is checked or copied.
		 */
		Kind(String name, String list, Class<? extends Activity> screen, String extra, int saved, Consumer<Activity> fill,
				String field, String value) {
			this.field = field;
			this.value = value;
			this.name = name;
			this.list = list;
			this.screen = screen;
			this.extra = extra;
			this.saved = saved;
			this.fill = fill;
		}
	}

	/**
	 * Position matters: the first test keeps removed ids in an array parallel to this one, and the
	 * second test reaches the equipment list as KINDS[4] and the reminders as KINDS[6]. Material
	 * and service share the same list screen and the server's "produtos" list, told apart only by
	 * the PRODUTO_TIPO_DESTINO extra. Only the staff kind seeds two rows on the first day.
	 */
	static final Kind[] KINDS = {
			new Kind("observacao", "observacoes", ObraDiarioDiaObservacaoListActivity.class, null, 1,
					f -> text(f, R.id.textObservacao, "Trecho 2 aberto"), "observacao", "Trecho 2 aberto"),
			new Kind("material", "produtos", ObraDiarioDiaProdutoListActivity.class, "MATERIAL_OBRA", 1,
					f -> { text(f, R.id.textQuantidade, "2"); pick(f.findViewById(R.id.spProduto), "Brita"); }, "quantidade", "2"),
			new Kind("servico", "produtos", ObraDiarioDiaProdutoListActivity.class, "SERVICO_OBRA", 1,
					f -> { text(f, R.id.textQuantidade, "8"); pick(f.findViewById(R.id.spProduto), "Assentamento"); }, "quantidade", "8"),
			new Kind("carga", "cargas", ObraDiarioDiaCargaListActivity.class, null, 1,
					f -> { text(f, R.id.textQuantidade, "3"); pick(f.findViewById(R.id.spProduto), "Areia"); }, "quantidade", "3"),
			new Kind("equipamento", "equipamentos", ObraDiarioDiaEquipamentoListActivity.class, null, 1,
					f -> { text(f, R.id.textHorimetroInicio, "2316"); text(f, R.id.textHorimetroFim, "2320"); }, "horimetro_final", "2320"),
			new Kind("funcionario", "funcionarios", ObraDiarioDiaFuncionarioListActivity.class, null, 2,
					f -> { f.findViewById(R.id.textHoraInicio).performClick(); time(7, 30);
						((Switch) f.findViewById(R.id.switchFalta)).setChecked(true); }, "hora_inicio", "07:30"),
			new Kind("lembrete", null, ObraDiarioLembreteListActivity.class, null, 1,
					f -> { text(f, R.id.textLembrete, "Medir o trecho 2"); f.findViewById(R.id.textDataLembrar).performClick(); time(8, 0);
						((Switch) f.findViewById(R.id.switchRealizado)).setChecked(true); }, "status", "2"),
	};

	/** Picks the time in the app's date-time dialog. */
	static void time(int hour, int minute) {
		// Assumes the most recent dialog is the date-time dialog that the fill step's click on a
		// time field just opened.
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		TimePicker picker = d.findViewById(R.id.timePicker1);
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
		// Selecting closes the dialog and writes the chosen time into the field that opened it.
		d.findViewById(R.id.btnDateTimePickerSelecionar).performClick();
	}

	private StubSession session;
	private Obra obra;

	@Before
	public void setUp() throws Exception {
		// The crew user reads the server's seed; removals on the server are done as admin instead.
		session = StubSession.start().login("equipe", "equipe");
		// Loads the works into the local database first, so the work with server id 1 can be found
		// by the next line.
		StubSession.run(new ObraLoader(session.activity, ObraTipo.NORMAL).setShowSuccess(false));
		obra = VelosterRepository.getDynamicFinder(ObraRepository.class, Obra.class).findByServerId(1L);
		// Pulls the work's daily-log components, giving each kind the seeded row count held in its
		// saved field.
		sync();
	}

	@After
	public void tearDown() {
		session.stop();
	}

	private void sync() throws Exception {
		StubSession.run(new ObraDiarioDiaComponentesLoader(session.activity, obra).setShowSuccess(false));
	}

	/**
	 * Assumes the id names an EditText in the form; a different view type fails with a
	 * ClassCastException.
	 */
	static void text(Activity form, int id, String value) {
		((EditText) form.findViewById(id)).setText(value);
	}

	/**
	 * Filtering runs off the calling thread, so it waits until the adapter has at least one match,
	 * then opens the drop-down, lets the looper lay it out, and completes with the first
	 * suggestion as a tap would. The interrupt is rethrown unchecked so the Consumer lambdas in
	 * KINDS can call this.
	 */
	static void pick(AutoCompleteTextView view, String text) {
		try {
			((Filterable) view.getAdapter()).getFilter().filter(text);
			StubSession.waitFor(() -> view.getAdapter().getCount() > 0);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		view.showDropDown();
		StubSession.idle();
		view.setListSelection(0);
		view.performCompletion();
	}

	/**
	 * Precondition: an AlertDialog is showing. Idling afterwards runs work the click posted to the
	 * main looper, such as finishing the form.
	 */
	private static void ok() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StubSession.idle();
	}

	/**
	 * Each call builds a new activity that loads its rows again, so counts taken from it reflect
	 * the latest saves; earlier list activities are not reused for counting.
	 */
	private AbstractObraComponenteListActivity<?> openList(Kind kind) {
		Intent intent = new Intent().putExtra("OBRA_DIARIO_KEY", obra.getObraDiario().getId()).putExtra("OBRA_KEY", obra.getId());
		if (kind.extra != null) intent.putExtra("PRODUTO_TIPO_DESTINO", kind.extra);
		return (AbstractObraComponenteListActivity<?>) Robolectric.buildActivity(kind.screen, intent).setup().get();
	}

	/**
	 * Takes and consumes the last intent `from` started, then builds and sets up an activity of
	 * the class it names. Precondition: `from` has started an explicit intent.
	 */
	private static Activity openNext(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** One kind's rows on the server's copy of the work's daily log, by id. */
	private Map<Long, JsonObject> onServer(Kind kind) throws Exception {
		// Reminders are their own top-level list on the server; every other kind is nested in the
		// results of the days' components endpoint.
		return onServer(kind.list == null ? "obra/lembrete/" : "obra/dia/componentes/", kind.list);
	}

	/** Rows of a daily-log list of the server, or of one component list within its days. */
	private Map<Long, JsonObject> onServer(String path, String list) throws Exception {
		// One page of up to 100 results, everything since lastUpdate 0, for the daily log with
		// server id 1, which is the seeded work's log.
		HttpURLConnection c = (HttpURLConnection) new URL(session.stub.baseUrl() + path
				+ "?page_size=100&page=1&lastUpdate=0&obra_diario_id=1").openConnection();
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("equipe:equipe".getBytes(StandardCharsets.UTF_8)));
		Map<Long, JsonObject> rows = new HashMap<>();
		// The response is an object whose "results" array holds either rows or days carrying
		// component lists.
		for (JsonElement result : JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))
				.getAsJsonObject().getAsJsonArray("results")) {
			// With no list name each result is itself a row; otherwise the rows of every day's
			// named array are merged into one map keyed by id.
			Iterable<JsonElement> items = list == null ? List.of(result) : result.getAsJsonObject().getAsJsonArray(list);
			for (JsonElement item : items) {
				rows.put(item.getAsJsonObject().get("id").getAsLong(), item.getAsJsonObject());
			}
		}
		return rows;
	}

	private void removeOnServer(Kind kind, long id) throws Exception {
		// For the reminder kind this builds "obra/lembrete/remove/<id>", for material
		// "obra/dia/material/remove/<id>"; the kind's name is the path segment.
		HttpURLConnection c = (HttpURLConnection) new URL(session.stub.baseUrl() + "obra/" + (kind.list == null ? "" : "dia/") + kind.name + "/remove/" + id).openConnection();
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
		// Only the status code is read; a server error fails the test here.
		assertEquals(200, c.getResponseCode());
	}

	/**
	 * One loop runs remove, create and edit for each kind, then a single sync pushes all local
	 * changes, admin removals on the server are pulled back, and each list ends one row short of
	 * its seed.
	 */
	@Test
	public void eachKindIsListedCreatedEditedRemovedAndSynced() throws Exception {
		ItemRemovidoRepository removidos = VelosterRepository.getDynamicFinder(ItemRemovidoRepository.class, ItemRemovido.class);
		// removed[k] holds the server id of the seeded row deleted for KINDS[k], checked against
		// the server after sync.
		long[] removed = new long[KINDS.length];
		for (int k = 0; k < KINDS.length; k++) {
			Kind kind = KINDS[k];
			AbstractObraComponenteListActivity<?> list = openList(kind);
			ListView rows = list.getListView();
			assertEquals(kind.name, kind.saved, rows.getAdapter().getCount());

			// remove the saved row
			removed[k] = ((EntityImpl<?>) rows.getAdapter().getItem(0)).getServerId();
			rows.performItemClick(null, 0, 0);
			// The item click started the edit form; it opens on the first row, whose delete is
			// then confirmed.
			Activity form = openNext(list);
			shadowOf(form).clickMenuItem(R.id.item_delete);
			ok();
			// For staff, saved is 2, so one row must remain; for the other kinds the list must be
			// empty.
			assertEquals(kind.name, kind.saved - 1, openList(kind).getListView().getAdapter().getCount());

			// create one through the new-options button
			list.findViewById(R.id.btnNewOptions).performClick();
			// `list` is still the first list activity, so its started-intent queue now holds the
			// new-row form.
			form = openNext(list);
			kind.fill.accept(form);
			shadowOf(form).clickMenuItem(R.id.item_save);
			ok();
			// A successful save finishes the form; a failed save leaves it open with an error
			// instead.
			assertTrue(kind.name, form.isFinishing());

			// edit it and save again: still one row
			list = openList(kind);
			list.getListView().performItemClick(null, 0, 0);
			form = openNext(list);
			shadowOf(form).clickMenuItem(R.id.item_save);
			ok();
			assertEquals(kind.name, kind.saved, openList(kind).getListView().getAdapter().getCount());
		}
		// Each delete is kept as a pending removal record until synced, one per kind here.
		assertEquals(KINDS.length, removidos.list().size());

		// Sync sends the pending removals and the new rows, then clears the records, so the next
		// assertion expects none.
		sync();
		assertTrue(removidos.list().isEmpty());
		for (int k = 0; k < KINDS.length; k++) {
			Kind kind = KINDS[k];
			Map<Long, JsonObject> rows = onServer(kind);
			assertFalse(kind.name, rows.containsKey(removed[k]));
			ListAdapter adapter = openList(kind).getListView().getAdapter();
			// The server hands out ids above the seeded ones, so the largest server id in the list
			// is the row created above; e.g. the staff list holds one seeded row and the new one,
			// and the max picks the new one.
			Long serverId = 0L; // the new row has the highest id the server gave
			for (int i = 0; i < adapter.getCount(); i++) {
				serverId = Math.max(serverId, ((EntityImpl<?>) adapter.getItem(i)).getServerId());
			}
			// The server's copy must carry the value the fill step entered, such as hora_inicio
			// "07:30" for staff.
			assertEquals(kind.name, kind.value, rows.get(serverId).get(kind.field).getAsString());
			// Deleted on the server as admin; the next sync must pull this removal to the phone.
			removeOnServer(kind, serverId);
		}

		// After this sync each list has lost its new row too, leaving saved - 1 rows: zero for
		// most kinds, one for staff.
		sync();
		for (Kind kind : KINDS) {
			assertEquals(kind.name, kind.saved - 1, openList(kind).getListView().getAdapter().getCount());
		}
	}
	/**
	 * Covers view reuse in two list adapters and a re-save of a done reminder that must keep its
	 * done date.
	 */
	@Test
	public void rowsShowTheirOwnValuesAndACompletedReminderKeepsItsDate() throws Exception {
		// a reading with no hour-meter values and a reminder done yesterday, as the server may send them
		ObraDiarioDiaEquipamentoRepository equipamentos = VelosterRepository.getDynamicFinder(ObraDiarioDiaEquipamentoRepository.class, ObraDiarioDiaEquipamento.class);
		// `lido` is the first stored reading; `vazio` copies its day, equipment, driver and user
		// but sets no hour-meter values.
		ObraDiarioDiaEquipamento lido = equipamentos.list().get(0), vazio = new ObraDiarioDiaEquipamento();
		vazio.setObraDiarioDia(lido.getObraDiarioDia());
		vazio.setEquipamento(lido.getEquipamento());
		vazio.setMotorista(lido.getMotorista());
		vazio.setUser(lido.getUser());
		equipamentos.persist(vazio);
		ObraDiarioLembreteRepository lembretes = VelosterRepository.getDynamicFinder(ObraDiarioLembreteRepository.class, ObraDiarioLembrete.class);
		ObraDiarioLembrete feito = new ObraDiarioLembrete();
		feito.setObraDiario(obra.getObraDiario());
		feito.setLembrete("Medir o trecho 1");
		feito.setUser(lido.getUser());
		feito.setStatus(ObraDiarioLembreteStatus.REALIZADO);
		// 86400000 ms is one day: due two days ago, done one day ago.
		feito.setDataLembrar(new Date(System.currentTimeMillis() - 2 * 86400000L));
		feito.setDataRealizado(new Date(System.currentTimeMillis() - 86400000L));
		lembretes.persist(feito);

		// a row view is reused for the next item
		ListView rows = openList(KINDS[4]).getListView();
		// The row is first bound to item 0, then reused for item 1, the reading with no values;
		// the start field must be cleared rather than keep item 0's text.
		View row = rows.getAdapter().getView(0, null, rows);
		rows.getAdapter().getView(1, row, rows);
		assertEquals("", ((TextView) row.findViewById(R.id.txtObraDiarioDiaEquipamentoHorimetroInicio)).getText().toString());
		// Here the row is bound first to the done reminder at position 1, then reused for position
		// 0, whose done-date field must come out empty.
		AbstractObraComponenteListActivity<?> list = openList(KINDS[6]);
		rows = list.getListView();
		row = rows.getAdapter().getView(1, null, rows);
		rows.getAdapter().getView(0, row, rows);
		assertEquals("", ((TextView) row.findViewById(R.id.txtObraDiarioLembreteDataRealizado)).getText().toString());

		// Opens the done reminder and saves it unchanged; its done date must survive, compared as
		// DateUtil strings.
		rows.performItemClick(null, 1, 1);
		Activity form = openNext(list);
		shadowOf(form).clickMenuItem(R.id.item_save);
		ok();
		assertEquals(DateUtil.dateToStr(feito.getDataRealizado()), DateUtil.dateToStr(lembretes.load(feito.getId()).getDataRealizado()));
	}

	/**
	 * Covers the days list of the daily log: the two seeded days, a new day's form, refusal of a
	 * repeated date and the push to the server.
	 */
	@Test
	public void daysAreListedAddedAndSynced() throws Exception {
		ObraDiarioDiaListActivity list = Robolectric.buildActivity(ObraDiarioDiaListActivity.class,
				new Intent().putExtra("OBRA_KEY", obra.getId())).setup().get();
		ListView rows = list.findViewById(R.id.list);
		// The seed has two days; the second is shown as partial.
		assertEquals(2, rows.getAdapter().getCount());
		TextView status = rows.getAdapter().getView(1, null, rows).findViewById(R.id.txtObraDiarioDiaStatus);
		assertEquals("Status: Parcial", status.getText().toString());

		// a new day: today, "Não trabalhado"
		list.onNew(null);
		// The form is started for a result, so the list is told of the save by receiveResult
		// below.
		Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
		ObraDiarioDiaActivity form = Robolectric.buildActivity(ObraDiarioDiaActivity.class, started).setup().get();
		((Spinner) form.findViewById(R.id.spStatusDia)).setSelection(2);
		// Spinner position 2 was chosen just above; the server later stores this day with status
		// 3.
		shadowOf(form).clickMenuItem(R.id.item_save);
		ok();
		assertTrue(form.isFinishing());
		// Passing the form's result back makes the list reload and show the third day.
		shadowOf(list).receiveResult(started, shadowOf(form).getResultCode(), null);
		assertEquals(3, rows.getAdapter().getCount());

		// the same date again is refused
		form = Robolectric.buildActivity(ObraDiarioDiaActivity.class, started).setup().get();
		// The same intent opens a form for the same date again, and saving it is refused with a
		// message instead of creating a duplicate.
		shadowOf(form).clickMenuItem(R.id.item_save);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("já está cadastrado"));

		// Runs the days loader for this daily log's server id; afterwards the new day must be
		// marked synced.
		StubSession.run(new ObraDiarioDiaLoader(session.activity, obra.getObraDiario().getServerId()));
		ObraDiarioDia day = (ObraDiarioDia) rows.getAdapter().getItem(2);
		// Reloaded from the repository, since the adapter's item may hold the state from before
		// the sync.
		day = VelosterRepository.getDynamicFinder(ObraDiarioDiaRepository.class, ObraDiarioDia.class).load(day.getId());
		assertEquals(SyncStatus.SINCRONIZADO, day.getSyncStatus());
		assertEquals(3, onServer("obra/dia/", null).get(day.getServerId()).get("status").getAsInt());
	}
	/** The phone's gallery as MediaStore answers a picked image's path. */
	public static class Gallery extends ContentProvider {
		/**
		 * Set by the test before the provider is registered; every query, whatever its uri or
		 * selection, answers one row whose DATA column is this path.
		 */
		static String path;
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			c.addRow(new Object[] {path});
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String where, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	/**
	 * Covers the photo form: one photo from the camera, one from the gallery, the save
	 * confirmations, the photos list, a removal and each push to the server.
	 */
	@Test
	public void photosAreTakenPickedListedRemovedAndSynced() throws Exception {
		// The photo form and camera need mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage
		Intent intent = new Intent().putExtra("OBRA_KEY", obra.getId()).putExtra("OBRA_DIARIO_KEY", obra.getObraDiario().getId());
		ObraDiarioDiaFotoActivity form = Robolectric.buildActivity(ObraDiarioDiaFotoActivity.class,
				new Intent(intent).putExtra("ObraFotoTipo", "NORMAL")).setup().get();

		// taken with the camera
		form.onPhotoTake(null);
		// The take button starts the camera activity; one tap shows the preview, the next shoots,
		// then save returns the photo.
		CameraActivity camera = (CameraActivity) openNext(form);
		camera.onPhotoTake(null); // preview
		camera.onPhotoTake(null); // shot
		camera.onPhotoSave(null);

		// picked from the gallery
		File picked = File.createTempFile("picked", ".jpeg");
		// A real 40 by 30 JPEG, so the form can decode the picked file.
		try (FileOutputStream out = new FileOutputStream(picked)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Gallery.path = picked.getAbsolutePath();
		Robolectric.setupContentProvider(Gallery.class, "media");
		ArrayList<View> galeria = new ArrayList<>();
		form.getWindow().getDecorView().findViewsWithText(galeria, "Galeria", View.FIND_VIEWS_WITH_TEXT);
		// A width above zero shows the button was laid out and visible.
		assertTrue(galeria.get(0).getWidth() > 0); // beside "Tirar foto"
		galeria.get(0).performClick();
		Intent chooser = shadowOf(form).getNextStartedActivityForResult().intent;
		shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// One child per photo: the camera's and the gallery's.
		assertEquals(2, ((LinearLayout) form.findViewById(R.id.layoutPhotos)).getChildCount());

		shadowOf(form).clickMenuItem(R.id.item_save);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // keeps them
		// After keeping the photos, the second save asks for confirmation and then reports
		// success, hence two clicks on ok.
		shadowOf(form).clickMenuItem(R.id.item_save);
		ok(); // "Você confirma?"
		ok(); // saved
		assertTrue(form.isFinishing());

		ListView rows = Robolectric.buildActivity(ObraDiarioDiaFotoListActivity.class, intent).setup().get().getListView();
		assertEquals(2, rows.getAdapter().getCount());
		// Sync uploads both saved photos.
		sync();
		assertEquals(2, fotosOnServer().size());

		rows = Robolectric.buildActivity(ObraDiarioDiaFotoListActivity.class, intent).setup().get().getListView();
		rows.performItemClick(null, 0, 0);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0); // "Remover"
		// Removing from the list drops the row at once; the next sync must delete it on the server
		// too.
		assertEquals(1, rows.getAdapter().getCount());
		sync();
		assertEquals(1, fotosOnServer().size());
		// The photo left on the server still carries its encoded image.
		assertFalse(fotosOnServer().get(0).get("imagem_base_64").getAsString().isEmpty());
	}

	/** The server's photos (it lists them nowhere, so its store is read). */
	@SuppressWarnings("unchecked")
	private List<JsonObject> fotosOnServer() throws Exception {
		// Reads the stub server's private "store" field and calls its private list(String,
		// Predicate) on the "obra-dia-fotos" collection with a predicate that takes every row;
		// renaming either member in the stub breaks this.
		java.lang.reflect.Field field = RestStubServer.class.getDeclaredField("store");
		field.setAccessible(true);
		Object store = field.get(session.stub);
		java.lang.reflect.Method list = store.getClass().getDeclaredMethod("list", String.class, Predicate.class);
		list.setAccessible(true);
		return (List<JsonObject>) list.invoke(store, "obra-dia-fotos", (Predicate<JsonObject>) row -> true);
	}
}
