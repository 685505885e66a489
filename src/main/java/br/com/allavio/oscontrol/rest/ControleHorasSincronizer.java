/*
 * Pushes local ControleHoras records to the server's controle-horas resource. post() takes what
 * findAllBySyncStatusAndDataFimNotIsNull returns for status NONE and POSTs each record as JSON
 * through WsExecutor. It then stores the id the server answers with and marks the record
 * SINCRONIZADO, so the same record is not selected again.
 */
package br.com.allavio.oscontrol.rest;

import android.content.Context;

import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.rest.WsEntityConverter;
import br.com.allavio.api.droidutil.rest.WsExecutor;
import br.com.allavio.api.json.JSON;
import br.com.allavio.oscontrol.model.ControleHoras;
import br.com.allavio.oscontrol.repositories.ControleHorasRepository;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.io.IOException;
import java.util.List;

public class ControleHorasSincronizer {
    private ControleHorasRepository controleHorasRepository;
    private GenericResourceRest resourceRest;

    /**
     * This constructor runs init before the injected context field is set, so resourceRest is
     * built with a null context.
     */
    public ControleHorasSincronizer() { init(); }

    /**
     * Assigns context first so that init can pass it to GenericResourceRest.
     */
    public ControleHorasSincronizer(Context context) {
        this.context = context;
        init();
    }

    @Inject
    private Context context;

    private void init() {
        controleHorasRepository = VelosterRepository.getDynamicFinder(ControleHorasRepository.class, ControleHoras.class);
        resourceRest = new GenericResourceRest(context);
    }

    /**
     * Serializes one record for the POST body; post() uses this converter.
     */
    private WsEntityConverter<ControleHoras> converter = new WsEntityConverter<ControleHoras>() {
        private JSON<ControleHoras> json = new JSON<>(ControleHoras.class);

        @Override
        public String toEntity(ControleHoras controleHoras) {
            return json.toJSON(controleHoras).toString();
        }

        @Override
        public ControleHoras toObject(String content) {
            return json.fromJSON(content);
        }
    };

    private WsEntityConverter<List<ControleHoras>> converterList = new WsEntityConverter<List<ControleHoras>>() {
        private JSON<ControleHoras> json = new JSON<>(ControleHoras.class);

        @Override
        public String toEntity(List<ControleHoras> controleHorasList) {
            return json.toJSONArray(controleHorasList).toString();
        }

        @Override
        public List<ControleHoras> toObject(String content) {
            return resourceRest.doJsonArray(content, json);
        }
    };

    /**
     * One POST per record, each with a 20000 ms timeout. Each record is saved as SINCRONIZADO
     * right after its own POST succeeds, so a failure part-way leaves only the unsent records at
     * NONE.
     */
    public void post() throws IOException {
        List<ControleHoras> controleHorasList = controleHorasRepository.findAllBySyncStatusAndDataFimNotIsNull(SyncStatus.NONE);

        for (ControleHoras controleHoras : controleHorasList) {
            WsExecutor<ControleHoras> executor = new WsExecutor<>(context, 20000);
            executor.
                    setBaseUrl(resourceRest.getServerUrl()).
                    setResource("controle-horas/").
                    setConverter(converter).
                    setObjectEntity(controleHoras).
                    setBasicAuthentication(resourceRest.createBasicAuthentication()).
                    setTestConnection(true);

            String result = executor.executePostAsString();
            // The trimmed response body must be a number; otherwise NumberFormatException stops
            // the loop before this record is merged.
            controleHoras.setServerId(Long.parseLong(result.trim()));
            controleHoras.setSyncStatus(SyncStatus.SINCRONIZADO);
            controleHorasRepository.merge(controleHoras);
        }
    }
}
