package br.com.allavio.veloster.orm.annotations;

/** Storage of an enum column: its ordinal() or its name(). */
public enum EnumType {
    ORDINAL, STRING
}
