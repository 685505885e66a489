/*
 * Persisted link between one Obra and one Turno, both required and read through lazy getters, with
 * an optional lastUpdate. lastUpdate has no JsonColumn, so only obra and turno go through the JSON
 * mapping. toString shows the linked Turno.
 */
package br.com.allavio.oscontrol.model;

import br.com.allavio.api.json.annotations.JsonColumn;
import br.com.allavio.api.json.annotations.JsonEntity;
import br.com.allavio.veloster.orm.annotations.Column;
import br.com.allavio.veloster.orm.annotations.JoinColumn;
import br.com.allavio.veloster.orm.annotations.Table;
import br.com.allavio.veloster.orm.validator.NotNull;

import java.util.Date;

@JsonEntity
@Table
public class ObraTurno extends EntityImpl<ObraTurno> {
    @Column
    @JoinColumn
    @NotNull
    @JsonColumn(isComplexType = true, name = "obra", useJavaBean = true)
    private Obra obra;

    @Column
    @JoinColumn
    @NotNull
    @JsonColumn(isComplexType = true, name = "turno", useJavaBean = true)
    private Turno turno;

    /**
     * Kept only in the database; it has no JSON date pattern like the lastUpdate fields on diary
     * entries.
     */
    @Column(nullable = true)
    private Date lastUpdate;

    public Obra getObra() {
        lazy("obra");
        return obra;
    }

    public void setObra(Obra obra) {
        this.obra = obra;
    }

    public Turno getTurno() {
        lazy("turno");
        return turno;
    }

    public void setTurno(Turno turno) {
        this.turno = turno;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    /**
     * Calls getTurno, so an instance without a turno throws NullPointerException when printed.
     */
    @Override
    public String toString() {
        return getTurno().toString();
    }
}
