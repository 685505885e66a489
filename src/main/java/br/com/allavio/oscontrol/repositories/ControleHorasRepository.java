/*
 * Declares data access for ControleHoras records, with finders that separate entries with and
 * without a DataFim, filter by synchronisation state, and fetch one per Equipamento.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.ControleHoras;
import br.com.allavio.oscontrol.model.Equipamento;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.veloster.orm.RepositoryModel;

import java.util.List;

public interface ControleHorasRepository extends RepositoryModel<ControleHoras>, RestRepository<ControleHoras> {

	/**
	 * Takes no arguments; the filter is fixed to entries whose DataFim is unset.
	 */
	List<ControleHoras> findAllByDataFimIsNull();

	List<ControleHoras> findAllBySyncStatus(SyncStatus syncStatus);

	/**
	 * Combines a synchronisation-state filter with the DataFim condition, narrowing the plain
	 * SyncStatus finder above.
	 */
	List<ControleHoras> findAllBySyncStatusAndDataFimNotIsNull(SyncStatus syncStatus);

	/**
	 * Returns one ControleHoras rather than a list for the given Equipamento, with results ordered
	 * by DataFim descending.
	 */
	ControleHoras findByEquipamentoAndDataFimNotIsNullOrderByDataFimOrderDesc(Equipamento equipamento);

}
