/*
 * Holds JSON rows in memory per table name, ordered by insertion and keyed by id, loaded from a
 * seed stream whose "@" strings are turned into dates counted from today. Saving reduces nested
 * reference objects to bare ids, gives new rows the next id from a per-table counter, and stamps
 * each row with a strictly increasing clock value (plus a formatted "last_update" for the listed
 * tables). Rendering reverses this: each reference id is expanded into an object holding the
 * target row's plain fields, and keys starting with "_" are dropped. Child rows inside arrays draw
 * their ids from one shared "itens" counter. The table operations synchronize on the store
 * instance.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In-memory tables of the stub REST server (stand-in, see RestStubServer). Rows are JSON objects
 * with the app's JSON names; a reference to another row is kept as its bare id and written out
 * as a nested object. Keys starting with "_" are the stub's own (password, groups, change time)
 * and never leave it.
 */
class Store {

    /** JSON names that hold a reference, and the table they point into. */
    static final Map<String, String> REFS = new HashMap<>();
    static {
        REFS.put("zona", "zonas");
        REFS.put("contrato", "contratos");
        REFS.put("rua", "ruas");
        REFS.put("bairro", "bairros");
        REFS.put("cliente", "clientes");
        REFS.put("equipe", "equipes");
        REFS.put("executor_calceteiro", "equipes");
        REFS.put("user", "users");
        REFS.put("responsavel", "users");
        REFS.put("motorista", "users");
        REFS.put("funcionario", "users");
        REFS.put("user_realizado", "users");
        REFS.put("equipamento", "equipamentos");
        REFS.put("posto", "postos");
        REFS.put("produto", "produtos");
        REFS.put("unidade", "unidades");
        REFS.put("ocorrencia", "ocorrencias");
        REFS.put("pavimentacao", "pavimentacoes");
        REFS.put("manutencao", "manutencoes");
        REFS.put("equipamento_manutencao", "equipamentos-manutencoes");
        REFS.put("obra", "obras");
        REFS.put("obra_diario", "obra-diarios");
        REFS.put("obra_diario_dia", "obra-dias");
        REFS.put("obra_turno", "obra-turnos");
        REFS.put("turno", "turnos");
        REFS.put("notification", "notifications");
    }

    /** Tables whose rows carry the "last_update" date the app reads. */
    private static final Set<String> WITH_LAST_UPDATE = Set.of("obras", "obra-diarios", "obra-dias",
            "obra-dia-cargas", "obra-dia-equipamentos", "obra-dia-fotos", "obra-dia-funcionarios",
            "obra-dia-observacoes", "obra-dia-produtos", "obra-lembretes");

    static final String DATE_TIME = "dd/MM/yyyy HH:mm";
    static final String DATE = "dd/MM/yyyy";

    private final Map<String, LinkedHashMap<Long, JsonObject>> tables = new HashMap<>();
    private final Map<String, Long> lastIds = new HashMap<>();
    private long clock;

    /** Loads the seed; a string "@-3 08:30" is a date three days back at 08:30, "@-3" a date only. */
    Store(InputStream seed) {
        JsonObject root = JsonParser.parseReader(new InputStreamReader(seed, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> table : root.entrySet()) {
            for (JsonElement row : table.getValue().getAsJsonArray()) {
                JsonObject resolved = (JsonObject) resolveDates(row);
                normalize(resolved);
                long id = idOf(resolved);
                lastIds.put(table.getKey(), Math.max(id, lastIds.getOrDefault(table.getKey(), 0L)));
                stamp(table.getKey(), resolved);
                table(table.getKey()).put(id, resolved);
            }
        }
    }

    private static final Pattern RELATIVE_DATE = Pattern.compile("@([+-]?\\d+)(?: (\\d\\d):(\\d\\d))?");

    private static JsonElement resolveDates(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) copy.add(f.getKey(), resolveDates(f.getValue()));
            return copy;
        }
        if (e.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement item : e.getAsJsonArray()) copy.add(resolveDates(item));
            return copy;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = RELATIVE_DATE.matcher(e.getAsString());
            if (m.matches()) {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(1)));
                if (m.group(2) == null) return new JsonPrimitive(new SimpleDateFormat(DATE).format(cal.getTime()));
                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(2)));
                cal.set(Calendar.MINUTE, Integer.parseInt(m.group(3)));
                return new JsonPrimitive(new SimpleDateFormat(DATE_TIME).format(cal.getTime()));
            }
        }
        return e;
    }

    /** Server time in ms; strictly increasing, so "changed after lastUpdate" never misses a row. */
    synchronized long tick() {
        clock = Math.max(System.currentTimeMillis(), clock + 1);
        return clock;
    }

    synchronized long nextId(String table) {
        long id = lastIds.getOrDefault(table, 0L) + 1;
        lastIds.put(table, id);
        return id;
    }

    synchronized JsonObject get(String table, Long id) {
        return id == null ? null : table(table).get(id);
    }

    /**
     * Stores the row with references reduced to ids. A row whose id is known replaces the stored
     * one (keeping the stub's own keys); any other gets a new id.
     */
    synchronized JsonObject save(String table, JsonObject row) {
        normalize(row);
        JsonObject old = table(table).get(idOf(row));
        if (old == null) {
            row.addProperty("id", nextId(table));
        } else {
            for (Map.Entry<String, JsonElement> f : old.entrySet()) {
                if (f.getKey().startsWith("_") && !row.has(f.getKey())) row.add(f.getKey(), f.getValue());
            }
        }
        stamp(table, row);
        table(table).put(idOf(row), row);
        return row;
    }

    /** Marks the row changed now, for the lastUpdate filters. */
    synchronized void stamp(String table, JsonObject row) {
        long now = tick();
        row.addProperty("_updated", now);
        if (WITH_LAST_UPDATE.contains(table)) row.addProperty("last_update", new SimpleDateFormat(DATE_TIME).format(now));
    }

    synchronized JsonObject remove(String table, Long id) {
        return id == null ? null : table(table).remove(id);
    }

    synchronized List<JsonObject> list(String table, Predicate<JsonObject> filter) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject row : table(table).values()) if (filter.test(row)) result.add(row);
        return result;
    }

    private LinkedHashMap<Long, JsonObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    static long idOf(JsonObject row) {
        JsonElement id = row.get("id");
        return id == null || id.isJsonNull() ? 0 : id.getAsLong();
    }

    static Long ref(JsonObject row, String field) {
        JsonElement v = row.get(field);
        return v == null || v.isJsonNull() ? null : v.getAsLong();
    }

    /** Nested objects of the reference names become their ids; child lists keep their rows. */
    private void normalize(JsonObject row) {
        for (Map.Entry<String, JsonElement> f : row.entrySet()) {
            JsonElement v = f.getValue();
            if (REFS.containsKey(f.getKey()) && v.isJsonObject()) {
                JsonElement id = v.getAsJsonObject().get("id");
                f.setValue(id == null || id.isJsonNull() || id.getAsLong() <= 0 ? JsonNull.INSTANCE : id);
            } else if (v.isJsonArray()) {
                for (JsonElement item : v.getAsJsonArray()) {
                    if (!item.isJsonObject()) continue;
                    JsonObject child = item.getAsJsonObject();
                    normalize(child);
                    if (idOf(child) <= 0) child.addProperty("id", nextId("itens"));
                    else lastIds.put("itens", Math.max(idOf(child), lastIds.getOrDefault("itens", 0L)));
                }
            }
        }
    }

    /** The row as the app reads it: references as nested objects with their plain fields. */
    synchronized JsonObject render(JsonObject row) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> f : row.entrySet()) {
            String key = f.getKey();
            JsonElement v = f.getValue();
            if (key.startsWith("_")) continue;
            if (REFS.containsKey(key) && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
                out.add(key, renderRef(REFS.get(key), v.getAsLong()));
            } else if (v.isJsonArray()) {
                JsonArray items = new JsonArray();
                for (JsonElement item : v.getAsJsonArray()) items.add(item.isJsonObject() ? render(item.getAsJsonObject()) : item);
                out.add(key, items);
            } else {
                out.add(key, v);
            }
        }
        return out;
    }

    private JsonObject renderRef(String table, long id) {
        JsonObject out = new JsonObject();
        out.addProperty("id", id);
        JsonObject target = table(table).get(id);
        if (target == null) return out;
        for (Map.Entry<String, JsonElement> f : target.entrySet()) {
            JsonElement v = f.getValue();
            if (f.getKey().startsWith("_") || !v.isJsonPrimitive()) continue;
            if (REFS.containsKey(f.getKey()) && v.getAsJsonPrimitive().isNumber()) continue;
            out.add(f.getKey(), v);
        }
        return out;
    }
}
