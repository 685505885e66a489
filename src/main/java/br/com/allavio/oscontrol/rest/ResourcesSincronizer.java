/*
 * Downloads reference data from the REST server into local Veloster tables, with one public sync
 * method per resource. A paged sync reads its stored lastUpdate through getLastUpdate and fetches
 * the server timestamp. It then requests pages with a new GenericResourceRest and an anonymous
 * JSON converter, points references at local rows through the shared cache, and hands each page to
 * restDataManager.onResolver; after the last page, saveTimestamp stores the timestamp. Syncs that
 * link references look up rows saved by earlier syncs, so zones must come before neighbourhoods,
 * contracts and units before products, and maintenances and equipment before their links.
 * syncMotoristas, syncGroup and syncItemsRemovidos instead reset flags on local rows, or push
 * local removals and apply removals sent by the server.
 */
package br.com.allavio.oscontrol.rest;

import android.content.Context;

import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.api.droidutil.rest.WsEntityConverter;
import br.com.allavio.api.droidutil.rest.WsExecutor;
import br.com.allavio.api.json.JSON;
import br.com.allavio.api.json.JSONArray;
import br.com.allavio.api.json.JSONObject;
import br.com.allavio.oscontrol.model.Bairro;
import br.com.allavio.oscontrol.model.Cliente;
import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.oscontrol.model.Contrato;
import br.com.allavio.oscontrol.model.Equipamento;
import br.com.allavio.oscontrol.model.EquipamentoManutencao;
import br.com.allavio.oscontrol.model.Equipe;
import br.com.allavio.oscontrol.model.ItemRemovido;
import br.com.allavio.oscontrol.model.Manutencao;
import br.com.allavio.oscontrol.model.ManutencaoItem;
import br.com.allavio.oscontrol.model.Obra;
import br.com.allavio.oscontrol.model.ObraDiarioDia;
import br.com.allavio.oscontrol.model.ObraDiarioDiaCarga;
import br.com.allavio.oscontrol.model.ObraDiarioDiaEquipamento;
import br.com.allavio.oscontrol.model.ObraDiarioDiaFoto;
import br.com.allavio.oscontrol.model.ObraDiarioDiaFuncionario;
import br.com.allavio.oscontrol.model.ObraDiarioDiaObservacao;
import br.com.allavio.oscontrol.model.ObraDiarioDiaProduto;
import br.com.allavio.oscontrol.model.ObraDiarioLembrete;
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
import br.com.allavio.oscontrol.repositories.BairroRepository;
import br.com.allavio.oscontrol.repositories.ClienteRepository;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.oscontrol.repositories.ContratoRepository;
import br.com.allavio.oscontrol.repositories.EquipamentoManutencaoRepository;
import br.com.allavio.oscontrol.repositories.EquipamentoRepository;
import br.com.allavio.oscontrol.repositories.EquipeRepository;
import br.com.allavio.oscontrol.repositories.ItemRemovidoRepository;
import br.com.allavio.oscontrol.repositories.ManutencaoItemRepository;
import br.com.allavio.oscontrol.repositories.ManutencaoRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaRepository;
import br.com.allavio.oscontrol.repositories.ObraRepository;
import br.com.allavio.oscontrol.repositories.OcorrenciaRepository;
import br.com.allavio.oscontrol.repositories.OrdemServicoRepository;
import br.com.allavio.oscontrol.repositories.PavimentacaoRepository;
import br.com.allavio.oscontrol.repositories.PostoRepository;
import br.com.allavio.oscontrol.repositories.ProdutoRepository;
import br.com.allavio.oscontrol.repositories.RuaRepository;
import br.com.allavio.oscontrol.repositories.TurnoRepository;
import br.com.allavio.oscontrol.repositories.UnidadeRepository;
import br.com.allavio.oscontrol.repositories.UserRepository;
import br.com.allavio.oscontrol.repositories.ZonaRepository;
import br.com.allavio.oscontrol.services.ObraService;
import br.com.allavio.veloster.orm.TransactionalOperation;
import br.com.allavio.veloster.orm.Veloster;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Pulls reference data from the REST server into the local Veloster tables, one resource at a
 * time. Most resources are read in pages of 100 and filtered by a per-table lastUpdate value. That
 * value is stored in Configuration under "KEY_OS_LASTUPDATE_" plus a table key, and it is replaced
 * by the server's timestamp from before the first page only after the last page has been stored.
 */
public class ResourcesSincronizer {
	
	/**
	 * Repository proxies built by VelosterRepository.getDynamicFinder in init. Each sync reads and
	 * writes its own table through the matching proxy and looks up referenced rows by serverId
	 * through the others.
	 */
	private ProdutoRepository produtoRepository;
	private BairroRepository bairroRepository;
	private RuaRepository ruaRepository;
	private ZonaRepository zonaRepository;
	private ContratoRepository contratoRepository;
	private ClienteRepository clienteRepository;
	private PavimentacaoRepository pavimentacaoRepository;
	private OcorrenciaRepository ocorrenciaRepository;
	private UnidadeRepository unidadeRepository;
	private PostoRepository postoRepository;
	private ManutencaoRepository manutencaoRepository;
	private ManutencaoItemRepository manutencaoItemRepository;
	private EquipamentoRepository equipamentoRepository;
	private EquipamentoManutencaoRepository equipamentoManutencaoRepository;
	private TurnoRepository turnoRepository;
	private ConfigurationRepository configurationRepository;
	/**
	 * Receives every downloaded page together with the repository of its target table, through
	 * onResolver.
	 */
	private RestDataManager restDataManager;
	private UserRepository userRepository;
	private ItemRemovidoRepository itemRemovidoRepository;
	/**
	 * Lookup cache shared by every sync on this instance, keyed by a type prefix plus serverId,
	 * for example "zona_7". A missing row is cached as null too, because containsKey stays true,
	 * so each key hits the database at most once while this instance lives.
	 */
	private Map<String, Object> cache = new TreeMap<String, Object>();
	private OrdemServicoRepository ordemServicoRepository;
	private ObraRepository obraRepository;
	private ObraDiarioDiaRepository obraDiarioDiaRepository;
	private EquipeRepository equipeRepository;
	/**
	 * Shared client used for the server timestamp, the server URL, basic authentication and JSON
	 * array parsing. Each page request builds its own GenericResourceRest instead.
	 */
	private GenericResourceRest resourceRest;
	/**
	 * Performs the cascading deletes for "obra" and "obra-dia" removals in syncItemsRemovidos.
	 */
	private ObraService obraService;
	/**
	 * When true, getLastUpdate returns "0", so each paged sync asks for all rows instead of only
	 * rows changed since the stored value.
	 */
	private boolean force;
	@Inject
	private Context context;
	
	public ResourcesSincronizer(){
		init();
	}
	
	/**
	 * Assigns context before init so that the shared resourceRest is created with it.
	 */
	public ResourcesSincronizer(Context context){
		this.context = context;
		init();
	}
	
	public void setForce(boolean force) {
		this.force = force;
	}
	
	/**
	 * Creates every collaborator once. The repositories are proxies for an interface plus an
	 * entity class, and they share no state with each other beyond the Veloster layer.
	 */
	private void init(){
		obraRepository = VelosterRepository.getDynamicFinder(ObraRepository.class, Obra.class);
		bairroRepository = VelosterRepository.getDynamicFinder(BairroRepository.class, Bairro.class);
		clienteRepository = VelosterRepository.getDynamicFinder(ClienteRepository.class, Cliente.class);
		contratoRepository = VelosterRepository.getDynamicFinder(ContratoRepository.class, Contrato.class);
		equipeRepository = VelosterRepository.getDynamicFinder(EquipeRepository.class, Equipe.class);
		produtoRepository = VelosterRepository.getDynamicFinder(ProdutoRepository.class, Produto.class);
		ocorrenciaRepository = VelosterRepository.getDynamicFinder(OcorrenciaRepository.class, Ocorrencia.class);
		pavimentacaoRepository = VelosterRepository.getDynamicFinder(PavimentacaoRepository.class, Pavimentacao.class);
		ruaRepository = VelosterRepository.getDynamicFinder(RuaRepository.class, Rua.class);
		zonaRepository = VelosterRepository.getDynamicFinder(ZonaRepository.class, Zona.class);
		unidadeRepository = VelosterRepository.getDynamicFinder(UnidadeRepository.class, Unidade.class);
		configurationRepository = VelosterRepository.getDynamicFinder(ConfigurationRepository.class, Configuration.class);
		userRepository = VelosterRepository.getDynamicFinder(UserRepository.class, User.class);
		postoRepository = VelosterRepository.getDynamicFinder(PostoRepository.class, Posto.class);
		manutencaoRepository = VelosterRepository.getDynamicFinder(ManutencaoRepository.class, Manutencao.class);
		manutencaoItemRepository = VelosterRepository.getDynamicFinder(ManutencaoItemRepository.class, ManutencaoItem.class);
		equipamentoRepository = VelosterRepository.getDynamicFinder(EquipamentoRepository.class, Equipamento.class);
		equipamentoManutencaoRepository = VelosterRepository.getDynamicFinder(EquipamentoManutencaoRepository.class, EquipamentoManutencao.class);
		turnoRepository = VelosterRepository.getDynamicFinder(TurnoRepository.class, Turno.class);
		itemRemovidoRepository = VelosterRepository.getDynamicFinder(ItemRemovidoRepository.class, ItemRemovido.class);
		ordemServicoRepository = VelosterRepository.getDynamicFinder(OrdemServicoRepository.class, OrdemServico.class);
		obraDiarioDiaRepository = VelosterRepository.getDynamicFinder(ObraDiarioDiaRepository.class, ObraDiarioDia.class);
		restDataManager = new RestDataManager<>();
		resourceRest = new GenericResourceRest(context);
		obraService = new ObraService();
	}
	
	/**
	 * Sincroniza os usuários motoristas
	 * @throws IOException 
	 */
	public void syncMotoristas() throws IOException{
		// Makes one unpaged request to "motoristas/", marks the matching local users as drivers
		// and marks every other local user as not a driver. The loop ends after the first pass
		// whose request yields a list.
		do{
			final List<User> users = new GenericResourceRest(context).setResourceName("motoristas/").
					setWsEntityConverter(new WsEntityConverter<List<User>>() {
						
						// Typed JSON helper for User, used to serialize a list in toEntity and
						// passed to doJsonArray for parsing in toObject.
						private JSON<User> json = new JSON<User>(User.class);
						
						@Override
						public String toEntity(List<User> object) {
							return json.toJSONArray(object).toString();
						}
						
						@Override
						public List<User>  toObject(String json) {
							// The parameter named json hides the field, so this.json is needed
							// here to pass the User helper rather than the raw response text.
							return resourceRest.doJsonArray(json, this.json);
						}
					}).request();
			
			// Loads every local user before any flag changes, so the second loop can tell drivers
			// apart from the rest.
			List<User> databaseUsers = userRepository.list();
			List<User> drivers = new ArrayList<User>();
			for(User user : users){
				// A server driver with no local row of the same serverId is skipped. It is neither
				// created nor flagged.
				User databaseUser = userRepository.findByServerId(user.getServerId());
				if(databaseUser != null){
					databaseUser.setMotorista(true);
					userRepository.merge(databaseUser);
					drivers.add(databaseUser);
				}
			}
			
			// After removeAll, only the users that were not just merged as drivers remain. For
			// example, with local users A, B and C and a server list of A and C, only B is left
			// and gets its flag set to false.
			databaseUsers.removeAll(drivers);
			
			for(User user : databaseUsers){
				user.setMotorista(false);
				userRepository.merge(user);
			}
			
			if(users!=null){
				break;
			}
		}while(true);
	}
	
	/**
	 * Pages through "bairros/" and points each neighbourhood's zona at the local Zona row before
	 * storing it. syncZonas must already have stored the zones.
	 */
	public void syncBairro() throws IOException{
		// Read before any request. The value goes into every page URL, so all pages are filtered
		// against the same point in time.
		String lastUpdate = getLastUpdate("bairro");
		// Taken before the first page is read. A row changed on the server while paging is still
		// newer than the saved value at the next run.
		String timestamp = resourceRest.getTimestamp();
		int page = 1;
		List<Bairro> bairros;
		while(true){
			// Page numbers start at 1, and the query string is rebuilt on each pass with the
			// current page and the same lastUpdate.
			bairros = new GenericResourceRest(context).setResourceName("bairros/?page_size=100&page=" +page+ "&lastUpdate="+lastUpdate).
					setWsEntityConverter(new WsEntityConverter<List<Bairro>>() {
						
						private JSON<Bairro> json = new JSON<Bairro>(Bairro.class);
						
						@Override
						public String toEntity(List<Bairro> object) {
							return json.toJSONArray(object).toString();
						}
						
						@Override
						public List<Bairro> toObject(String json) {
							return resourceRest.doJsonArray(json, this.json);
						}
					}).request();
			
			// Replaces the zona parsed from JSON, which carries little more than a serverId, with
			// the local row so the stored neighbourhood links to an existing zone. A zone that is
			// not stored locally becomes null.
			for(Bairro bairro : bairros){
				Long serverId = bairro.getZona().getServerId();
				String key = "zona_" + serverId;
				// Only the first neighbourhood of a zone queries zonaRepository. Later ones, in
				// this page or in later syncs on this instance, reuse the cached row.
				if(!cache.containsKey(key)){
					cache.put(key, zonaRepository.findByServerId(serverId));
				}
				bairro.setZona((Zona) cache.get(key));
			}
			
			// Each page is stored before the next one is requested, so pages already stored stay
			// stored if a later request throws.
			restDataManager.onResolver(bairroRepository, bairros);
			
			// A page with fewer than 100 rows, including an empty one, is taken as the last page.
			// For 250 changed rows, pages 1 and 2 hold 100 each and page 3 holds 50, which saves
			// the timestamp. For exactly 200 rows, page 3 comes back empty and ends the loop the
			// same way.
			if(bairros != null && bairros.size() < 100){
				saveTimestamp("bairro", timestamp);
				break;
			}
			// Reached only after a full page of 100 rows, and it moves to the next page.
			page ++;
		}
	}
	
	/**
	 * Sincroniza rua
	 * 
	 * @throws IOException
	 */
	public void syncRuas() throws IOException{
		// The same paging as syncBairro, with no references to resolve. The lastUpdate key is
		// "rua".
		String lastUpdate = getLastUpdate("rua");
		String timestamp = resourceRest.getTimestamp();
		int page = 1;
		List<Rua> ruas;
		while(true){
			// Each page gets a fresh request object with its own converter. Only the page number
			// changes between passes.
			ruas = new GenericResourceRest(context).setResourceName("ruas/?page_size=100&page=" +page+ "&lastUpdate="+lastUpdate).
					setWsEntityConverter(new WsEntityConverter<List<Rua>>() {
						
						private JSON<Rua> json = new JSON<Rua>(Rua.class);
						
						@Override
						public String toEntity(List<Rua> object) {
							return json.toJSONArray(object).toString();
						}
						
						@Override
						public List<Rua> toObject(String json) {
							return resourceRest.doJsonArray(json, this.json);
						}
					}).request();
			
			restDataManager.onResolver(ruaRepository, ruas);
			
			if(ruas != null && ruas.size() < 100){
				saveTimestamp("rua", timestamp);
				break;
			}
			page ++;
		}
	}
	
	/**
	 * Stores zones under the key "zona". It must run before syncBairro, which looks zones up by
	 * serverId.
	 */
	public void syncZonas() throws IOException{
		String lastUpdate = getLastUpdate("zona");
		String timestamp = resourceRest.getTimestamp();
		int page = 1;
		List<Zona> zonas;
		while(true){
			zonas = new GenericResourceRest(context).setResourceName("zonas/?page_size=100&page=" +page+ "&lastUpdate="+lastUpdate).
					setWsEntityConverter(new WsEntityConverter<List<Zona>>() {
						
						private JSON<Zona> json = new JSON<Zona>(Zona.class);
						
						@Override
						public String toEntity(List<Zona> object) {
							return json.toJSONArray(object).toString();
						}
						
						@Override
						public List<Zona> toObject(String json) {
							return resourceRest.doJsonArray(json, this.json);
						}
					}).request();
			
			restDataManager.onResolver(zonaRepository, zonas);
			
			if(zonas != null && zonas.size() < 100){
				saveTimestamp("zona", timestamp);
				break;
			}
			page ++;
		}
	}
	
	/**
	 * Stores units under the key "unidade". syncProduto later resolves each product's unidade
	 * against these rows.
	 */
	public void syncUnidades() throws IOException{
		String lastUpdate = getLastUpdate("unidade");
		String timestamp = resourceRest.getTimestamp();
		int page = 1;
		List<Unidade> unidades;
		while(true){
			unidades = new GenericResourceRest(context).setResourceName("unidades/?page_size=100&page=" +page+ "&lastUpdate="+lastUpdate).
					setWsEntityConverter(new WsEntityConverter<List<Unidade>>() {
						
						private JSON<Unidade> json = new JSON<Unidade>(Unidade.class);
						
						@Override
						public String toEntity(List<Unidade> object) {
							return json.toJSONArray(object).toString();
						}
						
						@Override
						public List<Unidade> toObject(String json) {
							return resourceRest.doJsonArray(json, this.json);
						}
					}).request();
			
			restDataManager.onResolver(unidadeRepository, unidades);
			
			if(unidades != null && unidades.size() < 100){
				saveTimestamp("unidade", timestamp);
				break;
			}
			page ++;
		}
	}
	
	/**
	 * Sincroniza clientes
	 * 
	 * @throws IOException
	 */
	public void syncCliente() throws IOException{
		// Stores clients under the key "cliente", with no references to resolve.
		String lastUpdate = getLastUpdate("cliente");
		String timestamp = resourceRest.getTimestamp();
		int page = 1;
		List<Cliente> clientes;
		while(true){
			clientes = new GenericResourceRest(context).setResourceName("clientes/?page_size=100&page=" +page+ "&lastUpdate="+lastUpdate).
					setWsEntityConverter(new WsEntityConverter<List<Cliente>>() {
						
						private JSON<Cliente> json = new JSON<Cliente>(Cliente.class);
						
						@Override
						public String toEntity(List<Cliente> object) {
							return json.toJSONArray(object).toString();
						}
						
						@Override
						public List<Cliente> toObject(String json) {
							return resourceRest.doJsonArray(json, this.json);
						}
					}).request();
			
			restDataManager.onResolver(clienteRepository, clientes);
			
			if(clientes != null && clientes.size() < 100){
				saveTimestamp("cliente", timestamp);
				break;
			}
			page ++;
		}
	}
	
	/**
	 * The key is "_contrato", so the value is stored as "KEY_OS_LASTUPDATE__contrato". The same
	 * literal must be passed to getLastUpdate and to saveTimestamp.
	 */
	public void syncContrato() throws IOException{
		String lastUpdate = getLastUpdate("_contrato");
		String timestamp = resourceRest.getTimestamp();
		int page = 1;
		List<Contrato> contratos;
		while(true){
			contratos = new GenericResourceRest(context).setResourceName("contratos/?page_size=100&page=" +page+ "&lastUpdate="+lastUpdate).
					setWsEntityConverter(new WsEntityConverter<List<Contrato>>() {
						
						private JSON<Contrato> json = new JSON<Contrato>(Contrato.class);
						
						@Override
						public String toEntity(List<Contrato> object) {
							return json.toJSONArray(object).toString();
						}
						
						@Override
						public List<Contrato> toObject(String json) {
							return resourceRest.doJsonArray(json, this.json);
						}
					}).request();
			
			restDataManager.onResolver(contratoRepository, contratos);
			
			if(contratos != null && contratos.size() < 100){
				saveTimestamp("_contrato", timestamp);
				break;
			}
			page ++;
		}
	}
	
	/**
	 * Pages through teams. The stored lastUpdate is read but not put into the URL, so every run
	 * requests all team pages from page 1. The timestamp is still saved under "equipe".
	 */
	public void syncEquipe() throws IOException{
		getLastUpdate("equipe");
		String timestamp = resourceRest.getTimestamp();
		int page = 1;
		List<Equipe> equipes;
		while(true){
			// The query has only page_size and page.
			equipes = new GenericResourceRest(context).setResourceName("equipes/?page_size=100&page=" +page).
					setWsEntityConverter(new WsEntityConverter<List<Equipe>>() {
						
						private JSON<Equipe> json = new JSON<Equipe>(Equipe.class);
						
						@Override
						public String toEntity(List<Equipe> object) {
							return json.toJSONArray(object).toString();
						}
						
						@Override
						public List<Equipe> toObject(String json) {
							return resourceRest.doJsonArray(json, this.json);
						}
					}).request();
			
			restDataManager.onResolver(equipeRepository, equipes);
			
			if(equipes != null && equipes.size() < 100){
				saveTimestamp("equipe", timestamp);
				break;
			}
			page ++;
		}
	}
	
	/**
	 * Pages through "produtos-manutencao/" and points each product's contrato and unidade at local
	 * rows. syncContrato and syncUnidades must have run first.
	 */
	public void syncProduto() throws IOException{
		String lastUpdate = getLastUpdate("produto");
		String timestamp = resourceRest.getTimestamp();
		int page = 1;
		List<Produto> produtos;
		while(true){
			produtos = new GenericResourceRest(context).setResourceName("produtos-manutencao/?page_size=100&page=" +page+ "&lastUpdate="+lastUpdate).
					setWsEntityConverter(new WsEntityConverter<List<Produto>>() {
						
						private JSON<Produto> json = new JSON<Produto>(Produto.class);
						
						@Override
						public String toEntity(List<Produto> object) {
							return json.toJSONArray(object).toString();
						}
						
						@Override
						public List<Produto> toObject(String json) {
							return resourceRest.doJsonArray(json, this.json);
						}
					}).request();
			
			for(Produto produto : produtos){
				// The contract is optional. A product without one keeps a null contrato, and no
				// lookup is made.
				if(produto.getContrato()!= null){
					Long serverId = produto.getContrato().getServerId();
					String key = "contrato_" + serverId;
					if(!cache.containsKey(key)){
						cache.put(key, contratoRepository.findByServerId(serverId));
					}
					produto.setContrato((Contrato) cache.get(key));
				}
				
				// The unit is read without a null check, so every product in the response must
				// carry a unidade object.
				Long serverId = produto.getUnidade().getServerId();
				String key = "unidade_" + serverId;
				if(!cache.containsKey(key)){
					cache.put(key, unidadeRepository.findByServerId(serverId));
				}
				produto.setUnidade((Unidade) cache.get(key));
			}
			
			restDataManager.onResolver(produtoRepository, produtos);
			
			if(produtos != null && produtos.size() < 100){
				saveTimestamp("produto", timestamp);
				break;
			}
			page ++;
		}
	}
	
	/**
	 * Stores occurrences under the key "ocorrencia", with no references to resolve.
	 */
	public void syncOcorrencia() throws IOException{
		String lastUpdate = getLastUpdate("ocorrencia");
		String timestamp = resourceRest.getTimestamp();
		int page = 1;
		List<Ocorrencia> ocorrencias;
		while(true){
			ocorrencias = new GenericResourceRest(context).setResourceName("ocorrencias/?page_size=100&page=" +page+ "&lastUpdate="+lastUpdate).
					setWsEntityConverter(new WsEntityConverter<List<Ocorrencia>>() {
						
						private JSON<Ocorrencia> json = new JSON<Ocorrencia>(Ocorrencia.class);
						
						@Override
						public String toEntity(List<Ocorrencia> object) {
							return json.toJSONArray(object).toString();
						}
						
						@Override
						public List<Ocorrencia> toObject(String json) {
							return resourceRest.doJsonArray(json, this.json);
						}
					}).request();
			
			restDataManager.onResolver(ocorrenciaRepository, ocorrencias);
			
			if(ocorrencias != null && ocorrencias.size() < 100){
				saveTimestamp("ocorrencia", timestamp);
				break;
			}
			page ++;
		}
	}
	
	/**
	 * Sincroniza pavimentacao
	 * 
	 * @throws IOException
	 */
	public void syncPavimentacao() throws IOException{
		// Stores pavements under the key "pavimentacao", with no references to resolve.
		String lastUpdate = getLastUpdate("pavimentacao");
		String timestamp = resourceRest.getTimestamp();
		int page = 1;
		List<Pavimentacao> pavimentacoes;
		while(true){
			pavimentacoes = new GenericResourceRest(context).setResourceName("pavimentacoes/?page_size=100&page=" +page+ "&lastUpdate="+lastUpdate).
					setWsEntityConverter(new WsEntityConverter<List<Pavimentacao>>() {
						
						private JSON<Pavimentacao> json = new JSON<Pavimentacao>(Pavimentacao.class);
						
						@Override
						public String toEntity(List<Pavimentacao> object) {
							return json.toJSONArray(object).toString();
						}
						
						@Override
						public List<Pavimentacao> toObject(String json) {
							return resourceRest.doJsonArray(json, this.json);
						}
					}).request();
			
			restDataManager.onResolver(pavimentacaoRepository, pavimentacoes);
			
			if(pavimentacoes != null && pavimentacoes.size() < 100){
				saveTimestamp("pavimentacao", timestamp);
				break;
			}
			page ++;
		}
	}
	
	/**
	 * Stores posts. Here the key "postos" matches the resource path rather than the entity name.
	 */
	public void syncPostos() throws IOException{
		String lastUpdate = getLastUpdate("postos");
		String timestamp = resourceRest.getTimestamp();
		int page = 1;
		List<Posto> postos;
		while(true){
			postos = new GenericResourceRest(context).setResourceName("postos/?page_size=100&page=" +page+ "&lastUpdate="+lastUpdate).
					setWsEntityConverter(new WsEntityConverter<List<Posto>>() {
						
						private JSON<Posto> json = new JSON<Posto>(Posto.class);
						
						@Override
						public String toEntity(List<Posto> object) {
							return json.toJSONArray(object).toString();
						}
						
						@Override
						public List<Posto> toObject(String json) {
							return resourceRest.doJsonArray(json, this.json);
						}
					}).request();
			
			restDataManager.onResolver(postoRepository, postos);
			if(postos != null && postos.size() < 100){
				saveTimestamp("postos", timestamp);
				break;
			}
			page ++;
		}
	}
	
	/**
	 * Stores users under the key "user". syncMotoristas later only flags users already stored
	 * here, matched by serverId.
	 */
	public void syncUsers() throws IOException{
		String lastUpdate = getLastUpdate("user");
		String timestamp = resourceRest.getTimestamp();
		int page = 1;
		List<User> users;
		while(true){
			users = new GenericResourceRest(context).setResourceName("users/?page_size=100&page=" +page+ "&lastUpdate="+lastUpdate).
					setWsEntityConverter(new WsEntityConverter<List<User>>() {
						
						private JSON<User> json = new JSON<User>(User.class);
						
						@Override
						public String toEntity(List<User> object) {
							return json.toJSONArray(object).toString();
						}
						
						@Override
						public List<User> toObject(String json) {
							return resourceRest.doJsonArray(json, this.json);
						}
					}).request();
			
			restDataManager.onResolver(userRepository, users);
			
			if(users != null && users.size() < 100){
				saveTimestamp("user", timestamp);
				break;
			}
			page ++;
		}
	}
	
	/**
	 * Pages through the "menutencoes/" resource path as written, storing maintenances under the
	 * key "manutencao".
	 */
	public void syncManutencoes() throws IOException{
		String lastUpdate = getLastUpdate("manutencao");
		String timestamp = resourceRest.getTimestamp();
		int page = 1;
		List<Manutencao> manutencoes;
		while(true){
			manutencoes = new GenericResourceRest(context).setResourceName("menutencoes/?page_size=100&page=" +page+ "&lastUpdate="+lastUpdate).
					setWsEntityConverter(new WsEntityConverter<List<Manutencao>>() {
						
						private JSON<Manutencao> json = new JSON<Manutencao>(Manutencao.class);
						
						@Override
						public String toEntity(List<Manutencao> object) {
							return json.toJSONArray(object).toString();
						}
						
						@Override
						public List<Manutencao> toObject(String json) {
							return resourceRest.doJsonArray(json, this.json);
						}
					}).request();
					
			restDataManager.onResolver(manutencaoRepository, manutencoes);
			
			if(manutencoes != null && manutencoes.size() < 100){
				saveTimestamp("manutencao", timestamp);
				break;
			}
			page ++;
		}
	}
	
	/**
	 * Sincroniza itens das manutenções
	 * 
	 * @throws IOException
	 */
	public void syncManutencoesItems() throws IOException{
		// Pages through "menutencao-itens/" under the key "manutencao_items" and points each item
		// at its local Manutencao, which syncManutencoes must have stored.
		String lastUpdate = getLastUpdate("manutencao_items");
		String timestamp = resourceRest.getTimestamp();
		int page = 1;
		List<ManutencaoItem> manutencoesItens;
		while(true){
			manutencoesItens = new GenericResourceRest(context).setResourceName("menutencao-itens/?page_size=100&page=" +page+ "&lastUpdate="+lastUpdate).
					setWsEntityConverter(new WsEntityConverter<List<ManutencaoItem>>() {
						
						private JSON<ManutencaoItem> json = new JSON<ManutencaoItem>(ManutencaoItem.class);
						
						@Override
						public String toEntity(List<ManutencaoItem> object) {
							return json.toJSONArray(object).toString();
						}
						
						@Override
						public List<ManutencaoItem> toObject(String json) {
							return resourceRest.doJsonArray(json, this.json);
						}
					}).request();
			
			// Uses the "manutencao_" cache prefix, which is also used by
			// syncEquipamentosManutencoes, so both share the looked-up maintenance rows.
			for(ManutencaoItem item : manutencoesItens){
				Long serverId = item.getManutencao().getServerId();
				String key = "manutencao_" + serverId;
				if(!cache.containsKey(key)){
					cache.put(key, manutencaoRepository.findByServerId(serverId));
				}
				item.setManutencao((Manutencao) cache.get(key));
			}
			
			restDataManager.onResolver(manutencaoItemRepository, manutencoesItens);
			if(manutencoesItens != null && manutencoesItens.size() < 100){
				saveTimestamp("manutencao_items", timestamp);
				break;
			}
			page ++;
		}
	}
	
	/**
	 * Sincroniza equipamentos
	 * 
	 * @throws IOException
	 */
	public void syncEquipamentos() throws IOException{
		// Stores equipment under the key "equipamentos". syncEquipamentosManutencoes resolves its
		// equipamento references against these rows.
		String lastUpdate = getLastUpdate("equipamentos");
		String timestamp = resourceRest.getTimestamp();
		int page = 1;
		List<Equipamento> equipamentos;
		while(true){
			equipamentos = new GenericResourceRest(context).setResourceName("equipamentos/?page_size=100&page=" +page+ "&lastUpdate="+lastUpdate).
					setWsEntityConverter(new WsEntityConverter<List<Equipamento>>() {
						
						private JSON<Equipamento> json = new JSON<Equipamento>(Equipamento.class);
						
						@Override
						public String toEntity(List<Equipamento> object) {
							return json.toJSONArray(object).toString();
						}
						
						@Override
						public List<Equipamento> toObject(String json) {
							return resourceRest.doJsonArray(json, this.json);
						}
					}).request();
			
			restDataManager.onResolver(equipamentoRepository, equipamentos);
			
			if(equipamentos != null && equipamentos.size() < 100){
				saveTimestamp("equipamentos", timestamp);
				break;
			}
			page ++;
		}
	}
	
	/**
	 * Pages through the equipment and maintenance links and points both sides of each link at
	 * local rows before storing.
	 */
	public void syncEquipamentosManutencoes() throws IOException{
		String lastUpdate = getLastUpdate("equipamentos_manutencoes");
		String timestamp = resourceRest.getTimestamp();
		int page = 1;
		List<EquipamentoManutencao> equipamentoManutencoes;
		while(true){
			equipamentoManutencoes = new GenericResourceRest(context).setResourceName("equipamentos-manutencoes/?page_size=100&page=" +page+ "&lastUpdate="+lastUpdate).
					setWsEntityConverter(new WsEntityConverter<List<EquipamentoManutencao>>() {
						
						private JSON<EquipamentoManutencao> json = new JSON<EquipamentoManutencao>(EquipamentoManutencao.class);
						
						@Override
						public String toEntity(List<EquipamentoManutencao> object) {
							return json.toJSONArray(object).toString();
						}
						
						@Override
						public List<EquipamentoManutencao> toObject(String json) {
							return resourceRest.doJsonArray(json, this.json);
						}
					}).request();
			
			for(EquipamentoManutencao equipamentoManutencao : equipamentoManutencoes){
				// Neither getManutencao nor getEquipamento is null-checked, so each link in the
				// response must carry both objects.
				Long serverId = equipamentoManutencao.getManutencao().getServerId();
				String key = "manutencao_" + serverId;
				if(!cache.containsKey(key)){
					cache.put(key, manutencaoRepository.findByServerId(serverId));
				}
				equipamentoManutencao.setManutencao((Manutencao) cache.get(key));
				
				// serverId and key are reused for the second lookup, with the "equipamento_"
				// prefix.
				serverId = equipamentoManutencao.getEquipamento().getServerId();
				key = "equipamento_" + serverId;
				if(!cache.containsKey(key)){
					cache.put(key, equipamentoRepository.findByServerId(serverId));
				}
				
				equipamentoManutencao.setEquipamento((Equipamento) cache.get(key));
			}
			
			restDataManager.onResolver(equipamentoManutencaoRepository, equipamentoManutencoes);
			
			if(equipamentoManutencoes != null && equipamentoManutencoes.size() < 100){
				saveTimestamp("equipamentos_manutencoes", timestamp);
				break;
			}
			page ++;
		}
	}
	
	/**
	 * Sets each local team's allow flag to whether the team's serverId appears in the server's
	 * "group/" list. Every team is written back, changed or not.
	 */
	public void syncGroup() throws IOException{
		GenericResourceRest rest = new GenericResourceRest(context);
		List<Equipe> equipes = equipeRepository.list();
		String address = rest.getServerUrl();
		
		WsExecutor<?> ws = new WsExecutor<Object>(context);
		// Uses the shared server URL and basic authentication of a GenericResourceRest, but sends
		// a plain WsExecutor request because the reply is read as raw JSON, not through a
		// converter.
		ws.setBaseUrl(address).setResource("group/").setBasicAuthentication(rest.createBasicAuthentication()).setTestConnection(true);
		String json = ws.executeGetAsString();
		
		// The reply must be a JSON object with a "results" array of objects that each carry a
		// numeric "id".
		JSONArray array = new JSONObject(json).getJSONArray("results");
		
		
		// Clears the flag on every team first, so a team missing from the reply ends up false.
		for(int i = 0; i < equipes.size() ; i++){
			Equipe equipe = equipes.get(i);
			equipe.setAllow(false);
		}
		
		// For each server id, scans the local teams and stops at the first match. The cost grows
		// with server ids times local teams. For example, 10 ids against 50 teams means up to 500
		// comparisons.
		for(int i = 0; i < array.length() ; i++){
			JSONObject jsonObject = array.getJSONObject(i);
			
			for(int j = 0; j < equipes.size() ; j++){
				Equipe equipe = equipes.get(j);
				
				if(equipe.getServerId() == jsonObject.getLong("id")){
					equipe.setAllow(true);
					break;
				}
			}
		}
		
		// Merges all teams, including those whose flag did not change.
		for(int i = 0; i < equipes.size() ; i++){
			Equipe equipe = equipes.get(i);
			equipeRepository.merge(equipe);
		}
	}
	
	public void syncTurno() throws IOException{
		String lastUpdate = getLastUpdate("turnos");
		String timestamp = resourceRest.getTimestamp();
		int page = 1;
		List<Turno> turnos;
		while(true){
			turnos = new GenericResourceRest(context).setResourceName("turno/?page_size=100&page=" +page+ "&lastUpdate="+lastUpdate).
					setWsEntityConverter(new WsEntityConverter<List<Turno>>() {
						
						private JSON<Turno> json = new JSON<Turno>(Turno.class);
						
						@Override
						public String toEntity(List<Turno> object) {
							return json.toJSONArray(object).toString();
						}
						
						@Override
						public List<Turno> toObject(String json) {
							return resourceRest.doJsonArray(json, this.json);
						}
					}).request();
			
			restDataManager.onResolver(turnoRepository, turnos);
			
			if(turnos != null && turnos.size() < 100){
				saveTimestamp("turnos", timestamp);
				break;
			}
			page ++;
		}
	}
	
	/**
	 * Runs in two phases. It first sends each locally recorded removal to the server and deletes
	 * the local record, then downloads removals since lastUpdate and deletes the matching local
	 * rows by kind.
	 */
	public void syncItemsRemovidos() throws IOException{
		
		// Each pending removal is sent as a GET to "item-removido/<value>?name=<name>". The local
		// record is removed only after that request returns, so if a request throws, the loop
		// stops and the remaining records stay queued for the next run.
		for(ItemRemovido itemRemovido : itemRemovidoRepository.list()){
			WsExecutor<?> executor = new WsExecutor<Object>(context, 10 * 1000);
			executor.setBaseUrl(resourceRest.getServerUrl()).setResource("item-removido/"+itemRemovido.getValue()+"?name="+itemRemovido.getName()).
			setBasicAuthentication(resourceRest.createBasicAuthentication()).setTestConnection(true);
			
			executor.executeGetAsString();
			
			itemRemovidoRepository.remove(itemRemovido);
		}
		
		// lastUpdate and timestamp are read only after the upload phase. An upload failure
		// therefore leaves the download key untouched.
		String lastUpdate = getLastUpdate("item-removido");
		String timestamp = resourceRest.getTimestamp();
		WsExecutor<List<ItemRemovido>> executor = new WsExecutor<List<ItemRemovido>>(context, 10 * 1000);
		// The filter goes through setOperation rather than the resource name, which gives
		// "item-removido/?lastUpdate=<value>".
		executor.setBaseUrl(resourceRest.getServerUrl()).setResource("item-removido/").setOperation("?lastUpdate="+lastUpdate).
		setConverter(new WsEntityConverter<List<ItemRemovido>>() {
			
			// This converter parses with fromJSONArray directly, unlike the page syncs, which go
			// through resourceRest.doJsonArray.
			private JSON<ItemRemovido> json = new JSON<ItemRemovido>(ItemRemovido.class);
			
			@Override
			public List<ItemRemovido> toObject(String json) {
				return this.json.fromJSONArray(json);
			}
			
			@Override
			public String toEntity(List<ItemRemovido> itemRemovidos) {
				return this.json.toJSONArray(itemRemovidos).toString();
			}
		}).setBasicAuthentication(resourceRest.createBasicAuthentication()).setTestConnection(true);
		
		// Unpaged: the whole removal list since lastUpdate arrives in one response.
		List<ItemRemovido> itemRemovidos = executor.executeGet();
		// A single Veloster from the obra repository runs every native delete below, whatever
		// table it targets.
		Veloster veloster = obraRepository.getVeloster();
		
		for(ItemRemovido itemRemovido : itemRemovidos){
			
			// Dispatches on the removal's name. Names not listed here are ignored, but the
			// timestamp is still saved at the end.
			if("ordem-servico".equals(itemRemovido.getName())){
				// The value is used as the serverId. A removal for an order that is not stored
				// locally is only logged.
				OrdemServico os = ordemServicoRepository.findByServerId(itemRemovido.getValue());
				if(os != null){
					AppLogger.info(getClass(), "## remove os "+os.getId());
					deleteOs(os);
				}else{
					AppLogger.info(getClass(), "## os not found to remove "+itemRemovido.getValue());
				}
				
			}else if("obra".equals(itemRemovido.getName())){
				Obra obra = obraRepository.findByServerId(itemRemovido.getValue());
				
				if(obra!=null){
					// The obra and obra-dia cases are deleted through ObraService rather than a
					// native query.
					obraService.delete(obra);
				}
				
			}else if("obra-carga".equals(itemRemovido.getName())){
				// Creates the table when it is missing, so the native delete below does not run
				// against a table that does not exist yet.
				Veloster velosterTable = VelosterRepository.getVeloster(ObraDiarioDiaCarga.class);
				if(!velosterTable.tableExists()){
					velosterTable.tableCreate();
				}
				
				// The row is deleted by serverId with a bound parameter rather than by loading the
				// entity.
				veloster.executeNativeQuery("delete from ObraDiarioDiaCarga where serverId = ?", itemRemovido.getValue());
			}else if("obra-observacao".equals(itemRemovido.getName())){
				Veloster velosterTable = VelosterRepository.getVeloster(ObraDiarioDiaObservacao.class);
				if(!velosterTable.tableExists()){
					velosterTable.tableCreate();
				}
				veloster.executeNativeQuery("delete from ObraDiarioDiaObservacao where serverId = ?", itemRemovido.getValue());
			}else if("obra-material".equals(itemRemovido.getName())){
				Veloster velosterTable = VelosterRepository.getVeloster(ObraDiarioDiaProduto.class);
				if(!velosterTable.tableExists()){
					velosterTable.tableCreate();
				}
				// The "obra-material" and "obra-servico" cases both delete from the same
				// obra_diario_dia_produto table.
				veloster.executeNativeQuery("delete from obra_diario_dia_produto where serverId = ?", itemRemovido.getValue());
			}else if("obra-servico".equals(itemRemovido.getName())){
				Veloster velosterTable = VelosterRepository.getVeloster(ObraDiarioDiaProduto.class);
				if(!velosterTable.tableExists()){
					velosterTable.tableCreate();
				}
				veloster.executeNativeQuery("delete from obra_diario_dia_produto where serverId = ?", itemRemovido.getValue());
			}else if("obra-lembrete".equals(itemRemovido.getName())){
				Veloster velosterTable = VelosterRepository.getVeloster(ObraDiarioLembrete.class);
				if(!velosterTable.tableExists()){
					velosterTable.tableCreate();
				}
				veloster.executeNativeQuery("delete from ObraDiarioLembrete where serverId = ?", itemRemovido.getValue());
			}else if("obra-funcionario".equals(itemRemovido.getName())){
				Veloster velosterTable = VelosterRepository.getVeloster(ObraDiarioDiaFuncionario.class);
				if(!velosterTable.tableExists()){
					velosterTable.tableCreate();
				}
				veloster.executeNativeQuery("delete from ObraDiarioDiaFuncionario where serverId = ?", itemRemovido.getValue());
			}else if("obra-foto".equals(itemRemovido.getName())){
				Veloster velosterTable = VelosterRepository.getVeloster(ObraDiarioDiaFoto.class);
				if(!velosterTable.tableExists()){
					velosterTable.tableCreate();
				}
				veloster.executeNativeQuery("delete from ObraDiarioDiaFoto where serverId = ?", itemRemovido.getValue());
			}else if("obra-equipamento".equals(itemRemovido.getName())){
				Veloster velosterTable = VelosterRepository.getVeloster(ObraDiarioDiaEquipamento.class);
				if(!velosterTable.tableExists()){
					velosterTable.tableCreate();
				}
				veloster.executeNativeQuery("delete from ObraDiarioDiaEquipamento where serverId = ?", itemRemovido.getValue());
			}else if("obra-dia".equals(itemRemovido.getName())){
				// Looked up through its repository rather than a native query, then removed
				// through obraService.deleteObraDia.
				ObraDiarioDia obraDiarioDia = obraDiarioDiaRepository.findByServerId(itemRemovido.getValue());
				
				if(obraDiarioDia!=null){
					obraService.deleteObraDia(obraDiarioDia);
				}
			}
			
			
		}
		// Saved only after every downloaded removal has been applied. An exception in any case
		// leaves the old lastUpdate, so the same list is downloaded again next time.
		saveTimestamp("item-removido", timestamp);
	}
	
	/**
	 * Deletes an order through the order repository's Veloster inside runTrans. The parameter is
	 * final so the anonymous operation can capture it.
	 */
	public void deleteOs(final OrdemServico os){
		final Veloster veloster = ordemServicoRepository.getVeloster();
		veloster.runTrans(new TransactionalOperation() {
			
			@Override
			public void execute() {
				veloster.delete(os);
			}
		});
	}
	
	/**
	 * Returns "0" when force is set, so every table is read from the start. Otherwise it returns
	 * the stored value, or "0" when the key was never saved. The same tableName must be passed
	 * here and to saveTimestamp, or the saved value is never read back.
	 */
	public String getLastUpdate(String tableName){
		if(this.force){
			return "0";
		}
		
		// For example, tableName "bairro" reads the Configuration row with the key
		// "KEY_OS_LASTUPDATE_bairro".
		Configuration configuration = configurationRepository.findByKey("KEY_OS_LASTUPDATE_" + tableName);
		if(configuration != null){
			return configuration.getValue();
		}
		return "0";
	}
	
	/**
	 * Saves the server time a sync took before its first page as the new
	 * lastUpdate for tableName, creating the Configuration row on first use. It also runs when
	 * force is set, so a forced run moves the stored value forward as well.
	 */
	public void saveTimestamp(String tableName, String timestamp) {
		Configuration configuration = configurationRepository.findByKey("KEY_OS_LASTUPDATE_" + tableName);
		// On first use no row exists yet, so one is built with the value "0". That value is
		// replaced right below.
		if(configuration == null){
			configuration = new Configuration("KEY_OS_LASTUPDATE_"+tableName,"0");
		}
		
		configuration.setValue(timestamp);
		
		// isPersisted chooses between updating an existing row with merge and inserting the new
		// one with persist.
		if(configuration.isPersisted()){
			configurationRepository.merge(configuration);
		}else{
			configurationRepository.persist(configuration);
		}
	}
	
}
