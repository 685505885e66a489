package br.com.allavio.veloster.sql.type;

/** property between from and to */
public class Between extends SqlType {

    final Object from;
    final Object to;

    public Between(Object from, Object to) {
        this.from = from;
        this.to = to;
    }
}
