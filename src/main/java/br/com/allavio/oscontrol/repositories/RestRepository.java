/*
 * Declares a lookup of one record of type T by its server-side identifier.
 */
package br.com.allavio.oscontrol.repositories;

public interface RestRepository<T> {
    T findByServerId(Long serverId);
}
