/*
 * Declares data access for OcorrenciaOrdemServico records using only the inherited repository and
 * REST contracts.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.OcorrenciaOrdemServico;
import br.com.allavio.veloster.orm.RepositoryModel;

public interface OcorrenciaOrdemServicoRepository extends RepositoryModel<OcorrenciaOrdemServico>,
		RestRepository<OcorrenciaOrdemServico> {
}
