/*
 * Persistent measurement unit identified only by its description of 1 to 100 characters, with
 * checks that recognise square and cubic metres by that description.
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
public class Unidade extends EntityImpl<Unidade>{
    
    @Column(length = 100) @JsonColumn @NotNull @Length(max = 100, min = 1) private String descricao;

    public Unidade() {
    }

    public Unidade(String descricao, Bairro bairro) {
        this.descricao = descricao;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }
    
    /**
     * Upper-cases and trims before comparing, so " m2 " and "m²" both match. descricao must be
     * non-null, or toUpperCase throws.
     */
    public boolean isM2() {
        String desc = descricao.toUpperCase().trim();
        return desc.equals("M2") || desc.equals("M²");
    }
    
    /**
     * Same normalisation as isM2, so "m3" and " M³" both match.
     */
    public boolean isM3() {
        String desc = descricao.toUpperCase().trim();
        return desc.equals("M3") || desc.equals("M³");
    }
    
    @Override
    public String toString() {
        return descricao;
    }
}
