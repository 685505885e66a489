/*
 * Pushes local ControleManutencao records to the server's controle-manutencao resource. post()
 * selects the records with SyncStatus.NONE and POSTs each one as JSON through WsExecutor. It then
 * writes the returned server id onto the record and merges it as SINCRONIZADO, which keeps it out
 * of later selections.
 */
package br.com.allavio.oscontrol.rest;

import android.content.Context;

import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.rest.WsEntityConverter;
import br.com.allavio.api.droidutil.rest.WsExecutor;
import br.com.allavio.api.json.JSON;
import br.com.allavio.oscontrol.model.ControleManutencao;
import br.com.allavio.oscontrol.repositories.ControleManutencaoRepository;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.io.IOException;
import java.util.List;

public class ControleManutencaoSincronizer {
    private ControleManutencaoRepository controleManutencaoRepository;
    private GenericResourceRest resourceRest;

    /**
     * Runs init with the context field still null, so resourceRest gets a null context.
     */
    public ControleManutencaoSincronizer() { init(); }

    /**
     * Sets context first, since init passes it to GenericResourceRest.
     */
    public ControleManutencaoSincronizer(Context context) {
        this.context = context;
        init();
    }

    @Inject
    private Context context;

    private void init() {
        controleManutencaoRepository = VelosterRepository.getDynamicFinder(ControleManutencaoRepository.class, ControleManutencao.class);
        resourceRest = new GenericResourceRest(context);
    }

    /**
     * Single-record converter that post() uses to serialize the body.
     */
    private WsEntityConverter<ControleManutencao> converter = new WsEntityConverter<ControleManutencao>() {
        private JSON<ControleManutencao> json = new JSON<>(ControleManutencao.class);

        @Override
        public String toEntity(ControleManutencao controleManutencao) {
            return json.toJSON(controleManutencao).toString();
        }

        @Override
        public ControleManutencao toObject(String content) {
            return json.fromJSON(content);
        }
    };

    /**
     * List converter that parses arrays through resourceRest.doJsonArray.
     */
    private WsEntityConverter<List<ControleManutencao>> converterList = new WsEntityConverter<List<ControleManutencao>>() {
        private JSON<ControleManutencao> json = new JSON<>(ControleManutencao.class);

        @Override
        public String toEntity(List<ControleManutencao> controleManutencaoList) {
            return json.toJSONArray(controleManutencaoList).toString();
        }

        @Override
        public List<ControleManutencao> toObject(String content) {
            return resourceRest.doJsonArray(content, json);
        }
    };

    /**
     * One POST per NONE record, each with a 20000 ms timeout. Each record is merged as soon as its
     * own POST returns, so an exception part-way leaves only the remaining records at NONE for the
     * next call.
     */
    public void post() throws IOException {
        List<ControleManutencao> controleManutencaoList = controleManutencaoRepository.findAllBySyncStatus(SyncStatus.NONE);

        for (ControleManutencao controleManutencao : controleManutencaoList) {
            WsExecutor<ControleManutencao> executor = new WsExecutor<>(context, 20000);
            executor.
                    setBaseUrl(resourceRest.getServerUrl()).
                    setResource("controle-manutencao/").
                    setConverter(converter).
                    setObjectEntity(controleManutencao).
                    setBasicAuthentication(resourceRest.createBasicAuthentication()).
                    setTestConnection(true);

            String result = executor.executePostAsString();
            // The trimmed body is parsed as the server id; a non-numeric reply throws
            // NumberFormatException before this record is marked.
            controleManutencao.setServerId(Long.parseLong(result.trim()));
            controleManutencao.setSyncStatus(SyncStatus.SINCRONIZADO);
            controleManutencaoRepository.merge(controleManutencao);
        }
    }
}
