/*
 * Declares data access for ControleManutencaoAlerta records, offering counts and listings by the
 * realizado flag, optionally scoped to one EquipamentoManutencao, plus a synchronisation-state
 * finder.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.ControleManutencaoAlerta;
import br.com.allavio.oscontrol.model.EquipamentoManutencao;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.veloster.orm.RepositoryModel;

import java.util.List;

public interface ControleManutencaoAlertaRepository extends RepositoryModel<ControleManutencaoAlerta>,
		RestRepository<ControleManutencaoAlerta> {

	/**
	 * Returns a long count, so callers can get the total without loading the alerts themselves.
	 */
	long countByRealizado(boolean realizado);

	/**
	 * Same count as above but restricted to alerts belonging to one EquipamentoManutencao.
	 */
	long countByRealizadoAndEquipamentoManutencao(boolean realizado, EquipamentoManutencao equipamentoManutencao);

	/**
	 * Loads the alerts matching the same flag that countByRealizado counts.
	 */
	List<ControleManutencaoAlerta> findAllByRealizado(boolean realizado);

    List<ControleManutencaoAlerta> findAllBySyncStatus(SyncStatus syncStatus);
}
