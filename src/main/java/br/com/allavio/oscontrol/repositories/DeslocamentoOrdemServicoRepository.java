/*
 * Declares data access for DeslocamentoOrdemServico records using only the inherited repository
 * and REST contracts, with no extra finders.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.DeslocamentoOrdemServico;
import br.com.allavio.veloster.orm.RepositoryModel;

public interface DeslocamentoOrdemServicoRepository extends RepositoryModel<DeslocamentoOrdemServico>,
		RestRepository<DeslocamentoOrdemServico> {
}
