package br.com.allavio.veloster;

import br.com.allavio.oscontrol.model.Bairro;
import br.com.allavio.oscontrol.model.Cliente;
import br.com.allavio.oscontrol.model.Contrato;
import br.com.allavio.oscontrol.model.Equipe;
import br.com.allavio.oscontrol.model.Ocorrencia;
import br.com.allavio.oscontrol.model.OcorrenciaOrdemServico;
import br.com.allavio.oscontrol.model.OrdemServico;
import br.com.allavio.oscontrol.model.OrdemServicoProduto;
import br.com.allavio.oscontrol.model.Produto;
import br.com.allavio.oscontrol.model.Rua;
import br.com.allavio.oscontrol.model.Zona;
import br.com.allavio.oscontrol.model.enums.OrdemServicoStatus;
import br.com.allavio.oscontrol.model.enums.OrdemServicoTipo;
import br.com.allavio.oscontrol.model.enums.Prioridade;
import br.com.allavio.oscontrol.model.enums.ProdutoTipoDestino;
import br.com.allavio.oscontrol.model.enums.YesNotNi;
import br.com.allavio.oscontrol.repositories.OrdemServicoRepository;
import br.com.allavio.veloster.sql.type.Criteria;
import br.com.allavio.veloster.sql.type.NotExists;
import br.com.allavio.veloster.tools.VelosterConfig;
import br.com.allavio.veloster.tools.VelosterRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static br.com.allavio.veloster.VelosterTest.save;
import static org.junit.Assert.*;

/** @HasMany lists of OrdemServico: filled on load, cascaded on save and delete. */
@RunWith(RobolectricTestRunner.class)
public class HasManyCascadeTest {

    @Before
    public void open() {
        VelosterConfig.init(RuntimeEnvironment.getApplication());
    }

    private static OrdemServico ordem() {
        Rua rua = new Rua();
        rua.setDescricao("Rua");
        Zona zona = new Zona();
        zona.setDescricao("Z");
        Bairro bairro = new Bairro("B");
        bairro.setZona(save(zona));
        Contrato contrato = new Contrato();
        contrato.setDescricao("C");
        OrdemServico os = new OrdemServico();
        os.setCliente(save(new Cliente("Cliente")));
        os.setContrato(save(contrato));
        os.setRua(save(rua));
        os.setBairro(save(bairro));
        os.setPrioridade(Prioridade.NORMAL);
        os.setStatus(OrdemServicoStatus.AGUARDANDO);
        os.setDataAbertura(new Date());
        os.setAguaFechada(YesNotNi.NOT);
        os.setUsoMaquina(YesNotNi.NOT);
        os.setUsoCaminhao(YesNotNi.NOT);
        os.setTipoServico(OrdemServicoTipo.RAMAL);
        os.setOsCliente("123");
        return os;
    }

    private static OrdemServicoProduto produto(String descricao) {
        Produto p = new Produto(descricao, 1.5);
        p.setTipoDestino(ProdutoTipoDestino.MATERIAL);
        OrdemServicoProduto item = new OrdemServicoProduto();
        item.setProduto(save(p));
        item.setQuantidade(2d);
        return item;
    }

    @Test
    public void childrenSavedLoadedAndDeletedWithTheOrder() {
        OrdemServicoRepository repo = VelosterRepository.getDynamicFinder(OrdemServicoRepository.class, OrdemServico.class);
        OrdemServico os = ordem();
        os.getProdutos().add(produto("Tubo"));
        os.getProdutos().add(produto("Luva"));
        repo.persist(os);
        OrdemServico semEquipe = ordem();
        repo.persist(semEquipe);

        OcorrenciaOrdemServico ocorrencia = new OcorrenciaOrdemServico();
        Ocorrencia o = new Ocorrencia();
        o.setDescricao("Vazamento");
        ocorrencia.setOcorrencia(save(o));
        ocorrencia.setEquipe(save(new Equipe("E1")));
        ocorrencia.setDataHora(new Date());
        OrdemServico loaded = repo.load(os.getId());
        assertEquals(2, loaded.getProdutos().size());
        assertSame(loaded, loaded.getProdutos().get(0).getOrdemServico());
        assertEquals("Tubo", loaded.getProdutos().get(0).getProduto().getDescricao());

        // merge saves a new child and deletes the one taken out of the list
        loaded.getOcorrencias().add(ocorrencia);
        loaded.getProdutos().remove(1);
        repo.merge(loaded);
        OrdemServico again = repo.load(os.getId());
        assertEquals(1, again.getProdutos().size());
        assertEquals(1, again.getOcorrencias().size());
        assertEquals(1, VelosterRepository.getVeloster(OrdemServicoProduto.class).count());

        // the "sem equipe" filter of OrdemServicoListActivity
        Criteria<OrdemServico> c = repo.getVeloster().createCriteria();
        c.add(new NotExists("select id from OcorrenciaOrdemServico where ordemServico = OrdemServico.id"));
        assertEquals(semEquipe, c.list().get(0));
        assertEquals(1, c.count());

        VelosterRepository.getVeloster(OrdemServico.class).delete(again);
        assertNull(repo.load(os.getId()));
        assertEquals(0, VelosterRepository.getVeloster(OrdemServicoProduto.class).count());
        assertEquals(0, VelosterRepository.getVeloster(OcorrenciaOrdemServico.class).count());
    }
}
