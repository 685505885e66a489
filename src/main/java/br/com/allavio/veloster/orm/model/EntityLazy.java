package br.com.allavio.veloster.orm.model;

/** Base of entities whose joins are loaded on first access through lazy(field). */
public abstract class EntityLazy<T extends Entity> implements Entity {

    public boolean isPersisted() {
        return getId() != null;
    }

    protected void lazy(String fieldName) {
        throw new UnsupportedOperationException();
    }
}
