/*
 * Declares data access for Obra records, with a listing by ObraTipo, a synchronisation-state
 * finder and a reverse lookup from an ObraDiario.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.Obra;
import br.com.allavio.oscontrol.model.ObraDiario;
import br.com.allavio.oscontrol.model.enums.ObraTipo;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.veloster.orm.RepositoryModel;

import java.util.List;

public interface ObraRepository extends RepositoryModel<Obra>, RestRepository<Obra> {

	/**
	 * Filters by the ObraTipo enum and returns works with the latest DataInicio first.
	 */
	List<Obra> findAllByObraTipoOrderByDataInicioDesc(ObraTipo obraTipo);

	List<Obra> findAllBySyncStatus(SyncStatus syncStatus);

	/**
	 * Returns the single Obra linked to the given ObraDiario, not a list.
	 */
	Obra findByObraDiario(ObraDiario obraDiario);

}
