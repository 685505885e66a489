/* Stand-in for the maker's veloster library, written from the app's calls. */
package br.com.allavio.veloster.orm;

import br.com.allavio.veloster.sql.type.Criteria;

import java.util.List;

/** Base of the repository interfaces; VelosterRepository.getDynamicFinder implements them. */
public interface RepositoryModel<T> {

    void persist(T entity);

    void merge(T entity);

    void remove(T entity);

    T load(Long id);

    List<T> list();

    long count();

    Criteria<T> createCriteria();

    Veloster<T> getVeloster();

    List<T> listByCriteria(Criteria<T> criteria, int offset, int limit);
}
