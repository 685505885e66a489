/*
 * Joins a service order to a product, with the quantity used, and stores both links as required.
 * Only the product and the quantity are mapped to JSON, and the product goes as a nested bean.
 */
package br.com.allavio.oscontrol.model;

import br.com.allavio.api.json.annotations.JsonColumn;
import br.com.allavio.api.json.annotations.JsonEntity;
import br.com.allavio.veloster.orm.annotations.Column;
import br.com.allavio.veloster.orm.annotations.JoinColumn;
import br.com.allavio.veloster.orm.annotations.Table;
import br.com.allavio.veloster.orm.validator.NotNull;

/**
 * Material or service used on a service order, with its quantity.
 */
@Table
@JsonEntity
public class OrdemServicoProduto extends EntityImpl<OrdemServicoProduto> {

    /**
     * Not a JsonColumn, so the order link is set locally and is not read from or written to JSON.
     */
    @Column
    @JoinColumn
    @NotNull
    private OrdemServico ordemServico;

    @Column
    @JoinColumn
    @NotNull
    @JsonColumn(isComplexType = true, useJavaBean = true)
    private Produto produto;

    /**
     * A primitive double, so it defaults to 0 and can hold fractions such as 2.5.
     */
    @Column
    @JsonColumn
    private double quantidade;

    public OrdemServicoProduto() {
    }

    public OrdemServico getOrdemServico() {
        // Loads the join on first access, so read it through this getter rather than the field.
        lazy("ordemServico");
        return ordemServico;
    }

    public void setOrdemServico(OrdemServico ordemServico) {
        this.ordemServico = ordemServico;
    }

    public Produto getProduto() {
        lazy("produto");
        return produto;
    }

    public void setProduto(Produto produto) {
        this.produto = produto;
    }

    public double getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(double quantidade) {
        this.quantidade = quantidade;
    }

}
