/*
 * Keeps the daily entries (ObraDiarioDia) of one diary in step between the local Veloster
 * repositories and the server. get() downloads changed entries 100 per page since a checkpoint
 * kept in a Configuration row keyed by the diary id, then updates or inserts each by server id
 * after pointing its diary and user at local rows. post() sends every local entry with
 * SyncStatus.NONE to the create endpoint and stores the server id it gets back. Both constructors
 * run init(), so repositories and the shared GenericResourceRest exist before any call, and get()
 * needs obraDiarioId set.
 */
package br.com.allavio.oscontrol.rest;

import android.content.Context;

import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.api.droidutil.rest.WsEntityConverter;
import br.com.allavio.api.droidutil.rest.WsExecutor;
import br.com.allavio.api.json.JSON;
import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.oscontrol.model.Obra;
import br.com.allavio.oscontrol.model.ObraDiario;
import br.com.allavio.oscontrol.model.ObraDiarioDia;
import br.com.allavio.oscontrol.model.ObraTurno;
import br.com.allavio.oscontrol.model.User;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioRepository;
import br.com.allavio.oscontrol.repositories.ObraRepository;
import br.com.allavio.oscontrol.repositories.ObraTurnoRepository;
import br.com.allavio.oscontrol.repositories.UserRepository;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.io.IOException;
import java.util.List;

public class ObraDiarioDiaSincronizer {

    @Inject
    private Context context;

    private ConfigurationRepository configurationRepository;
    private ObraRepository obraRepository;
    private UserRepository userRepository;
    private ObraDiarioRepository obraDiarioRepository;
    private ObraDiarioDiaRepository obraDiarioDiaRepository;
    private ObraTurnoRepository obraTurnoRepository;
    private GenericResourceRest resourceRest;
    /**
     * Diary whose entries are synced; it goes into both the request filter and the checkpoint key,
     * and null or 0 makes get() return before any request.
     */
    private Long obraDiarioId;

    /**
     * Used by post() to write one entry as the JSON request body and read the created entry from
     * the response.
     */
    private WsEntityConverter<ObraDiarioDia> converter = new WsEntityConverter<ObraDiarioDia>() {
        private JSON<ObraDiarioDia> json = new JSON<ObraDiarioDia>(ObraDiarioDia.class);

        @Override
        public String toEntity(ObraDiarioDia obj) {
            return json.toJSON(obj).toString();
        }

        @Override
        public ObraDiarioDia toObject(String value) {
            return json.fromJSON(value);
        }
    };

    private WsEntityConverter<List<ObraDiarioDia>> converterList = new WsEntityConverter<List<ObraDiarioDia>>() {
        private JSON<ObraDiarioDia> json = new JSON<ObraDiarioDia>(ObraDiarioDia.class);

        @Override
        public String toEntity(List<ObraDiarioDia> obj) {
            return json.toJSONArray(obj).toString();
        }

        @Override
        public List<ObraDiarioDia> toObject(String value) {
            // resourceRest is read when this runs, not when the field is initialised, so it is set
            // by init() by then.
            return resourceRest.doJsonArray(value, json);
        }
    };

    public ObraDiarioDiaSincronizer(Context context) {
        this.context = context;
        this.init();
    }

    public ObraDiarioDiaSincronizer(Context context, Long obraDiarioId) {
        this.context = context;
        this.obraDiarioId = obraDiarioId;
        this.init();
    }

    /**
     * Builds one repository per entity type plus the GenericResourceRest whose server URL,
     * authentication and timestamp the other methods reuse.
     */
    private void init() {
        this.configurationRepository = VelosterRepository.getDynamicFinder(ConfigurationRepository.class, Configuration.class);
        this.obraRepository = VelosterRepository.getDynamicFinder(ObraRepository.class, Obra.class);
        this.userRepository = VelosterRepository.getDynamicFinder(UserRepository.class, User.class);
        this.obraDiarioRepository = VelosterRepository.getDynamicFinder(ObraDiarioRepository.class, ObraDiario.class);
        this.obraDiarioDiaRepository = VelosterRepository.getDynamicFinder(ObraDiarioDiaRepository.class, ObraDiarioDia.class);
        this.obraTurnoRepository = VelosterRepository.getDynamicFinder(ObraTurnoRepository.class, ObraTurno.class);
        this.resourceRest = new GenericResourceRest(context);
    }

    public void get() throws IOException {
        // Read before the id check, so with a null id the key ends in "null" but nothing is
        // fetched.
        String lastUpdate = this.getLastUpdate();

        if (obraDiarioId == null || obraDiarioId == 0) {
            return;
        }
        // Server time is read once before paging, so entries changed while pages download are
        // fetched again on the next run.
        String timestamp = resourceRest.getTimestamp();
        int page = 1;
        for (; ; ) {
            // Example: page 2, lastUpdate "0", diary 5 gives
            // "obra/dia/?page_size=100&page=2&lastUpdate=0&obra_diario_id=5".
            List<ObraDiarioDia> list = new GenericResourceRest(context).
                    setResourceName("obra/dia/?page_size=100&page=" + page + "&lastUpdate=" + lastUpdate + "&obra_diario_id=" + this.obraDiarioId).
                    setWsEntityConverter(new WsEntityConverter<List>() {
                        private JSON<ObraDiarioDia> json = new JSON<ObraDiarioDia>(ObraDiarioDia.class);

                        @Override
                        public String toEntity(List obj) {
                            return json.toJSONArray(obj).toString();
                        }

                        @Override
                        public List toObject(String value) {
                            return resourceRest.doJsonArray(value, json);
                        }
                    }).request();

            for (ObraDiarioDia obraDiarioDia : list) {
                // Lookup by server id decides whether the incoming entry updates a stored row or
                // is stored as a new one.
                ObraDiarioDia existente = this.obraDiarioDiaRepository.findByServerId(obraDiarioDia.getServerId());

                ObraDiarioDia dia = (existente != null) ? existente : obraDiarioDia;

                // Diary and user are replaced by the local rows with the same server ids, so the
                // stored entry links to local records rather than to the copies parsed from JSON.
                dia.setObraDiario(this.obraDiarioRepository.findByServerId(obraDiarioDia.getObraDiario().getServerId()));
                dia.setUser(this.userRepository.findByServerId(obraDiarioDia.getUser().getServerId()));
                dia.setStatus(obraDiarioDia.getStatus());
                dia.setData(obraDiarioDia.getData());

                if (existente != null) {
                    this.obraDiarioDiaRepository.merge(dia);
                } else {
                    this.obraDiarioDiaRepository.persist(dia);
                }
            }

            // A short page ends paging: 250 entries arrive as 100, 100 and 50 and stop on page 3;
            // exactly 200 needs an empty page 3 to stop.
            if (list != null && list.size() < 100) {
                // The checkpoint, the server time before the first page, is saved only after every
                // page has been stored. If a page fails, the old lastUpdate stays and the next run
                // fetches again from it.
                this.saveTimestamp(timestamp);
                return;
            }

            page++;
        }
    }

    public void post() {
        // retry counter is shared by all pending items
        int i = 0;
        // Only entries still at SyncStatus.NONE are sent; each one is retried until it succeeds or
        // the retry limit is hit.
        for (ObraDiarioDia obraDiarioDia : this.obraDiarioDiaRepository.findAllBySyncStatus(SyncStatus.NONE)) {
            for (; ; ) {
                WsExecutor<ObraDiarioDia> executor = new WsExecutor<ObraDiarioDia>(this.context, 20000);
                this.resourceRest.configureAuthetication(executor);
                executor.setBaseUrl(this.resourceRest.getServerUrl())
                        .setResource("obra/dia/create/")
                        .setConverter(this.converter)
                        .setObjectEntity(obraDiarioDia)
                        .setBasicAuthentication(this.resourceRest.createBasicAuthentication())
                        .setTestConnection(true);
                ObraDiarioDia entity;
                try {
                    entity = executor.executePost();
                } catch (Exception e) {
                    AppLogger.error(getClass(), e);
                    // i++ compares the old value: failures with i at 0, 1 and 2 retry, the fourth
                    // failure overall throws, and entries sent before it stay marked as synced.
                    if (i++ > 2) {
                        throw new RuntimeException(e.getMessage(), e);
                    }
                    continue;
                }
                // Saving the server id lets a later get() find this row by server id and merge it
                // instead of adding a duplicate.
                obraDiarioDia.setServerId(entity.getServerId());
                obraDiarioDia.setSyncStatus(SyncStatus.SINCRONIZADO);
                this.obraDiarioDiaRepository.merge(obraDiarioDia);
                break;
            }
        }
    }

    /**
     * Returns "0" when no checkpoint has been stored for this diary.
     */
    public String getLastUpdate() {
        Configuration configuration = this.configurationRepository.findByKey("KEY_OBRA_DIARIO_DIAS_LASTUPDATE_" + obraDiarioId);
        if (configuration != null) {
            return configuration.getValue();
        }
        return "0";
    }

    /**
     * Uses the same key as getLastUpdate(); isPersisted() chooses merge for an existing row and
     * persist for a new one.
     */
    public void saveTimestamp(String timestamp) {
        Configuration configuration = this.configurationRepository.findByKey("KEY_OBRA_DIARIO_DIAS_LASTUPDATE_" + obraDiarioId);
        if (configuration == null) {
            configuration = new Configuration("KEY_OBRA_DIARIO_DIAS_LASTUPDATE_" + obraDiarioId, "0");
        }

        configuration.setValue(timestamp);

        if (configuration.isPersisted()) {
            this.configurationRepository.merge(configuration);
        } else {
            this.configurationRepository.persist(configuration);
        }
    }

    public Long getObraDiarioId() {
        return obraDiarioId;
    }

    /**
     * Changes the filter and checkpoint key for later get() and saveTimestamp() calls; post() does
     * not use it.
     */
    public void setObraDiarioId(Long obraDiarioId) {
        this.obraDiarioId = obraDiarioId;
    }
}
