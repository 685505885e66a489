/*
 * Drives OrdemServicoViewActivity under Robolectric against a stub server that StubSession starts
 * fresh for each test and stops afterwards. Each test logs a seeded user in, which stores the
 * settings and runs the resource sync. The view helper then runs the order loader so the local
 * database holds the orders, finds one by the prefix of its client number, and opens the screen
 * with the OS_KEY and OsTipo extras. Menu clicks leave started intents behind. webView follows
 * such an intent to the page the web view loads, and contentType asks the stub what it serves at
 * that address.
 */
package br.com.allavio.oscontrol;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.allavio.oscontrol.loaders.OrdemServicoLoader;
import br.com.allavio.oscontrol.model.OrdemServico;
import br.com.allavio.oscontrol.repositories.OrdemServicoRepository;
import br.com.allavio.veloster.tools.VelosterRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The read-only view of an order: its details and lists, edit, and its PDF and images in the web view. */
@RunWith(RobolectricTestRunner.class)
public class OrdemServicoViewActivityTest {

	/**
	 * Holds the stub server and the bare activity that loaders use as their context; setUp
	 * replaces it for each test.
	 */
	private StubSession session;

	@Before
	public void setUp() throws Exception {
		session = StubSession.start();
	}

	@After
	public void tearDown() {
		session.stop();
	}

	/**
	 * Login must come first, because the order loader runs after the user's settings are stored
	 * and the resource sync has run. get(0) throws IndexOutOfBoundsException when no order matches
	 * the prefix, so a wrong osCliente fails here rather than in the assertions.
	 */
	private OrdemServicoViewActivity view(String user, String osCliente) throws Exception {
		session.login(user, user);
		StubSession.run(new OrdemServicoLoader(session.activity));
		OrdemServico os = VelosterRepository.getDynamicFinder(OrdemServicoRepository.class, OrdemServico.class)
				.findAllByOsClienteStartsWith(osCliente).get(0);
		// OS_KEY carries the database id and OsTipo the enum constant's name, such as
		// "MANUTENCAO_HIDRAULICA" for OS-0102, which the edit test checks again on the outgoing
		// intent.
		Intent intent = new Intent().putExtra("OS_KEY", os.getId()).putExtra("OsTipo", os.getOsTipo().name());
		// setup() takes the activity through create, start and resume, so the fields and lists are
		// filled before any assertion reads them.
		return Robolectric.buildActivity(OrdemServicoViewActivity.class, intent).setup().get();
	}

	private static String text(OrdemServicoViewActivity view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * A list with no rows yields 0 rather than failing, as the paving list of OS-0102 shows.
	 */
	private static int rows(OrdemServicoViewActivity view, int id) {
		return ((ListView) view.findViewById(id)).getAdapter().getCount();
	}

	/** Opens the web view as the started intent asks and returns the page it loads. */
	private static String webView(Intent intent) {
		// Checking the target first makes a wrong screen fail with a clear message instead of a
		// cast or lookup error further on.
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		// Building WebViewActivity from the same intent lets it read its own extras, so the URL
		// returned is the one that activity computes, not the one the view activity sent.
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		return shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl();
	}

	/**
	 * Opens a real connection to the stub. HttpURLConnection.getInputStream throws on a 4xx or 5xx
	 * answer, so a missing resource fails before the 200 check. The content type may carry a
	 * charset, which is why callers compare with startsWith.
	 */
	private static String contentType(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = c.getInputStream()) {
			assertEquals(200, c.getResponseCode());
			return c.getContentType();
		}
	}

	@Test
	public void showsTheOrderWithItsMaterialServiceAndOccurrenceLists() throws Exception {
		OrdemServicoViewActivity view = view("equipe", "OS-0102");

		assertEquals("OS-0102", text(view, R.id.textOsClienteV));
		assertEquals("Recebido", text(view, R.id.spStatusV));
		assertEquals("Avenida dos Ipês, Jardim das Flores, 455", text(view, R.id.lblEnderecoV));
		// GONE, not INVISIBLE: for a hydraulic maintenance order the water-connection block takes
		// no space at all.
		assertEquals(View.GONE, view.findViewById(R.id.layoutLigacaoAguaV).getVisibility());
		assertEquals(1, rows(view, R.id.lstMaterialV));
		assertEquals(1, rows(view, R.id.lstServicoV));
		assertEquals(2, rows(view, R.id.lstOcorrenciaV));
		assertEquals(0, rows(view, R.id.lstPavimentacaoV));

		// clickMenuItem goes through the activity's options-menu handling, so the started intent
		// is the one the real menu would produce.
		shadowOf(view).clickMenuItem(R.id.menu_ordem_servico_editar);
		Intent edit = shadowOf(view).getNextStartedActivity();
		assertEquals(OrdemServicoActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("MANUTENCAO_HIDRAULICA", edit.getStringExtra("OsTipo"));
	}

	@Test
	public void withoutAnOrderTheViewCloses() throws Exception {
		// An empty intent has no OS_KEY, and the activity must finish during setup instead of
		// throwing.
		assertTrue(Robolectric.buildActivity(OrdemServicoViewActivity.class, new Intent()).setup().get().isFinishing());
	}

	@Test
	public void pavingOrderListsItsStretch() throws Exception {
		OrdemServicoViewActivity view = view("calceteiro", "OS-0105");
		assertEquals(1, rows(view, R.id.lstPavimentacaoV));
		View row = ((ListView) view.findViewById(R.id.lstPavimentacaoV)).getAdapter().getView(0, null, null);
		// The area shows as "3.0", the form Java's toString gives a double.
		assertEquals("3.0", ((TextView) row.findViewById(R.id.textColumnArea)).getText().toString());
	}

	@Test
	public void adminOpensThePdfFromTheServerBase() throws Exception {
		OrdemServicoViewActivity view = view("admin", "OS-0104");
		shadowOf(view).clickMenuItem(R.id.menu_ordem_servico_visualizar_pdf_os);
		// The PDF option asks for confirmation first. The positive button starts the request, and
		// idle() lets the loader's result reach the main thread before the started intent is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		StubSession.idle();

		Intent intent = shadowOf(view).getNextStartedActivity();
		String uri = intent.getStringExtra(OrdemServicoViewActivity.BUNDLE_KEY_OS_RECURSO_URI);
		// The URI must use the stub's own port, so the address is built from the configured server
		// and not from a fixed host.
		assertTrue(uri, uri.startsWith("http://127.0.0.1:" + session.stub.port() + "//ordem-servico-recursos/"));
		// The web view does not load the PDF itself: it loads the embedded viewer with the
		// resource URI appended as it is.
		assertEquals("http://drive.google.com/viewerng/viewer?embedded=true&url=" + uri, webView(intent));
		assertTrue(contentType(uri).startsWith("application/pdf"));
	}

	@Test
	public void crewGetsNoPdfButSeesTheImagesPage() throws Exception {
		OrdemServicoViewActivity view = view("equipe", "OS-0102");
		shadowOf(view).clickMenuItem(R.id.menu_ordem_servico_visualizar_pdf_os);
		// null means nothing was started; the refusal appears only as the dialog's message.
		assertNull(shadowOf(view).getNextStartedActivity());
		assertEquals("Você deve ser administrador para acessar esse recurso",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		shadowOf(view).clickMenuItem(R.id.menu_ordem_servico_visualizar_imagens);
		// The images page needs no admin role: the same crew user gets a started intent here.
		String uri = webView(shadowOf(view).getNextStartedActivity());
		assertTrue(uri, uri.contains("/ordem-servico-recursos/"));
		assertTrue(contentType(uri).startsWith("text/html"));
	}
}
