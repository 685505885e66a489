/*
 * Declares data access for Ocorrencia records, adding one listing of all entries sorted by
 * description.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.Ocorrencia;
import br.com.allavio.veloster.orm.RepositoryModel;

import java.util.List;

public interface OcorrenciaRepository extends RepositoryModel<Ocorrencia>, RestRepository<Ocorrencia> {

	/**
	 * Takes no arguments, so no filter applies before sorting.
	 */
	List<Ocorrencia> findAllOrderByDescricao();

}
