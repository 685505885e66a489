package br.com.allavio.api.json.annotations;

/** JSON form of an enum: its ordinal (plus enumOrdinalDiff) or its name. */
public enum JsonEnumType {
    ORDINAL, STRING
}
