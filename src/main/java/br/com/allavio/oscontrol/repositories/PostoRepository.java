/*
 * Declares data access for Posto records using only the inherited contracts.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.Posto;
import br.com.allavio.veloster.orm.RepositoryModel;

public interface PostoRepository extends RepositoryModel<Posto>, RestRepository<Posto> {
}
