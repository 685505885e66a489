/*
 * Syncs ControleAbastecimento records both ways between the local ORM store and the server's
 * controle-abastecimento resource. get() pages through server changes since a stamp kept in
 * Configuration. It relinks each record's equipment, user and posto to local rows by server id and
 * hands each page to RestDataManager. post() sends each local record still marked NONE and stores
 * the id the server returns. getLastUpdate and saveTimestamp read and write the stamp under a
 * fixed prefix plus a suffix, and init needs context already set because GenericResourceRest is
 * built from it.
 */
package br.com.allavio.oscontrol.rest;

import android.content.Context;

import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.rest.WsEntityConverter;
import br.com.allavio.api.droidutil.rest.WsExecutor;
import br.com.allavio.api.json.JSON;
import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.oscontrol.model.ControleAbastecimento;
import br.com.allavio.oscontrol.model.Equipamento;
import br.com.allavio.oscontrol.model.Posto;
import br.com.allavio.oscontrol.model.User;
import br.com.allavio.oscontrol.repositories.ConfigurationRepository;
import br.com.allavio.oscontrol.repositories.ControleAbastecimentoRepository;
import br.com.allavio.oscontrol.repositories.EquipamentoRepository;
import br.com.allavio.oscontrol.repositories.PostoRepository;
import br.com.allavio.oscontrol.repositories.UserRepository;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.io.IOException;
import java.util.List;

public class ControleAbastecimentoSincronizer {
    private ControleAbastecimentoRepository controleAbastecimentoRepository;
    private ConfigurationRepository configurationRepository;
    private EquipamentoRepository equipamentoRepository;
    private UserRepository userRepository;
    private GenericResourceRest resourceRest;
    private RestDataManager restDataManager;
    private PostoRepository postoRepository;

    /**
     * This constructor runs init while the context field is still null, so resourceRest is built
     * with a null context unless the field was set first.
     */
    public ControleAbastecimentoSincronizer() { init(); }

    /**
     * Sets context before init so that GenericResourceRest receives it.
     */
    public ControleAbastecimentoSincronizer(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        controleAbastecimentoRepository = VelosterRepository.getDynamicFinder(ControleAbastecimentoRepository.class, ControleAbastecimento.class);
        configurationRepository = VelosterRepository.getDynamicFinder(ConfigurationRepository.class, Configuration.class);
        equipamentoRepository = VelosterRepository.getDynamicFinder(EquipamentoRepository.class, Equipamento.class);
        userRepository =  VelosterRepository.getDynamicFinder(UserRepository.class, User.class);
        postoRepository =  VelosterRepository.getDynamicFinder(PostoRepository.class, Posto.class);
        restDataManager = new RestDataManager<>();
        resourceRest = new GenericResourceRest(context);
    }

    @Inject
    private Context context;

    /**
     * Single-record JSON converter that post() uses to build the body of each POST.
     */
    private WsEntityConverter<ControleAbastecimento> converter = new WsEntityConverter<ControleAbastecimento>() {
        private JSON<ControleAbastecimento> json = new JSON<>(ControleAbastecimento.class);

        @Override
        public String toEntity(ControleAbastecimento controleAbastecimento) {
            return json.toJSON(controleAbastecimento).toString();
        }

        @Override
        public ControleAbastecimento toObject(String content) {
            return json.fromJSON(content);
        }
    };

    /**
     * List converter that writes with toJSONArray and parses responses through
     * resourceRest.doJsonArray.
     */
    private WsEntityConverter<List<ControleAbastecimento>> converterList = new WsEntityConverter<List<ControleAbastecimento>>() {
        private JSON<ControleAbastecimento> json = new JSON<>(ControleAbastecimento.class);

        @Override
        public String toEntity(List<ControleAbastecimento> abastecimentoList) {
            return json.toJSONArray(abastecimentoList).toString();
        }

        @Override
        public List<ControleAbastecimento> toObject(String content) {
            return resourceRest.doJsonArray(content, json);
        }
    };

    /**
     * Downloads changes since the stored last-update stamp, 100 records per page. The new stamp is
     * the server's time before the first page, stored only after the last page, so a failure
     * part-way makes the next run start again from the old stamp.
     */
    public void get() throws IOException {
        int currentPage = 1;
        // This key suffix must match the one passed to saveTimestamp below, or the stamp is never
        // read back. With no stored stamp this is "0".
        String lastUpdate = getLastUpdate("controle-absatecimento");
        String timestamp = resourceRest.getTimestamp();

        while (true) {
            // A new GenericResourceRest for each page carries the page number and the stamp in its
            // resource name. Its inline converter parses the response array through the shared
            // resourceRest.
            List<ControleAbastecimento> abastecimentoList =
                    new GenericResourceRest(context)
                            .setResourceName("controle-abastecimento/?page_size=100&page="+currentPage+"&lastUpdate="+lastUpdate)
                            .setWsEntityConverter(new WsEntityConverter<List>() {
                                private JSON<ControleAbastecimento> json = new JSON<>(ControleAbastecimento.class);

                                @Override
                                public String toEntity(List objectList) {
                                    return json.toJSONArray(objectList).toString();
                                }

                                @Override
                                public List toObject(String content) {
                                    return resourceRest.doJsonArray(content, json);
                                }
                            }).request();

            // The parsed equipment, user and posto are swapped for whatever the local repositories
            // return for their server ids. Each record is marked SINCRONIZADO, so post(), which
            // selects only NONE, will not send it back.
            for (ControleAbastecimento controleAbastecimento : abastecimentoList) {
                controleAbastecimento.setEquipamento(equipamentoRepository.findByServerId(controleAbastecimento.getEquipamento().getServerId()));
                controleAbastecimento.setUser(userRepository.findByServerId(controleAbastecimento.getUser().getServerId()));
                controleAbastecimento.setPosto(postoRepository.findByServerId(controleAbastecimento.getPosto().getServerId()));
                controleAbastecimento.setSyncStatus(SyncStatus.SINCRONIZADO);
            }

            // The relinked page goes to RestDataManager, which writes it to
            // controleAbastecimentoRepository.
            restDataManager.onResolver(controleAbastecimentoRepository, abastecimentoList);

            // A short page ends the run. With 250 changes, pages 1 and 2 hold 100 each and page 3
            // holds 50, so the stamp is saved after page 3. With exactly 200 changes, page 3 comes
            // back empty and ends the loop.
            if (abastecimentoList != null && abastecimentoList.size() < 100) {
                // The server clock read before the first page is stored only after every page.
                saveTimestamp("controle-absatecimento", timestamp);
                return;
            }
            currentPage++;
        }
    }

    /**
     * Sends each record whose status is NONE, one POST each with a 20000 ms timeout. Each record
     * is marked and merged right after its own POST. If a later POST throws, the earlier records
     * stay synchronized and the rest remain NONE for the next call.
     */
    public void post() throws IOException {
        List<ControleAbastecimento> abastecimentoList = controleAbastecimentoRepository.findAllBySyncStatus(SyncStatus.NONE);

        for (ControleAbastecimento controleAbastecimento : abastecimentoList) {
            WsExecutor<ControleAbastecimento> executor = new WsExecutor<>(context, 20000);
            executor.
                    setBaseUrl(resourceRest.getServerUrl()).
                    setResource("controle-abastecimento/").
                    setConverter(converter).
                    setObjectEntity(controleAbastecimento).
                    setBasicAuthentication(resourceRest.createBasicAuthentication()).
                    setTestConnection(true);

            String result = executor.executePostAsString();
            // The trimmed response body is taken as the new server id; a non-numeric body throws
            // NumberFormatException and stops the loop.
            controleAbastecimento.setServerId(Long.parseLong(result.trim()));
            controleAbastecimento.setSyncStatus(SyncStatus.SINCRONIZADO);
            controleAbastecimentoRepository.merge(controleAbastecimento);
        }
    }

    /**
     * Reads the value stored under KEY_OS_LASTUPDATE_ plus the suffix, or "0" when no such row
     * exists.
     */
    public String getLastUpdate(String tipoCtrlAbastecimento) {
        Configuration config = configurationRepository.findByKey( "KEY_OS_LASTUPDATE_"+tipoCtrlAbastecimento );
        return (config != null) ? config.getValue() : String.valueOf(0);
    }

    /**
     * Writes under the same key scheme as getLastUpdate, merging an existing row or persisting a
     * new one. The "0" default is overwritten before either call.
     */
    public void saveTimestamp(String tipoCtrlAbastecimento, String timestamp) {
        Configuration configuration = configurationRepository.findByKey("KEY_OS_LASTUPDATE_" + tipoCtrlAbastecimento);
        configuration = (configuration != null) ? configuration : new Configuration("KEY_OS_LASTUPDATE_" + tipoCtrlAbastecimento, "0");

        configuration.setValue(timestamp);

        if (configuration.isPersisted()) {
            configurationRepository.merge(configuration);
        } else {
            configurationRepository.persist(configuration);
        }
    }
}
