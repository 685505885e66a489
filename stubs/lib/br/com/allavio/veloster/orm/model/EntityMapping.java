/* Stand-in for the maker's veloster library, written from the app's calls. */
package br.com.allavio.veloster.orm.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.allavio.veloster.orm.annotations.Column;
import br.com.allavio.veloster.orm.annotations.EnumType;
import br.com.allavio.veloster.orm.annotations.Enumerated;
import br.com.allavio.veloster.orm.annotations.HasMany;
import br.com.allavio.veloster.orm.annotations.Table;
import br.com.allavio.veloster.orm.validator.Length;
import br.com.allavio.veloster.orm.validator.NotNull;
import br.com.allavio.veloster.tools.VelosterConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * How one entity class is stored: its table, its columns (from the annotations) and the @HasMany
 * lists; converts values between fields and SQLite and reads rows back into entities.
 */
public final class EntityMapping {

    /** Dates are stored as this text so that SQLite's DATE() and order by work on them. */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final Map<Class<?>, EntityMapping> MAPPINGS = new ConcurrentHashMap<Class<?>, EntityMapping>();

    private final Class<?> entityClass;
    private final String table;
    private final Map<String, Field> columns = new LinkedHashMap<String, Field>();
    private final Map<String, Field> fields = new HashMap<String, Field>();
    private final List<Field> hasMany = new ArrayList<Field>();

    private EntityMapping(Class<?> entityClass) {
        this.entityClass = entityClass;
        Table t = entityClass.getAnnotation(Table.class);
        this.table = t != null && t.name().length() > 0 ? t.name() : entityClass.getSimpleName();

        List<Class<?>> hierarchy = new ArrayList<Class<?>>();
        for (Class<?> c = entityClass; c != null && c != Object.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        for (Class<?> c : hierarchy) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                fields.put(f.getName(), f);
                if (f.isAnnotationPresent(HasMany.class)) {
                    hasMany.add(f);
                } else if (f.isAnnotationPresent(Column.class)) {
                    columns.put(columnName(f), f);
                }
            }
        }
    }

    public static EntityMapping of(Class<?> entityClass) {
        EntityMapping m = MAPPINGS.get(entityClass);
        if (m == null) {
            m = new EntityMapping(entityClass);
            MAPPINGS.put(entityClass, m);
        }
        return m;
    }

    public static SQLiteDatabase db() {
        return VelosterConfig.getConf().getDatabase();
    }

    public String getTable() {
        return table;
    }

    public Class<?> getEntityClass() {
        return entityClass;
    }

    /** The persisted field of a property name (case is ignored), or null. */
    public Field getField(String property) {
        Field f = fields.get(property);
        if (f == null) {
            for (Field c : fields.values()) {
                if (c.getName().equalsIgnoreCase(property)) return c;
            }
        }
        return f;
    }

    public static String columnName(Field f) {
        Column c = f.getAnnotation(Column.class);
        return c != null && c.name().length() > 0 ? c.name() : f.getName();
    }

    public static boolean isEntity(Class<?> type) {
        return Entity.class.isAssignableFrom(type);
    }

    // ---------------------------------------------------------------- schema

    /** Creates the table, and those of the classes it joins, when missing. */
    public void ensureTable() {
        if (!VelosterConfig.getConf().isTableKnown(entityClass)) createTable();
    }

    /** create table if not exists, for this class and the classes it joins. */
    public void createTable() {
        create(new HashSet<Class<?>>());
    }

    private void create(Set<Class<?>> done) {
        if (!done.add(entityClass)) return;
        // a table created inside a transaction is gone again if it rolls back
        if (!db().inTransaction()) VelosterConfig.getConf().setTableKnown(entityClass);
        db().execSQL(createSql());
        List<Class<?>> joined = new ArrayList<Class<?>>();
        for (Field f : columns.values()) {
            if (isEntity(f.getType())) joined.add(f.getType());
        }
        for (Field f : hasMany) {
            joined.add(listElement(f));
        }
        for (Class<?> c : joined) {
            if (!VelosterConfig.getConf().isTableKnown(c)) of(c).create(done);
        }
    }

    public boolean tableExists() {
        Cursor c = db().rawQuery("select count(*) from sqlite_master where type = 'table' and name = ?", new String[]{table});
        try {
            return c.moveToFirst() && c.getLong(0) > 0;
        } finally {
            c.close();
        }
    }

    private String createSql() {
        StringBuilder sql = new StringBuilder("create table if not exists ").append(table).append(" (");
        boolean first = true;
        for (Map.Entry<String, Field> e : columns.entrySet()) {
            if (!first) sql.append(", ");
            first = false;
            sql.append(e.getKey());
            if ("id".equals(e.getKey())) {
                sql.append(" integer primary key autoincrement");
            } else {
                sql.append(' ').append(sqlType(e.getValue()));
            }
        }
        return sql.append(")").toString();
    }

    private static String sqlType(Field f) {
        Class<?> t = f.getType();
        if (t == double.class || t == Double.class) return "real";
        if (t == long.class || t == Long.class || t == int.class || t == Integer.class
                || t == boolean.class || t == Boolean.class || isEntity(t)) return "integer";
        if (t.isEnum() && enumType(f) == EnumType.ORDINAL) return "integer";
        return "text";
    }

    // ---------------------------------------------------------------- values

    private static EnumType enumType(Field f) {
        Enumerated e = f == null ? null : f.getAnnotation(Enumerated.class);
        return e != null ? e.enumType() : EnumType.STRING;
    }

    /** The SQLite value of a field value (a null field means: no mapping known). */
    public static Object toDb(Field field, Object value) {
        if (value == null) return null;
        if (value instanceof Entity) return ((Entity) value).getId();
        if (value instanceof Enum) {
            return enumType(field) == EnumType.ORDINAL ? Long.valueOf(((Enum<?>) value).ordinal()) : ((Enum<?>) value).name();
        }
        if (value instanceof Boolean) return ((Boolean) value) ? 1L : 0L;
        if (value instanceof Date) return new SimpleDateFormat(DATE_FORMAT, Locale.US).format((Date) value);
        if (value instanceof Integer) return ((Integer) value).longValue();
        return value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object fromCursor(Cursor c, int i, Field f, Map<String, Entity> refs) {
        Class<?> t = f.getType();
        if (t == String.class) return c.getString(i);
        if (t == long.class || t == Long.class) return c.getLong(i);
        if (t == int.class || t == Integer.class) return c.getInt(i);
        if (t == double.class || t == Double.class) return c.getDouble(i);
        if (t == boolean.class || t == Boolean.class) {
            return c.getType(i) == Cursor.FIELD_TYPE_STRING ? Boolean.valueOf(c.getString(i)) : c.getLong(i) != 0;
        }
        if (t == Date.class) return parseDate(c, i);
        if (t.isEnum()) {
            if (c.getType(i) == Cursor.FIELD_TYPE_INTEGER) return t.getEnumConstants()[c.getInt(i)];
            return Enum.valueOf((Class<Enum>) t, c.getString(i));
        }
        if (isEntity(t)) {
            // A reference that holds only the id; lazy(field) replaces it by the row.
            Entity ref = (Entity) newInstance(t);
            ref.setId(c.getLong(i));
            refs.put(f.getName(), ref);
            return ref;
        }
        return c.getString(i);
    }

    private static Date parseDate(Cursor c, int i) {
        if (c.getType(i) == Cursor.FIELD_TYPE_INTEGER) return new Date(c.getLong(i));
        String s = c.getString(i);
        try {
            return new SimpleDateFormat(DATE_FORMAT.substring(0, Math.min(s.length(), DATE_FORMAT.length())), Locale.US).parse(s);
        } catch (ParseException e) {
            throw new IllegalStateException("Invalid date '" + s + "'", e);
        }
    }

    public static Object newInstance(Class<?> cls) {
        try {
            Constructor<?> c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create " + cls.getName(), e);
        }
    }

    public static Object get(Field f, Object target) {
        try {
            return f.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void set(Field f, Object target, Object value) {
        try {
            f.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> listElement(Field f) {
        return (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
    }

    // ---------------------------------------------------------------- reading

    /** Runs a select with typed parameters and maps each row to cls by column name or alias. */
    public static <E> List<E> query(Class<E> cls, String sql, Object[] args) {
        EntityMapping m = of(cls);
        Cursor c = rawQuery(sql, args);
        List<E> result = new ArrayList<E>();
        try {
            while (c.moveToNext()) {
                result.add(cls.cast(m.read(c)));
            }
        } finally {
            c.close();
        }
        for (E e : result) {
            m.loadChildren(e);
        }
        return result;
    }

    public static long queryLong(String sql, Object[] args) {
        Cursor c = rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    private static Cursor rawQuery(String sql, final Object[] args) {
        return db().rawQueryWithFactory((db, driver, editTable, query) -> {
            for (int i = 0; args != null && i < args.length; i++) {
                Object v = toDb(null, args[i]);
                if (v == null) query.bindNull(i + 1);
                else if (v instanceof Long) query.bindLong(i + 1, (Long) v);
                else if (v instanceof Double) query.bindDouble(i + 1, (Double) v);
                else query.bindString(i + 1, v.toString());
            }
            return new SQLiteCursor(driver, editTable, query);
        }, sql, null, null);
    }

    private Object read(Cursor c) {
        Object entity = newInstance(entityClass);
        Map<String, Entity> refs = new HashMap<String, Entity>();
        for (int i = 0; i < c.getColumnCount(); i++) {
            String name = c.getColumnName(i);
            Field f = columns.get(name);
            if (f == null) {
                for (Map.Entry<String, Field> e : columns.entrySet()) {
                    if (e.getKey().equalsIgnoreCase(name) || e.getValue().getName().equalsIgnoreCase(name)) f = e.getValue();
                }
            }
            if (f == null) continue;
            if (c.isNull(i)) {
                if (!f.getType().isPrimitive()) set(f, entity, null);
            } else {
                set(f, entity, fromCursor(c, i, f, refs));
            }
        }
        if (entity instanceof EntityLazy && !refs.isEmpty()) {
            ((EntityLazy<?>) entity).lazyReferences = refs;
        }
        return entity;
    }

    /** Fills the @HasMany lists of an entity read from the database, pointing each child back to it. */
    private void loadChildren(Object parent) {
        if (hasMany.isEmpty() || ((Entity) parent).getId() == null) return;
        for (Field f : hasMany) {
            List<Object> children = listChildren(f, (Entity) parent);
            Field back = of(listElement(f)).getField(f.getAnnotation(HasMany.class).reference());
            for (Object child : children) {
                set(back, child, parent);
                if (child instanceof EntityLazy && ((EntityLazy<?>) child).lazyReferences != null) {
                    ((EntityLazy<?>) child).lazyReferences.remove(back.getName());
                }
            }
            set(f, parent, children);
        }
    }

    @SuppressWarnings("unchecked")
    private List<Object> listChildren(Field f, Entity parent) {
        EntityMapping child = of(listElement(f));
        child.ensureTable();
        Field back = child.getField(f.getAnnotation(HasMany.class).reference());
        return (List<Object>) query(child.entityClass, "select * from " + child.table + " where "
                + columnName(back) + " = ? order by id", new Object[]{parent.getId()});
    }

    /** Loads the row a lazy reference points to, unless the field was set since it was read. */
    static void resolve(EntityLazy<?> owner, String fieldName, Entity ref) {
        Field f = of(owner.getClass()).getField(fieldName);
        if (f == null || get(f, owner) != ref) return;
        List<?> rows = query(f.getType(), "select * from " + of(f.getType()).table + " where id = ?", new Object[]{ref.getId()});
        set(f, owner, rows.isEmpty() ? null : rows.get(0));
    }

    // ---------------------------------------------------------------- writing

    /** Checks @NotNull and @Length. */
    public void validate(Object entity) {
        for (Field f : fields.values()) {
            Object v = get(f, entity);
            if (v == null && f.isAnnotationPresent(NotNull.class)) {
                throw new IllegalArgumentException(entityClass.getSimpleName() + "." + f.getName() + " must not be null");
            }
            Length l = f.getAnnotation(Length.class);
            if (l != null && v instanceof String && (((String) v).length() < l.min() || ((String) v).length() > l.max())) {
                throw new IllegalArgumentException(entityClass.getSimpleName() + "." + f.getName()
                        + " must have " + l.min() + " to " + l.max() + " characters");
            }
        }
    }

    private ContentValues values(Object entity) {
        ContentValues cv = new ContentValues();
        for (Map.Entry<String, Field> e : columns.entrySet()) {
            Object v = toDb(e.getValue(), get(e.getValue(), entity));
            if (v == null) cv.putNull(e.getKey());
            else if (v instanceof Long) cv.put(e.getKey(), (Long) v);
            else if (v instanceof Double) cv.put(e.getKey(), (Double) v);
            else cv.put(e.getKey(), v.toString());
        }
        return cv;
    }

    /** Inserts the row (and the children) and sets the new id on the entity. */
    public void insert(Object entity) {
        validate(entity);
        ContentValues cv = values(entity);
        if (((Entity) entity).getId() == null) cv.remove("id");
        ((Entity) entity).setId(db().insertOrThrow(table, null, cv));
        saveChildren((Entity) entity);
    }

    /** Updates the row by its id (inserting it when missing) and saves the children. */
    public void update(Object entity) {
        if (((Entity) entity).getId() == null) {
            insert(entity);
            return;
        }
        validate(entity);
        ContentValues cv = values(entity);
        if (db().update(table, cv, "id = ?", new String[]{String.valueOf(((Entity) entity).getId())}) == 0) {
            db().insertOrThrow(table, null, cv);
        }
        saveChildren((Entity) entity);
    }

    /** Cascades a save to the @HasMany(cascadeAll) lists; rows no longer in a list are deleted. */
    private void saveChildren(Entity parent) {
        for (Field f : hasMany) {
            HasMany hm = f.getAnnotation(HasMany.class);
            List<?> list = (List<?>) get(f, parent);
            if (!hm.cascadeAll()) continue;
            EntityMapping child = of(listElement(f));
            child.ensureTable();
            Field back = child.getField(hm.reference());
            List<Long> kept = new ArrayList<Long>();
            for (Object c : list != null ? list : new ArrayList<Object>()) {
                set(back, c, parent);
                child.update(c);
                kept.add(((Entity) c).getId());
            }
            for (Object old : listChildren(f, parent)) {
                if (!kept.contains(((Entity) old).getId())) child.delete((Entity) old);
            }
        }
    }

    /** Deletes the row, and first the children of its @HasMany(cascadeAll) lists. */
    public void delete(Entity entity) {
        if (entity.getId() == null) return;
        for (Field f : hasMany) {
            if (!f.getAnnotation(HasMany.class).cascadeAll()) continue;
            EntityMapping child = of(listElement(f));
            for (Object c : listChildren(f, entity)) {
                child.delete((Entity) c);
            }
        }
        db().delete(table, "id = ?", new String[]{String.valueOf(entity.getId())});
    }
}
