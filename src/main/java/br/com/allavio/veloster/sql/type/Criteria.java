package br.com.allavio.veloster.sql.type;

import java.util.List;

/** Conditions, ordering and paging over one entity class; paths may cross joins. */
public class Criteria<T> {

    private final Class<T> entityClass;

    public Criteria(Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    public void add(String property, SqlType condition) { throw new UnsupportedOperationException(); }

    public void add(SqlType condition) { throw new UnsupportedOperationException(); }

    public void orderBy(String property) { throw new UnsupportedOperationException(); }

    public void orderByDesc(String property) { throw new UnsupportedOperationException(); }

    public void setLimit(int limit) { throw new UnsupportedOperationException(); }

    public void setOffset(int offset) { throw new UnsupportedOperationException(); }

    public List<T> list() { throw new UnsupportedOperationException(); }

    public long count() { throw new UnsupportedOperationException(); }
}
