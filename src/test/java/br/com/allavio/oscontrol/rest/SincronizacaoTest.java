/*
 * Runs the app's sync loaders and sincronizers against the session's stub server and checks what
 * they leave in the local Veloster tables. Each test starts a StubSession, points KEY_SERVER at
 * the stub's base URL with admin credentials, and stops the session afterwards. Tests pull the
 * seed through ResourcesLoader or through single sync calls, then post and get, and look rows up
 * by serverId through dynamic finders. onFirstStore wraps a sincronizer's repository field in a
 * proxy so that the server changes in the middle of a sync. One test swaps the server for a socket
 * that never answers, to reach the timeout path.
 */
package br.com.allavio.oscontrol.rest;

import android.app.Activity;

import br.com.allavio.oscontrol.OrdemServicoActivity;
import br.com.allavio.oscontrol.StubSession;
import br.com.allavio.oscontrol.loaders.ControleManutencaoAlertaLoader;
import br.com.allavio.oscontrol.loaders.ResourcesLoader;
import br.com.allavio.oscontrol.loaders.TokenLoader;
import br.com.allavio.oscontrol.model.Bairro;
import br.com.allavio.oscontrol.model.Cliente;
import br.com.allavio.oscontrol.model.Contrato;
import br.com.allavio.oscontrol.model.ControleAbastecimento;
import br.com.allavio.oscontrol.model.ControleManutencaoAlerta;
import br.com.allavio.oscontrol.model.Equipamento;
import br.com.allavio.oscontrol.model.EquipamentoManutencao;
import br.com.allavio.oscontrol.model.Equipe;
import br.com.allavio.oscontrol.model.Manutencao;
import br.com.allavio.oscontrol.model.ManutencaoItem;
import br.com.allavio.oscontrol.model.Obra;
import br.com.allavio.oscontrol.model.ObraDiarioDia;
import br.com.allavio.oscontrol.model.ObraDiarioDiaCarga;
import br.com.allavio.oscontrol.model.ObraDiarioDiaFoto;
import br.com.allavio.oscontrol.model.ObraDiarioDiaObservacao;
import br.com.allavio.oscontrol.model.Ocorrencia;
import br.com.allavio.oscontrol.model.OrdemServico;
import br.com.allavio.oscontrol.model.Pavimentacao;
import br.com.allavio.oscontrol.model.Posto;
import br.com.allavio.oscontrol.model.Produto;
import br.com.allavio.oscontrol.model.Rua;
import br.com.allavio.oscontrol.model.Turno;
import br.com.allavio.oscontrol.model.Unidade;
import br.com.allavio.oscontrol.model.User;
import br.com.allavio.oscontrol.model.Zona;
import br.com.allavio.oscontrol.model.enums.ObraTipo;
import br.com.allavio.oscontrol.model.enums.TipoCombustivel;
import br.com.allavio.oscontrol.repositories.ControleAbastecimentoRepository;
import br.com.allavio.oscontrol.repositories.EquipeRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaCargaRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaObservacaoRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaRepository;
import br.com.allavio.oscontrol.repositories.ObraRepository;
import br.com.allavio.oscontrol.repositories.OrdemServicoRepository;
import br.com.allavio.oscontrol.repositories.RuaRepository;
import br.com.allavio.oscontrol.repositories.TurnoRepository;
import br.com.allavio.oscontrol.repositories.UserRepository;
import br.com.allavio.veloster.tools.VelosterRepository;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import static br.com.allavio.oscontrol.StubSession.run;
import static br.com.allavio.oscontrol.StubSession.set;
import static org.junit.Assert.*;

/** The sync layer against the stub server: resources, fuel records, a timeout. */
@RunWith(RobolectricTestRunner.class)
public class SincronizacaoTest {

	private StubSession session;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// Started without login, unlike the push test; the credentials come from the preferences
		// set below.
		session = StubSession.start();
		activity = session.activity;
		set("KEY_SERVER", session.stub.baseUrl());
		set("KEY_USERNAME", "admin");
		set("KEY_PASSWORD", "admin");
	}

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void resourcesLoaderPullsTheSeed() throws Exception {
		// Only the onSuccess callback sets ok, so a loader that fails or never reports leaves it
		// false.
		AtomicBoolean ok = new AtomicBoolean();
		run(new ResourcesLoader(activity).onSuccess(() -> ok.set(true)));
		assertTrue(ok.get());

		JsonObject seed;
		// getResourceAsStream gives null when seed.json is not on the test classpath, and
		// InputStreamReader then throws NullPointerException; try-with-resources closes the
		// reader.
		try (InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream("/seed.json"), StandardCharsets.UTF_8)) {
			seed = JsonParser.parseReader(in).getAsJsonObject();
		}
		// Each key is a JSON array name in the seed, and each value is the model class whose local
		// table must hold as many rows; LinkedHashMap keeps this order for the checks.
		Map<String, Class<?>> tables = new LinkedHashMap<>();
		tables.put("clientes", Cliente.class);
		tables.put("contratos", Contrato.class);
		tables.put("equipes", Equipe.class);
		tables.put("produtos", Produto.class);
		tables.put("unidades", Unidade.class);
		tables.put("ocorrencias", Ocorrencia.class);
		tables.put("pavimentacoes", Pavimentacao.class);
		tables.put("zonas", Zona.class);
		tables.put("bairros", Bairro.class);
		tables.put("ruas", Rua.class);
		tables.put("users", User.class);
		tables.put("postos", Posto.class);
		tables.put("manutencoes", Manutencao.class);
		tables.put("manutencao-itens", ManutencaoItem.class);
		tables.put("equipamentos", Equipamento.class);
		tables.put("equipamentos-manutencoes", EquipamentoManutencao.class);
		tables.put("controle-manutencao-alerta", ControleManutencaoAlerta.class);
		tables.put("turnos", Turno.class);
		for (Map.Entry<String, Class<?>> t : tables.entrySet()) {
			// The key is the assertion message, so a failure names the table; an array missing
			// from the seed makes getAsJsonArray return null and throws.
			assertEquals(t.getKey(), seed.getAsJsonArray(t.getKey()).size(), VelosterRepository.getVeloster(t.getValue()).count());
		}
	}

	@Test
	public void controleAbastecimentoPostKeepsTheServerIdAndGetBringsOnlyChanges() throws Exception {
		// Only the three tables the new record takes its user, equipment and station from are
		// synced; list().get(0) below throws if any of them is empty.
		ResourcesSincronizer resources = new ResourcesSincronizer(activity);
		resources.syncUsers();
		resources.syncEquipamentos();
		resources.syncPostos();
		ControleAbastecimentoSincronizer sincronizer = new ControleAbastecimentoSincronizer(activity);
		ControleAbastecimentoRepository repository = VelosterRepository.getDynamicFinder(ControleAbastecimentoRepository.class, ControleAbastecimento.class);

		ControleAbastecimento novo = new ControleAbastecimento();
		novo.setUser(VelosterRepository.getVeloster(User.class).list().get(0));
		novo.setEquipamento(VelosterRepository.getVeloster(Equipamento.class).list().get(0));
		novo.setPosto(VelosterRepository.getVeloster(Posto.class).list().get(0));
		novo.setDataHora(new Date());
		novo.setLitros(42.5);
		novo.setHorimetro("1250");
		novo.setTipoCombustivel(TipoCombustivel.DIESEL_S10);
		repository.persist(novo);

		// The loader's order: post, then get.
		sincronizer.post();
		// Reloaded by local id to see what post wrote back to the row.
		ControleAbastecimento enviado = repository.load(novo.getId());
		assertEquals(SyncStatus.SINCRONIZADO, enviado.getSyncStatus());
		assertNotNull(enviado.getServerId());

		sincronizer.get();
		List<ControleAbastecimento> all = repository.list();
		assertEquals(2, all.size()); // the seeded record, and the posted one on its own row
		// The seeded row is whichever of the two has a different local id from the posted record.
		ControleAbastecimento seeded = all.get(0).getId().equals(novo.getId()) ? all.get(1) : all.get(0);
		// Distinct server ids show the posted record did not merge into the seeded one.
		assertNotEquals(enviado.getServerId(), seeded.getServerId());
		// The get left the posted row's litres as they were.
		assertEquals(42.5, repository.load(novo.getId()).getLitros(), 0.001);

		// Nothing changed on the server since that get, so a record removed here stays away.
		repository.remove(seeded);
		sincronizer.get();
		// A fresh instance that fetched everything again would bring the removed row back, so the
		// point of the last get cannot be held only in the first instance.
		new ControleAbastecimentoSincronizer().get(); // as injection builds it
		assertEquals(1, repository.list().size());
	}

	/** Once the sincronizer first stores a row through the named repository, another client changes the server. */
	private static void onFirstStore(Object sincronizer, String repository, Runnable change) throws Exception {
		// getDeclaredField searches only the sincronizer's own class, so an inherited field throws
		// NoSuchFieldException.
		Field field = sincronizer.getClass().getDeclaredField(repository);
		field.setAccessible(true);
		// The real repository, to which every proxied call is passed on.
		Object target = field.get(sincronizer);
		AtomicBoolean done = new AtomicBoolean();
		// A JDK proxy can only stand in for an interface, so this works only while the field's
		// type is one.
		field.set(sincronizer, Proxy.newProxyInstance(field.getType().getClassLoader(), new Class<?>[]{field.getType()}, (proxy, method, args) -> {
			Object result = method.invoke(target, args);
			// matches needs the whole method name, so only persist or merge count; getAndSet runs
			// the change once, after the first store has returned.
			if (method.getName().matches("persist|merge") && !done.getAndSet(true)) change.run();
			return result;
		}));
	}

	@Test
	public void aChangeOnTheServerWhileASyncStoresItsRowsComesWithTheNextSync() throws Exception {
		run(new ResourcesLoader(activity));
		session.stub.save("ruas", "{\"id\":1,\"descricao\":\"Rua Um\"}");
		ResourcesSincronizer resources = new ResourcesSincronizer(activity);
		onFirstStore(resources, "ruaRepository", () -> session.stub.save("ruas", "{\"id\":2,\"descricao\":\"Rua Dois\"}"));
		// The first call fetches only id 1 and saves id 2 on the server while storing it; the
		// second call must then bring id 2.
		resources.syncRuas();
		resources.syncRuas();
		assertEquals("Rua Dois", VelosterRepository.getDynamicFinder(RuaRepository.class, Rua.class).findByServerId(2L).getDescricao());

		ControleAbastecimentoSincronizer abastecimentos = new ControleAbastecimentoSincronizer(activity);
		onFirstStore(abastecimentos, "controleAbastecimentoRepository",
				() -> session.stub.save("controle-abastecimento", "{\"id\":1,\"horimetro\":\"5300\"}"));
		// The same check for fuel records: the change to server id 1 made during the first get
		// arrives with the second.
		abastecimentos.get();
		abastecimentos.get();
		assertEquals("5300", VelosterRepository.getDynamicFinder(ControleAbastecimentoRepository.class, ControleAbastecimento.class)
				.findByServerId(1L).getHorimetro());

		new ObraSincronizer(activity, ObraTipo.NORMAL).get();
		Obra obra = VelosterRepository.getDynamicFinder(ObraRepository.class, Obra.class).findByServerId(1L);
		// The day sincronizer is scoped by the server id of the obra's diary.
		ObraDiarioDiaSincronizer dias = new ObraDiarioDiaSincronizer(activity, obra.getObraDiario().getServerId());
		onFirstStore(dias, "obraDiarioDiaRepository", () -> session.stub.save("obra-dias", "{\"id\":2,\"data\":\"01/01/2020\"}"));
		dias.get();
		dias.get();
		// The stored date is formatted back with the same dd/MM/yyyy pattern, so only the day is
		// compared.
		assertEquals("01/01/2020", new SimpleDateFormat("dd/MM/yyyy").format(
				VelosterRepository.getDynamicFinder(ObraDiarioDiaRepository.class, ObraDiarioDia.class).findByServerId(2L).getData()));

		ObraDiarioDiaComponentesSincronizer componentes = new ObraDiarioDiaComponentesSincronizer(activity, obra, ObraTipo.NORMAL);
		onFirstStore(componentes, "obraDiarioDiaObservacaoRepository", () -> session.stub.save("obra-dia-observacoes",
				"{\"obra_diario_dia\":1,\"user\":2,\"observacao\":\"Trecho 2\"}"));
		componentes.get();
		componentes.get();
		// Two observations: the seeded one with server id 1, and the one saved while the first get
		// was storing rows.
		assertEquals(2, VelosterRepository.getVeloster(ObraDiarioDiaObservacao.class).count());
		// A component changed on the server replaces the device's copy.
		session.stub.save("obra-dia-observacoes", "{\"id\":1,\"observacao\":\"Trecho 1 refeito\"}");
		componentes.get();
		assertEquals("Trecho 1 refeito", VelosterRepository.getDynamicFinder(ObraDiarioDiaObservacaoRepository.class,
				ObraDiarioDiaObservacao.class).findByServerId(1L).getObservacao());
		// A load keeps the user who recorded it, not its driver.
		assertEquals(Long.valueOf(2), VelosterRepository.getDynamicFinder(ObraDiarioDiaCargaRepository.class, ObraDiarioDiaCarga.class)
				.findByServerId(1L).getUser().getServerId());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes files as a device does
	public void filesThatAreNoImagesAreLeftOutOfTheUploads() throws Exception {
		run(new ResourcesLoader(activity));
		new ObraSincronizer(activity, ObraTipo.NORMAL).get();
		new ObraDiarioDiaSincronizer(activity, 1L).get();
		ObraDiarioDiaFoto foto = new ObraDiarioDiaFoto();
		foto.setObraDiarioDia(VelosterRepository.getDynamicFinder(ObraDiarioDiaRepository.class, ObraDiarioDia.class).findByServerId(1L));
		foto.setUser(VelosterRepository.getDynamicFinder(UserRepository.class, User.class).findByServerId(2L));
		// A zero-byte file named as a JPEG in the image directory, which does not decode as an
		// image.
		foto.setImagemPath(new File(OrdemServicoActivity.getImageDir(activity), "vazia.jpg").getPath());
		foto.setSyncStatus(SyncStatus.NONE);
		// createNewFile returns false if the file already exists, so a leftover file also fails
		// here.
		assertTrue(new File(foto.getImagemPath()).createNewFile());
		VelosterRepository.getVeloster(ObraDiarioDiaFoto.class).persist(foto);
		new ObraDiarioDiaFotoSincronizer(activity).post();
		// The empty file is not uploaded, and the photo keeps its NONE status.
		assertEquals(SyncStatus.NONE, VelosterRepository.getVeloster(ObraDiarioDiaFoto.class).list().get(0).getSyncStatus());

		new OrdemServicoSincronizer(activity).get();
		OrdemServicoRepository ordens = VelosterRepository.getDynamicFinder(OrdemServicoRepository.class, OrdemServico.class);
		OrdemServico os = ordens.findByServerId(1L);
		// The order names the image by file name only.
		os.setImagens("vazia.jpg");
		os.setImageUpdated(true);
		ordens.merge(os);
		new OrdemServicoSincronizer(activity).syncImages();
		// After syncImages the flag is false, so the empty file does not leave the order waiting
		// for an upload.
		assertFalse(ordens.findByServerId(1L).isImageUpdated());
	}

	@Test
	public void turnoSyncTakesTheServersChanges() throws Exception {
		// Turnos are stored first, so the TurnoSincronizer get must replace an existing row's
		// description, not insert one.
		new ResourcesSincronizer(activity).syncTurno();
		session.stub.save("turnos", "{\"id\":1,\"descricao\":\"Madrugada\"}");
		new TurnoSincronizer(activity).get();
		assertEquals("Madrugada", VelosterRepository.getDynamicFinder(TurnoRepository.class, Turno.class).findByServerId(1L).getDescricao());
	}

	@Test
	public void payableServicesOfATeamWithAnAmpersandInItsName() throws Exception {
		new ResourcesSincronizer(activity).syncEquipe();
		// Seeded team with server id 3, whose name holds an ampersand.
		Equipe obras = VelosterRepository.getDynamicFinder(EquipeRepository.class, Equipe.class).findByServerId(3L);
		assertEquals("Equipe Obras & Drenagem", obras.getDescricao());
		// The first two filters are left null; the one service that comes back shows the team was
		// matched on the server despite the ampersand.
		assertEquals(1, new ServicoValorPagarSincronizer(activity).get(null, null, obras).size());
	}

	@Test
	public void tokenLoaderReportsItsToken() throws Exception {
		AtomicBoolean ok = new AtomicBoolean();
		// ok is set only on success, and the token must also be kept on the loader.
		TokenLoader loader = new TokenLoader(activity, "os", 1L, "pdf").runOnSuccess(() -> ok.set(true));
		run(loader);
		assertTrue(ok.get());
		assertNotNull(loader.getToken());
	}

	@Test
	public void timeoutReachesTheTimeoutListener() throws Exception {
		// Accepts connections (backlog) and never answers.
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			set("KEY_SERVER", "http://127.0.0.1:" + silent.getLocalPort() + "/rest/");
			// Only the timeout listener sets this flag, so another failure or a reply leaves it
			// false.
			AtomicBoolean timedOut = new AtomicBoolean();
			ControleManutencaoAlertaLoader loader = new ControleManutencaoAlertaLoader(activity);
			loader.setTimeoutListener(() -> timedOut.set(true));
			// The listening socket has a backlog of 5 and never calls accept, so the loader
			// connects but never gets a response and waits until its timeout.
			run(loader);
			assertTrue(timedOut.get());
		}
	}
}
