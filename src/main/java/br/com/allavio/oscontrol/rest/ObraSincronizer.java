/*
 * Pulls works (Obra) of one ObraTipo from the server page by page into the local store, sends
 * pending status changes back, and hands posting of daily components to
 * ObraDiarioDiaComponentesSincronizer. The constructor records the context and type, and init then
 * builds the repositories and REST helper that get, changeStatus and saveTimestamp share. get
 * reads the stored lastUpdate and downloads pages of 100. It rewrites each work's references to
 * local rows, saves its diário and then the work, and stores the server timestamp at the end so
 * the next get resumes from there. NORMAL and any other type keep separate markers.
 */
package br.com.allavio.oscontrol.rest;

import android.content.Context;

import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.api.droidutil.rest.WsEntityConverter;
import br.com.allavio.api.droidutil.rest.WsExecutor;
import br.com.allavio.api.json.JSON;
import br.com.allavio.api.json.JSONObject;
import br.com.allavio.oscontrol.model.Bairro;
import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.oscontrol.model.Contrato;
import br.com.allavio.oscontrol.model.Equipe;
import br.com.allavio.oscontrol.model.Obra;
import br.com.allavio.oscontrol.model.ObraDiario;
import br.com.allavio.oscontrol.model.Rua;
import br.com.allavio.oscontrol.model.User;
import br.com.allavio.oscontrol.model.enums.ObraStatusLimpeza;
import br.com.allavio.oscontrol.model.enums.ObraTipo;
import br.com.allavio.oscontrol.repositories.BairroRepository;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.oscontrol.repositories.ContratoRepository;
import br.com.allavio.oscontrol.repositories.EquipeRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioRepository;
import br.com.allavio.oscontrol.repositories.ObraRepository;
import br.com.allavio.oscontrol.repositories.RuaRepository;
import br.com.allavio.oscontrol.repositories.UserRepository;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class ObraSincronizer {

  @Inject
  private Context context;
  private ObraDiarioDiaComponentesSincronizer obraDiarioDiaComponentesSincronizer;
  private ConfigurationRepository configurationRepository;
  private ObraRepository obraRepository;
  private UserRepository userRepository;
  private EquipeRepository equipeRepository;
  private ObraDiarioRepository obraDiarioRepository;
  private ContratoRepository contratoRepository;
  private RuaRepository ruaRepository;
  private BairroRepository bairroRepository;
  private GenericResourceRest resourceRest;
  /**
   * Converts a single Obra to a JSON string and back with the JSON helper.
   */
  private WsEntityConverter<Obra> converter = new WsEntityConverter<Obra>() {
    private JSON<Obra> json = new JSON<Obra>(Obra.class);

    @Override
    public String toEntity(Obra t) {
      return json.toJSON(t).toString();
    }

    @Override
    public Obra toObject(String entity) {
      return json.fromJSON(entity);
    }
  };
  /**
   * Parsing goes through resourceRest, which is read when toObject runs, so it works even though
   * the field is only assigned in init, after this initializer has run.
   */
  private WsEntityConverter<List<Obra>> converterList = new WsEntityConverter<List<Obra>>() {
    private JSON<Obra> json = new JSON<Obra>(Obra.class);

    @Override
    public String toEntity(List<Obra> t) {
      return json.toJSONArray(t).toString();
    }

    @Override
    public List<Obra> toObject(String entity) {
      return resourceRest.doJsonArray(entity, json);
    }
  };
  /**
   * Chooses which lastUpdate key is read and written and is sent as obra_tipo in every page
   * request; it is fixed at construction.
   */
  private final ObraTipo obraTipo;

  public ObraSincronizer(Context context, ObraTipo obraTipo) {
    this.context = context;
    this.obraTipo = obraTipo;
    init();
  }

  private void init() {
    configurationRepository = VelosterRepository.getDynamicFinder(ConfigurationRepository.class, Configuration.class);
    obraRepository = VelosterRepository.getDynamicFinder(ObraRepository.class, Obra.class);
    userRepository = VelosterRepository.getDynamicFinder(UserRepository.class, User.class);
    equipeRepository = VelosterRepository.getDynamicFinder(EquipeRepository.class, Equipe.class);
    obraDiarioRepository = VelosterRepository.getDynamicFinder(ObraDiarioRepository.class, ObraDiario.class);
    contratoRepository = VelosterRepository.getDynamicFinder(ContratoRepository.class, Contrato.class);
    ruaRepository = VelosterRepository.getDynamicFinder(RuaRepository.class, Rua.class);
    bairroRepository = VelosterRepository.getDynamicFinder(BairroRepository.class, Bairro.class);

    resourceRest = new GenericResourceRest(context);
    obraDiarioDiaComponentesSincronizer = new ObraDiarioDiaComponentesSincronizer(context, null, obraTipo);
  }

  /**
   * Returns the stored marker for this type, or "0" when none was saved yet, and that value is
   * what get sends as lastUpdate.
   */
  public String getLastUpdate() {
    String key = null;
    if (this.obraTipo == ObraTipo.NORMAL) {
      key = "KEY_OBRA_LASTUPDATE";
    } else {
      key = "KEY_OBRA_REPAVIMENTACAO_LASTUPDATE";
    }
    Configuration config = configurationRepository.findByKey(key);
    if (config != null) {
      return config.getValue();
    } else {
      return "0";
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public void get() throws IOException {
    String lastUpdate = getLastUpdate();
    // The timestamp is taken before the first page is requested, so the marker saved at the end is
    // no later than the moment downloading began.
    String timestamp = resourceRest.getTimestamp();
    int pageNumber = 1;
    while (true) {
      // Each page uses a fresh GenericResourceRest with a raw-typed list converter. The query
      // carries page size 100, the 1-based page number, the marker and the type id.
      List<Obra> list = new GenericResourceRest(context).setResourceName("obra/?page_size=100&page=" + pageNumber + "&lastUpdate=" + lastUpdate + "&obra_tipo=" + this.obraTipo.getId()).setWsEntityConverter(
        new WsEntityConverter<List>() {
          private JSON<Obra> json = new JSON<Obra>(Obra.class);

          @Override
          public String toEntity(List obj) {
            return json.toJSONArray(obj).toString();
          }

          @Override
          public List toObject(String entity) {
            return resourceRest.doJsonArray(entity, json);
          }
        }).request();
      AppLogger.info(getClass(), "## processando items obras, size = " + list.size());
      for (Obra currentObra : list) {
        // Matching is by server id. Copying the local id onto the incoming object ties it to the
        // existing row, so the server's copy replaces the local fields.
        Obra existentObra = obraRepository.findByServerId(currentObra.getServerId());
        if (existentObra != null) {
          currentObra.setId(existentObra.getId());
        }

        // Related objects from the JSON are swapped for local rows found by their server id.
        // Contrato, rua and bairro are looked up unconditionally, while equipe and responsavel
        // stay null when the server sent none. Whatever findByServerId returns is set with no
        // check.
        currentObra.setContrato(contratoRepository.findByServerId(currentObra.getContrato().getServerId()));
        currentObra.setRua(ruaRepository.findByServerId(currentObra.getRua().getServerId()));
        if (currentObra.getEquipe() != null) {
          currentObra.setEquipe(equipeRepository.findByServerId(currentObra.getEquipe().getServerId()));
        }
        currentObra.setBairro(bairroRepository.findByServerId(currentObra.getBairro().getServerId()));
        if (currentObra.getResponsavel() != null) {
          currentObra.setResponsavel(userRepository.findByServerId(currentObra.getResponsavel().getServerId()));
        }

        // The diário is matched the same way, by its own server id.
        ObraDiario existentObraDiario = obraDiarioRepository.findByServerId(currentObra.getObraDiario().getServerId());
        ObraDiario obraDiario = currentObra.getObraDiario();
        if (existentObraDiario != null) {
          obraDiario.setId(existentObraDiario.getId());
        }

        // Every saved work is marked SINCRONIZADO and stamped with the device's current time.
        currentObra.setSyncStatus(SyncStatus.SINCRONIZADO);
        currentObra.setUpdatedAt(new Date());
        // The diário is stored before the work that refers to it, inserted when it is new.
        if (existentObraDiario != null) {
          obraDiarioRepository.merge(obraDiario);
        } else {
          obraDiarioRepository.persist(obraDiario);
        }
        if (currentObra.isPersisted()) {
          obraRepository.merge(currentObra);
        } else {
          obraRepository.persist(currentObra);
        }
      }

      // A page shorter than 100 ends the loop, and a full page always triggers another request.
      // For example, 250 works take pages 1, 2 and 3 (100, 100, 50), while exactly 200 need a
      // third request that returns fewer.
      if (list != null && list.size() < 100) {
        break;
      } else {
        pageNumber++;
      }
    }
    // The server time from before the first page is stored only after every page has been saved.
    // If a page throws, the old lastUpdate stays and the next pull fetches those changes again.
    saveTimestamp(timestamp);
  }

  /**
   * Sends pending changes for every work with SyncStatus NONE. The two flags are complements, so
   * each work gets exactly one request: status processamento when its statusLimpeza is not
   * RECEBIDA, and the limpeza-recebida call when it is. A response with error true throws, which
   * leaves that work and the later ones as NONE for the next run, while earlier works are already
   * merged as SINCRONIZADO.
   */
  public void changeStatus() throws IOException {
    List<Obra> obras = obraRepository.findAllBySyncStatus(SyncStatus.NONE);
    for (Obra obra : obras) {
      boolean statusProcessamentoChanged = obra.getStatusLimpeza() != ObraStatusLimpeza.RECEBIDA;
      boolean statusLimpezaChanged = obra.getStatusLimpeza() == ObraStatusLimpeza.RECEBIDA;

      if (statusProcessamentoChanged) {
        // Each request builds its own WsExecutor, authenticated through resourceRest, with the
        // status id in the query string.
        WsExecutor<String> wsExecutor = new WsExecutor<String>(this.context, 20 * 1000);
        this.resourceRest.configureAuthetication(wsExecutor);
        wsExecutor
          .setBaseUrl(this.resourceRest.getServerUrl())
          .setResource("obra/change-status-processamento/" + obra.getServerId() + "?status=" + obra.getStatusProcessamento().getId())
          .setBasicAuthentication(this.resourceRest.createBasicAuthentication())
          .setTestConnection(true);
        String result = wsExecutor.executeGetAsString();
        JSONObject jsonResult = new JSONObject(result);
        if (jsonResult.getBoolean("error")) {
          throw new RuntimeException("Erro ao alterar status de processamento obra: " + jsonResult.getString("message"));
        }
      }

      if (statusLimpezaChanged) {
        WsExecutor<String> wsExecutor = new WsExecutor<String>(this.context, 20 * 1000);
        this.resourceRest.configureAuthetication(wsExecutor);
        wsExecutor
          .setBaseUrl(this.resourceRest.getServerUrl())
          .setResource("obra/limpeza/recebida/" + obra.getServerId())
          .setBasicAuthentication(this.resourceRest.createBasicAuthentication())
          .setTestConnection(true);
        String result = wsExecutor.executeGetAsString();
        JSONObject jsonResult = new JSONObject(result);
        if (jsonResult.getBoolean("error")) {
          throw new RuntimeException("Erro ao alterar status de limpeza da obra: " + jsonResult.getString("message"));
        }
      }
      // The work is marked synchronized only after its request came back without error.
      obra.setSyncStatus(SyncStatus.SINCRONIZADO);
      obraRepository.merge(obra);
    }
  }

  public void post() throws IOException {
    this.obraDiarioDiaComponentesSincronizer.post();
  }

  /**
   * Stores the server's timestamp under the same key getLastUpdate reads. A missing entry is
   * created, then overwritten before saving.
   */
  public void saveTimestamp(String timestamp) {
    String key = null;
    if (this.obraTipo == ObraTipo.NORMAL) {
      key = "KEY_OBRA_LASTUPDATE";
    } else {
      key = "KEY_OBRA_REPAVIMENTACAO_LASTUPDATE";
    }
    Configuration config = configurationRepository.findByKey(key);
    if (config == null) {
      config = new Configuration(key, "0");
    }
    config.setValue(timestamp);

    // isPersisted picks an update for a found entry and an insert for one created just above.
    if (config.isPersisted()) {
      configurationRepository.merge(config);
    } else {
      configurationRepository.persist(config);
    }
  }

}
