package br.com.allavio.oscontrol.rest;

import android.app.Activity;

import br.com.allavio.oscontrol.StubSession;
import br.com.allavio.oscontrol.loaders.ControleManutencaoAlertaLoader;
import br.com.allavio.oscontrol.loaders.ResourcesLoader;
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
import br.com.allavio.oscontrol.model.Ocorrencia;
import br.com.allavio.oscontrol.model.Pavimentacao;
import br.com.allavio.oscontrol.model.Posto;
import br.com.allavio.oscontrol.model.Produto;
import br.com.allavio.oscontrol.model.Rua;
import br.com.allavio.oscontrol.model.Turno;
import br.com.allavio.oscontrol.model.Unidade;
import br.com.allavio.oscontrol.model.User;
import br.com.allavio.oscontrol.model.Zona;
import br.com.allavio.oscontrol.model.enums.TipoCombustivel;
import br.com.allavio.oscontrol.repositories.ControleAbastecimentoRepository;
import br.com.allavio.veloster.tools.VelosterRepository;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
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
		AtomicBoolean ok = new AtomicBoolean();
		run(new ResourcesLoader(activity).onSuccess(() -> ok.set(true)));
		assertTrue(ok.get());

		JsonObject seed;
		try (InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream("/seed.json"), StandardCharsets.UTF_8)) {
			seed = JsonParser.parseReader(in).getAsJsonObject();
		}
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
			assertEquals(t.getKey(), seed.getAsJsonArray(t.getKey()).size(), VelosterRepository.getVeloster(t.getValue()).count());
		}
	}

	@Test
	public void controleAbastecimentoPostKeepsTheServerIdAndGetBringsOnlyChanges() throws Exception {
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
		ControleAbastecimento enviado = repository.load(novo.getId());
		assertEquals(SyncStatus.SINCRONIZADO, enviado.getSyncStatus());
		assertNotNull(enviado.getServerId());

		sincronizer.get();
		List<ControleAbastecimento> all = repository.list();
		assertEquals(2, all.size()); // the seeded record, and the posted one on its own row
		ControleAbastecimento seeded = all.get(0).getId().equals(novo.getId()) ? all.get(1) : all.get(0);
		assertNotEquals(enviado.getServerId(), seeded.getServerId());
		assertEquals(42.5, repository.load(novo.getId()).getLitros(), 0.001);

		// Nothing changed on the server since that get, so a record removed here stays away.
		repository.remove(seeded);
		sincronizer.get();
		assertEquals(1, repository.list().size());
	}

	@Test
	public void timeoutReachesTheTimeoutListener() throws Exception {
		// Accepts connections (backlog) and never answers.
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			set("KEY_SERVER", "http://127.0.0.1:" + silent.getLocalPort() + "/rest/");
			AtomicBoolean timedOut = new AtomicBoolean();
			ControleManutencaoAlertaLoader loader = new ControleManutencaoAlertaLoader(activity);
			loader.setTimeoutListener(() -> timedOut.set(true));
			run(loader);
			assertTrue(timedOut.get());
		}
	}
}
