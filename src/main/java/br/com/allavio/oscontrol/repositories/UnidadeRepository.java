/*
 * Repository for Unidade that adds only the server-id lookup to the ORM repository.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.Unidade;
import br.com.allavio.veloster.orm.RepositoryModel;

public interface UnidadeRepository extends RepositoryModel<Unidade>, RestRepository<Unidade> {

}
