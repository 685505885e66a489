/*
 * Records one working period of an equipment item by a user under a contrato, stored in a table
 * and mapped to JSON. The start time and start meter reading are required. The end time, the end
 * reading and the start and end coordinates are all nullable, so a row can hold only its start and
 * be completed later through the setters. The getters fetch the related entities on demand through
 * lazy. syncStatus is kept only locally and starts at NONE.
 */
package br.com.allavio.oscontrol.model;

import br.com.allavio.api.json.annotations.JsonColumn;
import br.com.allavio.api.json.annotations.JsonEntity;
import br.com.allavio.api.json.annotations.JsonEnumType;
import br.com.allavio.oscontrol.model.enums.ControleHoraTipoControle;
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
public class ControleHoras extends EntityImpl<ControleHoras> {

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
    private Contrato contrato;

    @Column(length = 50, nullable = true)
    @Length(min = 0, max = 50)
    @JsonColumn(name = "ordem_servico")
    @NotNull
    private String ordemServico;

    /**
     * Required start time; JSON keeps only minutes, so 08:30:59 is sent as 08:30.
     */
    @Column(nullable = false)
    @NotNull
    @JsonColumn(name = "data_inicio", patternToDateConverter = "dd/MM/yyyy HH:mm")
    private Date dataIncio;

    /**
     * Null while the period has no end; it uses the same minute-precision JSON format as the
     * start.
     */
    @Column(nullable = true)
    @JsonColumn(name = "data_fim", patternToDateConverter = "dd/MM/yyyy HH:mm")
    private Date dataFim;

    /**
     * min = 1 rejects an empty start reading, while the end reading accepts an empty string.
     */
    @Column(length = 50, nullable = false)
    @Length(min = 1, max = 50)
    @JsonColumn(name = "horimetro_inicio")
    @NotNull
    private String horimetroInicio;

    /**
     * Optional end reading; both null and an empty string pass validation.
     */
    @Column(length = 50, nullable = true)
    @Length(min = 0, max = 50)
    @JsonColumn(name = "horimetro_fim")
    private String horimetroFim;

    /**
     * Coordinates are stored as strings of at most 50 characters, so no numeric range is checked
     * here; the start set and the end set are each optional.
     */
    @Column(length = 50, nullable = true)
    @Length(min = 0, max = 50)
    @JsonColumn(name = "latitude_inicio")
    private String latitudeIncio;

    @Column(length = 50, nullable = true)
    @Length(min = 0, max = 50)
    @JsonColumn(name = "longitude_inicio")
    private String longitudeInicio;

    @Column(length = 50, nullable = true)
    @Length(min = 0, max = 50)
    @JsonColumn(name = "altitude_inicio")
    private String altitudeInicio;

    @Column(length = 50, nullable = true)
    @Length(min = 0, max = 50)
    @JsonColumn(name = "latitude_fim")
    private String latitudeFim;

    @Column(length = 50, nullable = true)
    @Length(min = 0, max = 50)
    @JsonColumn(name = "longitude_fim")
    private String longitudeFim;

    @Column(length = 50, nullable = true)
    @Length(min = 0, max = 50)
    @JsonColumn(name = "altitude_fim")
    private String altitudeFim;

    /**
     * The table stores the constant name while JSON uses the ordinal offset by enumOrdinalDiff of
     * 1. Renaming a constant breaks stored rows, and reordering the constants changes the values
     * exchanged.
     */
    @Column
    @Enumerated(enumType = EnumType.STRING)
    @JsonColumn(name = "tipo_controle", enumConverter = JsonEnumType.ORDINAL, enumOrdinalDiff = 1)
    private ControleHoraTipoControle tipoControle;

    /**
     * Has no JSON annotation, so it stays in the local table only; new rows start at NONE.
     */
    @Column
    @Enumerated(enumType = EnumType.STRING)
    private SyncStatus syncStatus = SyncStatus.NONE;

    public String getHorimetroFim() {
        return horimetroFim;
    }

    public void setHorimetroFim(String horimetroFim) {
        this.horimetroFim = horimetroFim;
    }

    public User getUser() {
        // The string passed to lazy is the field's name and must change with it on a rename.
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

    public Contrato getContrato() {
        lazy("contrato");
        return contrato;
    }

    public void setContrato(Contrato contrato) {
        this.contrato = contrato;
    }

    public String getOrdemServico() {
        return ordemServico;
    }

    public void setOrdemServico(String ordemServico) {
        this.ordemServico = ordemServico;
    }

    public Date getDataIncio() {
        return dataIncio;
    }

    public void setDataIncio(Date dataIncio) {
        this.dataIncio = dataIncio;
    }

    public Date getDataFim() {
        return dataFim;
    }

    public void setDataFim(Date dataFim) {
        this.dataFim = dataFim;
    }

    public String getHorimetroInicio() {
        return horimetroInicio;
    }

    public void setHorimetroInicio(String horimetroInicio) {
        this.horimetroInicio = horimetroInicio;
    }

    public String getLatitudeIncio() {
        return latitudeIncio;
    }

    public void setLatitudeIncio(String latitudeIncio) {
        this.latitudeIncio = latitudeIncio;
    }

    public String getLongitudeInicio() {
        return longitudeInicio;
    }

    public void setLongitudeInicio(String longitudeInicio) {
        this.longitudeInicio = longitudeInicio;
    }

    public String getAltitudeInicio() {
        return altitudeInicio;
    }

    public void setAltitudeInicio(String altitudeInicio) {
        this.altitudeInicio = altitudeInicio;
    }

    public String getLatitudeFim() {
        return latitudeFim;
    }

    public void setLatitudeFim(String latitudeFim) {
        this.latitudeFim = latitudeFim;
    }

    public String getLongitudeFim() {
        return longitudeFim;
    }

    public void setLongitudeFim(String longitudeFim) {
        this.longitudeFim = longitudeFim;
    }

    public String getAltitudeFim() {
        return altitudeFim;
    }

    public void setAltitudeFim(String altitudeFim) {
        this.altitudeFim = altitudeFim;
    }

    public ControleHoraTipoControle getTipoControle() {
        return tipoControle;
    }

    public void setTipoControle(ControleHoraTipoControle tipoControle) {
        this.tipoControle = tipoControle;
    }

    public SyncStatus getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(SyncStatus syncStatus) {
        this.syncStatus = syncStatus;
    }
}
