/*
 * Declares data access for Pavimentacao records, adding one listing of all entries sorted by
 * description.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.Pavimentacao;
import br.com.allavio.veloster.orm.RepositoryModel;

import java.util.List;

public interface PavimentacaoRepository extends RepositoryModel<Pavimentacao>, RestRepository<Pavimentacao> {

	/**
	 * Takes no arguments, so no filter applies before sorting.
	 */
	List<Pavimentacao> findAllOrderByDescricao();

}
