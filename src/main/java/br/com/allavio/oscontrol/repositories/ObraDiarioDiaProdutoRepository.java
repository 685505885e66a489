/*
 * Declares data access for ObraDiarioDiaProduto records, with a lookup by parent ObraDiarioDia and
 * synchronisation-state finders on top of the shared repository and REST contracts.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.ObraDiarioDia;
import br.com.allavio.oscontrol.model.ObraDiarioDiaProduto;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.veloster.orm.RepositoryModel;

import java.util.List;

public interface ObraDiarioDiaProdutoRepository extends RepositoryModel<ObraDiarioDiaProduto>,
		RestRepository<ObraDiarioDiaProduto> {

	/**
	 * Takes the parent ObraDiarioDia entity and returns the product entries recorded for that day.
	 */
	List<ObraDiarioDiaProduto> findAllByObraDiarioDia(ObraDiarioDia obraDiarioDia);

	List<ObraDiarioDiaProduto> findAllBySyncStatus();

	/**
	 * Takes the SyncStatus to match and returns every product entry in that state as a list.
	 */
	List<ObraDiarioDiaProduto> findAllBySyncStatus(SyncStatus syncStatus);

}
