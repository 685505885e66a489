/*
 * Declares data access for Notification records, covering a count of unread entries, a
 * synchronisation finder for read ones, and a listing by send time.
 */
package br.com.allavio.oscontrol.repositories;

import br.com.allavio.oscontrol.model.Notification;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.veloster.orm.RepositoryModel;

import java.util.List;

public interface NotificationRepository extends RepositoryModel<Notification>, RestRepository<Notification> {

	/**
	 * Returns an int count of notifications whose ReadAt is unset, without loading them.
	 */
	int countByReadAtIsNull();

	/**
	 * Picks notifications in the given synchronisation state that already have a ReadAt value.
	 */
	List<Notification> findAllBySyncStatusAndReadAtNotIsNull(SyncStatus syncStatus);

	/**
	 * Takes no arguments and lists every notification by SentAt in descending order.
	 */
	List<Notification> findAllOrderBySentAtOrderDesc();

}
