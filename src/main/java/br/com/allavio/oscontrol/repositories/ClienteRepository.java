/*
 * Declares data access for Cliente records, adding one listing filtered by the enabled flag and
 * sorted by name.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.Cliente;
import br.com.allavio.veloster.orm.RepositoryModel;

import java.util.List;

public interface ClienteRepository extends RepositoryModel<Cliente>, RestRepository<Cliente> {

	/**
	 * Passing false lists the disabled clients instead, in the same name order.
	 */
	List<Cliente> findAllByEnabledOrderByNome(boolean enabled);
	
}
