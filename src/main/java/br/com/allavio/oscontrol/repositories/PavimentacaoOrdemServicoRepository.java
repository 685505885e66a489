/*
 * Declares data access for PavimentacaoOrdemServico records using only the inherited repository
 * and REST contracts.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.PavimentacaoOrdemServico;
import br.com.allavio.veloster.orm.RepositoryModel;

public interface PavimentacaoOrdemServicoRepository extends RepositoryModel<PavimentacaoOrdemServico>,
		RestRepository<PavimentacaoOrdemServico> {
}
