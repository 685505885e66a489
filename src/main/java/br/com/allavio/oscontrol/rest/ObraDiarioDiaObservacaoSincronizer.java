/*
 * Pushes each stored ObraDiarioDiaObservacao whose sync status is NONE to the server's observation
 * create endpoint, one request per record. On success the server's serverId is copied onto the
 * record, the status becomes SINCRONIZADO and the record is merged, so a later run no longer
 * selects it. init, called from the constructor after the context is stored, builds both
 * repositories and the REST helper. Failed requests are retried immediately against a failure
 * budget shared by the whole run.
 */
package br.com.allavio.oscontrol.rest;

import android.content.Context;

import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.api.droidutil.rest.WsEntityConverter;
import br.com.allavio.api.droidutil.rest.WsExecutor;
import br.com.allavio.api.json.JSON;
import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.oscontrol.model.ObraDiarioDiaObservacao;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaObservacaoRepository;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.io.IOException;
import java.util.List;

public class ObraDiarioDiaObservacaoSincronizer {
	private GenericResourceRest resourceRest;
	private ObraDiarioDiaObservacaoRepository obraDiarioDiaObservacaoRepository;
	private ConfigurationRepository configurationRepository;
	
	/**
	 * Converts a single record to its JSON body and turns the server's JSON reply back into a
	 * record.
	 */
	private WsEntityConverter<ObraDiarioDiaObservacao> converter = new WsEntityConverter<ObraDiarioDiaObservacao>() {
		private JSON<ObraDiarioDiaObservacao> json = new JSON<ObraDiarioDiaObservacao>(ObraDiarioDiaObservacao.class);
		@Override
		public String toEntity(ObraDiarioDiaObservacao object) {
			return json.toJSON(object).toString();
		}
		@Override
		public ObraDiarioDiaObservacao toObject(String entity) {
			return json.fromJSON(entity);
		}
	};
	
	@SuppressWarnings("unused")
	private WsEntityConverter<List<ObraDiarioDiaObservacao>> converterList = new WsEntityConverter<List<ObraDiarioDiaObservacao>>() {
		private JSON<ObraDiarioDiaObservacao> json = new JSON<ObraDiarioDiaObservacao>(ObraDiarioDiaObservacao.class);
		@Override
		public String toEntity(List<ObraDiarioDiaObservacao> object) {
			return json.toJSONArray(object).toString();
		}
		@Override
		public List<ObraDiarioDiaObservacao> toObject(String entity) {
			// Depends on resourceRest, which only exists after init.
			return resourceRest.doJsonArray(entity, json);
		}
	};
	
	@Inject private Context context;
	
	public ObraDiarioDiaObservacaoSincronizer(Context context) {
		// Must precede init, which builds GenericResourceRest from this context.
		this.context = context;
		init();
	}

	private void init() {
		this.configurationRepository = VelosterRepository.getDynamicFinder(ConfigurationRepository.class, Configuration.class);
		this.obraDiarioDiaObservacaoRepository = VelosterRepository.getDynamicFinder(ObraDiarioDiaObservacaoRepository.class, ObraDiarioDiaObservacao.class);
		resourceRest = new GenericResourceRest(context);
	}

	public void post() throws IOException {
		List<ObraDiarioDiaObservacao> observacoes = obraDiarioDiaObservacaoRepository.findAllBySyncStatus(SyncStatus.NONE);
		// the failure counter is shared by all items
		int i = 0;
		for(ObraDiarioDiaObservacao observacao : observacoes){
			while(true){
				// Each loop pass builds and configures a new executor, so a retry starts from a
				// fresh request.
				WsExecutor<ObraDiarioDiaObservacao> executor = new WsExecutor<ObraDiarioDiaObservacao>(context, 20000);
				resourceRest.configureAuthetication(executor);
				executor
					.setBaseUrl(resourceRest.getServerUrl())
					.setResource("obra/dia/observacao/create/")
					.setConverter(converter)
					.setObjectEntity(observacao)
					.setBasicAuthentication(resourceRest.createBasicAuthentication())
					.setTestConnection(true);
				ObraDiarioDiaObservacao observacaoEnviada;
				try {
					// Only this call is guarded; errors from building the executor or from merge
					// leave post at once.
					observacaoEnviada = executor.executePost();
				} catch (Exception e) {
					AppLogger.error(getClass(), e);
					// Old value of i is compared: the first three failures of the run retry, the
					// fourth throws with the last cause attached, even if spread over several
					// records.
					if (i++ > 2) {throw new RuntimeException(e.getMessage(), e);}
					continue;
				}
				
				// From the reply only serverId is taken; the local record keeps its own other
				// fields.
				observacao.setServerId(observacaoEnviada.getServerId());
				observacao.setSyncStatus(SyncStatus.SINCRONIZADO);
				obraDiarioDiaObservacaoRepository.merge(observacao);
				
				break;
			}
		}
	}
}
