package br.com.allavio.api.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;

import br.com.allavio.oscontrol.model.Cliente;
import br.com.allavio.oscontrol.model.Equipe;
import br.com.allavio.oscontrol.model.OrdemServico;
import br.com.allavio.oscontrol.model.OrdemServicoProduto;
import br.com.allavio.oscontrol.model.PavimentacaoOrdemServico;
import br.com.allavio.oscontrol.model.Produto;
import br.com.allavio.oscontrol.model.Rua;
import br.com.allavio.oscontrol.model.enums.PavimentacaoStatus;
import br.com.allavio.oscontrol.model.enums.Prioridade;

public class JSONTest {

    @Test
    public void ordemServicoGoesToJsonAndBackUnchanged() throws Exception {
        Cliente cliente = new Cliente();
        cliente.setServerId(7L);
        cliente.setNome("SAAE");
        Rua rua = new Rua();
        rua.setServerId(3L);
        rua.setDescricao("Rua das Flores");
        OrdemServicoProduto item = new OrdemServicoProduto();
        item.setProduto(new Produto("Tubo 20mm", 4.5));
        item.getProduto().setServerId(11L);
        item.setQuantidade(2.5);
        PavimentacaoOrdemServico pavimentacao = new PavimentacaoOrdemServico();
        pavimentacao.setStatus(PavimentacaoStatus.FECHADO);

        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, 10, 8, 30);
        OrdemServico os = new OrdemServico();
        os.setServerId(42L);
        os.setCliente(cliente);
        os.setRua(rua);
        os.setPrioridade(Prioridade.URGENTE);
        os.setDataAbertura(c.getTime());
        os.setOsCliente("2024-123");
        os.getProdutos().add(item);
        os.getPavimentacoes().add(pavimentacao);
        os.setImagens("foto1.jpg");

        JSON<OrdemServico> json = new JSON<OrdemServico>(OrdemServico.class);
        String text = json.toJSON(os).toString();

        org.json.JSONObject wire = new org.json.JSONObject(text);
        assertEquals(42, wire.getLong("id"));
        assertEquals(2, wire.getInt("prioridade"));
        assertEquals("10/03/2024 08:30", wire.getString("data_abertura"));
        assertEquals("SAAE", wire.getJSONObject("cliente").getString("nome"));
        assertEquals(11, wire.getJSONArray("produtos").getJSONObject(0).getJSONObject("produto").getLong("id"));
        assertEquals("FECHADO", wire.getJSONArray("pavimentacoes").getJSONObject(0).getString("status"));
        assertFalse(wire.has("imagens"));

        OrdemServico copy = json.fromJSON(text);
        assertEquals(text, json.toJSON(copy).toString());
        assertEquals(Prioridade.URGENTE, copy.getPrioridade());
        assertEquals(c.getTime(), copy.getDataAbertura());
        assertEquals(Long.valueOf(3), copy.getRua().getServerId());
        assertEquals(2.5, copy.getProdutos().get(0).getQuantidade(), 0);
        assertEquals("Tubo 20mm", copy.getProdutos().get(0).getProduto().getDescricao());
        assertNull(copy.getImagens());
    }

    @Test
    public void equipesAreReadFromAnArrayLeavingMissingAndNullKeysAlone() {
        List<Equipe> equipes = new JSON<Equipe>(Equipe.class).fromJSONArray(
                "[{\"id\": 1, \"name\": \"Equipe A\", \"telefone\": null},"
                + " {\"id\": 2, \"name\": \"Calceteiros\", \"calceteiro\": true, \"telefone\": \"3322-1100\"}]");

        assertEquals(2, equipes.size());
        assertEquals(Long.valueOf(1), equipes.get(0).getServerId());
        assertEquals("Equipe A", equipes.get(0).getDescricao());
        assertNull(equipes.get(0).getTelefone());
        assertFalse(equipes.get(0).isCalceteiro());
        assertTrue(equipes.get(1).isCalceteiro());
        assertEquals("3322-1100", equipes.get(1).getTelefone());
    }
}
