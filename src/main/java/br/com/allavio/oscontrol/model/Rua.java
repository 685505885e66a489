/*
 * Maps one street as a persisted record that is also exchanged as JSON. Its only field is the
 * description, and the class adds no logic beyond get, set and print.
 */
package br.com.allavio.oscontrol.model;

import br.com.allavio.api.json.annotations.JsonColumn;
import br.com.allavio.api.json.annotations.JsonEntity;
import br.com.allavio.veloster.orm.annotations.Column;
import br.com.allavio.veloster.orm.annotations.Table;
import br.com.allavio.veloster.orm.validator.Length;
import br.com.allavio.veloster.orm.validator.NotNull;

/**
 * Street, synced from the server. Native SQL reads the table Rua and its column descricao.
 */
@Table
@JsonEntity
public class Rua extends EntityImpl<Rua> {

    /**
     * Column width and the Length validator agree at 100 characters, so text that passes
     * validation fits the column. NotNull makes the value required.
     */
    @Column(length = 100)
    @Length(max = 100)
    @JsonColumn
    @NotNull
    private String descricao;

    public Rua() {
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    @Override
    public String toString() {
        return descricao;
    }

}
