/*
 * Deletes an Obra together with everything reached through its ObraDiario, and can query every
 * repository once. Eleven repositories are created once per instance by VelosterRepository. delete
 * runs inside runTrans on the day repository's Veloster and removes children before parents: each
 * diary day through deleteObraDia, then reminders, then shifts, then the Obra, and last its
 * ObraDiario. deleteObraDia removes the six kinds of day entries before the day itself. It can
 * also be called on its own to remove a single day.
 */
package br.com.allavio.oscontrol.services;

import br.com.allavio.oscontrol.model.Obra;
import br.com.allavio.oscontrol.model.ObraDiario;
import br.com.allavio.oscontrol.model.ObraDiarioDia;
import br.com.allavio.oscontrol.model.ObraDiarioDiaCarga;
import br.com.allavio.oscontrol.model.ObraDiarioDiaEquipamento;
import br.com.allavio.oscontrol.model.ObraDiarioDiaFoto;
import br.com.allavio.oscontrol.model.ObraDiarioDiaFuncionario;
import br.com.allavio.oscontrol.model.ObraDiarioDiaObservacao;
import br.com.allavio.oscontrol.model.ObraDiarioDiaProduto;
import br.com.allavio.oscontrol.model.ObraDiarioLembrete;
import br.com.allavio.oscontrol.model.ObraTurno;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaCargaRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaEquipamentoRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaFotoRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaFuncionarioRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaObservacaoRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaProdutoRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioDiaRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioLembreteRepository;
import br.com.allavio.oscontrol.repositories.ObraDiarioRepository;
import br.com.allavio.oscontrol.repositories.ObraRepository;
import br.com.allavio.oscontrol.repositories.ObraTurnoRepository;
import br.com.allavio.veloster.orm.TransactionalOperation;
import br.com.allavio.veloster.tools.VelosterRepository;

import java.util.List;

public class ObraService {

	private ObraRepository obraRepository = VelosterRepository.getDynamicFinder(ObraRepository.class, Obra.class);
	private ObraDiarioRepository obraDiarioRepository = VelosterRepository.getDynamicFinder(ObraDiarioRepository.class, ObraDiario.class);
	private ObraDiarioDiaRepository obraDiarioDiaRepository = VelosterRepository.getDynamicFinder(ObraDiarioDiaRepository.class, ObraDiarioDia.class);
	private ObraDiarioDiaCargaRepository obraDiarioDiaCargaRepository = VelosterRepository.getDynamicFinder(ObraDiarioDiaCargaRepository.class, ObraDiarioDiaCarga.class);
	private ObraDiarioDiaEquipamentoRepository obraDiarioDiaEquipamentoRepository = VelosterRepository.getDynamicFinder(ObraDiarioDiaEquipamentoRepository.class, ObraDiarioDiaEquipamento.class);
	private ObraDiarioDiaFotoRepository obraDiarioDiaFotoRepository = VelosterRepository.getDynamicFinder(ObraDiarioDiaFotoRepository.class, ObraDiarioDiaFoto.class);
	private ObraDiarioDiaFuncionarioRepository obraDiarioDiaFuncionarioRepository = VelosterRepository.getDynamicFinder(ObraDiarioDiaFuncionarioRepository.class, ObraDiarioDiaFuncionario.class);
	private ObraDiarioDiaObservacaoRepository obraDiarioDiaObservacaoRepository = VelosterRepository.getDynamicFinder(ObraDiarioDiaObservacaoRepository.class, ObraDiarioDiaObservacao.class);
	private ObraDiarioDiaProdutoRepository obraDiarioDiaProdutoRepository = VelosterRepository.getDynamicFinder(ObraDiarioDiaProdutoRepository.class, ObraDiarioDiaProduto.class);
	private ObraDiarioLembreteRepository obraDiarioLembreteRepository = VelosterRepository.getDynamicFinder(ObraDiarioLembreteRepository.class, ObraDiarioLembrete.class);
	private ObraTurnoRepository obraTurnoRepository = VelosterRepository.getDynamicFinder(ObraTurnoRepository.class, ObraTurno.class);
	
	public void delete(final Obra obra) {
		// Every removal below runs inside this one execute call, and each lookup uses the
		// ObraDiario of the Obra captured by the final parameter.
		obraDiarioDiaRepository.getVeloster().runTrans(new TransactionalOperation() {
			@Override
			public void execute() {
				// The date-descending order does not change the result, since every day of the
				// diary is removed.
				List<ObraDiarioDia> dias = obraDiarioDiaRepository.findAllByObraDiarioOrderByDataDesc(obra.getObraDiario());
				for (ObraDiarioDia dia : dias) {
					// deleteObraDia starts its own runTrans, so this call is nested inside the
					// outer one.
					deleteObraDia(dia);
				}
				List<ObraDiarioLembrete> lembretes = obraDiarioLembreteRepository.findAllByObraDiario(obra.getObraDiario());
				for (ObraDiarioLembrete lembrete : lembretes) {
					obraDiarioLembreteRepository.remove(lembrete);
				}
				List<ObraTurno> turnos = obraTurnoRepository.findAllByObra(obra);
				for (ObraTurno turno : turnos) {
					obraTurnoRepository.remove(turno);
				}
				// The ObraDiario goes last, after every row found through it and after the Obra
				// that refers to it.
				obraRepository.remove(obra);
				obraDiarioRepository.remove(obra.getObraDiario());
			}
		});
	}
	
	public void deleteObraDia(final ObraDiarioDia dia) {
		// Removes every child entry before the day so that none is left referring to a removed
		// day; an empty list for any child type just skips that loop.
		obraDiarioDiaRepository.getVeloster().runTrans(new TransactionalOperation() {
			@Override
			public void execute() {
				List<ObraDiarioDiaFuncionario> funcionarios = obraDiarioDiaFuncionarioRepository.findAllByObraDiarioDia(dia);
				for (ObraDiarioDiaFuncionario f : funcionarios) {
					obraDiarioDiaFuncionarioRepository.remove(f);
				}
				List<ObraDiarioDiaCarga> cargas = obraDiarioDiaCargaRepository.findAllByObraDiarioDia(dia);
				for (ObraDiarioDiaCarga c : cargas) {
					obraDiarioDiaCargaRepository.remove(c);
				}
				List<ObraDiarioDiaEquipamento> equipamentos = obraDiarioDiaEquipamentoRepository.findAllByObraDiarioDia(dia);
				for (ObraDiarioDiaEquipamento equipamento : equipamentos) {
					obraDiarioDiaEquipamentoRepository.remove(equipamento);
				}
				List<ObraDiarioDiaFoto> fotos = obraDiarioDiaFotoRepository.findAllByObraDiarioDia(dia);
				for (ObraDiarioDiaFoto foto : fotos) {
					obraDiarioDiaFotoRepository.remove(foto);
				}
				List<ObraDiarioDiaObservacao> observacoes = obraDiarioDiaObservacaoRepository.findAllByObraDiarioDia(dia);
				for (ObraDiarioDiaObservacao observacao : observacoes) {
					obraDiarioDiaObservacaoRepository.remove(observacao);
				}
				List<ObraDiarioDiaProduto> produtos = obraDiarioDiaProdutoRepository.findAllByObraDiarioDia(dia);
				for (ObraDiarioDiaProduto produto : produtos) {
					obraDiarioDiaProdutoRepository.remove(produto);
				}
				obraDiarioDiaRepository.remove(dia);
			}
		});
	}
	
	/**
	 * Calls count on each of the eleven repositories and discards the results, so its only effect
	 * is one query against each of them.
	 */
	public void init() {
		obraRepository.count();
		obraDiarioRepository.count();
		obraDiarioDiaRepository.count();
		obraDiarioDiaCargaRepository.count();
		obraDiarioDiaEquipamentoRepository.count();
		obraDiarioDiaFotoRepository.count();
		obraDiarioDiaFuncionarioRepository.count();
		obraDiarioDiaObservacaoRepository.count();
		obraDiarioDiaProdutoRepository.count();
		obraDiarioLembreteRepository.count();
		obraTurnoRepository.count();
	}
	
}
