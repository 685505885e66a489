package br.com.allavio.veloster.sql.type;

/** not exists (subquery); the subquery names the main table by its table name. */
public class NotExists extends SqlType {

    final String subquery;

    public NotExists(String subquery) {
        this.subquery = subquery;
    }
}
