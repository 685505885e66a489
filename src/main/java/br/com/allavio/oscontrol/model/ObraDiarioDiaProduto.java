/*
 * Persisted, JSON-mapped line recording a Produto and its quantities on one ObraDiarioDia, entered
 * by one User. Getters for the three references call the inherited lazy with the field name before
 * returning it. getObra climbs from the day through ObraDiario to Obra. toString shows the
 * product's description. syncStatus has no JsonColumn, so only its database column holds it.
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
import br.com.allavio.veloster.orm.validator.NotNull;

import java.util.Date;

@JsonEntity
@Table(name = "obra_diario_dia_produto")
public class ObraDiarioDiaProduto extends EntityImpl<ObraDiarioDiaProduto> implements ObraComponente<ObraDiarioDiaProduto> {
    @Column
    @JoinColumn
    @NotNull
    @JsonColumn(isComplexType = true, name = "obra_diario_dia", useJavaBean = true)
    private ObraDiarioDia obraDiarioDia;

    @Column
    @JoinColumn
    @NotNull
    @JsonColumn(isComplexType = true, name = "produto", useJavaBean = true)
    private Produto produto;

    /**
     * The column is nullable, yet a new instance starts at 0 rather than null, so it reads 0 until
     * something sets it.
     */
    @JsonColumn(name = "quantidade_final")
    @Column(nullable = true)
    private Double quantidadeFinal = 0d;

    @Column(nullable = true)
    @JsonColumn(name = "last_update", patternToDateConverter = "dd/MM/yyyy HH:mm")
    private Date lastUpdate;

    @Column
    @JoinColumn
    @NotNull
    @JsonColumn(isComplexType = true, useJavaBean = true)
    private User user;

    /**
     * Also starts at 0, which satisfies the NotNull check on a new instance before any quantity is
     * set.
     */
    @Column
    @NotNull
    @JsonColumn
    private Double quantidade = 0d;

    /**
     * Stored by constant name, like the other sync status columns, and left out of the JSON
     * mapping.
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

    public Produto getProduto() {
        lazy("produto");
        return produto;
    }

    public void setProduto(Produto produto) {
        this.produto = produto;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public User getUser() {
        lazy("user");
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Double getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(Double quantidade) {
        this.quantidade = quantidade;
    }

    public SyncStatus getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(SyncStatus syncStatus) {
        this.syncStatus = syncStatus;
    }

    /**
     * lazy("obraDiarioDia") runs here and again inside getObraDiarioDia for the same field before
     * the chain reaches Obra.
     */
    @Override
    public Obra getObra() {
        lazy("obraDiarioDia");
        return getObraDiarioDia().getObraDiario().getObra();
    }

    public Double getQuantidadeFinal() {
        return quantidadeFinal;
    }

    public void setQuantidadeFinal(Double quantidadeFinal) {
        this.quantidadeFinal = quantidadeFinal;
    }

    /**
     * Dereferences getProduto, so printing an instance with no product throws
     * NullPointerException.
     */
    @Override
    public String toString() {
        return getProduto().getDescricao();
    }
}
