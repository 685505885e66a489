package br.com.allavio.veloster.sql.type;

/** property = value */
public class Eq<T> extends SqlType {

    final T value;

    public Eq(T value) {
        this.value = value;
    }
}
