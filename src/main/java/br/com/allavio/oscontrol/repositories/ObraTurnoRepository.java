/*
 * Declares data access for ObraTurno records, adding a lookup of the shifts belonging to one Obra.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.Obra;
import br.com.allavio.oscontrol.model.ObraTurno;
import br.com.allavio.veloster.orm.RepositoryModel;

import java.util.List;

public interface ObraTurnoRepository extends RepositoryModel<ObraTurno>, RestRepository<ObraTurno> {

	/**
	 * Takes the Obra entity and returns its shifts as a list that may be empty.
	 */
	List<ObraTurno> findAllByObra(Obra obra);

}
