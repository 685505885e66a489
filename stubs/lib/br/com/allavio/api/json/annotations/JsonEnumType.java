/* Stand-in for the maker's json library, written from the app's calls. */
package br.com.allavio.api.json.annotations;

/** JSON form of an enum: its ordinal (plus enumOrdinalDiff) or its name. */
public enum JsonEnumType {
    ORDINAL, STRING
}
