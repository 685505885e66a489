package br.com.allavio.oscontrol.startup;

import br.com.allavio.oscontrol.model.Bairro;
import br.com.allavio.oscontrol.model.DeslocamentoOrdemServico;
import br.com.allavio.oscontrol.model.OcorrenciaOrdemServico;
import br.com.allavio.oscontrol.model.OrdemServico;
import br.com.allavio.oscontrol.model.PavimentacaoOrdemServico;
import br.com.allavio.oscontrol.model.Rua;
import br.com.allavio.oscontrol.repositories.BairroRepository;
import br.com.allavio.oscontrol.repositories.DeslocamentoOrdemServicoRepository;
import br.com.allavio.oscontrol.repositories.OcorrenciaOrdemServicoRepository;
import br.com.allavio.oscontrol.repositories.OrdemServicoRepository;
import br.com.allavio.oscontrol.repositories.PavimentacaoOrdemServicoRepository;
import br.com.allavio.oscontrol.repositories.RuaRepository;
import br.com.allavio.veloster.tools.VelosterRepository;

public class Bootstrap {

	/**
	 * Calls count on the repositories of the service orders and of the streets and districts
	 * their lists join in native SQL, so each one is exercised once up front, as ObraService.init
	 * does for the works. Safe to call again.
	 */
	public void init() {
		VelosterRepository.getDynamicFinder(OrdemServicoRepository.class, OrdemServico.class).count();
		VelosterRepository.getDynamicFinder(OcorrenciaOrdemServicoRepository.class, OcorrenciaOrdemServico.class).count();
		VelosterRepository.getDynamicFinder(PavimentacaoOrdemServicoRepository.class, PavimentacaoOrdemServico.class).count();
		VelosterRepository.getDynamicFinder(DeslocamentoOrdemServicoRepository.class, DeslocamentoOrdemServico.class).count();
		VelosterRepository.getDynamicFinder(RuaRepository.class, Rua.class).count();
		VelosterRepository.getDynamicFinder(BairroRepository.class, Bairro.class).count();
	}

}
