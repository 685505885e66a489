/*
 * Uploads ObraDiarioDiaCarga records that have not been synced to "obra/dia/carga/create/", one at
 * a time. A failed post is retried for the same record. On success, the server id from the
 * returned object is copied onto the local row, which is marked synced and merged. Failures share
 * one counter across the whole run.
 */
package br.com.allavio.oscontrol.rest;

import android.content.Context;

import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.api.droidutil.rest.WsEntityConverter;
import br.com.allavio.api.droidutil.rest.WsExecutor;
import br.com.allavio.api.json.JSON;
import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.oscontrol.model.ItemRemovido;
import br.com.allavio.oscontrol.model.ObraDiarioDiaCarga;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.oscontrol.repositories.ItemRemovidoRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaCargaRepository;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.io.IOException;
import java.util.List;

public class ObraDiarioDiaCargaSincronizer {

	private ConfigurationRepository configurationRepository;
	private GenericResourceRest resourceRest;
	private ObraDiarioDiaCargaRepository obraDiarioDiaCargaRepository;
	private ItemRemovidoRepository itemRemovidoRepository;

	@Inject
	private Context context;

	private WsEntityConverter<ObraDiarioDiaCarga> converter = new WsEntityConverter<ObraDiarioDiaCarga>() {
		private JSON<ObraDiarioDiaCarga> json = new JSON<ObraDiarioDiaCarga>(ObraDiarioDiaCarga.class);

		@Override
		public String toEntity(ObraDiarioDiaCarga value) {
			return json.toJSON(value).toString();
		}

		@Override
		public ObraDiarioDiaCarga toObject(String value) {
			return json.fromJSON(value);
		}
	};


	private WsEntityConverter<List<ObraDiarioDiaCarga>> converterList = new WsEntityConverter<List<ObraDiarioDiaCarga>>() {
		private JSON<ObraDiarioDiaCarga> json = new JSON<ObraDiarioDiaCarga>(ObraDiarioDiaCarga.class);

		@Override
		public String toEntity(List<ObraDiarioDiaCarga> values) {
			return json.toJSONArray(values).toString();
		}

		@Override
		public List<ObraDiarioDiaCarga> toObject(String value) {
			return resourceRest.doJsonArray(value, json);
		}
	};

	public ObraDiarioDiaCargaSincronizer(Context context) {
		this.context = context;
		init();
	}
	
	private void init() {
		configurationRepository = VelosterRepository.getDynamicFinder(ConfigurationRepository.class, Configuration.class);
		obraDiarioDiaCargaRepository = VelosterRepository.getDynamicFinder(ObraDiarioDiaCargaRepository.class, ObraDiarioDiaCarga.class);
		itemRemovidoRepository = VelosterRepository.getDynamicFinder(ItemRemovidoRepository.class, ItemRemovido.class);
		resourceRest = new GenericResourceRest(context);
	}

	
	public void post() throws IOException {
    	
		// Only records with status NONE are sent.
		List<ObraDiarioDiaCarga> lista = obraDiarioDiaCargaRepository.findAllBySyncStatus(SyncStatus.NONE);
		// failures are counted across all records; the fourth one aborts the sync
		int count = 0;

		for(ObraDiarioDiaCarga obraDiarioCarga : lista) {
			while(true) {
				// A new executor is built on each attempt, so each retry repeats the full setup.
				WsExecutor<ObraDiarioDiaCarga> exec = new WsExecutor<ObraDiarioDiaCarga>(context, 20000);
				
				// The fixed credential string from configureAuthetication and the stored
				// BasicAuthentication below are both set on the executor.
				resourceRest.configureAuthetication(exec);
				exec.setBaseUrl(resourceRest.getServerUrl())
					.setResource("obra/dia/carga/create/")
					.setConverter(converter)
					.setObjectEntity(obraDiarioCarga)
					.setBasicAuthentication(resourceRest.createBasicAuthentication()).setTestConnection(true);
				
				ObraDiarioDiaCarga returnObject;
				try {
					returnObject = exec.executePost();
				} catch (Exception ex) {
					AppLogger.error(getClass(), ex);
					// Post-increment: failures one to three see 0, 1 and 2 and retry, and the
					// fourth sees 3 and throws. The count is never reset, so two failures on one
					// record plus two on the next also abort the run.
					if(count++ > 2)
						throw new RuntimeException(ex.getMessage(), ex);
					// Goes back to the top of the while loop with the same record.
					continue;
				}
				// Records merged before an abort stay marked as synced.
				obraDiarioCarga.setServerId(returnObject.getServerId());
				obraDiarioCarga.setSyncStatus(SyncStatus.SINCRONIZADO);
				obraDiarioDiaCargaRepository.merge(obraDiarioCarga);
				// Leaves the retry loop and moves to the next record.
				break;
			}

		}
	}
	
}
