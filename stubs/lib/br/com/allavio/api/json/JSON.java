/* Stand-in for the maker's json library, written from the app's calls. */
package br.com.allavio.api.json;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

import br.com.allavio.api.json.annotations.JsonColumn;
import br.com.allavio.api.json.annotations.JsonEnumType;

/**
 * Maps a class to JSON and back through its @JsonColumn fields, inherited ones included. A key
 * that is missing or null in the JSON leaves its field as it was.
 */
public class JSON<T> {
    private final Class<T> type;

    public JSON(Class<T> type) {
        this.type = type;
    }

    public JSONObject toJSON(T entity) {
        return new JSONObject(write(entity));
    }

    public JSONArray toJSONArray(List<T> entities) {
        return new JSONArray(writeList(entities));
    }

    public T fromJSON(String json) {
        return read(type, new JSONObject(json).object);
    }

    public List<T> fromJSONArray(String json) {
        return fromJSONArray(new JSONArray(json));
    }

    public List<T> fromJSONArray(JSONArray array) {
        return readList(type, array.array);
    }

    private static org.json.JSONObject write(Object entity) {
        org.json.JSONObject obj = new org.json.JSONObject();
        try {
            for (Class<?> c = entity.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    JsonColumn col = field.getAnnotation(JsonColumn.class);
                    if (col == null || Modifier.isStatic(field.getModifiers())) continue;
                    Object value = toJsonValue(col, field.getType(), getValue(entity, field, col));
                    obj.put(key(field, col), value == null ? org.json.JSONObject.NULL : value);
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return obj;
    }

    private static org.json.JSONArray writeList(Collection<?> entities) {
        org.json.JSONArray arr = new org.json.JSONArray();
        for (Object entity : entities) {
            arr.put(write(entity));
        }
        return arr;
    }

    private static Object toJsonValue(JsonColumn col, Class<?> fieldType, Object value) {
        if (value == null) return null;
        if (value instanceof Date) {
            return new SimpleDateFormat(col.patternToDateConverter()).format((Date) value);
        }
        if (value instanceof Enum) {
            Enum<?> e = (Enum<?>) value;
            if (col.enumConverter() == JsonEnumType.STRING) {
                return col.enumUpperCase() ? e.name().toUpperCase() : e.name();
            }
            return e.ordinal() + col.enumOrdinalDiff();
        }
        if (value instanceof Collection) return writeList((Collection<?>) value);
        if (col.isComplexType()) return write(value);
        return value;
    }

    private static <E> E read(Class<E> type, org.json.JSONObject obj) {
        E entity = newInstance(type);
        try {
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    JsonColumn col = field.getAnnotation(JsonColumn.class);
                    String key = col == null ? null : key(field, col);
                    if (col == null || Modifier.isStatic(field.getModifiers()) || obj.isNull(key)) continue;
                    setValue(entity, field, col, fromJsonValue(col, field.getType(), obj, key));
                }
            }
        } catch (JSONException | ParseException e) {
            throw new RuntimeException(e);
        }
        return entity;
    }

    private static <E> List<E> readList(Class<E> type, org.json.JSONArray arr) {
        List<E> list = new LinkedList<E>();
        try {
            for (int i = 0; i < arr.length(); i++) {
                list.add(read(type, arr.getJSONObject(i)));
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return list;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object fromJsonValue(JsonColumn col, Class<?> t, org.json.JSONObject obj, String key)
            throws JSONException, ParseException {
        if (t == String.class) return obj.getString(key);
        if (t == Long.class || t == long.class) return obj.getLong(key);
        if (t == Integer.class || t == int.class) return obj.getInt(key);
        if (t == Double.class || t == double.class) return obj.getDouble(key);
        if (t == Boolean.class || t == boolean.class) return obj.getBoolean(key);
        if (t == Date.class) {
            return new SimpleDateFormat(col.patternToDateConverter()).parse(obj.getString(key));
        }
        if (t.isEnum()) {
            if (col.enumConverter() == JsonEnumType.STRING) {
                String name = obj.getString(key);
                return Enum.valueOf((Class<Enum>) t, col.enumUpperCase() ? name.toUpperCase() : name);
            }
            return t.getEnumConstants()[obj.getInt(key) - col.enumOrdinalDiff()];
        }
        if (List.class.isAssignableFrom(t)) return readList(col.genericListType(), obj.getJSONArray(key));
        if (col.isComplexType()) return read(t, obj.getJSONObject(key));
        return obj.get(key);
    }

    private static String key(Field field, JsonColumn col) {
        return col.name().isEmpty() ? field.getName() : col.name();
    }

    private static String capitalized(Field field) {
        String name = field.getName();
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    // useJavaBean goes through the getter and setter, so lazily loaded relations are read.
    private static Object getValue(Object entity, Field field, JsonColumn col) {
        try {
            if (col.useJavaBean()) {
                Method getter = findMethod(entity.getClass(), "get" + capitalized(field));
                if (getter == null) getter = findMethod(entity.getClass(), "is" + capitalized(field));
                if (getter != null) return getter.invoke(entity);
            }
            field.setAccessible(true);
            return field.get(entity);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static void setValue(Object entity, Field field, JsonColumn col, Object value) {
        try {
            if (col.useJavaBean()) {
                Method setter = findMethod(entity.getClass(), "set" + capitalized(field), field.getType());
                if (setter != null) {
                    setter.invoke(entity, value);
                    return;
                }
            }
            field.setAccessible(true);
            field.set(entity, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Method findMethod(Class<?> type, String name, Class<?>... params) {
        try {
            return type.getMethod(name, params);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static <E> E newInstance(Class<E> type) {
        try {
            Constructor<E> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
