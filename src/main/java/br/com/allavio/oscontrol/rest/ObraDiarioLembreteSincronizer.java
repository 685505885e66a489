/*
 * Keeps diary reminders (ObraDiarioLembrete) in step between the local Veloster repositories and
 * the server, either for one work site or for all when no Obra is given. get() downloads changed
 * reminders 100 per page since a checkpoint stored in a Configuration row, resolves their diary
 * and users to local rows by server id, and merges or persists each. post() uploads every reminder
 * with SyncStatus.NONE and records the returned server id. The constructor runs init(), so
 * repositories and the shared GenericResourceRest are ready before get() or post().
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
import br.com.allavio.oscontrol.model.ObraDiarioLembrete;
import br.com.allavio.oscontrol.model.User;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioLembreteRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioRepository;
import br.com.allavio.oscontrol.repositories.UserRepository;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.io.IOException;
import java.util.List;

public class ObraDiarioLembreteSincronizer {

    @Inject
    private Context context;

    private ConfigurationRepository configurationRepository;
    private ObraDiarioLembreteRepository obraDiarioLembreteRepository;
    private ObraDiarioRepository obraDiarioRepository;
    private UserRepository userRepository;

    private GenericResourceRest resourceRest;
    /**
     * Optional scope: when null, reminders are fetched unfiltered and one shared checkpoint key is
     * used.
     */
    private Obra obra;

    private WsEntityConverter<ObraDiarioLembrete> converter = new WsEntityConverter<ObraDiarioLembrete>() {
        private JSON<ObraDiarioLembrete> json = new JSON<ObraDiarioLembrete>(ObraDiarioLembrete.class);

        @Override
        public String toEntity(ObraDiarioLembrete obj) {
            return json.toJSON(obj).toString();
        }

        @Override
        public ObraDiarioLembrete toObject(String value) {
            return json.fromJSON(value);
        }
    };

    private WsEntityConverter<List<ObraDiarioLembrete>> converterList = new WsEntityConverter<List<ObraDiarioLembrete>>() {
        private JSON<ObraDiarioLembrete> json = new JSON<ObraDiarioLembrete>(ObraDiarioLembrete.class);

        @Override
        public String toEntity(List<ObraDiarioLembrete> obj) {
            return json.toJSONArray(obj).toString();
        }

        @Override
        public List<ObraDiarioLembrete> toObject(String value) {
            // resourceRest is read at call time, after the constructor has run init() and set it.
            return resourceRest.doJsonArray(value, json);
        }
    };

    public ObraDiarioLembreteSincronizer(Context context, Obra obra) {
        this.context = context;
        this.obra = obra;
        this.init();
    }

    private void init() {
        this.configurationRepository = VelosterRepository.getDynamicFinder(ConfigurationRepository.class, Configuration.class);
        this.obraDiarioLembreteRepository = VelosterRepository.getDynamicFinder(ObraDiarioLembreteRepository.class, ObraDiarioLembrete.class);
        this.obraDiarioRepository = VelosterRepository.getDynamicFinder(ObraDiarioRepository.class, ObraDiario.class);
        this.userRepository = VelosterRepository.getDynamicFinder(UserRepository.class, User.class);
        this.resourceRest = new GenericResourceRest(context);
    }

    public void get() throws IOException {
        String lastUpdate = this.getLastUpdate();
        // Taken before the first page so that reminders changed during the download are fetched
        // again next time.
        String timestamp = resourceRest.getTimestamp();

        // Example: an Obra whose diary has server id 7 adds "&obra_diario_id=7"; the checkpoint
        // key uses the Obra's own server id instead.
        String filter = "";
        if (obra != null) {
            filter = "&obra_diario_id=" + obra.getObraDiario().getServerId();
        }
        int page = 1;
        for (; ; ) {
            List<ObraDiarioLembrete> list = new GenericResourceRest(context).
                    setResourceName("obra/lembrete/?page_size=100&page=" + page + "&lastUpdate=" + lastUpdate + filter).
                    setWsEntityConverter(new WsEntityConverter<List>() {
                        private JSON<ObraDiarioLembrete> json = new JSON<ObraDiarioLembrete>(ObraDiarioLembrete.class);

                        @Override
                        public String toEntity(List obj) {
                            return json.toJSONArray(obj).toString();
                        }

                        @Override
                        public List toObject(String value) {
                            return resourceRest.doJsonArray(value, json);
                        }
                    }).request();

            // Logs the size of each page before its reminders are stored.
            AppLogger.info(getClass(), "## processando items ObraDiarioLembretes, size = " + list.size());

            for (ObraDiarioLembrete obraDiarioLembrete : list) {
                ObraDiarioLembrete existente = this.obraDiarioLembreteRepository.findByServerId(obraDiarioLembrete.getServerId());

                // A stored row with the same server id is updated in place; otherwise the parsed
                // reminder itself is stored.
                ObraDiarioLembrete lembrete = (existente != null) ? existente : obraDiarioLembrete;

                // Diary and user are swapped for the local rows with the same server ids, so the
                // stored reminder links to local records.
                lembrete.setObraDiario(this.obraDiarioRepository.findByServerId(obraDiarioLembrete.getObraDiario().getServerId()));
                lembrete.setDataLembrar(obraDiarioLembrete.getDataLembrar());
                lembrete.setStatus(obraDiarioLembrete.getStatus());
                lembrete.setUser(this.userRepository.findByServerId(obraDiarioLembrete.getUser().getServerId()));
                lembrete.setDataRealizado(obraDiarioLembrete.getDataRealizado());
                // The completing user is resolved only when the server sends one; otherwise an
                // existing row keeps its old value.
                if (obraDiarioLembrete.getUserRealizado() != null) {
                    lembrete.setUserRealizado(this.userRepository.findByServerId(obraDiarioLembrete.getUserRealizado().getServerId()));
                }

                if (existente != null) {
                    this.obraDiarioLembreteRepository.merge(lembrete);
                } else {
                    this.obraDiarioLembreteRepository.persist(lembrete);
                }
            }

            // A page under 100 items is the last one: 130 reminders arrive as 100 then 30, and
            // paging stops on page 2.
            if (list != null && list.size() < 100) {
                // The server time from before the first page is saved only after the last page has
                // been stored, so an interrupted run repeats from the older lastUpdate.
                this.saveTimestamp(timestamp);
                return;
            }

            page++;
        }
    }

    public void post() throws IOException {
        // retry counter is shared by all pending items
        int i = 0;
        // Reminders still at SyncStatus.NONE are posted one by one, each retried until it succeeds
        // or the retry limit is reached.
        for (ObraDiarioLembrete obraDiarioLembrete : this.obraDiarioLembreteRepository.findAllBySyncStatus(SyncStatus.NONE)) {
            for (; ; ) {
                WsExecutor<ObraDiarioLembrete> executor = new WsExecutor<ObraDiarioLembrete>(this.context, 20000);
                this.resourceRest.configureAuthetication(executor);
                executor.setBaseUrl(this.resourceRest.getServerUrl())
                        .setResource("obra/lembrete/create/")
                        .setConverter(this.converter)
                        .setObjectEntity(obraDiarioLembrete)
                        .setBasicAuthentication(this.resourceRest.createBasicAuthentication())
                        .setTestConnection(true);
                ObraDiarioLembrete entity;
                try {
                    entity = executor.executePost();
                } catch (Exception e) {
                    AppLogger.error(getClass(), e);
                    // The old value of i is compared: failures seen at 0, 1 and 2 retry, the
                    // fourth failure overall throws a RuntimeException.
                    if (i++ > 2) {
                        throw new RuntimeException(e.getMessage(), e);
                    }
                    continue;
                }
                // Storing the server id makes a later get() match this row and merge it rather
                // than insert a copy.
                obraDiarioLembrete.setServerId(entity.getServerId());
                obraDiarioLembrete.setSyncStatus(SyncStatus.SINCRONIZADO);
                this.obraDiarioLembreteRepository.merge(obraDiarioLembrete);
                break;
            }
        }
    }

    public String getLastUpdate() {
        // Example: an Obra with server id 12 gives "KEY_OBRA_DIARIO_LEMBRETE_LASTUPDATE_12"; with
        // no Obra the bare key is used, and "0" is returned when none is stored.
        String key = "KEY_OBRA_DIARIO_LEMBRETE_LASTUPDATE";
        if (obra != null) {
            key += "_" + obra.getServerId();
        }
        Configuration configuration = this.configurationRepository.findByKey(key);
        if (configuration != null) {
            return configuration.getValue();
        }
        return "0";
    }

    /**
     * Builds the key the same way as getLastUpdate(), so the two must change together;
     * isPersisted() picks merge or persist.
     */
    public void saveTimestamp(String timestamp) {
        String key = "KEY_OBRA_DIARIO_LEMBRETE_LASTUPDATE";
        if (obra != null) {
            key += "_" + obra.getServerId();
        }
        Configuration configuration = this.configurationRepository.findByKey(key);
        if (configuration == null) {
            configuration = new Configuration(key, "0");
        }

        configuration.setValue(timestamp);

        if (configuration.isPersisted()) {
            this.configurationRepository.merge(configuration);
        } else {
            this.configurationRepository.persist(configuration);
        }
    }
}
