/* Stand-in for the maker's veloster library, written from the app's calls. */
package br.com.allavio.veloster.sql.type;

import java.lang.reflect.Field;
import java.util.List;

/** not exists (subquery); the subquery names the main table by its table name. */
public class NotExists extends SqlType {

    private final String subquery;

    public NotExists(String subquery) {
        this.subquery = subquery;
    }

    @Override
    protected String toSql(String column, Field field, List<Object> args) {
        return "not exists (" + subquery + ")";
    }
}
