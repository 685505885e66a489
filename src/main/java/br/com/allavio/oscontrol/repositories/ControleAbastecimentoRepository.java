/*
 * Declares data access for ControleAbastecimento records, with a date-range search and a lookup by
 * synchronisation state on top of the shared repository and REST contracts.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.ControleAbastecimento;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.veloster.orm.RepositoryModel;

import java.util.Date;
import java.util.List;

public interface ControleAbastecimentoRepository extends RepositoryModel<ControleAbastecimento>,
		RestRepository<ControleAbastecimento> {

	/**
	 * Both bounds are Date values supplied by the caller, so the window can be as narrow or wide
	 * as needed.
	 */
	List<ControleAbastecimento> findAllByDataHoraBetween(Date dataHoraInicio, Date dataHoraFim);

	/**
	 * Uses the SyncStatus type from the rest package to select records in one synchronisation
	 * state.
	 */
	List<ControleAbastecimento> findAllBySyncStatus(SyncStatus syncStatus);

}
