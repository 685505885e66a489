/*
 * Persistent, JSON-mapped link between one Equipamento and one Manutencao. Both are required, and
 * each is read through the inherited lazy hook before it is returned.
 */
package br.com.allavio.oscontrol.model;

import br.com.allavio.api.json.annotations.JsonColumn;
import br.com.allavio.api.json.annotations.JsonEntity;
import br.com.allavio.veloster.orm.annotations.Column;
import br.com.allavio.veloster.orm.annotations.JoinColumn;
import br.com.allavio.veloster.orm.annotations.Table;
import br.com.allavio.veloster.orm.validator.NotNull;

@Table
@JsonEntity
public class EquipamentoManutencao extends EntityImpl<EquipamentoManutencao> {

    @Column
    @NotNull
    @JoinColumn
    @JsonColumn(isComplexType = true, useJavaBean = true)
    private Equipamento equipamento;

    @Column
    @NotNull
    @JoinColumn
    @JsonColumn(isComplexType = true, useJavaBean = true)
    private Manutencao manutencao;

    /**
     * No-argument constructor. Both required links stay null until their setters run.
     */
    public EquipamentoManutencao() {
    }

    public Equipamento getEquipamento() {
        lazy("equipamento");
        return equipamento;
    }

    public void setEquipamento(Equipamento equipamento) {
        this.equipamento = equipamento;
    }

    public Manutencao getManutencao() {
        lazy("manutencao");
        return manutencao;
    }

    public void setManutencao(Manutencao manutencao) {
        this.manutencao = manutencao;
    }

    @Override
    public String toString() {
        // Reads manutencao through its lazy getter and returns that object's text, so a null
        // manutencao makes this throw NullPointerException.
        return getManutencao().toString();
    }

}
