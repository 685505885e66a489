/*
 * Pulls every shift from the server's turno path in pages of 100 and upserts each one into the
 * local TurnoRepository by server id. Paging stops at the first page holding fewer than 100 items.
 * The only constructor takes a Context and calls init, which sets up the repositories and the
 * GenericResourceRest that the converters parse with.
 */
package br.com.allavio.oscontrol.rest;

import android.content.Context;

import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.api.droidutil.rest.WsEntityConverter;
import br.com.allavio.api.json.JSON;
import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.oscontrol.model.Turno;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioRepository;
import br.com.allavio.oscontrol.repositories.ObraRepository;
import br.com.allavio.oscontrol.repositories.TurnoRepository;
import br.com.allavio.oscontrol.repositories.UserRepository;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.io.IOException;
import java.util.List;

public class TurnoSincronizer {

	@Inject
	private Context context;

	private GenericResourceRest resourceRest;
	private ConfigurationRepository configurationRepository;
	private TurnoRepository turnoRepository;
	private Long obraDiarioId;
	private ObraDiarioRepository obraDiarioRepository;
	private UserRepository userRepository;
	private ObraRepository obraRepository;

	private WsEntityConverter<Turno> converter = new WsEntityConverter<Turno>() {

		private JSON<Turno> json = new JSON<Turno>(Turno.class);

		@Override
		public String toEntity(Turno object) {
			return json.toJSON(object).toString();
		}

		@Override
		public Turno toObject(String content) {
			return json.fromJSON(content);
		}
	};

	private WsEntityConverter<List<Turno>> converterList = new WsEntityConverter<List<Turno>>() {

		private JSON<Turno> json = new JSON<Turno>(Turno.class);

		@Override
		public String toEntity(List<Turno> object) {
			return json.toJSONArray(object).toString();
		}

		@Override
		public List<Turno> toObject(String content) {
			return resourceRest.doJsonArray(content, json);
		}
	};

	public TurnoSincronizer(Context context) {
		this.context = context;
		init();
	}

	private void init() {
		configurationRepository = VelosterRepository.getDynamicFinder(ConfigurationRepository.class, Configuration.class);
		turnoRepository = VelosterRepository.getDynamicFinder(TurnoRepository.class, Turno.class);
		resourceRest = new GenericResourceRest(context);
	}

	public void get() throws IOException {
		// Example: 250 shifts on the server are fetched as page 1 (100), page 2 (100) and page 3
		// (50), and the short third page stops the loop. With exactly 200, page 3 comes back empty
		// and stops it.
		int page = 1;

		do {
			// Each page uses a new GenericResourceRest; its converter still parses through the
			// resourceRest field set in init.
			List<Turno> result = new GenericResourceRest(context)
			.setResourceName(Resources.TURNOS + 
					"?page_size=" + 100 + 
					"&page=" + page)
					.setWsEntityConverter(new WsEntityConverter<List<Turno>>() {
						private JSON<Turno> json = new JSON<Turno>(Turno.class);

						@Override
						public String toEntity(List<Turno> entity) {
							return json.toJSONArray(entity).toString();
						}

						@Override
						public List<Turno> toObject(String content) {
							return resourceRest.doJsonArray(content, json);
						}
					})
					.request();

			//proccess items

			AppLogger.info(getClass(), "## processando items turno = " + result.size());		
			AppLogger.info(getClass(), result.toString());

			// Rows are matched by server id; a shift with no local match is inserted as a new row.
			for (Turno entity : result) {
				Turno entityLocal = turnoRepository.findByServerId(entity.getServerId());        

				if(entityLocal != null) {
					// The server's copy takes the local row's id, so merge stores its new values.
					entity.setId(entityLocal.getId());
				}

				if(entityLocal != null) {
					turnoRepository.merge(entity);
				} else {
					turnoRepository.persist(entity);
				}        
			}

			//end proccess items          

			if(result != null && result.size() < 100) {
				break;
			}

			// The page number moves up only after a full page has been stored.
			page++;

		} while (true);  
		
	}
}
