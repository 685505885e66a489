/*
 * Declares data access for ObraDiarioDiaFoto records, with per-day lookups (unordered and newest
 * first), a synchronisation-state finder and a single lookup by description.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.ObraDiarioDia;
import br.com.allavio.oscontrol.model.ObraDiarioDiaFoto;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.veloster.orm.RepositoryModel;

import java.util.List;

public interface ObraDiarioDiaFotoRepository extends RepositoryModel<ObraDiarioDiaFoto>,
		RestRepository<ObraDiarioDiaFoto> {

	List<ObraDiarioDiaFoto> findAllByObraDiarioDia(ObraDiarioDia obraDiarioDia);

	/**
	 * Same filter as findAllByObraDiarioDia, but sorted by DateCreated descending.
	 */
	List<ObraDiarioDiaFoto> findAllByObraDiarioDiaOrderByDateCreatedDesc(ObraDiarioDia obraDiarioDia);

	/**
	 * Selects photos in one SyncStatus across all days.
	 */
	List<ObraDiarioDiaFoto> findAllBySyncStatus(SyncStatus syncStatus);

	/**
	 * Returns one photo, not a list, whose descricao matches the given string.
	 */
	ObraDiarioDiaFoto findByDescricao(String descricao);

}
