package br.com.allavio.veloster.orm;

import br.com.allavio.veloster.sql.type.Criteria;

import java.util.List;

/** Reads and writes one entity class in its table. */
public class Veloster<T> {

    private final Class<T> entityClass;

    public Veloster(Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    public Criteria<T> createCriteria() {
        return new Criteria<T>(entityClass);
    }

    public void persist(T entity) { throw new UnsupportedOperationException(); }

    public void merge(T entity) { throw new UnsupportedOperationException(); }

    public void delete(T entity) { throw new UnsupportedOperationException(); }

    public T load(Long id) { throw new UnsupportedOperationException(); }

    public List<T> list() { throw new UnsupportedOperationException(); }

    public long count() { throw new UnsupportedOperationException(); }

    public void deleteByCriteria(Criteria<T> criteria) { throw new UnsupportedOperationException(); }

    public <E> List<E> executeNativeTransformer(String sql, Class<E> cls, Object... params) { throw new UnsupportedOperationException(); }

    public void executeNativeQuery(String sql, Object... params) { throw new UnsupportedOperationException(); }

    public void runTrans(TransactionalOperation operation) { throw new UnsupportedOperationException(); }

    public boolean tableExists() { throw new UnsupportedOperationException(); }

    public void tableCreate() { throw new UnsupportedOperationException(); }
}
