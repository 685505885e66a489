package br.com.allavio.oscontrol.model;

import br.com.allavio.api.json.annotations.JsonColumn;
import br.com.allavio.api.json.annotations.JsonEntity;
import br.com.allavio.veloster.orm.annotations.Column;
import br.com.allavio.veloster.orm.annotations.Table;

/**
 * A removal to tell the server about (queued locally) or heard from it: name is the kind of
 * record, value its server id.
 */
@Table
@JsonEntity
public class ItemRemovido extends EntityImpl<ItemRemovido> {

    @Column(length = 100)
    @JsonColumn
    private String name;

    @Column(nullable = true)
    @JsonColumn
    private Long value;

    public ItemRemovido() {
    }

    public ItemRemovido(String name, Long value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value;
    }

}
