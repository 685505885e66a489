/*
 * Downloads the amounts-to-pay list from the server page by page and ties each item to local
 * Equipe and Produto rows looked up by server id. It also fetches the server timestamp and saves
 * it as a configuration value. Both methods build the URL from GenericResourceRest's server URL
 * and basic-auth header, so init must run before either is called. Both constructors call init.
 */
package br.com.allavio.oscontrol.rest;

import android.content.Context;

import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.rest.WsEntityConverter;
import br.com.allavio.api.droidutil.rest.WsExecutor;
import br.com.allavio.api.json.JSON;
import br.com.allavio.api.json.JSONObject;
import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.oscontrol.model.Equipe;
import br.com.allavio.oscontrol.model.Produto;
import br.com.allavio.oscontrol.model.ServicoValorPagar;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.oscontrol.repositories.EquipeRepository;
import br.com.allavio.oscontrol.repositories.ProdutoRepository;
import br.com.allavio.oscontrol.repositories.ServicoValorPagarRepository;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ServicoValorPagarSincronizer {

	@Inject
	private Context context;

	private GenericResourceRest resourceRest;

	private ConfigurationRepository configurationRepository;

	private ServicoValorPagarRepository repository;

	private EquipeRepository equipeRepository;

	private ProdutoRepository produtoRepository;

	/**
	 * Converts a single object; get and getTimestamp work through converterList and raw strings
	 * instead.
	 */
	private WsEntityConverter<ServicoValorPagar> converter = new WsEntityConverter<ServicoValorPagar>() {

		private JSON<ServicoValorPagar> json = new JSON<ServicoValorPagar>(ServicoValorPagar.class);

		@Override
		public String toEntity(ServicoValorPagar object) {
			return json.toJSON(object).toString();
		}

		@Override
		public ServicoValorPagar toObject(String content) {
			return json.fromJSON(content);
		}
	};

	/**
	 * Parses a page's "data" array through resourceRest.doJsonArray, so it needs resourceRest
	 * built by init.
	 */
	private WsEntityConverter<List<ServicoValorPagar>> converterList = new WsEntityConverter<List<ServicoValorPagar>>() {

		private JSON<ServicoValorPagar> json = new JSON<ServicoValorPagar>(ServicoValorPagar.class);

		@Override
		public String toEntity(List<ServicoValorPagar> object) {
			return json.toJSONArray(object).toString();
		}

		@Override
		public List<ServicoValorPagar> toObject(String content) {
			return resourceRest.doJsonArray(content, json);
		}
	};

	public ServicoValorPagarSincronizer(Context context) {
		this.context = context;
		init();
	}

	/**
	 * Field initializers run before this body and context has none, so init builds
	 * GenericResourceRest from a context field that is still null.
	 */
	public ServicoValorPagarSincronizer() {
		init();
	}

	private void init() {
		repository = VelosterRepository.getDynamicFinder(ServicoValorPagarRepository.class, ServicoValorPagar.class);
		configurationRepository = VelosterRepository.getDynamicFinder(ConfigurationRepository.class, Configuration.class);
		equipeRepository = VelosterRepository.getDynamicFinder(EquipeRepository.class, Equipe.class);
		produtoRepository = VelosterRepository.getDynamicFinder(ProdutoRepository.class, Produto.class);
		resourceRest = new GenericResourceRest(context);
	}

	/**
	 * Returns every page joined into one list. The date filter is sent only when both dates are
	 * non-null, formatted dd/MM/yyyy. The equipe filter sends the equipe's description, URL-encoded,
	 * not its id.
	 */
	public List<ServicoValorPagar> get(Date dataInicio, Date dataFim, Equipe equipe) throws IOException {
		DateFormat formateData = new SimpleDateFormat("dd/MM/yyyy");
		Configuration configuration = configurationRepository.findByKey("KEY_SERVICOS_TOTAL_PAGAR");

		if (configuration == null) {
			configuration = new Configuration("KEY_SERVICOS_TOTAL_PAGAR", "0");
		}


		List<ServicoValorPagar> result = new LinkedList<ServicoValorPagar>();
		int page = 1;
		String nextPage = null;
		// Both maps live for one get call and cache lookups by server id. containsKey is used
		// rather than a null check, so a null lookup result is also cached and that id is not
		// queried again.
		Map<Long, Equipe> equipesMap = new TreeMap<Long, Equipe>();
		Map<Long, Produto> produtosMap = new TreeMap<Long, Produto>();
		
		do {
			WsExecutor<String> service = new WsExecutor<String>(context, 10000);

			// Example: page 2, no dates, equipe described as "Equipe A" gives
			// "?page_size=100&page=2&lastUpdate=0&equipe=Equipe+A". URLEncoder turns the space
			// into "+". lastUpdate is always sent as 0.
			service.setBaseUrl(resourceRest.getServerUrl())
			.setResource(Resources.SERVICOS_TOTAL_PAGAR)
			.setOperation("?" +
					"page_size=" + 100 + 
					"&page=" + page +
					"&lastUpdate=" + 0 + 
					(dataInicio != null && dataFim != null ? 
					"&data_inicio=" + formateData.format(dataInicio) + 
					"&data_fim=" + formateData.format(dataFim) : "") + 
					(equipe != null ? "&equipe=" + URLEncoder.encode(equipe.getDescricao(), "UTF-8") : ""))
					.setBasicAuthentication(resourceRest.createBasicAuthentication())
					.setTestConnection(true);
					

			JSONObject jsonObject = new JSONObject(service.executeGetAsString());

			List<ServicoValorPagar> objects = converterList.toObject(jsonObject.get("data").toString());
			// The response is read as an object with a "data" array and a "next_page" value.
			nextPage = jsonObject.get("next_page").toString();
			// The last page's next_page is null, read as "null": it ends the loop.
			nextPage = "null".equals(nextPage) ? null : nextPage;

			// A numeric next_page such as "3" becomes the next page number; a non-numeric value
			// throws NumberFormatException.
			if (nextPage != null) page = Integer.parseInt(nextPage);
			
			// An empty page ends the loop even when next_page still named another page.
			if(objects.isEmpty()) {
				break;
			}

			for (ServicoValorPagar servicoValorPagar : objects) {
				// Each item must carry a non-null equipe and produto, because only their server
				// ids are read. They are then replaced by the local rows, which are null when that
				// id is not stored locally.
				long idEquipe = servicoValorPagar.getEquipe().getServerId();
				if(!equipesMap.containsKey(idEquipe)){
					equipesMap.put(idEquipe, equipeRepository.findByServerId(idEquipe));
				}
				servicoValorPagar.setEquipe(equipesMap.get(idEquipe));
				
				long idProduto = servicoValorPagar.getProduto().getServerId();
				if(!produtosMap.containsKey(idProduto)){
					produtosMap.put(idProduto, produtoRepository.findByServerId(idProduto));
				}
				servicoValorPagar.setProduto(produtosMap.get(idProduto));			
				result.add(servicoValorPagar);
			}

		} while (nextPage != null);

		return result;
	}

	/**
	 * Stores the server's timestamp under the "KEY_SERVICOS_TOTAL_PAGAR" key, creating the
	 * configuration with value "0" when it does not exist yet.
	 */
	public void getTimestamp() throws IOException {
		Configuration configuration = configurationRepository.findByKey("KEY_SERVICOS_TOTAL_PAGAR");

		if(configuration == null) {
			configuration = new Configuration("KEY_SERVICOS_TOTAL_PAGAR", "0");
		}

		WsExecutor<String> service = new WsExecutor<String>(context, 5000);

		service.setBaseUrl(resourceRest.getServerUrl())
		.setResource(Resources.TIMESTAMP)
		.setBasicAuthentication(resourceRest.createBasicAuthentication())
		.setTestConnection(true);

		String time = service.executeGetAsString();

		// A JSON string body such as "\"123\"" (with a trailing newline) is stored as 123.
		time = time.trim().replace("\"", "");

		configuration.setValue(time);

		// A configuration that is already persisted is merged; one that was just created is
		// persisted.
		if(configuration.isPersisted()) {
			configurationRepository.merge(configuration);
		} else {
			configurationRepository.persist(configuration);
		}
	}

}
