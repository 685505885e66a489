/* Stand-in for the maker's veloster library, written from the app's calls. */
package br.com.allavio.veloster.orm.model;

/** A persisted object with a local id. */
public interface Entity {

    Long getId();

    void setId(Long id);
}
