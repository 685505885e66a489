/*
 * Seeds the local database directly through Veloster, without the stub server. The seed holds a
 * user, one work with its contract, street, neighbourhood, zone, diary and a day of that diary,
 * and one service order. Screens then open on top of that data. open builds each activity with
 * setup() and drains the main looper, so work posted during creation has run before the checks.
 * The first test walks a table of screens with their extras and uses reflection to check that
 * every @InjectView field was filled. The others cover the launcher's permission request and
 * redirect, the work list, and the product adapter's filtered suggestions.
 */
package br.com.allavio.oscontrol;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import br.com.allavio.api.droidutil.ioc.InjectView;
import br.com.allavio.oscontrol.adapters.ProdutoFilterAdapter;
import br.com.allavio.oscontrol.model.Bairro;
import br.com.allavio.oscontrol.model.Cliente;
import br.com.allavio.oscontrol.model.OrdemServico;
import br.com.allavio.oscontrol.model.Produto;
import br.com.allavio.oscontrol.model.enums.OrdemServicoStatus;
import br.com.allavio.oscontrol.model.enums.OrdemServicoTipo;
import br.com.allavio.oscontrol.model.enums.OsTipo;
import br.com.allavio.oscontrol.model.enums.Prioridade;
import br.com.allavio.oscontrol.model.enums.ProdutoTipoDestino;
import br.com.allavio.oscontrol.model.enums.YesNotNi;
import br.com.allavio.oscontrol.model.Configuration;
import br.com.allavio.oscontrol.model.Contrato;
import br.com.allavio.oscontrol.model.Obra;
import br.com.allavio.oscontrol.model.ObraDiario;
import br.com.allavio.oscontrol.model.ObraDiarioDia;
import br.com.allavio.oscontrol.model.Rua;
import br.com.allavio.oscontrol.model.User;
import br.com.allavio.oscontrol.model.Zona;
import br.com.allavio.oscontrol.model.enums.ObraDiarioDiaStatus;
import br.com.allavio.oscontrol.model.enums.ObraDiarioStatus;
import br.com.allavio.oscontrol.model.enums.ObraStatusProcessamento;
import br.com.allavio.oscontrol.model.enums.ObraTipo;
import br.com.allavio.veloster.tools.VelosterConfig;
import br.com.allavio.veloster.tools.VelosterRepository;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every screen opens from the extras its callers send, with its views injected; the launcher's
 * start; a list from the database; the autocomplete suggestions of the adapters.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * These keep the seeded rows so tests can read their ids once save has stored them.
     */
    private Obra obra;
    private OrdemServico ordem;

    /**
     * The repository is looked up by the entity's runtime class. The same instance is returned, so
     * a save can sit inside a setter call, as in bairro.setZona(save(zona)).
     */
    @SuppressWarnings("unchecked")
    private static <T> T save(T entity) {
        VelosterRepository.getVeloster((Class<T>) entity.getClass()).persist(entity);
        return entity;
    }

    @Before
    public void seed() {
        // Veloster is initialised with the application before the first save in this method,
        // because every repository call here goes through it.
        VelosterConfig.init(RuntimeEnvironment.getApplication());
        // Camera and location are granted before any screen opens. SEND_SMS is left out, so the
        // launcher test still sees a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The stored username "joao" matches the user saved next, which lets screens that read the
        // current user from the configuration find this User.
        save(new Configuration("KEY_USERNAME", "joao"));
        User user = new User();
        user.setName("João");
        user.setUsername("joao");
        user.setMotorista(false);
        save(user);

        Contrato contrato = new Contrato();
        contrato.setDescricao("Contrato 1");
        Rua rua = new Rua();
        rua.setDescricao("Rua das Flores");
        Zona zona = new Zona();
        zona.setDescricao("Norte");
        Bairro bairro = new Bairro("Centro");
        // Referenced rows are saved before the row that points at them: zone before neighbourhood,
        // and contract, street, neighbourhood and diary before the work.
        bairro.setZona(save(zona));
        ObraDiario diario = new ObraDiario();
        diario.setLastUpdate(new Date());
        diario.setStatus(ObraDiarioStatus.OBRA_INICIADA);
        obra = new Obra();
        obra.setDescricao("Obra da praça");
        obra.setContrato(save(contrato));
        obra.setRua(save(rua));
        obra.setBairro(save(bairro));
        obra.setObraDiario(save(diario));
        obra.setLastUpdate(new Date());
        obra.setObraTipo(ObraTipo.NORMAL);
        obra.setStatusProcessamento(ObraStatusProcessamento.NENHUM);
        save(obra);
        ObraDiarioDia dia = new ObraDiarioDia();
        dia.setData(new Date());
        // The day refers to the diary and the user saved above, so the diary-day screens have a
        // day to list.
        dia.setObraDiario(diario);
        dia.setUser(user);
        dia.setStatus(ObraDiarioDiaStatus.NORMAL);
        save(dia);

        // Reuses the work's contract, street and neighbourhood, so the order points at rows that
        // are already stored.
        ordem = ordem("123", contrato, rua, bairro);
    }

    /**
     * Saves a new Cliente on every call and sets each enum field the order has, which the view and
     * edit screens then read.
     */
    private static OrdemServico ordem(String osCliente, Contrato contrato, Rua rua, Bairro bairro) {
        OrdemServico ordem = new OrdemServico();
        ordem.setCliente(save(new Cliente("Maria")));
        ordem.setContrato(contrato);
        ordem.setRua(rua);
        ordem.setBairro(bairro);
        ordem.setPrioridade(Prioridade.NORMAL);
        ordem.setStatus(OrdemServicoStatus.AGUARDANDO);
        ordem.setDataAbertura(new Date());
        ordem.setAguaFechada(YesNotNi.NOT);
        ordem.setUsoMaquina(YesNotNi.NOT);
        ordem.setUsoCaminhao(YesNotNi.NOT);
        ordem.setTipoServico(OrdemServicoTipo.RAMAL);
        ordem.setOsTipo(OsTipo.MANUTENCAO_HIDRAULICA);
        ordem.setOsCliente(osCliente);
        return save(ordem);
    }

    /**
     * Keys and values alternate. A Long goes in with putLong and anything else is cast to String,
     * so an Integer value throws ClassCastException and an odd number of arguments throws
     * ArrayIndexOutOfBoundsException. For example, extras("OS_KEY", 5L, "OsTipo", "X") holds one
     * long and one string.
     */
    private static Bundle extras(Object... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value instanceof Long) bundle.putLong((String) keysAndValues[i], (Long) value);
            else bundle.putString((String) keysAndValues[i], (String) value);
        }
        return bundle;
    }

    /**
     * With null extras the intent carries only the component, as on a plain launch.
     */
    private <A extends Activity> A open(Class<A> screen, Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (extras != null) intent.putExtras(extras);
        A activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Runs the messages posted during creation, such as list loads, so the caller sees the
        // screen in its settled state.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void everyScreenOpensFromItsCallersExtras() throws Exception {
        // Ids are read after seeding, once save has stored the rows.
        Long obraKey = obra.getId(), diarioKey = obra.getObraDiario().getId();
        Long osKey = ordem.getId();
        // One row per screen with the extras its callers send. OrdemServicoActivity appears twice:
        // once for an existing order by its id, and once for a new order with key 0 and a
        // different type.
        Object[][] screens = {
                {LoginActivity.class, null},
                {MainActivity.class, null},
                {ConfigurationsActivity.class, null},
                {OrdemServicoListActivity.class, extras("OsTipo", "MANUTENCAO_HIDRAULICA")},
                {OrdemServicoViewActivity.class, extras("OS_KEY", osKey, "OsTipo", "MANUTENCAO_HIDRAULICA")},
                {OrdemServicoActivity.class, extras("OS_KEY", osKey, "OsTipo", "MANUTENCAO_HIDRAULICA")},
                {OrdemServicoActivity.class, extras("OS_KEY", 0L, "OsTipo", "LIGACAO_AGUA")},
                {WebViewActivity.class, extras("OS_RECURSO_URI", "http://127.0.0.1/os.pdf", "OS_RECURSO_TIPO", "pdf")},
                {ObraListActivity.class, extras("ObraTipo", "NORMAL")},
                {ObraActivity.class, extras("OBRA_KEY", obraKey)},
                {ObraDiarioDiaListActivity.class, extras("OBRA_DIARIO_KEY", diarioKey, "OBRA_KEY", obraKey)},
                {ObraDiarioDiaActivity.class, extras("OBRA_DIARIO_KEY", diarioKey, "OBRA_KEY", obraKey)},
                {ObraDiarioDiaProdutoListActivity.class, extras("OBRA_DIARIO_KEY", diarioKey, "OBRA_KEY", obraKey, "PRODUTO_TIPO_DESTINO", "MATERIAL_OBRA")},
                {ObraDiarioDiaProdutoActivity.class, extras("OBRA_DIARIO_KEY", diarioKey, "OBRA_KEY", obraKey, "PRODUTO_TIPO_DESTINO", "SERVICO_OBRA")},
                {ObraDiarioDiaCargaListActivity.class, extras("OBRA_DIARIO_KEY", diarioKey, "OBRA_KEY", obraKey)},
                {ObraDiarioDiaCargaActivity.class, extras("OBRA_DIARIO_KEY", diarioKey, "OBRA_KEY", obraKey)},
                {ObraDiarioDiaEquipamentoListActivity.class, extras("OBRA_DIARIO_KEY", diarioKey, "OBRA_KEY", obraKey)},
                {ObraDiarioDiaEquipamentoActivity.class, extras("OBRA_DIARIO_KEY", diarioKey, "OBRA_KEY", obraKey)},
                {ObraDiarioDiaFotoListActivity.class, extras("OBRA_DIARIO_KEY", diarioKey, "OBRA_KEY", obraKey, "ObraFotoTipo", "NORMAL")},
                {ObraDiarioDiaFotoActivity.class, extras("OBRA_DIARIO_KEY", diarioKey, "OBRA_KEY", obraKey, "ObraFotoTipo", "NORMAL")},
                {ObraDiarioDiaObservacaoListActivity.class, extras("OBRA_DIARIO_KEY", diarioKey, "OBRA_KEY", obraKey)},
                {ObraDiarioDiaObservacaoActivity.class, extras("OBRA_DIARIO_KEY", diarioKey, "OBRA_KEY", obraKey)},
                {ObraDiarioDiaFuncionarioListActivity.class, extras("OBRA_DIARIO_KEY", diarioKey, "OBRA_KEY", obraKey)},
                {ObraDiarioDiaFuncionarioActivity.class, extras("OBRA_DIARIO_KEY", diarioKey, "OBRA_KEY", obraKey)},
                {ObraDiarioLembreteListActivity.class, extras("OBRA_DIARIO_KEY", diarioKey, "OBRA_KEY", obraKey)},
                {ObraDiarioLembreteActivity.class, extras("OBRA_DIARIO_KEY", diarioKey, "OBRA_KEY", obraKey)},
                {CargaChamadaActivity.class, null},
                {ServicosValoresPagarListActivity.class, null},
                {ControleAbastecimentoListActivity.class, null},
                {ControleAbastecimentoActivity.class, null},
                {ControleHorasListActivity.class, null},
                {ControleHorasActivity.class, null},
                {ControleManutencaoListActivity.class, null},
                {ControleManutencaoAlertaListActivity.class, null},
                {ControleManutencaoActivity.class, null},
                {CameraActivity.class, null},
                {Camera2Activity.class, null},
        };
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) screen[0];
            Activity activity = open(type, (Bundle) screen[1]);
            // A screen that finishes itself in onCreate, for example because an extra is missing
            // or of the wrong type, fails here with its name.
            assertFalse(type.getSimpleName() + " finished", activity.isFinishing());
            // Walks up the class chain and stops at Activity, so injected fields declared in a
            // shared base screen are checked too.
            for (Class<?> c = type; c != Activity.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!field.isAnnotationPresent(InjectView.class)) continue;
                    // Injected fields are usually private, so reflection must lift access before
                    // reading them.
                    field.setAccessible(true);
                    // A null value means the injector found no view for that field, and the
                    // message names the screen and the field.
                    assertNotNull(type.getSimpleName() + "." + field.getName(), field.get(activity));
                }
            }
        }
    }

    @Test
    public void launcherAsksForThePermissionsThenGoesHomeOnceLoggedIn() {
        // The seed granted only camera and location, so this first start must request the rest,
        // SEND_SMS among them.
        LoginActivity login = open(LoginActivity.class, null);
        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        // The assertion pins the request code the launcher uses: 555.
        assertEquals(555, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.SEND_SMS));

        // Once every requested permission is granted and the loggedIn preference is true, the
        // launcher needs nothing more from the user.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("loggedIn", true).commit();
        // A new activity is built because the redirect happens at start, not on the instance that
        // asked for permissions.
        login = open(LoginActivity.class, null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void workListShowsTheStoredWork() {
        ObraListActivity activity = open(ObraListActivity.class, extras("ObraTipo", "NORMAL"));
        ListView list = activity.findViewById(R.id.listViewObraList);
        // Exactly one row: the seed stored a single work of type NORMAL.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(obra.getId(), ((Obra) list.getAdapter().getItem(0)).getId());
    }

    private static void produto(String descricao, String codigo, ProdutoTipoDestino destino, Contrato contrato) {
        Produto p = new Produto(descricao, 1);
        p.setCodigo(codigo);
        p.setTipoDestino(destino);
        p.setContrato(contrato);
        save(p);
    }

    /** Runs the filter as the text field does and returns what the adapter then shows. */
    private static List<String> suggestions(ArrayAdapter<?> adapter, String typed) throws InterruptedException {
        // A one-element array so the lambda can set the flag.
        final boolean[] done = {false};
        // Android's Filter filters on a worker thread and posts the results back through the main
        // looper, and the listener runs only after that post.
        adapter.getFilter().filter(typed, count -> done[0] = true);
        // Up to 500 rounds of 10 ms, about 5 s. If the filter never finishes, the method still
        // returns whatever the adapter shows, and the caller's assertion then fails.
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) shown.add(adapter.getItem(i).toString());
        return shown;
    }

    @Test
    public void productSuggestionsOfTheDestinationAndOfTheWorksContract() throws Exception {
        // Three products: a material bound to the work's contract, a material with no contract,
        // and a service bound to the contract.
        produto("Cimento", "100", ProdutoTipoDestino.MATERIAL_OBRA, obra.getContrato());
        produto("Cimento branco", "200", ProdutoTipoDestino.MATERIAL_OBRA, null);
        produto("Cimentação", "300", ProdutoTipoDestino.SERVICO_OBRA, obra.getContrato());
        // A work with no contract, standing for the load-call screen's own work.
        Obra semContrato = new Obra();
        ProdutoFilterAdapter adapter = new ProdutoFilterAdapter(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_dropdown_item_1line, android.R.id.text1, ProdutoTipoDestino.MATERIAL_OBRA, semContrato);

        // The load-call screen's own work has no contract: every material of the destination.
        assertEquals(List.of("Cimento", "Cimento branco"), suggestions(adapter, "Cim"));
        // The contract is set on the same object after the adapter was built. The next result
        // shows the adapter reads the work's contract each time it filters. "Cimento branco" has
        // no contract and drops out, and the service never shows because its destination differs.
        semContrato.setContrato(obra.getContrato());
        assertEquals(List.of("Cimento"), suggestions(adapter, "Cim"));
        // "10" matches no description but is the start of the code "100", so suggestions match by
        // code as well.
        assertEquals(List.of("Cimento"), suggestions(adapter, "10"));
    }
}
