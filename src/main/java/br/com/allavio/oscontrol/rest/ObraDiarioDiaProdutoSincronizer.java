/*
 * Uploads each stored ObraDiarioDiaProduto whose sync status is NONE, posting material items and
 * all other items to two different create endpoints. The endpoint is chosen once per item from its
 * product's destination type, then the item is posted with retries until it succeeds or the run's
 * shared failure budget runs out. A successful reply gives the serverId saved on the local item,
 * which is then marked SINCRONIZADO and merged. The constructor stores the context before init
 * builds the repository and REST helper.
 */
package br.com.allavio.oscontrol.rest;

import android.content.Context;

import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.api.droidutil.rest.WsEntityConverter;
import br.com.allavio.api.droidutil.rest.WsExecutor;
import br.com.allavio.api.json.JSON;
import br.com.allavio.oscontrol.model.ObraDiarioDiaProduto;
import br.com.allavio.oscontrol.model.enums.ProdutoTipoDestino;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaProdutoRepository;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.io.IOException;
import java.util.List;

public class ObraDiarioDiaProdutoSincronizer {
	private GenericResourceRest resourceRest;
	private ObraDiarioDiaProdutoRepository obraDiarioDiaProdutoRepository;
	
	/**
	 * Writes one item as the JSON body and reads the server's reply into a new item, used only for
	 * its serverId.
	 */
	private WsEntityConverter<ObraDiarioDiaProduto> converter = new WsEntityConverter<ObraDiarioDiaProduto>() {
		private JSON<ObraDiarioDiaProduto> json = new JSON<ObraDiarioDiaProduto>(ObraDiarioDiaProduto.class);
		
		@Override
		public String toEntity(ObraDiarioDiaProduto object) {
			return json.toJSON(object).toString();
		}

		@Override
		public ObraDiarioDiaProduto toObject(String entity) {
			return json.fromJSON(entity);
		}
	};
	
	@SuppressWarnings("unused")
	private WsEntityConverter<List<ObraDiarioDiaProduto>> converterList = new WsEntityConverter<List<ObraDiarioDiaProduto>>() {
		private JSON<ObraDiarioDiaProduto> json = new JSON<ObraDiarioDiaProduto>(ObraDiarioDiaProduto.class);
		
		@Override
		public String toEntity(List<ObraDiarioDiaProduto> object) {
			return json.toJSONArray(object).toString();
		}

		@Override
		public List<ObraDiarioDiaProduto> toObject(String entity) {
			// Uses resourceRest at call time, so init must have run first.
			return resourceRest.doJsonArray(entity, json);
		}
	};
	
	@Inject private Context context;
	
	public ObraDiarioDiaProdutoSincronizer(Context context) {
		// Assigned before init, which needs it for GenericResourceRest.
		this.context= context;
		init();
	}

	private void init() {
		obraDiarioDiaProdutoRepository = VelosterRepository.getDynamicFinder(ObraDiarioDiaProdutoRepository.class, ObraDiarioDiaProduto.class);
		resourceRest = new GenericResourceRest(context);
	}

	public void post() throws IOException {
		List<ObraDiarioDiaProduto> produtos = obraDiarioDiaProdutoRepository.findAllBySyncStatus(SyncStatus.NONE);
		// the failure counter is shared by all items
		int i = 0;
		for(ObraDiarioDiaProduto produto : produtos){
			final String resource;
			// Only MATERIAL_OBRA goes to the material endpoint; every other value, null included,
			// goes to the service one. A null getProduto() throws here, outside the try, ending
			// post.
			if (produto.getProduto().getTipoDestino() == ProdutoTipoDestino.MATERIAL_OBRA)
				resource = "obra/dia/material/create/";
			else
				resource = "obra/dia/servico/create/";
			
			while(true){
				// Rebuilt on each pass, so every retry sends a newly configured request.
				WsExecutor<ObraDiarioDiaProduto> executor = new WsExecutor<ObraDiarioDiaProduto>(context, 20000);
				resourceRest.configureAuthetication(executor);
				executor
					.setBaseUrl(resourceRest.getServerUrl())
					.setResource(resource)
					.setConverter(converter)
					.setObjectEntity(produto)
					.setBasicAuthentication(resourceRest.createBasicAuthentication())
					.setTestConnection(true);
				ObraDiarioDiaProduto produtoEnviado;
				try {
					produtoEnviado = executor.executePost();
				} catch (Exception e) {
					AppLogger.error(getClass(), e);
					// Failures with i at 0, 1 and 2 retry; the fourth in the whole run throws, so
					// two failures on each of two items end post on the second item.
					if (i++ > 2) {throw new RuntimeException(e.getMessage(), e);}
					continue;
				}
				
				// Items merged before an abort stay SINCRONIZADO; the rest stay NONE for the next
				// run.
				produto.setServerId(produtoEnviado.getServerId());
				produto.setSyncStatus(SyncStatus.SINCRONIZADO);
				obraDiarioDiaProdutoRepository.merge(produto);
				
				break;
			}
		}
	}
}
