/*
 * Persistent work shift. It has a description, start and end times held as free-form strings of up
 * to 20 characters, and a lastUpdate timestamp.
 */
package br.com.allavio.oscontrol.model;

import br.com.allavio.api.json.annotations.JsonColumn;
import br.com.allavio.api.json.annotations.JsonEntity;
import br.com.allavio.veloster.orm.annotations.Column;
import br.com.allavio.veloster.orm.annotations.Table;
import br.com.allavio.veloster.orm.validator.Length;

import java.util.Date;

@Table
@JsonEntity
public class Turno extends EntityImpl<Turno>{

    /**
     * Has no JsonColumn, so unlike the other three fields it is not mapped to JSON.
     */
    @Column(nullable = true) private Date lastUpdate;
    @Column(length = 100) @JsonColumn @Length(max = 100) private String descricao;
    @Column(length = 20) @JsonColumn @Length(max = 20) private String inicio;
    @Column(length = 20) @JsonColumn @Length(max = 20) private String fim;

    /**
     * With descricao "Manhã", inicio "07:00" and fim "12:00", this yields "Manhã - 07:00 às
     * 12:00". Any null field appears as the text "null" because of string concatenation.
     */
    @Override
    public String toString() {
        String out = "" + descricao;
        out += " - ";
        out += inicio;
        out += " às ";
        out += fim;
        return out;
    }
        
    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    
    public String getInicio() {
        return inicio;
    }

    public void setInicio(String inicio) {
        this.inicio = inicio;
    }

    public String getFim() {
        return fim;
    }

    public void setFim(String fim) {
        this.fim = fim;
    }
    
    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}
