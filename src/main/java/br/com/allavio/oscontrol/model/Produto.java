/*
 * Persistent catalogue item with a description, unit price and optional code. It also carries a
 * type, destination type, contract, unit, service-order category and a mandatory flag. The enums
 * are stored in the database by ordinal. In JSON, tipo and categoria use ordinals with
 * enumOrdinalDiff = 1, while tipoDestino uses the plain ordinal, so the three cannot share one
 * numbering scheme. The contrato and unidade getters call the inherited lazy before returning.
 */
package br.com.allavio.oscontrol.model;

import br.com.allavio.api.json.annotations.JsonColumn;
import br.com.allavio.api.json.annotations.JsonEntity;
import br.com.allavio.api.json.annotations.JsonEnumType;
import br.com.allavio.oscontrol.model.enums.CategoriaOS;
import br.com.allavio.oscontrol.model.enums.ProdutoTipo;
import br.com.allavio.oscontrol.model.enums.ProdutoTipoDestino;
import br.com.allavio.veloster.orm.annotations.Column;
import br.com.allavio.veloster.orm.annotations.EnumType;
import br.com.allavio.veloster.orm.annotations.Enumerated;
import br.com.allavio.veloster.orm.annotations.JoinColumn;
import br.com.allavio.veloster.orm.annotations.Table;
import br.com.allavio.veloster.orm.validator.Length;
import br.com.allavio.veloster.orm.validator.NotNull;

@Table
@JsonEntity
public class Produto extends EntityImpl<Produto>{
        
    /**
     * Nullable in the database. JSON numbers for this enum differ from the Java ordinal by the
     * configured offset of 1.
     */
    @Column(nullable = true) @JsonColumn(enumConverter = JsonEnumType.ORDINAL, enumOrdinalDiff = 1, name = "tipo") @Enumerated(enumType = EnumType.ORDINAL) private ProdutoTipo tipo;
    /**
     * Required, at most 300 characters in both the column and the validator. toString returns it
     * as-is.
     */
    @Column(length = 300)@Length(max = 300) @JsonColumn @NotNull private String descricao;
    /**
     * Primitive, so it is never null and defaults to 0.0.
     */
    @Column(name = "valor_unitario") @JsonColumn(name = "valor_unitario") private double valorUnitario;
    @Column @JsonColumn private boolean generico;
    @Column(nullable = true) @JsonColumn private String codigo;
    @Column @Enumerated(enumType = EnumType.ORDINAL) @JsonColumn(enumConverter = JsonEnumType.ORDINAL, name = "tipo_destino") @NotNull private ProdutoTipoDestino tipoDestino;
    @Column(nullable = true) @JoinColumn @JsonColumn(isComplexType = true, useJavaBean = true) private Contrato contrato;
    @Column(nullable = true) @JoinColumn @JsonColumn(isComplexType = true, useJavaBean = true) private Unidade unidade;
    @Column(nullable = true) @Enumerated(enumType = EnumType.ORDINAL) @JsonColumn(name = "os_categoria", enumConverter = JsonEnumType.ORDINAL, enumOrdinalDiff = 1) private CategoriaOS categoria;
    /**
     * defaultValue "0" gives rows without a value false. The JSON key is obrigatorio_os, not the
     * field name.
     */
    @Column(defaultValue = "0", nullable = false) @JsonColumn(name = "obrigatorio_os") private boolean obrigatorio;

    public Produto() {
    }
    
    /**
     * Leaves every other field at its default, including tipoDestino, which is NotNull and must be
     * set before the entity passes validation.
     */
    public Produto(String descricao, double valorUnitario) {
        this.descricao = descricao;
        this.valorUnitario = valorUnitario;
    }
    
    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public double getValorUnitario() {
        return valorUnitario;
    }

    public void setValorUnitario(double valorUnitario) {
        this.valorUnitario = valorUnitario;
    }

    /**
     * Returns descricao, which is null for an instance built with the no-argument constructor.
     */
    @Override
    public String toString() {
        return descricao;
    }

    public boolean isGenerico() {
        return generico;
    }

    public void setGenerico(boolean generico) {
        this.generico = generico;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }    

    public ProdutoTipoDestino getTipoDestino() {
        return tipoDestino;
    }

    public void setTipoDestino(ProdutoTipoDestino tipoDestino) {
        this.tipoDestino = tipoDestino;
    }

    public ProdutoTipo getTipo() {
        return tipo;
    }

    public void setTipo(ProdutoTipo tipo) {
        this.tipo = tipo;
    }

    public Contrato getContrato() {
        lazy("contrato");
        return contrato;
    }

    public void setContrato(Contrato contrato) {
        this.contrato = contrato;
    }

    public Unidade getUnidade() {
        lazy("unidade");
        return unidade;
    }

    public void setUnidade(Unidade unidade) {
        this.unidade = unidade;
    }

    public CategoriaOS getCategoria() {
        return categoria;
    }

    /**
     * Assigns the same categoria field as setCategoria.
     */
    public void setCategria(CategoriaOS categoria) {
        this.categoria = categoria;
    }

    public boolean isObrigatorio() {
        return obrigatorio;
    }

    /**
     * Both this method and setCategria write categoria; getCategoria reads it.
     */
    public void setCategoria(CategoriaOS categoria) {
        this.categoria = categoria;
    }
    
}
