/* Stand-in for the maker's veloster library, written from the app's calls. */
package br.com.allavio.veloster.sql.type;

import br.com.allavio.veloster.orm.model.EntityMapping;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Conditions, ordering and paging over one entity class. A property path may cross joins
 * ("obraDiarioDia.obraDiario", "bairro.descricao"): each step left-joins the referenced table.
 */
public class Criteria<T> {

    private final Class<T> entityClass;
    private final EntityMapping mapping;
    private final StringBuilder joins = new StringBuilder();
    private final Set<String> joined = new HashSet<String>();
    private final List<String> where = new ArrayList<String>();
    private final List<Object> args = new ArrayList<Object>();
    private final List<String> order = new ArrayList<String>();
    private int limit = -1;
    private int offset = -1;

    public Criteria(Class<T> entityClass) {
        this.entityClass = entityClass;
        this.mapping = EntityMapping.of(entityClass);
    }

    public void add(String property, SqlType condition) {
        Field[] field = new Field[1];
        String column = column(property, field);
        where.add(condition.toSql(column, field[0], args));
    }

    public void add(SqlType condition) {
        where.add(condition.toSql(null, null, args));
    }

    public void orderBy(String property) {
        order.add(column(property, new Field[1]));
    }

    public void orderByDesc(String property) {
        order.add(column(property, new Field[1]) + " desc");
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public List<T> list() {
        mapping.ensureTable();
        StringBuilder sql = new StringBuilder("select ").append(mapping.getTable()).append(".*");
        from(sql);
        sql.append(" order by ");
        for (String o : order) {
            sql.append(o).append(", ");
        }
        sql.append(mapping.getTable()).append(".id");
        if (limit >= 0 || offset >= 0) {
            sql.append(" limit ").append(limit).append(" offset ").append(Math.max(offset, 0));
        }
        return EntityMapping.query(entityClass, sql.toString(), args.toArray());
    }

    public long count() {
        mapping.ensureTable();
        StringBuilder sql = new StringBuilder("select count(*)");
        from(sql);
        return EntityMapping.queryLong(sql.toString(), args.toArray());
    }

    private void from(StringBuilder sql) {
        sql.append(" from ").append(mapping.getTable()).append(joins);
        for (int i = 0; i < where.size(); i++) {
            sql.append(i == 0 ? " where " : " and ").append(where.get(i));
        }
    }

    /** The qualified column of a property path, joining the tables it crosses. */
    private String column(String path, Field[] field) {
        String[] steps = path.split("\\.");
        EntityMapping m = mapping;
        String alias = mapping.getTable();
        String next = "j";
        for (int i = 0; i < steps.length; i++) {
            Field f = m.getField(steps[i]);
            if (f == null) {
                throw new IllegalArgumentException("No property " + steps[i] + " in " + m.getEntityClass().getSimpleName());
            }
            if (i == steps.length - 1) {
                field[0] = f;
                return alias + "." + EntityMapping.columnName(f);
            }
            EntityMapping target = EntityMapping.of(f.getType());
            target.ensureTable();
            next = next + "_" + steps[i];
            if (joined.add(next)) {
                joins.append(" left join ").append(target.getTable()).append(' ').append(next)
                        .append(" on ").append(next).append(".id = ").append(alias).append('.').append(EntityMapping.columnName(f));
            }
            m = target;
            alias = next;
        }
        throw new IllegalArgumentException("Empty property path");
    }
}
