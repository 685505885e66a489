/*
 * Declares data access for Bairro records, adding a description text search and an id lookup to
 * the shared repository and REST contracts.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.Bairro;
import br.com.allavio.veloster.orm.RepositoryModel;

import java.util.List;

public interface BairroRepository extends RepositoryModel<Bairro>, RestRepository<Bairro> {

	/**
	 * Takes the query text as given and returns a list, so a search can yield zero, one or many
	 * neighbourhoods.
	 */
	List<Bairro> findAllByDescricaoAnyWhere(String query);

	Bairro findById(Long id);

}
