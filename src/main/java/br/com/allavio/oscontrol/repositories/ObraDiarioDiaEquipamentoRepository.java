/*
 * Declares data access for ObraDiarioDiaEquipamento records, with lookups by parent ObraDiarioDia
 * and by synchronisation state on top of the shared repository and REST contracts.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.ObraDiarioDia;
import br.com.allavio.oscontrol.model.ObraDiarioDiaEquipamento;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.veloster.orm.RepositoryModel;

import java.util.List;

public interface ObraDiarioDiaEquipamentoRepository extends RepositoryModel<ObraDiarioDiaEquipamento>,
		RestRepository<ObraDiarioDiaEquipamento> {

	/**
	 * Takes the parent ObraDiarioDia entity and returns the equipment entries recorded for that
	 * day.
	 */
	List<ObraDiarioDiaEquipamento> findAllByObraDiarioDia(ObraDiarioDia obraDiarioDia);

	/**
	 * Selects equipment entries in one SyncStatus across all days.
	 */
	List<ObraDiarioDiaEquipamento> findAllBySyncStatus(SyncStatus syncStatus);

}
