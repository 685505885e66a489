/*
 * Sends each stored ObraDiarioDiaFuncionario with sync status NONE to the server's create
 * endpoint, one request per item, in the order the repository returns them. The converter parses
 * the server's reply, whose serverId is copied onto the local record before it is marked
 * SINCRONIZADO and merged. The constructor sets the context and then runs init, which builds the
 * repository and REST helper that post needs.
 */
package br.com.allavio.oscontrol.rest;

import android.content.Context;

import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.api.droidutil.rest.WsEntityConverter;
import br.com.allavio.api.droidutil.rest.WsExecutor;
import br.com.allavio.api.json.JSON;
import br.com.allavio.oscontrol.model.ObraDiarioDiaFuncionario;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaFuncionarioRepository;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.io.IOException;
import java.util.List;

public class ObraDiarioDiaFuncionarioSincronizer {
	private GenericResourceRest resourceRest;
	private ObraDiarioDiaFuncionarioRepository obraDiarioDiaFuncionarioRepository;
	
	/**
	 * Serializes one record as the request body and parses the server's reply into a new object,
	 * from which only serverId is used.
	 */
	private WsEntityConverter<ObraDiarioDiaFuncionario> converter = new WsEntityConverter<ObraDiarioDiaFuncionario>() {
		private JSON<ObraDiarioDiaFuncionario> json = new JSON<ObraDiarioDiaFuncionario>(ObraDiarioDiaFuncionario.class);
		
		@Override
		public String toEntity(ObraDiarioDiaFuncionario object) {
			return json.toJSON(object).toString();
		}

		@Override
		public ObraDiarioDiaFuncionario toObject(String entity) {
			return json.fromJSON(entity);
		}
	};
	
	@SuppressWarnings("unused")
	private WsEntityConverter<List<ObraDiarioDiaFuncionario>> converterList = new WsEntityConverter<List<ObraDiarioDiaFuncionario>>() {
		private JSON<ObraDiarioDiaFuncionario> json = new JSON<ObraDiarioDiaFuncionario>(ObraDiarioDiaFuncionario.class);
		
		@Override
		public String toEntity(List<ObraDiarioDiaFuncionario> object) {
			return json.toJSONArray(object).toString();
		}

		@Override
		public List<ObraDiarioDiaFuncionario> toObject(String entity) {
			// Reads resourceRest when called, so it depends on init having run.
			return resourceRest.doJsonArray(entity, json);
		}
	};
	
	@Inject private Context context;
	
	public ObraDiarioDiaFuncionarioSincronizer(Context context) {
		// Set before init, which hands it to GenericResourceRest.
		this.context= context;
		init();
	}

	private void init() {
		obraDiarioDiaFuncionarioRepository = VelosterRepository.getDynamicFinder(ObraDiarioDiaFuncionarioRepository.class, ObraDiarioDiaFuncionario.class);
		resourceRest = new GenericResourceRest(context);
	}

	public void post() throws IOException {
		List<ObraDiarioDiaFuncionario> funcionarios = obraDiarioDiaFuncionarioRepository.findAllBySyncStatus(SyncStatus.NONE);
		// the failure counter is shared by all items
		int i = 0;
		for(ObraDiarioDiaFuncionario funcionario : funcionarios){
			while(true){
				// A fresh executor is configured on every attempt, including retries of the same
				// record.
				WsExecutor<ObraDiarioDiaFuncionario> executor = new WsExecutor<ObraDiarioDiaFuncionario>(context, 20000);
				resourceRest.configureAuthetication(executor);
				executor
					.setBaseUrl(resourceRest.getServerUrl())
					.setResource("obra/dia/funcionario/create/")
					.setConverter(converter)
					.setObjectEntity(funcionario)
					.setBasicAuthentication(resourceRest.createBasicAuthentication())
					.setTestConnection(true);
				ObraDiarioDiaFuncionario funcionarioEnviado;
				try {
					// Only the network call is inside the try; building the executor and the merge
					// below sit outside it, so their exceptions end post with no retry.
					funcionarioEnviado = executor.executePost();
				} catch (Exception e) {
					AppLogger.error(getClass(), e);
					// Because i is not reset per record, one failure on the first record and three
					// on the second make that fourth failure throw, even though neither record
					// failed four times.
					if (i++ > 2) {throw new RuntimeException(e.getMessage(), e);}
					continue;
				}
				
				// Records merged before an abort stay SINCRONIZADO; the rest keep NONE and are
				// picked up by the next call to post.
				funcionario.setServerId(funcionarioEnviado.getServerId());
				funcionario.setSyncStatus(SyncStatus.SINCRONIZADO);
				obraDiarioDiaFuncionarioRepository.merge(funcionario);
				break;
			}
		}
	}
	
}
