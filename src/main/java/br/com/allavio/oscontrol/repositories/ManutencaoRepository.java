/*
 * Declares data access for Manutencao records using only the inherited repository and REST
 * contracts.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.Manutencao;
import br.com.allavio.veloster.orm.RepositoryModel;

public interface ManutencaoRepository extends RepositoryModel<Manutencao>, RestRepository<Manutencao> {
}
