/*
 * Declares data access for Equipamento records, offering description-ordered listings with and
 * without the enabled filter.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.Equipamento;
import br.com.allavio.veloster.orm.RepositoryModel;

import java.util.List;

public interface EquipamentoRepository extends RepositoryModel<Equipamento>, RestRepository<Equipamento> {

	List<Equipamento> findAllByEnabledOrderByDescricao(boolean enabled);

	/**
	 * Takes no arguments, so it returns enabled and disabled equipment alike, sorted by
	 * description.
	 */
	List<Equipamento> findAllOrderByDescricao();

}
