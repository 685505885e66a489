/*
 * Syncs ControleManutencaoAlerta records with the server's controle-manutencao-alerta resource
 * through WsExecutor, using a JSON converter in each direction. get() matches each incoming alert
 * to a local one by server id. A matched alert is updated in place; an unmatched one is inserted
 * with its EquipamentoManutencao resolved locally. The Configuration value read at the start
 * supplies the lastUpdate filter for every page. post() ignores the POST response body, so a
 * pushed alert keeps the server id it already had.
 */
package br.com.allavio.oscontrol.rest;

import android.content.Context;

import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.rest.WsEntityConverter;
import br.com.allavio.api.droidutil.rest.WsExecutor;
import br.com.allavio.api.json.JSON;
import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.oscontrol.model.ControleManutencaoAlerta;
import br.com.allavio.oscontrol.model.EquipamentoManutencao;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.oscontrol.repositories.ControleManutencaoAlertaRepository;
import br.com.allavio.oscontrol.repositories.EquipamentoManutencaoRepository;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.io.IOException;
import java.util.List;

/**
 * Two-way sync. post() pushes new local alerts. get() pulls server changes since
 * KEY_MANUTENCAO_ALERT_LASTUPDATE, and advances that stamp through saveTimestamp().
 */
public class ControleManutencaoAlertaSincronizer {
    private ControleManutencaoAlertaRepository controleManutencaoAlertaRepository;
    private EquipamentoManutencaoRepository equipamentoManutencaoRepository;
    private ConfigurationRepository configurationRepository;
    private GenericResourceRest resourceRest;

    /**
     * Runs init while context is still null, so resourceRest receives a null context.
     */
    public ControleManutencaoAlertaSincronizer() { init(); }

    /**
     * Sets context before init, which needs it for GenericResourceRest.
     */
    public ControleManutencaoAlertaSincronizer(Context context) {
        this.context = context;
        init();
    }

    @Inject
    private Context context;

    private void init() {
        controleManutencaoAlertaRepository = VelosterRepository.getDynamicFinder(ControleManutencaoAlertaRepository.class, ControleManutencaoAlerta.class);
        configurationRepository = VelosterRepository.getDynamicFinder(ConfigurationRepository.class, Configuration.class);
        equipamentoManutencaoRepository = VelosterRepository.getDynamicFinder(EquipamentoManutencaoRepository.class, EquipamentoManutencao.class);
        resourceRest = new GenericResourceRest(context);
    }

    /**
     * Single-alert converter used by post() for the request body.
     */
    private WsEntityConverter<ControleManutencaoAlerta> converter = new WsEntityConverter<ControleManutencaoAlerta>() {
        private JSON<ControleManutencaoAlerta> json = new JSON<>(ControleManutencaoAlerta.class);

        @Override
        public String toEntity(ControleManutencaoAlerta controleManutencaoAlerta) {
            return json.toJSON(controleManutencaoAlerta).toString();
        }

        @Override
        public ControleManutencaoAlerta toObject(String content) {
            return json.fromJSON(content);
        }
    };

    /**
     * Array converter used by get() to parse each page via resourceRest.doJsonArray.
     */
    private WsEntityConverter<List<ControleManutencaoAlerta>> converterList = new WsEntityConverter<List<ControleManutencaoAlerta>>() {
        private JSON<ControleManutencaoAlerta> json = new JSON<>(ControleManutencaoAlerta.class);

        @Override
        public String toEntity(List<ControleManutencaoAlerta> manutencaoAlertaList) {
            return json.toJSONArray(manutencaoAlertaList).toString();
        }

        @Override
        public List<ControleManutencaoAlerta> toObject(String content) {
            return resourceRest.doJsonArray(content, json);
        }
    };

    /**
     * Each alert with status NONE is POSTed with a 20000 ms timeout, then marked and merged. A
     * POST that throws stops the loop and leaves that alert and the later ones at NONE.
     */
    public void post() throws IOException {
        List<ControleManutencaoAlerta> controleManutencaoAlertaList = controleManutencaoAlertaRepository.findAllBySyncStatus(SyncStatus.NONE);

        for (ControleManutencaoAlerta controleManutencaoAlerta : controleManutencaoAlertaList) {
            WsExecutor<ControleManutencaoAlerta> executor = new WsExecutor<>(context, 20000);
            executor.
                    setBaseUrl(resourceRest.getServerUrl()).
                    setResource("controle-manutencao-alerta/").
                    setConverter(converter).
                    setObjectEntity(controleManutencaoAlerta).
                    setBasicAuthentication(resourceRest.createBasicAuthentication()).
                    setTestConnection(true);

            // The response string is discarded, so no server id is written to the alert here.
            executor.executePostAsString();
            controleManutencaoAlerta.setSyncStatus(SyncStatus.SINCRONIZADO);
            controleManutencaoAlertaRepository.merge(controleManutencaoAlerta);
        }
    }

    /**
     * The server's time before the first page becomes the stamp only after the last page, so a
     * failure part-way makes the next get ask for the same changes again.
     */
    public void get() throws IOException {
        int currentPage = 1;
        // A missing row yields an unsaved Configuration holding "0", which serves only to supply
        // the lastUpdate value; saveTimestamp looks the row up again itself.
        Configuration configuration = configurationRepository.findByKey("KEY_MANUTENCAO_ALERT_LASTUPDATE");
        configuration = (configuration != null) ? configuration : new Configuration("KEY_MANUTENCAO_ALERT_LASTUPDATE", "0");
        String timestamp = resourceRest.getTimestamp();

        while (true) {
            // A fresh executor for each page, with a 10000 ms timeout and the page number and
            // stamp in the query.
            WsExecutor<List<ControleManutencaoAlerta>> executor = new WsExecutor<>(context, 10000);
            executor.setBaseUrl(resourceRest.getServerUrl()).
                    setResource("controle-manutencao-alerta/").
                    setOperation("?page_size=100&page="+currentPage+"&lastUpdate="+configuration.getValue()).
                    setConverter(converterList).
                    setBasicAuthentication(resourceRest.createBasicAuthentication()).
                    setTestConnection(true);

            List<ControleManutencaoAlerta> manutencaoAlertaList = executor.executeGet();

            for(ControleManutencaoAlerta controleManutencaoAlerta :manutencaoAlertaList){
                // The server id decides whether the incoming alert replaces a stored one or is
                // inserted as new.
                ControleManutencaoAlerta controleManutencaoAlertaExistente = controleManutencaoAlertaRepository.findByServerId(controleManutencaoAlerta.getServerId());

                // A matched alert takes the local id and keeps its current EquipamentoManutencao
                // link. All other fields come from the server copy, which overwrites the stored
                // row through merge.
                if(controleManutencaoAlertaExistente != null){
                    controleManutencaoAlerta.setId(controleManutencaoAlertaExistente.getId());
                    controleManutencaoAlerta.setSyncStatus(SyncStatus.SINCRONIZADO);
                    controleManutencaoAlerta.setEquipamentoManutencao(controleManutencaoAlertaExistente.getEquipamentoManutencao());
                    controleManutencaoAlertaRepository.merge(controleManutencaoAlerta);
                }else{
                    // A new alert is linked to the local EquipamentoManutencao whose server id
                    // appears in the payload.
                    controleManutencaoAlerta.setSyncStatus(SyncStatus.SINCRONIZADO);
                    controleManutencaoAlerta.setEquipamentoManutencao(equipamentoManutencaoRepository.findByServerId(controleManutencaoAlerta.getEquipamentoManutencao().getServerId()));
                    controleManutencaoAlertaRepository.persist(controleManutencaoAlerta);
                }
            }

            // Pages hold at most 100 alerts. With 130 changes, page 2 holds 30, which triggers the
            // save and ends the loop; with exactly 100, page 2 comes back empty and does the same.
            if (manutencaoAlertaList != null && manutencaoAlertaList.size() < 100) {
                saveTimestamp(timestamp);
                return;
            }
            currentPage++;
        }
    }

    /**
     * Saves the server's timestamp under the same key get() reads. The row is updated if present
     * and inserted otherwise.
     */
    public void saveTimestamp(String timestamp) {
        Configuration configuration = configurationRepository.findByKey("KEY_MANUTENCAO_ALERT_LASTUPDATE");
        configuration = (configuration != null) ? configuration : new Configuration("KEY_MANUTENCAO_ALERT_LASTUPDATE", "0");

        configuration.setValue(timestamp);

        if (configuration.isPersisted()) {
            configurationRepository.merge(configuration);
        } else {
            configurationRepository.persist(configuration);
        }
    }
}
