/*
 * Declares data access for ObraDiarioDia records, covering listings by parent ObraDiario, by
 * ObraDiarioStatus, by synchronisation state or by date, and single-day lookups within a date
 * window. The date-window finders return one entity, while the others return lists.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.ObraDiario;
import br.com.allavio.oscontrol.model.ObraDiarioDia;
import br.com.allavio.oscontrol.model.enums.ObraDiarioStatus;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.veloster.orm.RepositoryModel;

import java.util.Date;
import java.util.List;

public interface ObraDiarioDiaRepository extends RepositoryModel<ObraDiarioDia>, RestRepository<ObraDiarioDia> {

	/**
	 * Lists the days of one ObraDiario with the most recent Data first.
	 */
	List<ObraDiarioDia> findAllByObraDiarioOrderByDataDesc(ObraDiario obraDiario);

	List<ObraDiarioDia> findAllByObraDiarioOrderDataDesc(ObraDiario obraDiario);

	/**
	 * Filters by the ObraDiarioStatus enum from the model enums package.
	 */
	List<ObraDiarioDia> findAllByStatus(ObraDiarioStatus status);

	List<ObraDiarioDia> findAllBySyncStatus(SyncStatus syncStatus);

	/**
	 * Takes no arguments and lists every day across all diaries, newest Data first.
	 */
	List<ObraDiarioDia> findAllOrderByDataDesc();

	/**
	 * Returns a single day whose Data lies between the two bounds, without restricting the diary.
	 */
	ObraDiarioDia findByDataBetween(Date dataInicio, Date dataFim);

	/**
	 * Same window search as findByDataBetween, but limited to the given ObraDiario.
	 */
	ObraDiarioDia findByObraDiarioAndDataBetween(ObraDiario obraDiario, Date dataInicio, Date dataFim);
}
