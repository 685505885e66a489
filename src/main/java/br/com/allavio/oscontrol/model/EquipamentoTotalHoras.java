/*
 * Table row pairing an Equipamento with an accumulated hour total. It has no JSON mapping, and its
 * getter returns the field without the lazy hook that the other entities call.
 */
package br.com.allavio.oscontrol.model;

import br.com.allavio.veloster.orm.annotations.Column;
import br.com.allavio.veloster.orm.annotations.JoinColumn;
import br.com.allavio.veloster.orm.annotations.Table;

@Table
public class EquipamentoTotalHoras extends EntityImpl<EquipamentoTotalHoras> {

    @Column
    @JoinColumn
    private Equipamento equipamento;

    @Column
    private double totalHoras;

    public Equipamento getEquipamento() {
        return equipamento;
    }

    public void setEquipamento(Equipamento equipamento) {
        this.equipamento = equipamento;
    }

    public double getTotalHoras() {
        return totalHoras;
    }

    public void setTotalHoras(double totalHoras) {
        this.totalHoras = totalHoras;
    }

}
