/*
 * Declares data access for ObraDiario records using only the inherited repository and REST
 * contracts.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.ObraDiario;
import br.com.allavio.veloster.orm.RepositoryModel;

public interface ObraDiarioRepository extends RepositoryModel<ObraDiario>, RestRepository<ObraDiario> {
}
