/*
 * Persistent, JSON-mapped district record that holds a description and a link to a Zona.
 */
package br.com.allavio.oscontrol.model;

import br.com.allavio.api.json.annotations.JsonColumn;
import br.com.allavio.api.json.annotations.JsonEntity;
import br.com.allavio.veloster.orm.annotations.Column;
import br.com.allavio.veloster.orm.annotations.JoinColumn;
import br.com.allavio.veloster.orm.annotations.Table;
import br.com.allavio.veloster.orm.validator.Length;
import br.com.allavio.veloster.orm.validator.NotNull;

@Table
@JsonEntity
public class Bairro extends EntityImpl<Bairro> {

    @Column(length = 100)
    @Length(max = 100)
    @JsonColumn
    @NotNull
    private String descricao;
    /**
     * Serialized as a nested object through the zone's bean accessors rather than as a plain
     * value.
     */
    @JoinColumn
    @JsonColumn(isComplexType = true, useJavaBean = true)
    @Column(nullable = true)
    @NotNull
    private Zona zona;

    public Bairro(String descricao) {
        this.descricao = descricao;
    }

    public Bairro() {
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    @Override
    public String toString() {
        // Returns the raw description, so toString gives null while descricao is unset.
        return descricao;
    }

    public Zona getZona() {
        // Passes this field's own name to the inherited lazy hook before returning zona; keep the
        // string in step if the field is renamed.
        lazy("zona");
        return zona;
    }

    public void setZona(Zona zona) {
        this.zona = zona;
    }

}
