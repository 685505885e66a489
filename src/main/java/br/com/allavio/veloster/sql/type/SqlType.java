package br.com.allavio.veloster.sql.type;

/** A condition added to a Criteria. */
public abstract class SqlType {
}
