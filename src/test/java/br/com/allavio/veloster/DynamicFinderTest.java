package br.com.allavio.veloster;

import br.com.allavio.oscontrol.model.Bairro;
import br.com.allavio.oscontrol.model.Contrato;
import br.com.allavio.oscontrol.model.ControleHoras;
import br.com.allavio.oscontrol.model.ControleManutencaoAlerta;
import br.com.allavio.oscontrol.model.Equipamento;
import br.com.allavio.oscontrol.model.EquipamentoManutencao;
import br.com.allavio.oscontrol.model.Equipe;
import br.com.allavio.oscontrol.model.Manutencao;
import br.com.allavio.oscontrol.model.Notification;
import br.com.allavio.oscontrol.model.Obra;
import br.com.allavio.oscontrol.model.ObraDiario;
import br.com.allavio.oscontrol.model.ObraDiarioDia;
import br.com.allavio.oscontrol.model.User;
import br.com.allavio.oscontrol.model.Zona;
import br.com.allavio.oscontrol.model.enums.ObraTipo;
import br.com.allavio.oscontrol.model.enums.TipoManutencao;
import br.com.allavio.oscontrol.repositories.BairroRepository;
import br.com.allavio.oscontrol.repositories.ControleHorasRepository;
import br.com.allavio.oscontrol.repositories.ControleManutencaoAlertaRepository;
import br.com.allavio.oscontrol.repositories.EquipeRepository;
import br.com.allavio.oscontrol.repositories.NotificationRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaRepository;
import br.com.allavio.oscontrol.repositories.ObraRepository;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.veloster.tools.VelosterConfig;
import br.com.allavio.veloster.tools.VelosterRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

import static br.com.allavio.veloster.VelosterTest.obra;
import static br.com.allavio.veloster.VelosterTest.save;
import static org.junit.Assert.*;

/** The finder keywords, read from the method names of the app's repositories. */
@RunWith(RobolectricTestRunner.class)
public class DynamicFinderTest {

    @Before
    public void open() {
        VelosterConfig.init(RuntimeEnvironment.getApplication());
    }

    private static Equipe equipe(String descricao, boolean allow) {
        Equipe e = new Equipe(descricao);
        e.setAllow(allow);
        return save(e);
    }

    @Test
    public void andIgnoreCaseAndEntityFromTheInterface() {
        equipe("Calçada", false);
        Equipe e = equipe("Asfalto Norte", true);
        // ObraSincronizer passes User.class: the entity is still Equipe, from RepositoryModel<Equipe>
        EquipeRepository repo = VelosterRepository.getDynamicFinder(EquipeRepository.class, User.class);
        assertEquals(e, repo.findByAllowAndDescricaoIgnoreCase(true, "asfalto NORTE"));
        assertNull(repo.findByAllowAndDescricaoIgnoreCase(false, "asfalto norte"));
        assertEquals(1, repo.findAllByAllow(true).size());
    }

    @Test
    public void countByBooleanAndEntity() {
        Equipamento equipamento = new Equipamento();
        equipamento.setDescricao("Retro");
        Manutencao manutencao = new Manutencao();
        manutencao.setDescricao("Óleo");
        EquipamentoManutencao em = new EquipamentoManutencao();
        em.setEquipamento(save(equipamento));
        em.setManutencao(save(manutencao));
        save(em);
        for (boolean realizado : new boolean[]{true, false, false}) {
            ControleManutencaoAlerta a = new ControleManutencaoAlerta();
            a.setEquipamentoManutencao(em);
            a.setRealizado(realizado);
            a.setTipoManutencao(TipoManutencao.PREVENTIVA);
            save(a);
        }
        ControleManutencaoAlertaRepository repo = VelosterRepository.getDynamicFinder(ControleManutencaoAlertaRepository.class, ControleManutencaoAlerta.class);
        assertEquals(2, repo.countByRealizado(false));
        assertEquals(1, repo.countByRealizadoAndEquipamentoManutencao(true, em));
        assertEquals(0, repo.countByRealizadoAndEquipamentoManutencao(true, new EquipamentoManutencao()));
    }

    @Test
    public void orderByDescAndEnum() {
        obra("Antiga", "Rua", "B", ObraTipo.NORMAL, new Date(1000000000000L));
        obra("Recente", "Rua", "B", ObraTipo.NORMAL, new Date(1700000000000L));
        obra("Repav", "Rua", "B", ObraTipo.REPAVIMENTACAO, new Date());
        ObraRepository repo = VelosterRepository.getDynamicFinder(ObraRepository.class, Obra.class);
        List<Obra> obras = repo.findAllByObraTipoOrderByDataInicioDesc(ObraTipo.NORMAL);
        assertEquals(2, obras.size());
        assertEquals("Recente", obras.get(0).getDescricao());
        assertEquals("Antiga", obras.get(1).getDescricao());
    }

    @Test
    public void isNullNotIsNullAndOrderDescSpelling() {
        Contrato contrato = save(newContrato());
        User user = save(new User());
        Equipamento equipamento = new Equipamento();
        equipamento.setDescricao("Rolo");
        save(equipamento);
        ControleHoras aberto = horas(user, equipamento, contrato, null);
        ControleHoras antigo = horas(user, equipamento, contrato, new Date(1000000000000L));
        ControleHoras fechado = horas(user, equipamento, contrato, new Date(1500000000000L));

        ControleHorasRepository repo = VelosterRepository.getDynamicFinder(ControleHorasRepository.class, ControleHoras.class);
        List<ControleHoras> abertos = repo.findAllByDataFimIsNull();
        assertEquals(1, abertos.size());
        assertEquals(aberto, abertos.get(0));
        assertEquals(2, repo.findAllBySyncStatusAndDataFimNotIsNull(SyncStatus.NONE).size());
        assertEquals(fechado, repo.findByEquipamentoAndDataFimNotIsNullOrderByDataFimOrderDesc(equipamento));
        assertNotEquals(antigo, fechado);

        NotificationRepository notifications = VelosterRepository.getDynamicFinder(NotificationRepository.class, Notification.class);
        for (long t : new long[]{1000000000000L, 1600000000000L}) {
            Notification n = new Notification();
            n.setSentAt(new Date(t));
            n.setReadAt(t > 1500000000000L ? new Date() : null);
            save(n);
        }
        assertEquals(new Date(1600000000000L), notifications.findAllOrderBySentAtOrderDesc().get(0).getSentAt());
        int unread = notifications.countByReadAtIsNull();
        assertEquals(1, unread);
    }

    @Test
    public void anyWhereAndFindById() {
        Zona zona = new Zona();
        zona.setDescricao("Z");
        Bairro centro = new Bairro("Centro Histórico");
        centro.setZona(save(zona));
        save(centro);
        Bairro vila = new Bairro("Vila Nova");
        vila.setZona(zona);
        save(vila);
        BairroRepository repo = VelosterRepository.getDynamicFinder(BairroRepository.class, Bairro.class);
        List<Bairro> found = repo.findAllByDescricaoAnyWhere("histó");
        assertEquals(1, found.size());
        assertEquals(centro, found.get(0));
        assertEquals("Vila Nova", repo.findById(centro.getId() + 1).getDescricao());
        assertNull(repo.findById(99L));
    }

    @Test
    public void betweenOnDatesWithTheOtherMismatchedEntity() {
        ObraDiario diario = new ObraDiario();
        diario.setLastUpdate(new Date());
        save(diario);
        User user = save(new User());
        for (long t : new long[]{1000000000000L, 1000090000000L}) {
            ObraDiarioDia dia = new ObraDiarioDia();
            dia.setData(new Date(t));
            dia.setObraDiario(diario);
            dia.setUser(user);
            save(dia);
        }
        // ObraDiarioDiaListActivity passes Obra.class
        ObraDiarioDiaRepository repo = VelosterRepository.getDynamicFinder(ObraDiarioDiaRepository.class, Obra.class);
        ObraDiarioDia dia = repo.findByDataBetween(new Date(1000080000000L), new Date(1000100000000L));
        assertEquals(new Date(1000090000000L), dia.getData());
        assertNull(repo.findByDataBetween(new Date(1000000001000L), new Date(1000080000000L)));
        assertEquals(2, repo.findAllByObraDiarioOrderByDataDesc(diario).size());
    }

    private static Contrato newContrato() {
        Contrato c = new Contrato();
        c.setDescricao("C");
        return c;
    }

    private static ControleHoras horas(User user, Equipamento equipamento, Contrato contrato, Date fim) {
        ControleHoras h = new ControleHoras();
        h.setUser(user);
        h.setEquipamento(equipamento);
        h.setContrato(contrato);
        h.setOrdemServico("OS 1");
        h.setDataIncio(new Date(900000000000L));
        h.setDataFim(fim);
        h.setHorimetroInicio("100");
        h.setSyncStatus(SyncStatus.NONE);
        return save(h);
    }
}
