/* Stand-in for the maker's veloster library, written from the app's calls. */
package br.com.allavio.veloster.sql.type;

import br.com.allavio.veloster.orm.model.EntityMapping;

import java.lang.reflect.Field;
import java.util.List;

/** property <> value */
public class Ne extends SqlType {

    private final Object value;

    public Ne(Object value) {
        this.value = value;
    }

    @Override
    protected String toSql(String column, Field field, List<Object> args) {
        if (value == null) return column + " is not null";
        args.add(EntityMapping.toDb(field, value));
        return column + " <> ?";
    }
}
