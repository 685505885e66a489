/*
 * Declares data access for ObraDiarioDiaObservacao records, with lookups by parent ObraDiarioDia
 * and by synchronisation state on top of the shared repository and REST contracts.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.ObraDiarioDia;
import br.com.allavio.oscontrol.model.ObraDiarioDiaObservacao;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.veloster.orm.RepositoryModel;

import java.util.List;

public interface ObraDiarioDiaObservacaoRepository extends RepositoryModel<ObraDiarioDiaObservacao>,
		RestRepository<ObraDiarioDiaObservacao> {

	/**
	 * Takes the parent ObraDiarioDia entity and returns the observations recorded for that day.
	 */
	List<ObraDiarioDiaObservacao> findAllByObraDiarioDia(ObraDiarioDia obraDiarioDia);

	/**
	 * Selects observations in one SyncStatus across all days.
	 */
	List<ObraDiarioDiaObservacao> findAllBySyncStatus(SyncStatus syncStatus);

}
