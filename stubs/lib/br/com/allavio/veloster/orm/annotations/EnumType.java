/* Stand-in for the maker's veloster library, written from the app's calls. */
package br.com.allavio.veloster.orm.annotations;

/** Storage of an enum column: its ordinal() or its name(). */
public enum EnumType {
    ORDINAL, STRING
}
