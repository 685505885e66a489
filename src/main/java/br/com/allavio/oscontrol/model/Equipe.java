/*
 * Persistent team record with a required name, a phone and several Boolean flags. The name travels
 * in JSON under the key "name", while the allow and enabled flags are stored but not serialized.
 */
package br.com.allavio.oscontrol.model;

import br.com.allavio.api.json.annotations.JsonColumn;
import br.com.allavio.api.json.annotations.JsonEntity;
import br.com.allavio.veloster.orm.annotations.Column;
import br.com.allavio.veloster.orm.annotations.Table;
import br.com.allavio.veloster.orm.validator.Length;
import br.com.allavio.veloster.orm.validator.NotNull;

@Table
@JsonEntity
public class Equipe extends EntityImpl<Equipe> {

    /**
     * Must be non-null and 1 to 100 characters long, matching the column length.
     */
    @Column(length = 100)
    @Length(min = 1, max = 100)
    @NotNull
    @JsonColumn(name = "name")
    private String descricao;

    @Column(length = 50, nullable = true)
    @JsonColumn
    private String telefone;

    /**
     * The boxed flags default to false, and enabled to true, but the columns accept null, which is
     * why some readers below fall back to false.
     */
    @Column(nullable = true)
    @JsonColumn
    private Boolean calceteiro = false;

    @Column(nullable = true)
    @JsonColumn
    private Boolean equipe = false;

    @Column(nullable = true)
    private Boolean allow = false;

    @Column(nullable = true)
    private Boolean enabled = true;

    public Equipe() {
    }

    public Equipe(String descricao) {
        this.descricao = descricao;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getTelefone() {
        return telefone;
    }

    public void setTelefone(String telefone) {
        this.telefone = telefone;
    }

    public void setCalceteiro(Boolean calceteiro) {
        this.calceteiro = calceteiro;
    }

    /**
     * Returns the field as it is, so the result may be null, unlike isAllow and isEquipe.
     */
    public Boolean isCalceteiro() {
        return this.calceteiro;
    }

    public Boolean isAllow() {
        // A null stored value reads as false.
        return allow != null ? allow : false;
    }

    /**
     * Takes a primitive, so this setter can never store null, unlike the other flag setters.
     */
    public void setAllow(boolean allow) {
        this.allow = allow;
    }

    public void setEquipe(Boolean equipe) {
        this.equipe = equipe;
    }

    public Boolean isEquipe() {
        return equipe != null ? equipe : false;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        // Returns descricao, which is null for an instance built with the no-argument constructor
        // and never named.
        return getDescricao();
    }

}
