/*
 * Declares data access for EquipamentoManutencao records, adding a lookup of all entries belonging
 * to one Equipamento.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.Equipamento;
import br.com.allavio.oscontrol.model.EquipamentoManutencao;
import br.com.allavio.veloster.orm.RepositoryModel;

import java.util.List;

public interface EquipamentoManutencaoRepository extends RepositoryModel<EquipamentoManutencao>,
		RestRepository<EquipamentoManutencao> {

	/**
	 * Takes the Equipamento entity itself rather than its id, and returns a list that may be
	 * empty.
	 */
	List<EquipamentoManutencao> findAllByEquipamento(Equipamento equipamento);
}
