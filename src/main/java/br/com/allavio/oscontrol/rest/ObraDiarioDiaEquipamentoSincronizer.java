/*
 * Sends locally created equipamento entries of diario days to the server one at a time and marks
 * each accepted one as synchronized, using the server id the reply carries. post() picks rows in
 * status NONE, posts each through a new WsExecutor authenticated with the shared
 * GenericResourceRest, and merges the updated row. Failed posts are retried against a retry limit
 * for the whole call.
 */
package br.com.allavio.oscontrol.rest;

import android.content.Context;

import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.api.droidutil.rest.WsEntityConverter;
import br.com.allavio.api.droidutil.rest.WsExecutor;
import br.com.allavio.api.json.JSON;
import br.com.allavio.oscontrol.model.ObraDiarioDiaEquipamento;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaEquipamentoRepository;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.io.IOException;
import java.util.List;

public class ObraDiarioDiaEquipamentoSincronizer {

	@Inject
	private Context context;

	private ObraDiarioDiaEquipamentoRepository obraDiarioDiaEquipamentoRepository;

	private GenericResourceRest resourceRest;

	/**
	 * Context is assigned before init() because the repository and GenericResourceRest are built
	 * from it.
	 */
	public ObraDiarioDiaEquipamentoSincronizer(Context context) {
		super();
		this.context = context;
		init();
	}

	private void init() {
		this.obraDiarioDiaEquipamentoRepository = VelosterRepository.getDynamicFinder(
				ObraDiarioDiaEquipamentoRepository.class, ObraDiarioDiaEquipamento.class);

		resourceRest = new GenericResourceRest(context);
	}

	/**
	 * Rows merged before a failure stay SINCRONIZADO, so a later call resends only the rows still
	 * in NONE.
	 */
	public void post() throws IOException {

		List<ObraDiarioDiaEquipamento> list = this.obraDiarioDiaEquipamentoRepository
				.findAllBySyncStatus(SyncStatus.NONE);

		// retry counter shared by all pending items
		int tries = 0;

		for (ObraDiarioDiaEquipamento obraDiarioDiaEquipamento : list) {

			// continue jumps to the always-true condition and retries the same row with a new
			// executor; break moves on to the next row.
			do {

				ObraDiarioDiaEquipamento response;

				WsExecutor<ObraDiarioDiaEquipamento> exec = new WsExecutor<ObraDiarioDiaEquipamento>(context, 20000);

				resourceRest.configureAuthetication(exec);

				exec.setBaseUrl(this.resourceRest.getServerUrl()).setResource("obra/dia/equipamento/create/")
						.setConverter(converter).setObjectEntity(obraDiarioDiaEquipamento)
						.setBasicAuthentication(this.resourceRest.createBasicAuthentication())
						.setTestConnection(true);

				try {

					response = exec.executePost();

				} catch (Exception e) {
					AppLogger.error(this.getClass(), e);

					// Failures at tries 0, 1 and 2 are retried, and the fourth failure in the
					// whole call throws. Example: if the first row fails twice before succeeding,
					// the next row gets only one retry.
					if (tries > 2) {
						throw new RuntimeException(e.getMessage(), e);
					}

					tries++;
					continue;

				}

				// Only the server id is taken from the reply; the rest of the local object stays
				// as sent.
				obraDiarioDiaEquipamento.setServerId(response.getServerId());
				obraDiarioDiaEquipamento.setSyncStatus(SyncStatus.SINCRONIZADO);

				this.obraDiarioDiaEquipamentoRepository.merge(obraDiarioDiaEquipamento);

				break;

			} while (true);

		}

	}

	/**
	 * As a field initializer it exists before the constructor runs, so it is ready when post()
	 * sets it on each executor.
	 */
	private WsEntityConverter<ObraDiarioDiaEquipamento> converter = new WsEntityConverter<ObraDiarioDiaEquipamento>() {

		private JSON<ObraDiarioDiaEquipamento> json = new JSON<ObraDiarioDiaEquipamento>(
				ObraDiarioDiaEquipamento.class);

		@Override
		public String toEntity(ObraDiarioDiaEquipamento object) {
			return json.toJSON(object).toString();
		}

		@Override
		public ObraDiarioDiaEquipamento toObject(String jsonStr) {
			return json.fromJSON(jsonStr);
		}

	};

	private WsEntityConverter<List<ObraDiarioDiaEquipamento>> converterList = new WsEntityConverter<List<ObraDiarioDiaEquipamento>>() {

		private JSON<ObraDiarioDiaEquipamento> json = new JSON<ObraDiarioDiaEquipamento>(
				ObraDiarioDiaEquipamento.class);

		@Override
		public String toEntity(List<ObraDiarioDiaEquipamento> object) {
			return json.toJSONArray(object).toString();
		}

		@Override
		public List<ObraDiarioDiaEquipamento> toObject(String jsonStr) {
			return resourceRest.doJsonArray(jsonStr, json);
		}

	};

}
