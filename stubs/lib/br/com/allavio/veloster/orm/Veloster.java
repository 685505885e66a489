/* Stand-in for the maker's veloster library, written from the app's calls. */
package br.com.allavio.veloster.orm;

import android.database.sqlite.SQLiteDatabase;

import br.com.allavio.veloster.orm.model.Entity;
import br.com.allavio.veloster.orm.model.EntityMapping;
import br.com.allavio.veloster.sql.type.Criteria;

import java.util.List;

/** Reads and writes one entity class in its table (created on first use). */
public class Veloster<T> {

    private final Class<T> entityClass;
    private final EntityMapping mapping;

    public Veloster(Class<T> entityClass) {
        this.entityClass = entityClass;
        this.mapping = EntityMapping.of(entityClass);
    }

    private EntityMapping table() {
        mapping.ensureTable();
        return mapping;
    }

    public Criteria<T> createCriteria() {
        return new Criteria<T>(entityClass);
    }

    /** Inserts the entity and its @HasMany children and sets the new id on it. */
    public void persist(final T entity) {
        table();
        runTrans(new TransactionalOperation() {
            @Override
            public void execute() {
                mapping.insert(entity);
            }
        });
    }

    /** Updates the row of the entity's local id, and its @HasMany children. */
    public void merge(final T entity) {
        table();
        runTrans(new TransactionalOperation() {
            @Override
            public void execute() {
                mapping.update(entity);
            }
        });
    }

    /** Deletes the row and, first, its @HasMany(cascadeAll) children. */
    public void delete(final T entity) {
        table();
        runTrans(new TransactionalOperation() {
            @Override
            public void execute() {
                mapping.delete((Entity) entity);
            }
        });
    }

    /** The row of that local id, or null. */
    public T load(Long id) {
        List<T> rows = EntityMapping.query(entityClass, "select * from " + table().getTable() + " where id = ?", new Object[]{id});
        return rows.isEmpty() ? null : rows.get(0);
    }

    public List<T> list() {
        return EntityMapping.query(entityClass, "select * from " + table().getTable() + " order by id", null);
    }

    public long count() {
        return EntityMapping.queryLong("select count(*) from " + table().getTable(), null);
    }

    /** Deletes the rows the criteria selects; an empty criteria deletes all. */
    public void deleteByCriteria(Criteria<T> criteria) {
        for (T entity : criteria.list()) {
            delete(entity);
        }
    }

    /** Runs a select and maps its columns, by name or alias, to the fields of cls. */
    public <E> List<E> executeNativeTransformer(String sql, Class<E> cls, Object... params) {
        EntityMapping.of(cls).ensureTable();
        return EntityMapping.query(cls, sql, params);
    }

    public void executeNativeQuery(String sql, Object... params) {
        table();
        Object[] args = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            args[i] = EntityMapping.toDb(null, params[i]);
        }
        EntityMapping.db().execSQL(sql, args);
    }

    /** Runs the operation in one transaction; a runTrans inside it joins the outer one. */
    public void runTrans(TransactionalOperation operation) {
        SQLiteDatabase db = EntityMapping.db();
        db.beginTransaction();
        try {
            operation.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public boolean tableExists() {
        return mapping.tableExists();
    }

    public void tableCreate() {
        mapping.createTable();
    }
}
