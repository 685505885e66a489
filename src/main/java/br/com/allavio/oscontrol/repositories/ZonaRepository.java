/*
 * Repository for Zona that adds only the server-id lookup to the ORM repository.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.Zona;
import br.com.allavio.veloster.orm.RepositoryModel;

public interface ZonaRepository extends RepositoryModel<Zona>, RestRepository<Zona> {

}
