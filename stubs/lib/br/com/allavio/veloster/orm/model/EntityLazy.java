/* Stand-in for the maker's veloster library, written from the app's calls. */
package br.com.allavio.veloster.orm.model;

import java.util.Map;

/**
 * Base of entities whose joins are loaded on first access: a row read from the database holds
 * in each join field a reference carrying only the id, and lazy(field) replaces it by the row.
 */
public abstract class EntityLazy<T extends Entity> implements Entity {

    /** Join field name to the id-only reference it got when read; set by EntityMapping. */
    transient Map<String, Entity> lazyReferences;

    public boolean isPersisted() {
        return getId() != null;
    }

    /**
     * Loads the join of fieldName (the Java field name) when this entity was read from the
     * database and the field still holds the reference it was read with; a value set since then
     * is left alone. Does nothing the second time or for a null key.
     */
    protected void lazy(String fieldName) {
        if (lazyReferences == null) return;
        Entity ref = lazyReferences.remove(fieldName);
        if (ref != null) {
            EntityMapping.resolve(this, fieldName, ref);
        }
    }
}
