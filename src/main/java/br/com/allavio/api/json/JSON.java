package br.com.allavio.api.json;

import java.util.List;

/** Maps a @JsonEntity class to JSON and back through its @JsonColumn fields. */
public class JSON<T> {
    private final Class<T> type;

    public JSON(Class<T> type) {
        this.type = type;
    }

    public JSONObject toJSON(T entity) {
        throw new UnsupportedOperationException();
    }

    public JSONArray toJSONArray(List<T> entities) {
        throw new UnsupportedOperationException();
    }

    public T fromJSON(String json) {
        throw new UnsupportedOperationException();
    }

    public List<T> fromJSONArray(String json) {
        return fromJSONArray(new JSONArray(json));
    }

    public List<T> fromJSONArray(JSONArray array) {
        throw new UnsupportedOperationException();
    }
}
