/*
 * Persisted record of an Ocorrencia logged against an OrdemServico by an Equipe at a required date
 * and time, with an optional note of up to 500 characters. The three reference getters call lazy
 * with the field name before returning. ordemServico carries no JsonColumn, so it is kept in the
 * database but left out of the JSON mapping.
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
public class OcorrenciaOrdemServico extends EntityImpl<OcorrenciaOrdemServico> {
    /**
     * Required in the database even though JSON input never fills it, so it must be set through
     * setOrdemServico before saving.
     */
    @Column
    @JoinColumn
    @NotNull
    private OrdemServico ordemServico;

    @Column
    @JoinColumn
    @NotNull
    @JsonColumn(isComplexType = true, useJavaBean = true)
    private Ocorrencia ocorrencia;

    @Column
    @JoinColumn
    @NotNull
    @JsonColumn(isComplexType = true, useJavaBean = true)
    private Equipe equipe;

    /**
     * The JSON pattern stops at minutes, so two occurrences in the same minute produce identical
     * text.
     */
    @Column
    @NotNull
    @JsonColumn(name = "data_hora", patternToDateConverter = "dd/MM/yyyy HH:mm")
    private Date dataHora;

    /**
     * The 500 limit is set only on the column, and no Length validator checks it here, unlike the
     * 200-character day notes.
     */
    @Column(length = 500, nullable = true)
    @JsonColumn
    private String observacao;

    public OrdemServico getOrdemServico() {
        lazy("ordemServico");
        return ordemServico;
    }

    public void setOrdemServico(OrdemServico ordemServico) {
        this.ordemServico = ordemServico;
    }

    public Ocorrencia getOcorrencia() {
        lazy("ocorrencia");
        return ocorrencia;
    }

    public void setOcorrencia(Ocorrencia ocorrencia) {
        this.ocorrencia = ocorrencia;
    }

    public Equipe getEquipe() {
        lazy("equipe");
        return equipe;
    }

    public void setEquipe(Equipe equipe) {
        this.equipe = equipe;
    }

    public Date getDataHora() {
        return dataHora;
    }

    public void setDataHora(Date dataHora) {
        this.dataHora = dataHora;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }
}
