/*
 * Records a fuel entry for a user, an equipment item and a posto: its time, the litres, a meter
 * reading, the fuel type and an expected amount. Each entry is a table row that also maps to JSON.
 * The three related entities are join columns that the getters fetch on demand through lazy.
 * syncStatus is kept only in the local table and starts at NONE.
 */
package br.com.allavio.oscontrol.model;

import br.com.allavio.api.json.annotations.JsonColumn;
import br.com.allavio.api.json.annotations.JsonEntity;
import br.com.allavio.api.json.annotations.JsonEnumType;
import br.com.allavio.oscontrol.model.enums.TipoCombustivel;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.veloster.orm.annotations.Column;
import br.com.allavio.veloster.orm.annotations.EnumType;
import br.com.allavio.veloster.orm.annotations.Enumerated;
import br.com.allavio.veloster.orm.annotations.JoinColumn;
import br.com.allavio.veloster.orm.annotations.Table;
import br.com.allavio.veloster.orm.validator.Length;
import br.com.allavio.veloster.orm.validator.NotNull;

import java.util.Date;

@Table
@JsonEntity
public class ControleAbastecimento extends EntityImpl<ControleAbastecimento> {

    @JoinColumn
    @NotNull
    @JsonColumn(isComplexType = true, useJavaBean = true)
    @Column
    private User user;

    @JoinColumn
    @NotNull
    @JsonColumn(isComplexType = true, useJavaBean = true)
    @Column
    private Equipamento equipamento;

    @JoinColumn
    @NotNull
    @JsonColumn(isComplexType = true, useJavaBean = true)
    @Column
    private Posto posto;

    /**
     * JSON keeps only minutes, so a time of 14:05:37 is written as 14:05 and the seconds are lost
     * on a round trip.
     */
    @NotNull
    @JsonColumn(name = "data_hora", patternToDateConverter = "dd/MM/yyyy HH:mm")
    @Column
    private Date dataHora;

    /**
     * Primitive, so an unset amount reads as 0.0, never null.
     */
    @Column(nullable = false)
    @JsonColumn
    private double litros;

    @NotNull
    @Column(length = 100, nullable = false)
    @Length(min = 0, max = 100)
    @JsonColumn
    private String horimetro;

    /**
     * Both the table and the JSON use ordinals, with the JSON number offset by enumOrdinalDiff of
     * 1, so reordering the TipoCombustivel constants changes the meaning of stored rows and of
     * exchanged values.
     */
    @Column(nullable = false)
    @Enumerated(enumType = EnumType.ORDINAL)
    @JsonColumn(name = "tipo_combustivel", enumConverter = JsonEnumType.ORDINAL, enumOrdinalDiff = 1)
    private TipoCombustivel tipoCombustivel;

    /**
     * Stored by constant name and has no JSON annotation, so it stays local; new entries start at
     * NONE.
     */
    @Column
    @Enumerated(enumType = EnumType.STRING)
    private SyncStatus syncStatus = SyncStatus.NONE;

    /**
     * Boxed and nullable in the table, but it starts at 0, so a new entry returns null only after
     * an explicit setLitrosPrevistos(null).
     */
    @JsonColumn(name = "litros_previsto")
    @Column(nullable = true)
    private Double litrosPrevistos = 0D;

    public User getUser() {
        // The string is this field's name; change it together with the field if the field is
        // renamed.
        lazy("user");
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Equipamento getEquipamento() {
        lazy("equipamento");
        return equipamento;
    }

    public void setEquipamento(Equipamento equipamento) {
        this.equipamento = equipamento;
    }

    public Posto getPosto() {
        lazy("posto");
        return posto;
    }

    public void setPosto(Posto posto) {
        this.posto = posto;
    }

    public Date getDataHora() {
        return dataHora;
    }

    public void setDataHora(Date dataHora) {
        this.dataHora = dataHora;
    }

    public double getLitros() {
        return litros;
    }

    public void setLitros(double litros) {
        this.litros = litros;
    }

    public String getHorimetro() {
        return horimetro;
    }

    public void setHorimetro(String horimetro) {
        this.horimetro = horimetro;
    }

    public TipoCombustivel getTipoCombustivel() {
        return tipoCombustivel;
    }

    public void setTipoCombustivel(TipoCombustivel tipoCombustivel) {
        this.tipoCombustivel = tipoCombustivel;
    }

    public SyncStatus getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(SyncStatus syncStatus) {
        this.syncStatus = syncStatus;
    }

    public Double getLitrosPrevistos() {
        return litrosPrevistos;
    }

    public void setLitrosPrevistos(Double litrosPrevistos) {
        this.litrosPrevistos = litrosPrevistos;
    }
}
