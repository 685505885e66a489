/*
 * Persists an equipment record and maps it to and from JSON. descricao is required and limited to
 * 100 characters, placa is optional and limited to 20, and the fuel type is an optional enum
 * stored by ordinal. The getters and setters only move values, and toString gives the description
 * for display widgets.
 */
package br.com.allavio.oscontrol.model;

import br.com.allavio.api.json.annotations.JsonColumn;
import br.com.allavio.api.json.annotations.JsonEntity;
import br.com.allavio.api.json.annotations.JsonEnumType;
import br.com.allavio.oscontrol.model.enums.TipoCombustivel;
import br.com.allavio.veloster.orm.annotations.Column;
import br.com.allavio.veloster.orm.annotations.EnumType;
import br.com.allavio.veloster.orm.annotations.Enumerated;
import br.com.allavio.veloster.orm.annotations.Table;
import br.com.allavio.veloster.orm.validator.Length;
import br.com.allavio.veloster.orm.validator.NotNull;

/**
 * Vehicle or machine whose fuel, hours and maintenance are recorded, synced from the server.
 */
@Table
@JsonEntity
public class Equipamento extends EntityImpl<Equipamento> {

    /**
     * Defaults to true for new objects; because it is nullable, loaded rows can carry null, and
     * unboxing getEnabled on such a row throws.
     */
    @Column(nullable = true)
    @JsonColumn
    private Boolean enabled = true;

    /**
     * Both the column size and the Length validator hold the 100-character limit.
     */
    @Column(length = 100)
    @Length(max = 100)
    @JsonColumn
    @NotNull
    private String descricao;

    @Column(length = 20, nullable = true)
    @Length(max = 20)
    @JsonColumn
    private String placa;

    /**
     * Same mapping as ControleAbastecimento.tipoCombustivel, whose spinner preselects it.
     */
    @Column(nullable = true)
    @Enumerated(enumType = EnumType.ORDINAL)
    @JsonColumn(name = "tipo_combustivel", enumConverter = JsonEnumType.ORDINAL, enumOrdinalDiff = 1)
    private TipoCombustivel tipoCombustivel;

    public Equipamento() {
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getPlaca() {
        return placa;
    }

    public void setPlaca(String placa) {
        this.placa = placa;
    }

    /**
     * May return null, since the column is nullable and no default is set.
     */
    public TipoCombustivel getTipoCombustivel() {
        return tipoCombustivel;
    }

    public void setTipoCombustivel(TipoCombustivel tipoCombustivel) {
        this.tipoCombustivel = tipoCombustivel;
    }

    @Override
    public String toString() {
        // Gives the row text to ArrayAdapter-backed widgets, which call toString on each item.
        return descricao;
    }

}
