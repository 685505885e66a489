/* Stand-in for the maker's json library, written from the app's calls. */
package br.com.allavio.api.json;

import java.util.Iterator;

import org.json.JSONException;

/** org.json's JSONObject without checked exceptions; a JSONException becomes a RuntimeException. */
public class JSONObject {
    final org.json.JSONObject object;

    public JSONObject() {
        this(new org.json.JSONObject());
    }

    public JSONObject(String json) {
        try {
            object = new org.json.JSONObject(json);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    JSONObject(org.json.JSONObject object) {
        this.object = object;
    }

    public boolean has(String name) {
        return object.has(name);
    }

    public Object get(String name) {
        try {
            return object.get(name);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public String getString(String name) {
        try {
            return object.getString(name);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public long getLong(String name) {
        try {
            return object.getLong(name);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public double getDouble(String name) {
        try {
            return object.getDouble(name);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean getBoolean(String name) {
        try {
            return object.getBoolean(name);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public JSONObject getJSONObject(String name) {
        try {
            return new JSONObject(object.getJSONObject(name));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public JSONArray getJSONArray(String name) {
        try {
            return new JSONArray(object.getJSONArray(name));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public Iterator keys() {
        return object.keys();
    }

    public Object remove(String name) {
        return object.remove(name);
    }

    public JSONObject put(String name, Object value) {
        try {
            object.put(name, unwrap(value));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    static Object unwrap(Object value) {
        if (value instanceof JSONObject) return ((JSONObject) value).object;
        if (value instanceof JSONArray) return ((JSONArray) value).array;
        return value;
    }

    @Override
    public String toString() {
        return object.toString();
    }
}
