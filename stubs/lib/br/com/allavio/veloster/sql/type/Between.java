/* Stand-in for the maker's veloster library, written from the app's calls. */
package br.com.allavio.veloster.sql.type;

import br.com.allavio.veloster.orm.model.EntityMapping;

import java.lang.reflect.Field;
import java.util.List;

/** property between from and to */
public class Between extends SqlType {

    private final Object from;
    private final Object to;

    public Between(Object from, Object to) {
        this.from = from;
        this.to = to;
    }

    @Override
    protected String toSql(String column, Field field, List<Object> args) {
        args.add(EntityMapping.toDb(field, from));
        args.add(EntityMapping.toDb(field, to));
        return column + " between ? and ?";
    }
}
