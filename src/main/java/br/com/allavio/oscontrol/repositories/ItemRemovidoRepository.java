/*
 * Declares data access for ItemRemovido records, with a lookup by name and no REST contract.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.ItemRemovido;
import br.com.allavio.veloster.orm.RepositoryModel;

import java.util.List;

public interface ItemRemovidoRepository extends RepositoryModel<ItemRemovido> {

	/**
	 * Returns a list, so several removed items can share the same name.
	 */
	List<ItemRemovido> findAllByName(String name);

}
