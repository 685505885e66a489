/*
 * Persistent, JSON-mapped client record that holds a name and an enabled flag.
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
public class Cliente extends EntityImpl<Cliente> {

    /**
     * Boxed so the nullable column can hold null, but a new instance starts out enabled until
     * setEnabled changes it.
     */
    @Column(nullable = true)
    @JsonColumn
    private Boolean enabled = true;

    @Column(length = 100)
    @Length(max = 100)
    @JsonColumn
    @NotNull
    private String nome;

    public Cliente() {
    }

    public Cliente(String nome) {
        this.nome = nome;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    @Override
    public String toString() {
        // Returns the name directly, so an unset name makes toString return null.
        return nome;
    }

}
