package br.com.allavio.veloster.sql.type;

/** property <> value */
public class Ne extends SqlType {

    final Object value;

    public Ne(Object value) {
        this.value = value;
    }
}
