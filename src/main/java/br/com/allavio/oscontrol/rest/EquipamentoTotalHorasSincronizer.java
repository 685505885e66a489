/*
 * Downloads total hours per equipment from the server's horas-equipamentos resource, 100 entries
 * per page. It keeps one EquipamentoTotalHoras row per local Equipamento. Each entry names its
 * equipment by equipamento_id and carries a total_horas value. Entries whose equipment is not
 * found locally are logged and skipped. No stamp is kept, so every call reads all pages again from
 * page 1.
 */
package br.com.allavio.oscontrol.rest;

import android.content.Context;

import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.logs.AppLogger;
import br.com.allavio.api.droidutil.rest.WsExecutor;
import br.com.allavio.api.json.JSONArray;
import br.com.allavio.api.json.JSONObject;
import br.com.allavio.oscontrol.model.Equipamento;
import br.com.allavio.oscontrol.model.EquipamentoTotalHoras;
import br.com.allavio.oscontrol.repositories.EquipamentoRepository;
import br.com.allavio.oscontrol.repositories.EquipamentoTotalHorasRepository;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.io.IOException;

public class EquipamentoTotalHorasSincronizer {
    private EquipamentoTotalHorasRepository equipamentoTotalHorasRepository;
    private EquipamentoRepository equipamentoRepository;
    private GenericResourceRest resourceRest;

    /**
     * Calls init while context is still null, so resourceRest is built without a context.
     */
    public EquipamentoTotalHorasSincronizer() {
        init();
    }

    /**
     * Sets context before init so that GenericResourceRest receives it.
     */
    public EquipamentoTotalHorasSincronizer(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        equipamentoTotalHorasRepository = VelosterRepository.getDynamicFinder(EquipamentoTotalHorasRepository.class, EquipamentoTotalHoras.class);
        equipamentoRepository = VelosterRepository.getDynamicFinder(EquipamentoRepository.class, Equipamento.class);
        resourceRest = new GenericResourceRest(context);
    }

    @Inject
    private Context context;

    public void get() throws IOException {
        int currentPage = 1;

        while (true) {
            // A raw executor with no converter and a 10000 ms timeout; its body is read as a
            // string and parsed as a JSON array.
            WsExecutor executor = new WsExecutor(context, 10000);
            executor.setBaseUrl(resourceRest.getServerUrl()).
                    setResource("horas-equipamentos/").
                    setOperation("?page_size=100&page=" + currentPage).
                    setBasicAuthentication(resourceRest.createBasicAuthentication()).
                    setTestConnection(true);

            JSONArray jsonArrayResult = new JSONArray(executor.executeGetAsString());

            for (int i = 0; i < jsonArrayResult.length(); i++) {
                JSONObject jsonObject = jsonArrayResult.getJSONObject(i);
                // The entry's equipamento_id is matched against local equipment by server id.
                Equipamento equipamento = equipamentoRepository.findByServerId(jsonObject.getLong("equipamento_id"));
                if(equipamento != null) {
                    // Reuses the row already tied to this equipment, or creates one. The total is
                    // replaced with the server's value, not added to it.
                    EquipamentoTotalHoras equipamentoTotalHoras = equipamentoTotalHorasRepository.findByEquipamento(equipamento);
                    equipamentoTotalHoras = (equipamentoTotalHoras != null) ? equipamentoTotalHoras : new EquipamentoTotalHoras();
                    equipamentoTotalHoras.setEquipamento(equipamento);
                    equipamentoTotalHoras.setTotalHoras(jsonObject.getDouble("total_horas"));

                    // An existing row is merged and a new one persisted, so each equipment keeps a
                    // single row.
                    if (equipamentoTotalHoras.isPersisted()) {
                        equipamentoTotalHorasRepository.merge(equipamentoTotalHoras);
                    } else {
                        equipamentoTotalHorasRepository.persist(equipamentoTotalHoras);
                    }
                } else {
                    AppLogger.info(getClass(), "## equipamento does not exists "
                            + "serverId=[" + jsonObject.getLong("equipamento_id") + "]");
                }
            }

            // A short or empty page ends the loop. For example, exactly 100 entries give a full
            // page 1, and an empty page 2 then stops it.
            if (jsonArrayResult.length() < 100) {
                return;
            }
            currentPage++;
        }
    }
}
