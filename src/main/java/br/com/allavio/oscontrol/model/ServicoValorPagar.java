/*
 * Persistent record of a service amount: the price and quantity of a Produto performed by an
 * Equipe, with an OrdemServicoStatus and an optional execution date. Produto and Equipe are
 * required join columns whose getters call the inherited lazy before returning. Both are written
 * to JSON as complex types.
 */
package br.com.allavio.oscontrol.model;

import br.com.allavio.api.json.annotations.JsonColumn;
import br.com.allavio.api.json.annotations.JsonEntity;
import br.com.allavio.api.json.annotations.JsonEnumType;
import br.com.allavio.oscontrol.model.enums.OrdemServicoStatus;
import br.com.allavio.veloster.orm.annotations.Column;
import br.com.allavio.veloster.orm.annotations.EnumType;
import br.com.allavio.veloster.orm.annotations.Enumerated;
import br.com.allavio.veloster.orm.annotations.JoinColumn;
import br.com.allavio.veloster.orm.annotations.Table;
import br.com.allavio.veloster.orm.validator.NotNull;

import java.util.Date;

@Table
@JsonEntity
public class ServicoValorPagar extends EntityImpl<ServicoValorPagar> {
    
    @Column @JsonColumn private double preco;
    /**
     * No total is computed here. For example, preco 12.5 and quantidade 4 make 50 only where a
     * caller multiplies them.
     */
    @Column @JsonColumn private double quantidade;    
    /**
     * Stored by ordinal. JSON uses the ordinal with an offset of 1, so constant order matters on
     * both sides.
     */
    @Column @NotNull @Enumerated(enumType = EnumType.ORDINAL) @JsonColumn(enumConverter = JsonEnumType.ORDINAL, enumOrdinalDiff = 1) private OrdemServicoStatus status;
    /**
     * Null until the service is executed. The JSON pattern has no time part, so hours and minutes
     * are lost when formatted.
     */
    @Column(nullable = true) @JsonColumn(name = "data_execucao", patternToDateConverter = "dd/MM/yyyy") private Date dataExecucao;
    @Column @JoinColumn @JsonColumn(isComplexType = true, useJavaBean = true) @NotNull private Produto produto;
    @Column @JoinColumn @JsonColumn(isComplexType = true, useJavaBean = true) @NotNull private Equipe equipe;
    
    public double getPreco() {
        return preco;
    }

    public void setPreco(double preco) {
        this.preco = preco;
    }

    public double getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(double quantidade) {
        this.quantidade = quantidade;
    }

    public OrdemServicoStatus getStatus() {
        return status;
    }

    public void setStatus(OrdemServicoStatus status) {
        this.status = status;
    }

    public Date getDataExecucao() {
        return dataExecucao;
    }

    public void setDataExecucao(Date dataExecucao) {
        this.dataExecucao = dataExecucao;
    }

    public Produto getProduto() {
        lazy("produto");
        return produto;
    }

    public void setProduto(Produto produto) {
        this.produto = produto;
    }

    public Equipe getEquipe() {
        lazy("equipe");
        return equipe;
    }

    public void setEquipe(Equipe equipe) {
        this.equipe = equipe;
    }
    
    
}
