/* Stand-in for the maker's veloster library, written from the app's calls. */
package br.com.allavio.veloster.sql.type;

import java.lang.reflect.Field;
import java.util.List;

/** property is null */
public class IsNull extends SqlType {

    @Override
    protected String toSql(String column, Field field, List<Object> args) {
        return column + " is null";
    }
}
