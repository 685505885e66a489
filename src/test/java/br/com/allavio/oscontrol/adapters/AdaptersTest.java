package br.com.allavio.oscontrol.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import br.com.allavio.oscontrol.model.Bairro;
import br.com.allavio.oscontrol.model.Cliente;
import br.com.allavio.oscontrol.model.Contrato;
import br.com.allavio.oscontrol.model.Obra;
import br.com.allavio.oscontrol.model.OrdemServico;
import br.com.allavio.oscontrol.model.Produto;
import br.com.allavio.oscontrol.model.Rua;
import br.com.allavio.oscontrol.model.Zona;
import br.com.allavio.oscontrol.model.enums.OrdemServicoStatus;
import br.com.allavio.oscontrol.model.enums.OrdemServicoTipo;
import br.com.allavio.oscontrol.model.enums.Prioridade;
import br.com.allavio.oscontrol.model.enums.ProdutoTipoDestino;
import br.com.allavio.oscontrol.model.enums.YesNotNi;
import br.com.allavio.veloster.tools.VelosterConfig;
import br.com.allavio.veloster.tools.VelosterRepository;

import static org.junit.Assert.*;

/** The autocomplete suggestions: service orders by the picked kind, and a work's products. */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    private Contrato contrato;

    @SuppressWarnings("unchecked")
    private static <T> T save(T entity) {
        VelosterRepository.getVeloster((Class<T>) entity.getClass()).persist(entity);
        return entity;
    }

    @BeforeClass
    public static void realSpinners() {
        // Otherwise Robolectric's Spinner.setSelection only calls the listener and keeps the old item.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @Before
    public void seed() {
        VelosterConfig.init(RuntimeEnvironment.getApplication());
        contrato = new Contrato();
        contrato.setDescricao("Contrato 1");
        save(contrato);
        Zona zona = save(zona("Norte"));
        ordem("123", "Rua das Flores", "Centro", zona);
        ordem("456", "Avenida Brasil", "Jardim América", zona);
        produto("Cimento", "100", ProdutoTipoDestino.MATERIAL_OBRA, contrato);
        produto("Cimento branco", "200", ProdutoTipoDestino.MATERIAL_OBRA, null);
        produto("Cimentação", "300", ProdutoTipoDestino.SERVICO_OBRA, contrato);
    }

    private static Zona zona(String descricao) {
        Zona zona = new Zona();
        zona.setDescricao(descricao);
        return zona;
    }

    private void ordem(String osCliente, String rua, String bairro, Zona zona) {
        Rua r = new Rua();
        r.setDescricao(rua);
        Bairro b = new Bairro(bairro);
        b.setZona(zona);
        OrdemServico os = new OrdemServico();
        os.setCliente(save(new Cliente("Cliente")));
        os.setContrato(contrato);
        os.setRua(save(r));
        os.setBairro(save(b));
        os.setPrioridade(Prioridade.NORMAL);
        os.setStatus(OrdemServicoStatus.AGUARDANDO);
        os.setDataAbertura(new Date());
        os.setAguaFechada(YesNotNi.NOT);
        os.setUsoMaquina(YesNotNi.NOT);
        os.setUsoCaminhao(YesNotNi.NOT);
        os.setTipoServico(OrdemServicoTipo.RAMAL);
        os.setOsCliente(osCliente);
        save(os);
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
        final boolean[] done = {false};
        adapter.getFilter().filter(typed, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                done[0] = true;
            }
        });
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) shown.add(adapter.getItem(i).toString());
        return shown;
    }

    @Test
    public void ordersFoundByTheKindPickedInTheSpinner() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Spinner searchType = new Spinner(context);
        searchType.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
                new String[]{"O.S", "Rua", "Bairro"}));
        SearchFilterAdapter adapter = new SearchFilterAdapter(context, android.R.layout.simple_dropdown_item_1line,
                android.R.id.text1, searchType);

        assertEquals(List.of("123"), suggestions(adapter, "12"));
        assertEquals(List.of(), suggestions(adapter, "Flores"));
        searchType.setSelection(1);
        assertEquals(List.of("123"), suggestions(adapter, "Flores"));
        searchType.setSelection(2);
        assertEquals(List.of("456"), suggestions(adapter, "América"));
        assertTrue(adapter.getItem(0) instanceof OrdemServico);
    }

    @Test
    public void productsOfTheDestinationAndOfTheWorksContract() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Obra obra = new Obra();
        ProdutoFilterAdapter adapter = new ProdutoFilterAdapter(context, android.R.layout.simple_dropdown_item_1line,
                android.R.id.text1, ProdutoTipoDestino.MATERIAL_OBRA, obra);

        // No contract yet (the load-call screen's own work): every material of the destination.
        assertEquals(List.of("Cimento", "Cimento branco"), suggestions(adapter, "Cim"));
        obra.setContrato(contrato);
        assertEquals(List.of("Cimento"), suggestions(adapter, "Cim"));
        assertEquals(List.of("Cimento"), suggestions(adapter, "10"));
    }
}
