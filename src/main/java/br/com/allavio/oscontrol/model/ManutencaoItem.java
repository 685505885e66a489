/*
 * Links an item to its required Manutencao through a join column; in JSON the maintenance arrives
 * as a nested object built as a bean.
 */
package br.com.allavio.oscontrol.model;

import br.com.allavio.api.json.annotations.JsonColumn;
import br.com.allavio.api.json.annotations.JsonEntity;
import br.com.allavio.veloster.orm.annotations.Column;
import br.com.allavio.veloster.orm.annotations.JoinColumn;
import br.com.allavio.veloster.orm.annotations.Table;
import br.com.allavio.veloster.orm.validator.NotNull;

/**
 * Item of a Manutencao, synced from the server.
 */
@Table
@JsonEntity
public class ManutencaoItem extends EntityImpl<ManutencaoItem> {

    @Column
    @JoinColumn
    @NotNull
    @JsonColumn(isComplexType = true, useJavaBean = true)
    private Manutencao manutencao;

    public ManutencaoItem() {
    }

    public Manutencao getManutencao() {
        // The join is loaded on first access through lazy, so read it through this getter rather
        // than the field.
        lazy("manutencao");
        return manutencao;
    }

    public void setManutencao(Manutencao manutencao) {
        this.manutencao = manutencao;
    }

}
