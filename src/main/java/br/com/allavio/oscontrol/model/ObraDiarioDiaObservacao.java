/*
 * Persisted, JSON-mapped note of up to 200 characters, attached to one ObraDiarioDia and written
 * by one User. Each reference getter calls the inherited lazy with its field name before returning
 * the field. getObra reaches the Obra through that same getter and then ObraDiario. syncStatus has
 * no JsonColumn, so only its database column holds it.
 */
package br.com.allavio.oscontrol.model;

import br.com.allavio.api.json.annotations.JsonColumn;
import br.com.allavio.api.json.annotations.JsonEntity;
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
public class ObraDiarioDiaObservacao extends EntityImpl<ObraDiarioDiaObservacao> implements ObraComponente<ObraDiarioDiaObservacao> {
    @Column
    @JoinColumn
    @NotNull
    @JsonColumn(isComplexType = true, name = "obra_diario_dia", useJavaBean = true)
    private ObraDiarioDia obraDiarioDia;

    @Column
    @NotNull
    @JoinColumn
    @JsonColumn(isComplexType = true, useJavaBean = true)
    private User user;

    /**
     * The column size and the Length validator both say 200, so a change to one should be matched
     * in the other.
     */
    @Column(length = 200)
    @Length(max = 200)
    @JsonColumn
    private String observacao;

    /**
     * The JSON pattern runs only to minutes, so the seconds in this Date do not appear in its JSON
     * text.
     */
    @Column(nullable = true)
    @JsonColumn(name = "last_update", patternToDateConverter = "dd/MM/yyyy HH:mm")
    private Date lastUpdate;

    /**
     * Stored by constant name, so renaming a SyncStatus constant leaves older rows holding names
     * that no longer match.
     */
    @Column(nullable = true)
    @Enumerated(enumType = EnumType.STRING)
    private SyncStatus syncStatus;

    @Override
    public ObraDiarioDia getObraDiarioDia() {
        lazy("obraDiarioDia");
        return obraDiarioDia;
    }

    public void setObraDiarioDia(ObraDiarioDia obraDiarioDia) {
        this.obraDiarioDia = obraDiarioDia;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public User getUser() {
        lazy("user");
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public SyncStatus getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(SyncStatus syncStatus) {
        this.syncStatus = syncStatus;
    }

    /**
     * Goes through getObraDiarioDia rather than the field, so the lazy call runs first; a null day
     * or diary at either step throws NullPointerException.
     */
    @Override
    public Obra getObra() {
        return getObraDiarioDia().getObraDiario().getObra();
    }
}
