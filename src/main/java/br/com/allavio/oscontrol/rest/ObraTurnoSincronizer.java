/*
 * Pulls the turnos of one work from the server page by page and links each one to a local Turno
 * and to that work. The constructor keeps the work and builds the repositories and REST helper in
 * init. get reads the per-work marker and fetches pages of 100, filtered by the work's server id
 * and the marker. It saves each turno and then stores the server timestamp through saveTimestamp,
 * under the same key getLastUpdate reads.
 */
package br.com.allavio.oscontrol.rest;

import android.content.Context;

import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.api.droidutil.rest.WsEntityConverter;
import br.com.allavio.api.json.JSON;
import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.oscontrol.model.Obra;
import br.com.allavio.oscontrol.model.ObraDiario;
import br.com.allavio.oscontrol.model.ObraTurno;
import br.com.allavio.oscontrol.model.Turno;
import br.com.allavio.oscontrol.model.User;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioRepository;
import br.com.allavio.oscontrol.repositories.ObraRepository;
import br.com.allavio.oscontrol.repositories.ObraTurnoRepository;
import br.com.allavio.oscontrol.repositories.TurnoRepository;
import br.com.allavio.oscontrol.repositories.UserRepository;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.io.IOException;
import java.util.List;

public class ObraTurnoSincronizer {

  @Inject
  private Context context;
  private ConfigurationRepository configurationRepository;
  private ObraRepository obraRepository;
  private UserRepository userRepository;
  private ObraDiarioRepository obraDiarioRepository;
  private ObraTurnoRepository obraTurnoRepository;
  private TurnoRepository turnoRepository;
  private GenericResourceRest resourceRest;
  private WsEntityConverter<ObraTurno> converter = new WsEntityConverter<ObraTurno>() {
    private JSON<ObraTurno> json = new JSON<ObraTurno>(ObraTurno.class);

    @Override
    public String toEntity(ObraTurno t) {
      return json.toJSON(t).toString();
    }

    @Override
    public ObraTurno toObject(String entity) {
      return json.fromJSON(entity);
    }
  };
  private WsEntityConverter<List<ObraTurno>> converterList = new WsEntityConverter<List<ObraTurno>>() {
    private JSON<ObraTurno> json = new JSON<ObraTurno>(ObraTurno.class);

    @Override
    public String toEntity(List<ObraTurno> t) {
      return json.toJSONArray(t).toString();
    }

    @Override
    public List<ObraTurno> toObject(String entity) {
      return resourceRest.doJsonArray(entity, json);
    }
  };
  /**
   * The work whose turnos are synchronized. Its server id filters the request and forms the marker
   * key, and every saved turno is pointed at this instance.
   */
  private Obra obra;
  private Long obraDiarioId;

  public ObraTurnoSincronizer(Context context, Obra obra) {
    this.context = context;
    this.obra = obra;
    init();
  }

  private void init() {
    configurationRepository = VelosterRepository.getDynamicFinder(ConfigurationRepository.class, Configuration.class);
    obraRepository = VelosterRepository.getDynamicFinder(ObraRepository.class, Obra.class);
    userRepository = VelosterRepository.getDynamicFinder(UserRepository.class, User.class);
    obraDiarioRepository = VelosterRepository.getDynamicFinder(ObraDiarioRepository.class, ObraDiario.class);
    obraTurnoRepository = VelosterRepository.getDynamicFinder(ObraTurnoRepository.class, ObraTurno.class);
    turnoRepository = VelosterRepository.getDynamicFinder(TurnoRepository.class, Turno.class);

    resourceRest = new GenericResourceRest(context);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public void get() throws IOException {
    String lastUpdate = getLastUpdate();
    // Taken before the first page, so the marker saved at the end is no later than the moment
    // downloading began.
    String timestamp = resourceRest.getTimestamp();
    int pageNumber = 1;
    while (true) {
      // Each page uses a fresh GenericResourceRest with a raw list converter. The query carries
      // page size 100, the 1-based page, the work's server id and the marker.
      List<ObraTurno> list = new GenericResourceRest(context).setResourceName("obra/turno/?page_size=100&page=" + pageNumber + "&obra_id=" + this.obra.getServerId() + "&lastUpdate=" + lastUpdate).setWsEntityConverter(
        new WsEntityConverter<List>() {
          private JSON<ObraTurno> json = new JSON<ObraTurno>(ObraTurno.class);

          @Override
          public String toEntity(List obj) {
            return json.toJSONArray(obj).toString();
          }

          @Override
          public List toObject(String entity) {
            return resourceRest.doJsonArray(entity, json);
          }
        }).request();
      for (ObraTurno current : list) {
        AppLogger.info(this.getClass(), "## current iterate = " + current);
        ObraTurno existsObraTurno = obraTurnoRepository.findByServerId(current.getServerId());
        // When a local turno with the same server id exists, that local object is kept and only
        // its turno and obra are replaced before the merge, so other fields sent by the server are
        // not copied onto it. A new turno is stored as received.
        ObraTurno obraTurno = existsObraTurno != null ? existsObraTurno : current;
        // The Turno is looked up by the server id taken from the incoming object, not from the
        // local one.
        obraTurno.setTurno(this.turnoRepository.findByServerId(current.getTurno().getServerId()));
        obraTurno.setObra(this.obra);

        if (existsObraTurno != null) {
          obraTurnoRepository.merge(obraTurno);
        } else {
          obraTurnoRepository.persist(obraTurno);
        }
      }
      // The loop stops on a page with fewer than 100 items, so exactly 100 turnos cost a second
      // request for page 2.
      if (list != null && list.size() < 100) {
        break;
      } else {
        pageNumber++;
      }
    }
    // The server time from before the first page is stored only after all pages were saved, so a
    // failure leaves the old marker and those turnos are fetched again.
    saveTimestamp(timestamp);
  }

  /**
   * Markers are kept per work: a work with server id 7 uses KEY_OBRA_TURNO_7, and without a work
   * the shared KEY_OBRA_TURNO is used. "0" is returned when nothing was saved.
   */
  public String getLastUpdate() {
    String key = "KEY_OBRA_TURNO";
    if (this.obra != null) {
      key = "KEY_OBRA_TURNO_" + this.obra.getServerId();
    }
    Configuration config = configurationRepository.findByKey(key);
    if (config != null) {
      return config.getValue();
    } else {
      return "0";
    }
  }

  /**
   * Writes the marker under the key that getLastUpdate builds, creates the entry when it is
   * missing, and chooses merge or persist by isPersisted.
   */
  public void saveTimestamp(String timestamp) {
    String key = "KEY_OBRA_TURNO";
    if (this.obra != null) {
      key = "KEY_OBRA_TURNO_" + this.obra.getServerId();
    }
    Configuration config = configurationRepository.findByKey(key);
    if (config == null) {
      config = new Configuration(key, "0");
    }
    config.setValue(timestamp);

    if (config.isPersisted()) {
      configurationRepository.merge(config);
    } else {
      configurationRepository.persist(config);
    }
  }

}
