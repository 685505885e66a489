/* Stand-in for the maker's json library, written from the app's calls. */
package br.com.allavio.api.json;

import org.json.JSONException;

/** org.json's JSONArray without checked exceptions; a JSONException becomes a RuntimeException. */
public class JSONArray {
    final org.json.JSONArray array;

    public JSONArray(String json) {
        try {
            array = new org.json.JSONArray(json);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    JSONArray(org.json.JSONArray array) {
        this.array = array;
    }

    public int length() {
        return array.length();
    }

    public JSONObject getJSONObject(int index) {
        try {
            return new JSONObject(array.getJSONObject(index));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return array.toString();
    }
}
