/*
 * Declares data access for EquipamentoTotalHoras records, with a lookup by Equipamento and no REST
 * contract.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.Equipamento;
import br.com.allavio.oscontrol.model.EquipamentoTotalHoras;
import br.com.allavio.veloster.orm.RepositoryModel;

public interface EquipamentoTotalHorasRepository extends RepositoryModel<EquipamentoTotalHoras> {

	/**
	 * Returns a single totals record, not a list, for the given Equipamento.
	 */
	EquipamentoTotalHoras findByEquipamento(Equipamento equipamento);

}
