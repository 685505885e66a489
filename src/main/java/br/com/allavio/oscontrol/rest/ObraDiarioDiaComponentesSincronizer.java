/*
 * Pulls one obra's diario data from the server and pushes local pending records back, using one
 * sincronizer per record type built in the constructor. get() reads the stored cutoff and the
 * server time, then imports turnos, days and lembretes. It then pages through the components
 * endpoint, matching each incoming day and each child's references to local rows by server id
 * before merging or persisting them as synchronized. The cutoff sits in a Configuration row keyed
 * by the diario's server id and moves forward only after the final page. post() sends days first
 * and skips cargas, equipamentos and funcionarios unless the obra type is NORMAL.
 */
package br.com.allavio.oscontrol.rest;

import android.content.Context;

import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.api.droidutil.rest.WsEntityConverter;
import br.com.allavio.api.json.JSON;
import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.oscontrol.model.Equipamento;
import br.com.allavio.oscontrol.model.Obra;
import br.com.allavio.oscontrol.model.ObraDiario;
import br.com.allavio.oscontrol.model.ObraDiarioDia;
import br.com.allavio.oscontrol.model.ObraDiarioDiaCarga;
import br.com.allavio.oscontrol.model.ObraDiarioDiaEquipamento;
import br.com.allavio.oscontrol.model.ObraDiarioDiaFoto;
import br.com.allavio.oscontrol.model.ObraDiarioDiaFuncionario;
import br.com.allavio.oscontrol.model.ObraDiarioDiaObservacao;
import br.com.allavio.oscontrol.model.ObraDiarioDiaProduto;
import br.com.allavio.oscontrol.model.ObraDiarioLembrete;
import br.com.allavio.oscontrol.model.ObraTurno;
import br.com.allavio.oscontrol.model.Produto;
import br.com.allavio.oscontrol.model.User;
import br.com.allavio.oscontrol.model.enums.ObraTipo;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.oscontrol.repositories.EquipamentoRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaCargaRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaEquipamentoRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaFotoRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaFuncionarioRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaObservacaoRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaProdutoRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioLembreteRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioRepository;
import br.com.allavio.oscontrol.repositories.ObraRepository;
import br.com.allavio.oscontrol.repositories.ObraTurnoRepository;
import br.com.allavio.oscontrol.repositories.ProdutoRepository;
import br.com.allavio.oscontrol.repositories.UserRepository;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.io.IOException;
import java.util.List;

/**
 * Imports the components (cargas, equipamentos, funcionarios, produtos, observacoes) of every
 * ObraDiarioDia in one obra's diario from the server, and pushes local pending rows back. get(),
 * getLastUpdate() and saveTimestamp() all dereference obra.getObraDiario(), so they need a non-null
 * obra with a diario.
 */
public class ObraDiarioDiaComponentesSincronizer {

	/**
	 * Assigned by the constructor and passed to every sub-sincronizer and GenericResourceRest
	 * built in init().
	 */
	@Inject
	private Context context;

	/**
	 * Filled by init() from VelosterRepository; the import handlers use their findByServerId
	 * lookups to swap nested server objects for local entities.
	 */
	private ObraDiarioDiaRepository obraDiarioDiaRepository;
	private ObraDiarioDiaCargaRepository obraDiarioDiaCargaRepository;
	private ObraDiarioDiaEquipamentoRepository obraDiarioDiaEquipamentoRepository;
	private ObraDiarioDiaFotoRepository obraDiarioDiaFotoRepository;
	private ObraDiarioDiaObservacaoRepository obraDiarioDiaObservacaoRepository;
	private ObraDiarioDiaFuncionarioRepository obraDiarioDiaFuncionarioRepository;
	private ObraDiarioDiaProdutoRepository obraDiarioDiaProdutoRepository;
	private ProdutoRepository produtoRepository;
	private EquipamentoRepository equipamentoRepository;
	private ConfigurationRepository configurationRepository;
	private ObraRepository obraRepository;
	private ObraDiarioRepository obraDiarioRepository;

	/**
	 * get() calls get() on the turno, day and lembrete sincronizers, and post() calls post() on
	 * every sincronizer except the turno one.
	 */
	private ObraDiarioDiaCargaSincronizer obraDiarioDiaCargaSincronizer;
	private ObraDiarioDiaEquipamentoSincronizer obraDiarioDiaEquipamentoSincronizer;
	private ObraDiarioDiaFotoSincronizer obraDiarioDiaFotoSincronizer;
	private ObraDiarioDiaFuncionarioSincronizer obraDiarioDiaFuncionarioSincronizer;
	private ObraDiarioDiaObservacaoSincronizer obraDiarioDiaObservacaoSincronizer;
	private ObraDiarioDiaProdutoSincronizer obraDiarioDiaProdutoSincronizer;
	private ObraDiarioDiaSincronizer obraDiarioDiaSincronizer;
	private ObraDiarioLembreteSincronizer obraDiarioLembreteSincronizer;
	private ObraTurnoSincronizer obraTurnoSincronizer;

	private ObraDiarioLembreteRepository obraDiarioLembreteRepository;
	private ObraTurnoRepository obraTurnoRepository;
	private UserRepository userRepository;

	private Obra obra;
	/**
	 * Shared client that supplies the server timestamp and parses JSON arrays; get() builds a
	 * separate instance for each page request.
	 */
	private GenericResourceRest resourceRest;

	/**
	 * Read only by post(), where anything other than NORMAL leaves out three component types.
	 */
	private ObraTipo obraTipo;

	/**
	 * The fields are set before init() because init() hands context and obra to the
	 * sub-sincronizers.
	 */
	public ObraDiarioDiaComponentesSincronizer(Context context, Obra obra, ObraTipo obraTipo) {
		super();
		this.context = context;
		this.obra = obra;
		this.obraTipo = obraTipo;
		init();
	}

	private void init() {

		this.configurationRepository = VelosterRepository.getDynamicFinder(ConfigurationRepository.class,
				Configuration.class);

		this.obraRepository = VelosterRepository.getDynamicFinder(ObraRepository.class, Obra.class);

		this.userRepository = VelosterRepository.getDynamicFinder(UserRepository.class, User.class);

		this.obraDiarioRepository = VelosterRepository.getDynamicFinder(ObraDiarioRepository.class, ObraDiario.class);

		this.obraDiarioDiaRepository = VelosterRepository.getDynamicFinder(ObraDiarioDiaRepository.class,
				ObraDiarioDia.class);

		this.obraDiarioDiaCargaRepository = VelosterRepository.getDynamicFinder(ObraDiarioDiaCargaRepository.class,
				ObraDiarioDiaCarga.class);

		this.obraDiarioDiaEquipamentoRepository = VelosterRepository.getDynamicFinder(
				ObraDiarioDiaEquipamentoRepository.class, ObraDiarioDiaEquipamento.class);

		this.obraDiarioDiaFotoRepository = VelosterRepository.getDynamicFinder(ObraDiarioDiaFotoRepository.class,
				ObraDiarioDiaFoto.class);

		this.obraDiarioDiaObservacaoRepository = VelosterRepository.getDynamicFinder(
				ObraDiarioDiaObservacaoRepository.class, ObraDiarioDiaObservacao.class);

		this.obraDiarioDiaFuncionarioRepository = VelosterRepository.getDynamicFinder(
				ObraDiarioDiaFuncionarioRepository.class, ObraDiarioDiaFuncionario.class);

		this.obraDiarioDiaProdutoRepository = VelosterRepository.getDynamicFinder(
				ObraDiarioDiaProdutoRepository.class, ObraDiarioDiaProduto.class);

		this.produtoRepository = VelosterRepository.getDynamicFinder(ProdutoRepository.class, Produto.class);

		this.equipamentoRepository = VelosterRepository.getDynamicFinder(EquipamentoRepository.class, Equipamento.class);

		this.obraTurnoRepository = VelosterRepository.getDynamicFinder(ObraTurnoRepository.class, ObraTurno.class);

		this.obraDiarioLembreteRepository = VelosterRepository.getDynamicFinder(ObraDiarioLembreteRepository.class,
				ObraDiarioLembrete.class);

		this.obraDiarioDiaCargaSincronizer = new ObraDiarioDiaCargaSincronizer(context);
		this.obraDiarioDiaEquipamentoSincronizer = new ObraDiarioDiaEquipamentoSincronizer(context);
		this.obraDiarioDiaFotoSincronizer = new ObraDiarioDiaFotoSincronizer(context);
		this.obraDiarioDiaFuncionarioSincronizer = new ObraDiarioDiaFuncionarioSincronizer(context);
		this.obraDiarioDiaObservacaoSincronizer = new ObraDiarioDiaObservacaoSincronizer(context);
		this.obraDiarioDiaProdutoSincronizer = new ObraDiarioDiaProdutoSincronizer(context);
		// The day sincronizer gets only the diario's server id, or null when no obra was given,
		// while the lembrete and turno sincronizers get the obra itself.
		this.obraDiarioDiaSincronizer = new ObraDiarioDiaSincronizer(context,
				this.obra != null ? this.obra.getObraDiario().getServerId() : null);
		this.obraDiarioLembreteSincronizer = new ObraDiarioLembreteSincronizer(context, this.obra);
		this.obraTurnoSincronizer = new ObraTurnoSincronizer(context, this.obra);

		resourceRest = new GenericResourceRest(context);

	}

	/**
	 * Throws on the first day or reference that can't be found locally. Because the cutoff is
	 * saved only at the end, a failed run starts again from the same lastUpdate. Rows already
	 * written are then found by server id and merged, not duplicated.
	 */
	public void get() throws IOException {

		// Read once before paging, so every page is filtered by the same cutoff. The server time
		// taken here is stored by saveTimestamp() only after the last page.
		String lastUpdate = getLastUpdate();
		String timestamp = resourceRest.getTimestamp();

		// Turnos, days and lembretes are imported before the component pages because the loop
		// below throws when a day is missing locally, and tratarFuncionarios throws on a missing
		// turno.
		obraTurnoSincronizer.get();
		this.obraDiarioDiaSincronizer.get();
		this.obraDiarioLembreteSincronizer.get();

		// Pages are numbered from 1 and each holds up to 100 days.
		int page = 1;

		List<ObraDiarioDia> response;

		do {

			StringBuilder resource = new StringBuilder();
			// Example: page 2 for diario 42 with cutoff 0 builds
			// obra/dia/componentes/?page_size=100&page=2&lastUpdate=0&obra_diario_id=42.
			resource.append("obra/dia/componentes/");
			resource.append("?page_size=100");
			resource.append("&page=" + page);
			resource.append("&lastUpdate=" + lastUpdate);
			resource.append("&obra_diario_id=" + this.obra.getObraDiario().getServerId());

			// Each page uses a fresh GenericResourceRest with its own resource name, while the
			// converter parses the reply through the shared resourceRest.
			response = new GenericResourceRest(context).setResourceName(resource.toString()).setWsEntityConverter(
					new WsEntityConverter<List>() {

						private JSON<ObraDiarioDia> json = new JSON<ObraDiarioDia>(ObraDiarioDia.class);

						@Override
						public String toEntity(List object) {
							return json.toJSONArray(object).toString();
						}

						@Override
						public List toObject(String json) {
							return resourceRest.doJsonArray(json, this.json);
						}
					}).request();

			// Each item is a server-side day with its child lists; only its server id and children
			// are used, and the children are attached to the local day with that id.
			for (ObraDiarioDia importado : response) {

				ObraDiarioDia obraDiarioDia = this.obraDiarioDiaRepository.findByServerId(importado.getServerId());

				// Components can't be linked without the local day, so the exception aborts the
				// whole import.
				if (obraDiarioDia == null) {
					throw new RuntimeException("Obra diário dia (" + importado.getServerId()
							+ ") não encontrado ao tentar sincronizar componentes da obra");
				}

				tratarCargas(importado, obraDiarioDia);

				tratarEquipamentos(importado, obraDiarioDia);

				tratarFuncionarios(importado, obraDiarioDia);

				tratarProdutos(importado, obraDiarioDia);

				tratarObservacoes(importado, obraDiarioDia);

			}

			// A short page ends the import. Example: 250 rows come back as 100, 100 and 50, so the
			// third page saves the timestamp. With exactly 200 rows, an empty third page is needed
			// before it stops.
			if (response != null && response.size() < 100) {
				saveTimestamp(timestamp);
				return;
			}

			page++;

		} while (true);

	}

	/**
	 * Upserts by server id: the incoming object takes the id of an existing local row and is merged
	 * over it, otherwise it is persisted. A missing Produto aborts the whole sync. The user lookup
	 * result is stored as found, even when it is null.
	 */
	private void tratarProdutos(ObraDiarioDia importado, ObraDiarioDia obraDiarioDia) {
		for (ObraDiarioDiaProduto prod : importado.getProdutos()) {

			AppLogger.info(this.getClass(), "produto server id = " + prod.getProduto().getServerId());

			ObraDiarioDiaProduto obraDiarioDiaProduto = this.obraDiarioDiaProdutoRepository
					.findByServerId(prod.getServerId());

			if (obraDiarioDiaProduto != null) prod.setId(obraDiarioDiaProduto.getId());

			prod.setObraDiarioDia(obraDiarioDia);
			// The nested User from the server is replaced by the local User with the same server
			// id.
			prod.setUser(this.userRepository.findByServerId(prod.getUser().getServerId()));

			Produto produto = this.produtoRepository.findByServerId(prod.getProduto().getServerId());

			if (produto == null) {
				throw new RuntimeException("Produto " + prod.getProduto().getServerId() + " não encontrado. "
						+ "Realize uma sincronização forçada e se o problema persistir verifique as configurações do produto");
			}

			prod.setProduto(produto);

			// Imported rows are marked SINCRONIZADO so they are not treated as local pending work.
			prod.setSyncStatus(SyncStatus.SINCRONIZADO);

			if (obraDiarioDiaProduto != null) {
				this.obraDiarioDiaProdutoRepository.merge(prod);
			} else {
				this.obraDiarioDiaProdutoRepository.persist(prod);
			}

		}
	}

	/**
	 * Same upsert by server id as tratarProdutos, but nothing is checked here: the author lookup
	 * is stored as found.
	 */
	private void tratarObservacoes(ObraDiarioDia importado, ObraDiarioDia obraDiarioDia) {
		for (ObraDiarioDiaObservacao obs : importado.getObservacoes()) {

			AppLogger.info(this.getClass(), obs.toString());

			ObraDiarioDiaObservacao obraDiarioDiaObservacao = this.obraDiarioDiaObservacaoRepository
					.findByServerId(obs.getServerId());

			if (obraDiarioDiaObservacao != null) obs.setId(obraDiarioDiaObservacao.getId());

			obs.setObraDiarioDia(obraDiarioDia);
			obs.setUser(this.userRepository.findByServerId(obs.getUser().getServerId()));
			obs.setSyncStatus(SyncStatus.SINCRONIZADO);

			if (obraDiarioDiaObservacao != null) {
				this.obraDiarioDiaObservacaoRepository.merge(obs);
			} else {
				this.obraDiarioDiaObservacaoRepository.persist(obs);
			}

		}
	}

	/**
	 * Resolves turno, funcionario and author first and throws before writing anything if one is
	 * missing. The checks run funcionario, then usuario, then turno, so the message names the
	 * first missing one in that order.
	 */
	private void tratarFuncionarios(ObraDiarioDia importado, ObraDiarioDia obraDiarioDia) {
		for (ObraDiarioDiaFuncionario func : importado.getFuncionarios()) {

			AppLogger.info(this.getClass(), func.toString());

			ObraDiarioDiaFuncionario obraDiarioDiaFuncionario = this.obraDiarioDiaFuncionarioRepository
					.findByServerId(func.getServerId());

			if (obraDiarioDiaFuncionario != null) func.setId(obraDiarioDiaFuncionario.getId());

			ObraTurno turno = this.obraTurnoRepository.findByServerId(func.getObraTurno().getServerId());

			User funcionarioUser = this.userRepository.findByServerId(func.getFuncionario().getServerId());

			User usuario = this.userRepository.findByServerId(func.getUser().getServerId());

			if (funcionarioUser == null) {
				throw new RuntimeException("Funcionário " + func.getFuncionario().getServerId()
						+ " não encontrado. Realize uma sincronização ou sincronização forçada");
			}

			if (usuario == null) {
				throw new RuntimeException("Usuário " + func.getUser().getServerId()
						+ " não encontrado. Realize uma sincronização ou sincronização forçada");
			}

			if (turno == null) {
				throw new RuntimeException("Turno " + func.getObraTurno().getServerId()
						+ " não encontrado. Realize uma sincronização ou sincronização forçada");
			}

			func.setObraDiarioDia(obraDiarioDia);
			func.setUser(usuario);
			func.setFuncionario(funcionarioUser);
			func.setObraTurno(turno);
			func.setSyncStatus(SyncStatus.SINCRONIZADO);

			if (obraDiarioDiaFuncionario != null) {
				this.obraDiarioDiaFuncionarioRepository.merge(func);
			} else {
				this.obraDiarioDiaFuncionarioRepository.persist(func);
			}

		}
	}

	/**
	 * Upserts by server id and stores the equipamento, motorista and author lookups as found,
	 * without checking any of them for null.
	 */
	private void tratarEquipamentos(ObraDiarioDia importado, ObraDiarioDia obraDiarioDia) {
		for (ObraDiarioDiaEquipamento equip : importado.getEquipamentos()) {

			AppLogger.info(this.getClass(), equip.toString());

			ObraDiarioDiaEquipamento obraDiarioDiaEquipamento = this.obraDiarioDiaEquipamentoRepository
					.findByServerId(equip.getServerId());

			if (obraDiarioDiaEquipamento != null) equip.setId(obraDiarioDiaEquipamento.getId());

			equip.setObraDiarioDia(obraDiarioDia);
			equip.setEquipamento(this.equipamentoRepository.findByServerId(equip.getEquipamento().getServerId()));
			equip.setMotorista(this.userRepository.findByServerId(equip.getMotorista().getServerId()));
			equip.setUser(this.userRepository.findByServerId(equip.getUser().getServerId()));
			// The equipamento sincronizer's post() only selects rows in status NONE, so this
			// status keeps imported rows from being sent back.
			equip.setSyncStatus(SyncStatus.SINCRONIZADO);

			if (obraDiarioDiaEquipamento != null) {
				this.obraDiarioDiaEquipamentoRepository.merge(equip);
			} else {
				this.obraDiarioDiaEquipamentoRepository.persist(equip);
			}

		}
	}

	/**
	 * Same upsert pattern; here the produto, motorista and author lookups are stored as found,
	 * while tratarProdutos throws when its produto is missing.
	 */
	private void tratarCargas(ObraDiarioDia importado, ObraDiarioDia obraDiarioDia) {
		for (ObraDiarioDiaCarga carga : importado.getCargas()) {

			ObraDiarioDiaCarga obraDiarioDiaCarga = this.obraDiarioDiaCargaRepository
					.findByServerId(carga.getServerId());

			if (obraDiarioDiaCarga != null) carga.setId(obraDiarioDiaCarga.getId());

			carga.setObraDiarioDia(obraDiarioDia);
			carga.setProduto(this.produtoRepository.findByServerId(carga.getProduto().getServerId()));
			carga.setMotorista(this.userRepository.findByServerId(carga.getMotorista().getServerId()));
			carga.setUser(this.userRepository.findByServerId(carga.getUser().getServerId()));
			carga.setSyncStatus(SyncStatus.SINCRONIZADO);

			if (obraDiarioDiaCarga != null) {
				this.obraDiarioDiaCargaRepository.merge(carga);
			} else {
				this.obraDiarioDiaCargaRepository.persist(carga);
			}

		}
	}

	/**
	 * Days are posted first, then components, lembretes and fotos. No exception is caught here, so
	 * a failure in one sub-sincronizer stops the ones after it.
	 */
	public void post() throws IOException {
		this.obraDiarioDiaSincronizer.post();

		if (this.obraTipo == ObraTipo.NORMAL) {
			this.obraDiarioDiaCargaSincronizer.post();
			this.obraDiarioDiaEquipamentoSincronizer.post();
			this.obraDiarioDiaFuncionarioSincronizer.post();
		}

		this.obraDiarioDiaObservacaoSincronizer.post();
		this.obraDiarioDiaProdutoSincronizer.post();
		this.obraDiarioLembreteSincronizer.post();
		this.obraDiarioDiaFotoSincronizer.post();
	}

	/**
	 * Each diario keeps its own cutoff under a key ending in its server id; for diario 42 the key
	 * ends in _42. With nothing stored yet, the request carries lastUpdate=0.
	 */
	public String getLastUpdate() {

		Configuration configuration = this.configurationRepository
				.findByKey("KEY_OBRA_DIARIO_DIAS_COMPONENTS_LASTUPDATE_" + this.obra.getObraDiario().getServerId());

		if (configuration != null) {
			return configuration.getValue();
		}

		return "0";
	}

	/**
	 * Stores the server's own clock, not the device's, as the next cutoff.
	 */
	public void saveTimestamp(String timestamp) {

		Configuration configuration = this.configurationRepository
				.findByKey("KEY_OBRA_DIARIO_DIAS_COMPONENTS_LASTUPDATE_" + this.obra.getObraDiario().getServerId());

		// The "0" given to a new row is overwritten just below. isPersisted() then chooses persist
		// for a new row and merge for an existing one.
		if (configuration == null) {
			configuration = new Configuration("KEY_OBRA_DIARIO_DIAS_COMPONENTS_LASTUPDATE_"
					+ this.obra.getObraDiario().getServerId(), "0");
		}

		configuration.setValue(timestamp);

		if (configuration.isPersisted()) {
			this.configurationRepository.merge(configuration);
		} else {
			this.configurationRepository.persist(configuration);
		}

	}

	private WsEntityConverter<ObraDiarioDia> converter = new WsEntityConverter<ObraDiarioDia>() {

		private JSON<ObraDiarioDia> json = new JSON<ObraDiarioDia>(ObraDiarioDia.class);

		@Override
		public String toEntity(ObraDiarioDia object) {
			return json.toJSON(object).toString();
		}

		@Override
		public ObraDiarioDia toObject(String jsonStr) {
			return json.fromJSON(jsonStr);
		}

	};

	private WsEntityConverter<List<ObraDiarioDia>> converterList = new WsEntityConverter<List<ObraDiarioDia>>() {

		private JSON<ObraDiarioDia> json = new JSON<ObraDiarioDia>(ObraDiarioDia.class);

		@Override
		public String toEntity(List<ObraDiarioDia> object) {
			return json.toJSONArray(object).toString();
		}

		@Override
		public List<ObraDiarioDia> toObject(String jsonStr) {
			return resourceRest.doJsonArray(jsonStr, json);
		}

	};

}
