/*
 * Declares data access for ObraDiarioLembrete records, offering a count and listings by ObraDiario
 * and ObraDiarioLembreteStatus, plus a synchronisation-state finder.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.ObraDiario;
import br.com.allavio.oscontrol.model.ObraDiarioLembrete;
import br.com.allavio.oscontrol.model.enums.ObraDiarioLembreteStatus;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.veloster.orm.RepositoryModel;

import java.util.List;

public interface ObraDiarioLembreteRepository extends RepositoryModel<ObraDiarioLembrete>,
		RestRepository<ObraDiarioLembrete> {

	/**
	 * Returns an int count for the same ObraDiario and status pair that
	 * findAllByObraDiarioAndStatus loads.
	 */
	int countByObraDiarioAndStatus(ObraDiario obraDiario, ObraDiarioLembreteStatus status);

	/**
	 * Lists every reminder of the given ObraDiario regardless of status.
	 */
	List<ObraDiarioLembrete> findAllByObraDiario(ObraDiario obraDiario);

	/**
	 * Narrows findAllByObraDiario to reminders in one ObraDiarioLembreteStatus.
	 */
	List<ObraDiarioLembrete> findAllByObraDiarioAndStatus(ObraDiario obraDiario, ObraDiarioLembreteStatus status);

	/**
	 * Selects reminders in one SyncStatus across all diaries.
	 */
	List<ObraDiarioLembrete> findAllBySyncStatus(SyncStatus syncStatus);
}
