/*
 * Declares data access for ControleManutencao records, adding a single finder that selects records
 * by synchronisation state.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.ControleManutencao;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.veloster.orm.RepositoryModel;

import java.util.List;

public interface ControleManutencaoRepository extends RepositoryModel<ControleManutencao>,
		RestRepository<ControleManutencao> {

	/**
	 * Takes the SyncStatus from the rest package and returns every matching record as a list.
	 */
	List<ControleManutencao> findAllBySyncStatus(SyncStatus syncStatus);

}
