/*
 * Repository for Turno that adds only the server-id lookup to the ORM repository.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.Turno;
import br.com.allavio.veloster.orm.RepositoryModel;

public interface TurnoRepository extends RepositoryModel<Turno>, RestRepository<Turno> {

}
