/*
 * Base for the model entities. It holds a local id used by the ORM and a serverId filled from the
 * JSON key "id", and builds equality and hashing on the local id only.
 */
package br.com.allavio.oscontrol.model;

import br.com.allavio.api.json.annotations.JsonColumn;
import br.com.allavio.veloster.orm.annotations.Column;
import br.com.allavio.veloster.orm.annotations.Id;
import br.com.allavio.veloster.orm.model.Entity;
import br.com.allavio.veloster.orm.model.EntityLazy;

public class EntityImpl<T extends Entity> extends EntityLazy<T> {

    @Id
    @Column
    protected Long id;

    // Id do registro no servidor
    @Column(nullable = true)
    @JsonColumn(name = "id")
    protected Long serverId = 0L;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    @Override
    public boolean equals(Object obj) {
        // The same instance is equal. Otherwise both objects need the same runtime class and this
        // id must be non-null, so two unsaved objects differ unless they are identical.
        if (obj != null && obj == this) {
            return true;
        } else {
            boolean result = false;
            if (obj != null && obj.getClass() == this.getClass() && this.id != null) {
                result = this.id.equals(((EntityImpl)obj).id);
            }

            return result;
        }
    }

    @Override
    public int hashCode() {
        // The hash uses only id: a null id gives 7*83 = 581 and id 5 gives 586, so the value
        // changes once setId assigns an id.
        int hash = 7;
        hash = 83 * hash + (this.id != null ? this.id.hashCode() : 0);
        return hash;
    }
}
