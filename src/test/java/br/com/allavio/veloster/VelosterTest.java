package br.com.allavio.veloster;

import br.com.allavio.oscontrol.model.Bairro;
import br.com.allavio.oscontrol.model.Contrato;
import br.com.allavio.oscontrol.model.Equipe;
import br.com.allavio.oscontrol.model.Obra;
import br.com.allavio.oscontrol.model.ObraDiario;
import br.com.allavio.oscontrol.model.Rua;
import br.com.allavio.oscontrol.model.Zona;
import br.com.allavio.oscontrol.model.enums.ObraStatusProcessamento;
import br.com.allavio.oscontrol.model.enums.ObraTipo;
import br.com.allavio.oscontrol.repositories.EquipeRepository;
import br.com.allavio.oscontrol.repositories.ObraRepository;
import br.com.allavio.veloster.orm.TransactionalOperation;
import br.com.allavio.veloster.orm.Veloster;
import br.com.allavio.veloster.sql.type.Criteria;
import br.com.allavio.veloster.sql.type.Eq;
import br.com.allavio.veloster.tools.VelosterConfig;
import br.com.allavio.veloster.tools.VelosterRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;

/** Persistence, lazy joins, transactions, Criteria and native selects of the ORM on the app's models. */
@RunWith(RobolectricTestRunner.class)
public class VelosterTest {

    @Before
    public void open() {
        VelosterConfig.init(RuntimeEnvironment.getApplication());
    }

    @SuppressWarnings("unchecked")
    static <T> T save(T entity) {
        VelosterRepository.getVeloster((Class<T>) entity.getClass()).persist(entity);
        return entity;
    }

    static Obra obra(String descricao, String rua, String bairro, ObraTipo tipo, Date inicio) {
        Contrato contrato = new Contrato();
        contrato.setDescricao("C1");
        Rua r = new Rua();
        r.setDescricao(rua);
        Zona zona = new Zona();
        zona.setDescricao("Z");
        Bairro b = new Bairro(bairro);
        b.setZona(save(zona));
        ObraDiario diario = new ObraDiario();
        diario.setLastUpdate(new Date());
        Obra obra = new Obra();
        obra.setDescricao(descricao);
        obra.setContrato(save(contrato));
        obra.setRua(save(r));
        obra.setBairro(save(b));
        obra.setObraDiario(save(diario));
        obra.setLastUpdate(new Date());
        obra.setUpdatedAt(inicio);
        obra.setDataInicio(inicio);
        obra.setObraTipo(tipo);
        obra.setStatusProcessamento(ObraStatusProcessamento.values()[0]);
        return save(obra);
    }

    @Test
    public void persistLoadMergeRemove() {
        EquipeRepository repo = VelosterRepository.getDynamicFinder(EquipeRepository.class, Equipe.class);
        Equipe equipe = new Equipe("Equipe A");
        assertFalse(equipe.isPersisted());
        repo.persist(equipe);
        assertTrue(equipe.isPersisted());

        equipe.setDescricao("Equipe B");
        repo.merge(equipe);
        Equipe loaded = repo.load(equipe.getId());
        assertEquals("Equipe B", loaded.getDescricao());
        assertEquals(1, repo.count());
        assertEquals(Arrays.asList(equipe), repo.list());

        repo.remove(loaded);
        assertNull(repo.load(equipe.getId()));
        assertTrue(repo.list().isEmpty());
    }

    @Test
    public void validatorsRefuseNullAndLength() {
        EquipeRepository repo = VelosterRepository.getDynamicFinder(EquipeRepository.class, Equipe.class);
        try {
            repo.persist(new Equipe(null));
            fail("@NotNull");
        } catch (IllegalArgumentException expected) {
        }
        try {
            repo.persist(new Equipe(""));
            fail("@Length(min = 1)");
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(0, repo.count());
    }

    @Test
    public void lazyLoadsJoinOnceAndKeepsSetterValues() {
        Obra saved = obra("Obra 1", "Rua A", "Centro", ObraTipo.NORMAL, new Date());
        ObraRepository repo = VelosterRepository.getDynamicFinder(ObraRepository.class, Obra.class);

        Obra loaded = repo.load(saved.getId());
        assertEquals("Rua A", loaded.getRua().getDescricao());
        assertSame(loaded.getRua(), loaded.getRua());
        assertEquals("Z", loaded.getBairro().getZona().getDescricao());
        assertNull(loaded.getResponsavel());

        Rua outra = new Rua();
        outra.setDescricao("Rua B");
        Obra again = repo.load(saved.getId());
        again.setRua(save(outra));
        assertSame(outra, again.getRua());
        // merging a row whose joins were never read keeps their keys
        repo.merge(again);
        assertEquals("Rua B", repo.load(saved.getId()).getRua().getDescricao());
        assertEquals("Centro", repo.load(saved.getId()).getBairro().getDescricao());
    }

    @Test
    public void tableCreateThenNativeDeleteByServerId() {
        Veloster<Equipe> veloster = VelosterRepository.getVeloster(Equipe.class);
        assertFalse(veloster.tableExists());
        veloster.tableCreate();
        assertTrue(veloster.tableExists());
        Equipe equipe = new Equipe("E");
        equipe.setServerId(7L);
        veloster.persist(equipe);
        veloster.executeNativeQuery("delete from Equipe where serverId = ?", 7L);
        assertEquals(0, veloster.count());
    }

    @Test
    public void nestedRunTransRollsBackAsOne() {
        final Veloster<Equipe> veloster = VelosterRepository.getVeloster(Equipe.class);
        try {
            veloster.runTrans(new TransactionalOperation() {
                @Override
                public void execute() {
                    veloster.persist(new Equipe("outer"));
                    veloster.runTrans(new TransactionalOperation() {
                        @Override
                        public void execute() {
                            veloster.persist(new Equipe("inner"));
                        }
                    });
                    throw new IllegalStateException("fail");
                }
            });
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals(0, veloster.count());
    }

    @Test
    public void criteriaAcrossJoinWithOrderAndPaging() {
        Date d = new Date();
        obra("O1", "Rua C", "Bairro 3", ObraTipo.NORMAL, d);
        obra("O2", "Rua A", "Bairro 1", ObraTipo.NORMAL, d);
        obra("O3", "Rua B", "Bairro 2", ObraTipo.NORMAL, d);
        obra("O4", "Rua D", "Bairro 0", ObraTipo.REPAVIMENTACAO, d);

        Criteria<Obra> c = new Criteria<Obra>(Obra.class);
        c.add("obraTipo", new Eq<ObraTipo>(ObraTipo.NORMAL));
        c.orderByDesc("rua.descricao");
        c.setOffset(1);
        c.setLimit(1);
        assertEquals(3, c.count());
        List<Obra> page = c.list();
        assertEquals(1, page.size());
        assertEquals("O3", page.get(0).getDescricao());

        Criteria<Obra> byZona = VelosterRepository.getVeloster(Obra.class).createCriteria();
        byZona.add("bairro.descricao", new Eq<String>("Bairro 0"));
        assertEquals("O4", byZona.list().get(0).getDescricao());

        VelosterRepository.getVeloster(Obra.class).deleteByCriteria(byZona);
        assertEquals(3, VelosterRepository.getVeloster(Obra.class).count());
    }

    @Test
    public void nativeSelectOfObraListMapsAliasesEnumsAndJoins() {
        obra("Obra velha", "Rua A", "Centro", ObraTipo.NORMAL, new Date(1000000000000L));
        obra("Obra nova", "Rua B", "Centro", ObraTipo.NORMAL, new Date(1600000000000L));
        obra("Outra", "Rua C", "Centro", ObraTipo.REPAVIMENTACAO, new Date());

        // The select of ObraListActivity.loadObras
        String sql = "select obra.id, obra.descricao, obra.numOs, obra.observacao, obra.contrato, obra.rua, obra.numero, obra.bairro"
                + ", obra.responsavel, obra.equipe, obra.dataInicio, obra.dataFim, obra.dataInicioPrevisao, obra.dataFimPrevisao, obra.obraDiario, obra.lastUpdate, obra.createdAt"
                + ", obra.syncStatus, obra.obraTipo obraTipo, obra.prioridade, obra.statusLimpeza, obra.statusConferencia, obra.statusProcessamento"
                + " from Obra obra "
                + " join Rua rua on rua.id = obra.rua "
                + " join Bairro bairro on bairro.id = obra.bairro "
                + " join ObraDiario obradiario on obradiario.id = obra.obraDiario "
                + " where obra.obraTipo = ? and upper(rua.descricao) like upper(?)"
                + " order by obra.updatedAt desc";
        List<Obra> obras = VelosterRepository.getVeloster(Obra.class)
                .executeNativeTransformer(sql, Obra.class, ObraTipo.NORMAL.name(), "%rua%");

        assertEquals(2, obras.size());
        assertEquals("Obra nova", obras.get(0).getDescricao());
        assertEquals(ObraTipo.NORMAL, obras.get(0).getObraTipo());
        assertEquals(new Date(1600000000000L), obras.get(0).getDataInicio());
        assertEquals("Rua B", obras.get(0).getRua().getDescricao());
        assertNotNull(obras.get(0).getObraDiario().getLastUpdate());
    }
}
