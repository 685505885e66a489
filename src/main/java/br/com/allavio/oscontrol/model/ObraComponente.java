/*
 * Contract for entity types that expose their Obra, their ObraDiarioDia and whether they are
 * persisted.
 */
package br.com.allavio.oscontrol.model;

public interface ObraComponente<T extends EntityImpl<T>> {

    Obra getObra();

    ObraDiarioDia getObraDiarioDia();

    boolean isPersisted();

}
