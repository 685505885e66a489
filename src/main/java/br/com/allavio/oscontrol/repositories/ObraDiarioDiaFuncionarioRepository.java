/*
 * Declares data access for ObraDiarioDiaFuncionario records, with lookups by parent ObraDiarioDia
 * and by synchronisation state on top of the shared repository and REST contracts.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.ObraDiarioDia;
import br.com.allavio.oscontrol.model.ObraDiarioDiaFuncionario;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.veloster.orm.RepositoryModel;

import java.util.List;

public interface ObraDiarioDiaFuncionarioRepository extends RepositoryModel<ObraDiarioDiaFuncionario>,
		RestRepository<ObraDiarioDiaFuncionario> {

	/**
	 * Takes the parent ObraDiarioDia entity and returns the staff entries recorded for that day.
	 */
	List<ObraDiarioDiaFuncionario> findAllByObraDiarioDia(ObraDiarioDia obraDiarioDia);

	/**
	 * Selects staff entries in one SyncStatus across all days.
	 */
	List<ObraDiarioDiaFuncionario> findAllBySyncStatus(SyncStatus syncStatus);

}
