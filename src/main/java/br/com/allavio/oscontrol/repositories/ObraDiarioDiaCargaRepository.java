/*
 * Declares data access for ObraDiarioDiaCarga records, with lookups by parent ObraDiarioDia and by
 * synchronisation state on top of the shared repository and REST contracts.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.ObraDiarioDia;
import br.com.allavio.oscontrol.model.ObraDiarioDiaCarga;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.veloster.orm.RepositoryModel;

import java.util.List;

public interface ObraDiarioDiaCargaRepository extends RepositoryModel<ObraDiarioDiaCarga>,
		RestRepository<ObraDiarioDiaCarga> {

	/**
	 * Takes the parent ObraDiarioDia entity and returns its cargo entries as a list that may be
	 * empty.
	 */
	List<ObraDiarioDiaCarga> findAllByObraDiarioDia(ObraDiarioDia obraDiarioDia);

	/**
	 * Selects entries in one SyncStatus, independent of which day they belong to.
	 */
	List<ObraDiarioDiaCarga> findAllBySyncStatus(SyncStatus syncStatus);

}
