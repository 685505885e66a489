/* Stand-in for the maker's veloster library, written from the app's calls. */
package br.com.allavio.veloster.sql.type;

import java.lang.reflect.Field;
import java.util.List;

/** A condition added to a Criteria. */
public abstract class SqlType {

    /**
     * The SQL of the condition on column (the field it maps, or null when the condition names no
     * property), adding its parameters to args.
     */
    protected abstract String toSql(String column, Field field, List<Object> args);
}
