/*
 * Persisted, JSON-mapped reminder tied to a whole ObraDiario rather than to a day. It holds the
 * creating User, a text of 2 to 200 characters, a required date to remind and a status, plus
 * optional fields for who completed it and when. Reference getters call the inherited lazy with
 * the field name first. As an ObraComponente it reaches its Obra through the diary and reports no
 * day.
 */
package br.com.allavio.oscontrol.model;

import br.com.allavio.api.json.annotations.JsonColumn;
import br.com.allavio.api.json.annotations.JsonEntity;
import br.com.allavio.api.json.annotations.JsonEnumType;
import br.com.allavio.oscontrol.model.enums.ObraDiarioLembreteStatus;
import br.com.allavio.oscontrol.rest.SyncStatus;
import br.com.allavio.veloster.orm.annotations.Column;
import br.com.allavio.veloster.orm.annotations.EnumType;
import br.com.allavio.veloster.orm.annotations.Enumerated;
import br.com.allavio.veloster.orm.annotations.JoinColumn;
import br.com.allavio.veloster.orm.annotations.Table;
import br.com.allavio.veloster.orm.validator.Length;
import br.com.allavio.veloster.orm.validator.NotNull;

import java.util.Date;

@JsonEntity
@Table
public class ObraDiarioLembrete extends EntityImpl<ObraDiarioLembrete> implements ObraComponente<ObraDiarioLembrete> {
    @Column
    @JoinColumn
    @NotNull
    @JsonColumn(isComplexType = true, name = "obra_diario", useJavaBean = true)
    private ObraDiario obraDiario;

    @Column
    @NotNull
    @JoinColumn
    @JsonColumn(isComplexType = true, useJavaBean = true)
    private User user;

    /**
     * Both a minimum of 2 and a maximum of 200 apply, so a one-character reminder fails validation
     * as well as an overlong one.
     */
    @Column
    @Length(max = 200, min = 2)
    @NotNull
    @JsonColumn
    private String lembrete;

    /**
     * Stored by name in the database but mapped to JSON by ordinal with enumOrdinalDiff 1.
     * Reordering ObraDiarioLembreteStatus constants therefore changes the JSON values, while
     * renaming them changes the stored text.
     */
    @Column
    @Enumerated(enumType = EnumType.STRING)
    @JsonColumn(name = "status", enumConverter = JsonEnumType.ORDINAL, enumOrdinalDiff = 1)
    private ObraDiarioLembreteStatus status;

    @Column(nullable = true)
    @JsonColumn(name = "last_update", patternToDateConverter = "dd/MM/yyyy HH:mm")
    private Date lastUpdate;

    /**
     * Unlike lastUpdate this date is required, and its JSON text carries only day through minute.
     */
    @Column
    @NotNull
    @JsonColumn(name = "data_lembrar", patternToDateConverter = "dd/MM/yyyy HH:mm")
    private Date dataLembrar;

    /**
     * userRealizado and dataRealizado are both nullable and set through separate setters; nothing
     * in this class keeps them in step with each other or with status.
     */
    @Column(nullable = true)
    @JoinColumn
    @JsonColumn(isComplexType = true, name = "user_realizado", useJavaBean = true)
    private User userRealizado;

    @Column(nullable = true)
    @JsonColumn(name = "data_realizado", patternToDateConverter = "dd/MM/yyyy HH:mm")
    private Date dataRealizado;

    @Column(nullable = true)
    @Enumerated(enumType = EnumType.STRING)
    private SyncStatus syncStatus;

    public ObraDiario getObraDiario() {
        lazy("obraDiario");
        return obraDiario;
    }

    public void setObraDiario(ObraDiario obraDiario) {
        this.obraDiario = obraDiario;
    }

    public User getUser() {
        lazy("user");
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getLembrete() {
        return lembrete;
    }

    public void setLembrete(String lembrete) {
        this.lembrete = lembrete;
    }

    public ObraDiarioLembreteStatus getStatus() {
        return status;
    }

    public void setStatus(ObraDiarioLembreteStatus status) {
        this.status = status;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public Date getDataLembrar() {
        return dataLembrar;
    }

    public void setDataLembrar(Date dataLembrar) {
        this.dataLembrar = dataLembrar;
    }

    public User getUserRealizado() {
        lazy("userRealizado");
        return userRealizado;
    }

    public void setUserRealizado(User userRealizado) {
        this.userRealizado = userRealizado;
    }

    public Date getDataRealizado() {
        return dataRealizado;
    }

    public void setDataRealizado(Date dataRealizado) {
        this.dataRealizado = dataRealizado;
    }

    public SyncStatus getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(SyncStatus syncStatus) {
        this.syncStatus = syncStatus;
    }

    /**
     * Depends on getObraDiario, so a reminder without a diary throws NullPointerException here.
     */
    @Override
    public Obra getObra() {
        return getObraDiario().getObra();
    }

    /**
     * Always null, since this entity holds only an obraDiario reference and no day, so
     * ObraComponente callers must check for null before using the result.
     */
    @Override
    public ObraDiarioDia getObraDiarioDia() {
        return null;
    }
}
