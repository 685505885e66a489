/*
 * Persistent link between an OrdemServico and a Pavimentacao. It records the measured length,
 * width and area, a status and a timestamp. A second, optional set of fields holds the
 * calceteiro's own measurements, executing team, note, status and priority. Every field is mapped
 * twice: to a table column through Column and to a JSON key through JsonColumn, so a change to one
 * mapping usually needs the matching change in the other. The three relationship getters call the
 * inherited lazy with the field name before returning; every setter assigns directly.
 */
package br.com.allavio.oscontrol.model;

import br.com.allavio.api.json.annotations.JsonColumn;
import br.com.allavio.api.json.annotations.JsonEntity;
import br.com.allavio.api.json.annotations.JsonEnumType;
import br.com.allavio.oscontrol.model.enums.CalceteiroPrioridade;
import br.com.allavio.oscontrol.model.enums.CalceteiroStatus;
import br.com.allavio.oscontrol.model.enums.PavimentacaoStatus;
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
public class PavimentacaoOrdemServico extends EntityImpl<PavimentacaoOrdemServico>{    
    /**
     * Required join column. It carries no JsonColumn annotation, unlike pavimentacao.
     */
    @Column @JoinColumn @NotNull private OrdemServico ordemServico;
    @Column @JoinColumn @NotNull @JsonColumn(isComplexType = true, useJavaBean = true) private Pavimentacao pavimentacao;
    @Column @JsonColumn private double comprimento;
    @Column @JsonColumn private double largura;    
    /**
     * Nothing in this class derives area from comprimento and largura, so callers set all three.
     * For example, 2.5 by 4.0 gives 10.0 only if setArea(10.0) is called as well.
     */
    @Column @JsonColumn private double area;
    /**
     * Stored in the database by ordinal but written to JSON as the upper-case constant name.
     * Reordering the PavimentacaoStatus constants changes the meaning of rows already stored.
     */
    @Column @Enumerated(enumType = EnumType.ORDINAL) @JsonColumn(enumConverter = JsonEnumType.STRING, enumUpperCase = true) @NotNull private PavimentacaoStatus status;
    /**
     * Defaults to the moment the object is built. The JSON pattern keeps only day to minute, so
     * seconds are dropped when formatted.
     */
    @Column @NotNull @JsonColumn(name = "data", patternToDateConverter = "dd/MM/yyyy HH:mm") private Date data = new Date();
    @Column(nullable = true) @JsonColumn(name = "executor_calceteiro", useJavaBean = true, isComplexType = true) private Equipe executorCalceteiro;
    /**
     * Wrapper Double rather than double, so an unmeasured value stays null to match the nullable
     * column. The primitive fields above default to 0.0 instead.
     */
    @Column(nullable = true) @JsonColumn(name = "comprimento_calceteiro") private Double comprimentoCalceteiro;
    @Column(nullable = true) @JsonColumn(name = "largura_calceteiro") private Double larguraCalceteiro;
    @Column(nullable = true) @JsonColumn(name = "area_calceteiro") private Double areaCalceteiro;    
    /**
     * The column length and the validator agree on 250. min = 0 accepts an empty note.
     */
    @Column(nullable = true, length = 250) @JsonColumn(name = "observacao_calceteiro") private @Length(max = 250, min = 0) String observacaoCalceteiro;
    /**
     * Unlike status, this enum goes to JSON as its ordinal number, so JSON clients and the
     * database both depend on constant order.
     */
    @Column(nullable = true) @Enumerated(enumType = EnumType.ORDINAL) @JsonColumn(name = "status_calceteiro", enumConverter = JsonEnumType.ORDINAL, enumUpperCase = true) private CalceteiroStatus statusCalceteiro;
    @Column(nullable = true) @Enumerated(enumType = EnumType.ORDINAL) @JsonColumn(name = "prioridade_calceteiro", enumConverter = JsonEnumType.ORDINAL, enumUpperCase = true) private CalceteiroPrioridade prioridadeCalceteiro;

    /**
     * lazy runs before the field is read, so callers should use this getter rather than the field.
     */
    public OrdemServico getOrdemServico() {
        lazy("ordemServico");
        return ordemServico;
    }

    public void setOrdemServico(OrdemServico ordemServico) {
        this.ordemServico = ordemServico;
    }

    public Pavimentacao getPavimentacao() {
        lazy("pavimentacao");
        return pavimentacao;
    }

    public void setPavimentacao(Pavimentacao pavimentacao) {
        this.pavimentacao = pavimentacao;
    }

    public double getComprimento() {
        return comprimento;
    }

    public void setComprimento(double comprimento) {
        this.comprimento = comprimento;
    }

    public double getLargura() {
        return largura;
    }

    public void setLargura(double largura) {
        this.largura = largura;
    }
    
    public double getArea() {
        return area;
    }

    public void setArea(double area) {
        this.area = area;
    }

    public PavimentacaoStatus getStatus() {
        return status;
    }

    public void setStatus(PavimentacaoStatus status) {
        this.status = status;
    }

    public Date getData() {
        return data;
    }

    public void setData(Date data) {
        this.data = data;
    }

    /**
     * Same lazy call as the other relationships; the result may be null because the column is
     * nullable.
     */
    public Equipe getExecutorCalceteiro() {
        lazy("executorCalceteiro");
        return executorCalceteiro;
    }

    public void setExecutorCalceteiro(Equipe executorCalceteiro) {
        this.executorCalceteiro = executorCalceteiro;
    }

    public Double getComprimentoCalceteiro() {
        return comprimentoCalceteiro;
    }

    public void setComprimentoCalceteiro(Double comprimentoCalceteiro) {
        this.comprimentoCalceteiro = comprimentoCalceteiro;
    }

    public Double getLarguraCalceteiro() {
        return larguraCalceteiro;
    }

    public void setLarguraCalceteiro(Double larguraCalceteiro) {
        this.larguraCalceteiro = larguraCalceteiro;
    }

    public Double getAreaCalceteiro() {
        return areaCalceteiro;
    }

    public void setAreaCalceteiro(Double areaCalceteiro) {
        this.areaCalceteiro = areaCalceteiro;
    }

    public CalceteiroStatus getStatusCalceteiro() {
        return statusCalceteiro;
    }

    public void setStatusCalceteiro(CalceteiroStatus statusCalceteiro) {
        this.statusCalceteiro = statusCalceteiro;
    }

    public String getObservacaoCalceteiro() {
        return observacaoCalceteiro;
    }

    public void setObservacaoCalceteiro(String observacaoCalceteiro) {
        this.observacaoCalceteiro = observacaoCalceteiro;
    }

    public CalceteiroPrioridade getPrioridadeCalceteiro() {
        return prioridadeCalceteiro;
    }

    public void setPrioridadeCalceteiro(CalceteiroPrioridade prioridadeCalceteiro) {
        this.prioridadeCalceteiro = prioridadeCalceteiro;
    }
}
