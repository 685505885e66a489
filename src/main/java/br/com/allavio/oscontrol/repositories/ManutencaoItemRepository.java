/*
 * Declares data access for ManutencaoItem records, adding a lookup of the items belonging to one
 * Manutencao.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.Manutencao;
import br.com.allavio.oscontrol.model.ManutencaoItem;
import br.com.allavio.veloster.orm.RepositoryModel;

import java.util.List;

public interface ManutencaoItemRepository extends RepositoryModel<ManutencaoItem>, RestRepository<ManutencaoItem> {

	/**
	 * Takes the Manutencao entity and returns its items as a list that may be empty.
	 */
	List<ManutencaoItem> findAllByManutencao(Manutencao manutencao);

}
