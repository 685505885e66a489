package br.com.allavio.veloster.sql.type;

/** property is null */
public class IsNull extends SqlType {
}
