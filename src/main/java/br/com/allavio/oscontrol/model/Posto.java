/*
 * Entity for a fuel station that holds only a required description of at most 100 characters,
 * stored in a table and mapped from JSON.
 */
package br.com.allavio.oscontrol.model;

import br.com.allavio.api.json.annotations.JsonColumn;
import br.com.allavio.api.json.annotations.JsonEntity;
import br.com.allavio.veloster.orm.annotations.Column;
import br.com.allavio.veloster.orm.annotations.Table;
import br.com.allavio.veloster.orm.validator.Length;
import br.com.allavio.veloster.orm.validator.NotNull;

/**
 * Fuel station, synced from the server.
 */
@Table
@JsonEntity
public class Posto extends EntityImpl<Posto> {

    @Column(length = 100)
    @Length(max = 100)
    @JsonColumn
    @NotNull
    private String descricao;

    public Posto() {
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    @Override
    public String toString() {
        // Returns descricao, so ArrayAdapter-based spinners list stations by name.
        return descricao;
    }

}
