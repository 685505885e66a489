/*
 * Declares data access for Contrato records, adding one listing filtered by the enabled flag and
 * sorted by description.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.Contrato;
import br.com.allavio.veloster.orm.RepositoryModel;

import java.util.List;

public interface ContratoRepository extends RepositoryModel<Contrato>, RestRepository<Contrato> {

	/**
	 * Passing false returns the disabled contracts in the same description order.
	 */
	List<Contrato> findAllByEnabledOrderByDescricao(boolean enabled);

}
