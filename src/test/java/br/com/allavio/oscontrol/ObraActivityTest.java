/*
 * Tests ObraActivity for a work loaded from the stub: its details, a drawer that opens each part's
 * list, and a new-options dialog that opens the part forms. setUp logs in the crew user, loads
 * normal works without a success message and resets the static DATA_UPDATING flag, so each screen
 * runs its own sync when opened. One test checks the list of what is missing when finishing a work
 * without days. Another takes a repaving work through opening photo, closing photo and material
 * until finishing it sets the cleaning status both locally and on the server. Helpers take a photo
 * through the photo screen and accept the latest dialog.
 */
package br.com.allavio.oscontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import br.com.allavio.oscontrol.loaders.ObraLoader;
import br.com.allavio.oscontrol.model.Obra;
import br.com.allavio.oscontrol.model.ObraDiarioDia;
import br.com.allavio.oscontrol.model.enums.ObraFotoTipo;
import br.com.allavio.oscontrol.model.enums.ObraStatusLimpeza;
import br.com.allavio.oscontrol.model.enums.ObraTipo;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaRepository;
import br.com.allavio.oscontrol.repositories.ObraRepository;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.veloster.tools.VelosterRepository;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The work screen: its details, the drawer of its parts and the new-options button. */
@RunWith(RobolectricTestRunner.class)
public class ObraActivityTest {

	/**
	 * Started and logged in as the crew user before each test and stopped after it.
	 */
	private StubSession session;

	@Before
	public void setUp() throws Exception {
		session = StubSession.start().login("equipe", "equipe");
		StubSession.run(new ObraLoader(session.activity, ObraTipo.NORMAL).setShowSuccess(false));
		// A test sets this static flag to true, so it is put back to false here, letting each
		// screen opened afterwards run its sync.
		ObraActivity.DATA_UPDATING = false;
	}

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void workShowsItsDetailsAndOpensItsParts() throws Exception {
		// The work with server id 1 comes from the normal works loaded in setUp.
		Obra obra = VelosterRepository.getDynamicFinder(ObraRepository.class, Obra.class).findByServerId(1L);
		ObraActivity screen = Robolectric.buildActivity(ObraActivity.class, new Intent().putExtra("OBRA_KEY", obra.getId())).setup().get();
		// Idling lets the screen load the work and fill its views before they are read.
		StubSession.idle();
		assertEquals("Substituição de rede na Rua das Araucárias", ((TextView) screen.findViewById(R.id.obraDescricao)).getText().toString());
		assertEquals("Obra iniciada", ((TextView) screen.findViewById(R.id.obraStatus)).getText().toString());
		assertEquals("Lembretes: 0", ((TextView) screen.findViewById(R.id.txtObraLembretesCount)).getText().toString());
		// The finish button is hidden for this work; other tests call onFinalizar directly
		// instead.
		assertEquals(View.GONE, screen.findViewById(R.id.btnObraFinalizar).getVisibility());

		// Drawer: "Voltar", then Carga, Dia, Equipamento, Foto, Funcionário, Lembrete, Material, Observação, Serviço
		ListView drawer = screen.findViewById(R.id.drawerNavObrasList);
		// The ten entries in the order listed above, with "Voltar" at position 0.
		assertEquals(10, drawer.getAdapter().getCount());
		// Position 7 is Material, which opens the product list with MATERIAL_OBRA and the key of
		// the work's diary.
		drawer.performItemClick(null, 7, 7);
		Intent list = shadowOf(screen).getNextStartedActivity();
		assertEquals(ObraDiarioDiaProdutoListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("MATERIAL_OBRA", list.getStringExtra("PRODUTO_TIPO_DESTINO"));
		assertEquals(obra.getObraDiario().getId().longValue(), list.getLongExtra("OBRA_DIARIO_KEY", 0));

		screen.findViewById(R.id.btnNewOptions).performClick();
		// Choosing Foto starts the photo form with the NORMAL type and the work's local id.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(3); // Foto
		Intent form = shadowOf(screen).getNextStartedActivity();
		assertEquals(ObraDiarioDiaFotoActivity.class.getName(), form.getComponent().getClassName());
		assertEquals("NORMAL", form.getStringExtra("ObraFotoTipo"));
		assertEquals(obra.getId().longValue(), form.getLongExtra("OBRA_KEY", 0));
	}
	@Test
	public void finishingAWorkWithNoDaysListsWhatIsMissing() throws Exception {
		ObraActivity.DATA_UPDATING = true; // a work opened before, so no sync fetches its days
		Obra obra = VelosterRepository.getDynamicFinder(ObraRepository.class, Obra.class).findByServerId(1L);
		ObraActivity screen = Robolectric.buildActivity(ObraActivity.class, new Intent().putExtra("OBRA_KEY", obra.getId())).setup().get();
		// Called directly because the finish button is hidden; with no days held, the problem list
		// names the missing opening.
		screen.onFinalizar(null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("abertura"));
	}
	/** A photo of the work as the photo screen saves it from the camera. */
	static void photo(Obra obra, ObraFotoTipo tipo) throws InterruptedException {
		// Built with the work's id and the photo type's name, the same extras the work screen
		// sends.
		ObraDiarioDiaFotoActivity form = Robolectric.buildActivity(ObraDiarioDiaFotoActivity.class,
				new Intent().putExtra("OBRA_KEY", obra.getId()).putExtra("ObraFotoTipo", tipo.name())).setup().get();
		StubSession.waitForProgress(); // the days it fetches when it holds none
		// done() hands the form a 40 by 30 bitmap in place of a camera shot.
		form.done(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		shadowOf(form).clickMenuItem(R.id.item_save);
		// The save asks for confirmation, which yes() accepts.
		yes();
	}

	/**
	 * Accepts the latest dialog right away without waiting, so a dialog must already be showing
	 * when it is called.
	 */
	private static void yes() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StubSession.idle();
	}

	@Test
	public void finishingARepavingWorkTellsTheServer() throws Exception {
		// Storage is marked as mounted before any photo is saved.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StubSession.run(new ObraLoader(session.activity, ObraTipo.REPAVIMENTACAO).setShowSuccess(false));
		ObraRepository obras = VelosterRepository.getDynamicFinder(ObraRepository.class, Obra.class);
		// The repaving work with server id 2 comes from the load just run.
		Obra obra = obras.findByServerId(2L);
		ObraActivity screen = Robolectric.buildActivity(ObraActivity.class, new Intent().putExtra("OBRA_KEY", obra.getId())).setup().get();
		ObraDiarioDiaRepository dias = VelosterRepository.getDynamicFinder(ObraDiarioDiaRepository.class, ObraDiarioDia.class);
		StubSession.waitForProgress(); // its first sync, which also sends the status of a work left unsent
		// The first sync stored at least one day for this work, so finishing now reports other
		// missing items.
		assertFalse(dias.findAllByObraDiarioOrderByDataDesc(obra.getObraDiario()).isEmpty());

		screen.onFinalizar(null);
		String problems = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// Without days missing, the list names the opening photo, the closing photo and the
		// materials.
		assertTrue(problems, problems.contains("abertura") && problems.contains("finalização") && problems.contains("materiais"));

		photo(obra, ObraFotoTipo.ABERTURA); // as "Receber" in the list opens it
		StubSession.waitFor(() -> obras.findByServerId(2L).getSyncStatus() == SyncStatus.SINCRONIZADO);
		// Once the opening photo is synced, the server's processing status for the work reads 3.
		assertEquals(3, ObraListActivityTest.serverObra(session, 2).get("status_processamento").getAsInt()); // Recebido
		photo(obra, ObraFotoTipo.FECHAMENTO);
		// The closing photo's save is followed by a second dialog, which this extra yes() accepts.
		yes();
		// The material form gets the work, its diary and MATERIAL_OBRA, the same extras the
		// drawer's material list passes.
		Activity material = Robolectric.buildActivity(ObraDiarioDiaProdutoActivity.class, new Intent().putExtra("OBRA_KEY", obra.getId())
				.putExtra("OBRA_DIARIO_KEY", obra.getObraDiario().getId()).putExtra("PRODUTO_TIPO_DESTINO", "MATERIAL_OBRA")).setup().get();
		// Filled the way the diary tests fill a material, then saved and confirmed.
		ObraDiarioTest.KINDS[1].fill.accept(material);
		shadowOf(material).clickMenuItem(R.id.item_save);
		yes();

		screen.onFinalizar(null);
		// With nothing missing, finishing asks about cleaning; the first choice marks the work as
		// still needing it.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0); // needs cleaning
		StubSession.idle();
		yes();
		// Waits for the finish to sync before the local and server statuses are compared.
		StubSession.waitFor(() -> obras.findByServerId(2L).getSyncStatus() == SyncStatus.SINCRONIZADO);
		assertEquals(ObraStatusLimpeza.PENDENTE, obras.findByServerId(2L).getStatusLimpeza());
		// The server's processing status moves from 3 to 5.
		assertEquals(5, ObraListActivityTest.serverObra(session, 2).get("status_processamento").getAsInt()); // Aguardando limpeza
		StubSession.waitFor(() -> "Obra finalizada com sucesso!".equals(StubSession.latestMessage()));
		yes();
		// Accepting the final message closes the screen.
		assertTrue(screen.isFinishing());
		StubSession.run(new ObraLoader(session.activity, ObraTipo.REPAVIMENTACAO).setShowSuccess(false));
		// Reloading from the server leaves PENDENTE unchanged, so the stored status survives a
		// fresh load.
		assertEquals(ObraStatusLimpeza.PENDENTE, obras.findByServerId(2L).getStatusLimpeza()); // the server keeps it
	}
}
