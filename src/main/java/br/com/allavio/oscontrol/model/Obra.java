/*
 * Persistent, JSON-mapped work site: a description tied to a contract, street and neighbourhood,
 * with an optional owner and team, planned and actual start and end dates, several classification
 * enums and a daily log. Association getters call the inherited lazy hook with the field name
 * before returning, and setters only assign. Dates travel in JSON as day/month/year hours:minutes
 * text. syncStatus, updatedAt and lembretesCount have no JSON mapping, and toString picks its
 * format from obraTipo.
 */
package br.com.allavio.oscontrol.model;

import br.com.allavio.api.json.annotations.JsonColumn;
import br.com.allavio.api.json.annotations.JsonEntity;
import br.com.allavio.api.json.annotations.JsonEnumType;
import br.com.allavio.oscontrol.model.enums.ObraPrioridade;
import br.com.allavio.oscontrol.model.enums.ObraStatusConferencia;
import br.com.allavio.oscontrol.model.enums.ObraStatusLimpeza;
import br.com.allavio.oscontrol.model.enums.ObraStatusProcessamento;
import br.com.allavio.oscontrol.model.enums.ObraTipo;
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
public class Obra extends EntityImpl<Obra> {

    /**
     * Required and at most 80 characters, enforced by both the column length and the validator.
     */
    @Column(length = 80)
    @Length(max = 80)
    @NotNull
    @JsonColumn
    private String descricao;

    /**
     * Contrato, Rua and Bairro are all required links, exchanged in JSON as nested objects read
     * through JavaBean accessors.
     */
    @Column
    @JoinColumn
    @NotNull
    @JsonColumn(useJavaBean = true, isComplexType = true)
    private Contrato contrato;

    @Column
    @JoinColumn
    @NotNull
    @JsonColumn(useJavaBean = true, isComplexType = true)
    private Rua rua;

    @Column
    @JoinColumn
    @NotNull
    @JsonColumn(useJavaBean = true, isComplexType = true)
    private Bairro bairro;

    /**
     * Optional responsible user, read through the lazy getter like the required links.
     */
    @Column(nullable = true)
    @JoinColumn
    @JsonColumn(useJavaBean = true, isComplexType = true)
    private User responsavel;

    /**
     * Optional and up to 200 characters; an empty string passes the length check since min is 0.
     */
    @Column(length = 200, nullable = true)
    @Length(min = 0, max = 200)
    @JsonColumn
    private String observacao;

    /**
     * Required, unlike the other date fields here, which all accept null.
     */
    @Column
    @NotNull
    @JsonColumn(name = "last_update", patternToDateConverter = "dd/MM/yyyy HH:mm")
    private Date lastUpdate;

    @Column(nullable = true)
    @JsonColumn(name = "data_inicio_previsao", patternToDateConverter = "dd/MM/yyyy HH:mm")
    private Date dataInicioPrevisao;

    @Column(nullable = true)
    @JsonColumn(name = "data_fim_previsao", patternToDateConverter = "dd/MM/yyyy HH:mm")
    private Date dataFimPrevisao;

    @Column(nullable = true)
    @JsonColumn(name = "data_fim", patternToDateConverter = "dd/MM/yyyy HH:mm")
    private Date dataFim;

    @Column(nullable = true)
    @JsonColumn(name = "data_inicio", patternToDateConverter = "dd/MM/yyyy HH:mm")
    private Date dataInicio;

    /**
     * JSON key num_os. It also starts the toString text for every obraTipo other than NORMAL.
     */
    @Column(length = 80, nullable = true)
    @JsonColumn(name = "num_os")
    @Length(min = 0, max = 80)
    private String numOs;

    /**
     * Kept only locally, with no JSON key. It is stored by constant name, and new instances start
     * as NONE.
     */
    @Column
    @Enumerated(enumType = EnumType.STRING)
    private SyncStatus syncStatus = SyncStatus.NONE;

    @Column(nullable = true)
    @JoinColumn
    @JsonColumn(useJavaBean = true, isComplexType = true)
    private Equipe equipe;

    @Column(nullable = true)
    @JsonColumn(name = "created_at", patternToDateConverter = "dd/MM/yyyy HH:mm")
    private Date createdAt;

    /**
     * This enum and the three below it are stored by constant name but exchanged in JSON by
     * ordinal. Renaming a constant affects stored rows, and reordering constants affects JSON.
     */
    @Column(nullable = true)
    @JsonColumn(name = "status_processamento", enumConverter = JsonEnumType.ORDINAL, enumOrdinalDiff = 1)
    @Enumerated(enumType = EnumType.STRING)
    private ObraStatusProcessamento statusProcessamento;

    @Column(nullable = true)
    @JsonColumn(name = "obra_tipo", enumConverter = JsonEnumType.ORDINAL, enumOrdinalDiff = 1)
    @Enumerated(enumType = EnumType.STRING)
    private ObraTipo obraTipo;

    @Column(nullable = true)
    @JsonColumn(name = "prioridade", enumConverter = JsonEnumType.ORDINAL, enumOrdinalDiff = 1)
    @Enumerated(enumType = EnumType.STRING)
    private ObraPrioridade prioridade;

    @Column(nullable = true)
    @JsonColumn(name = "status_limpeza", enumConverter = JsonEnumType.ORDINAL, enumOrdinalDiff = 1)
    @Enumerated(enumType = EnumType.STRING)
    private ObraStatusLimpeza statusLimpeza;

    @Column(nullable = true)
    @JsonColumn(name = "status_conferencia", enumConverter = JsonEnumType.ORDINAL, enumOrdinalDiff = 1)
    @Enumerated(enumType = EnumType.STRING)
    private ObraStatusConferencia statusConferencia;

    @Column(nullable = true)
    @JsonColumn
    private String numero;

    /**
     * A column with no JSON key, so the server payload never fills it.
     */
    @Column(nullable = true)
    private Date updatedAt;

    /**
     * Required daily-log link, exchanged under the JSON key obra_diario.
     */
    @Column
    @NotNull
    @JsonColumn(name = "obra_diario", useJavaBean = true, isComplexType = true)
    @JoinColumn
    private ObraDiario obraDiario;

    /**
     * Package-private field with no Column annotation, so it lives only in memory and starts at 0.
     */
    int lembretesCount;

    public Obra() {
    }

    /**
     * Sets only descricao and leaves every required link null until its setter runs.
     */
    public Obra (String descricao) {
        this.descricao = descricao;
    }

    public ObraDiario getObraDiario() {
        // Runs the lazy hook before returning, the same as the other association getters.
        lazy("obraDiario");
        return obraDiario;
    }

    public void setObraDiario(ObraDiario obraDiario) {
        this.obraDiario = obraDiario;
    }

    public Date getDataFimPrevisao() {
        return dataFimPrevisao;
    }

    public void setDataFimPrevisao(Date dataFimPrevisao) {
        this.dataFimPrevisao = dataFimPrevisao;
    }

    public SyncStatus getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(SyncStatus syncStatus) {
        this.syncStatus = syncStatus;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public Contrato getContrato() {
        lazy("contrato");
        return contrato;
    }

    public void setContrato(Contrato contrato) {
        this.contrato = contrato;
    }

    public Rua getRua() {
        lazy("rua");
        return rua;
    }

    public void setRua(Rua rua) {
        this.rua = rua;
    }

    public Bairro getBairro() {
        lazy("bairro");
        return bairro;
    }

    public void setBairro(Bairro bairro) {
        this.bairro = bairro;
    }

    public User getResponsavel() {
        lazy("responsavel");
        return responsavel;
    }

    public void setResponsavel(User responsavel) {
        this.responsavel = responsavel;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public Date getDataInicioPrevisao() {
        return dataInicioPrevisao;
    }

    public void setDataInicioPrevisao(Date dataInicioPrevisao) {
        this.dataInicioPrevisao = dataInicioPrevisao;
    }


    public Date getDataFim() {
        return dataFim;
    }

    public void setDataFim(Date dataFim) {
        this.dataFim = dataFim;
    }

    public Date getDataInicio() {
        return dataInicio;
    }

    public void setDataInicio(Date dataInicio) {
        this.dataInicio = dataInicio;
    }

    public int getLembretesCount() {
        return lembretesCount;
    }

    public void setLembretesCount(int lembretesCount) {
        this.lembretesCount = lembretesCount;
    }

    public String getNumOs() {
        return numOs;
    }

    public void setNumOs(String numOs) {
        this.numOs = numOs;
    }

    public Equipe getEquipe() {
        lazy("equipe");
        return equipe;
    }

    public void setEquipe(Equipe equipe) {
        this.equipe = equipe;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public ObraTipo getObraTipo() {
        return obraTipo;
    }

    public void setObraTipo(ObraTipo obraTipo) {
        this.obraTipo = obraTipo;
    }

    public ObraPrioridade getPrioridade() {
        return prioridade;
    }

    public void setPrioridade(ObraPrioridade prioridade) {
        this.prioridade = prioridade;
    }

    public ObraStatusLimpeza getStatusLimpeza() {
        return statusLimpeza;
    }

    public void setStatusLimpeza(ObraStatusLimpeza statusLimpeza) {
        this.statusLimpeza = statusLimpeza;
    }

    public ObraStatusConferencia getStatusConferencia() {
        return statusConferencia;
    }

    public void setStatusConferencia(ObraStatusConferencia statusConferencia) {
        this.statusConferencia = statusConferencia;
    }

    public ObraStatusProcessamento getStatusProcessamento() {
        return statusProcessamento;
    }

    public void setStatusProcessamento(ObraStatusProcessamento statusProcessamento) {
        this.statusProcessamento = statusProcessamento;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public String toString() {
        // NORMAL goes through the lazy getters and calls toString on rua and bairro, giving
        // "descricao - rua, bairro", so a null link throws here. Every other type, including a
        // null obraTipo, concatenates numOs with the raw fields: no lazy hook runs, and a null
        // renders as "null".
        if (obraTipo == ObraTipo.NORMAL)
            return descricao + " - " + getRua().toString() + ", " + getBairro().toString();
        else
            return numOs + " - " + rua + ", " + bairro;
    }

    public boolean isRepevimentacao() {
        // True only for REPAVIMENTACAO; a null obraTipo returns false.
        return (obraTipo == ObraTipo.REPAVIMENTACAO);
    }
}
