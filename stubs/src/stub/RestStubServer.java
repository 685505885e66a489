package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the app's REST server and for the geocoding service MapsService calls, for runs and
 * tests on this machine. Written from the app's own calls (rest/*, loaders/*, TokenRest,
 * GenericResourceRest, MapsService) and nothing else; its data starts from the made-up seed.json
 * and keeps what the app posts. It listens on 127.0.0.1 only.
 *
 * Point the app at it with the setting KEY_SERVER = baseUrl() (for example
 * "http://127.0.0.1:8080/rest/"; the app appends paths such as "ordem-servico/" straight to it),
 * and AppConfigs.GoogleGeoCoddingApiUrl = geocodeUrl().
 */
public class RestStubServer {

    private static final String GEOCODE_PATH = "/maps/api/geocode/json";

    /** Simple lists: app path -> table, filtered by lastUpdate and paged. */
    private static final Map<String, String> LISTS = new HashMap<>();
    static {
        LISTS.put("users/", "users");
        LISTS.put("equipes/", "equipes");
        LISTS.put("clientes/", "clientes");
        LISTS.put("contratos/", "contratos");
        LISTS.put("unidades/", "unidades");
        LISTS.put("produtos-manutencao/", "produtos");
        LISTS.put("ruas/", "ruas");
        LISTS.put("bairros/", "bairros");
        LISTS.put("zonas/", "zonas");
        LISTS.put("equipamentos/", "equipamentos");
        LISTS.put("menutencoes/", "manutencoes");
        LISTS.put("menutencao-itens/", "manutencao-itens");
        LISTS.put("equipamentos-manutencoes/", "equipamentos-manutencoes");
        LISTS.put("ocorrencias/", "ocorrencias");
        LISTS.put("pavimentacoes/", "pavimentacoes");
        LISTS.put("postos/", "postos");
        LISTS.put("turno/", "turnos");
        LISTS.put("controle-abastecimento/", "controle-abastecimento");
        LISTS.put("controle-horas/", "controle-horas");
        LISTS.put("controle-manutencao/", "controle-manutencao");
        LISTS.put("controle-manutencao-alerta/", "controle-manutencao-alerta");
    }

    /** Daily-log posts "obra/dia/<kind>/create/" and removals "…/remove/": kind -> table. */
    private static final Map<String, String> OBRA_KINDS = new HashMap<>();
    static {
        OBRA_KINDS.put("dia", "obra-dias");
        OBRA_KINDS.put("material", "obra-dia-produtos");
        OBRA_KINDS.put("servico", "obra-dia-produtos");
        OBRA_KINDS.put("observacao", "obra-dia-observacoes");
        OBRA_KINDS.put("funcionario", "obra-dia-funcionarios");
        OBRA_KINDS.put("equipamento", "obra-dia-equipamentos");
        OBRA_KINDS.put("carga", "obra-dia-cargas");
        OBRA_KINDS.put("foto", "obra-dia-fotos");
        OBRA_KINDS.put("lembrete", "obra-lembretes");
    }

    /** Removal names (as the app sends and reads them) -> table. */
    private static final Map<String, String> REMOVABLE = new HashMap<>();
    static {
        REMOVABLE.put("ordem-servico", "ordem-servico");
        for (Map.Entry<String, String> k : OBRA_KINDS.entrySet()) {
            if (!k.getKey().equals("dia")) REMOVABLE.put("obra-" + k.getKey(), k.getValue());
        }
    }

    private static final List<String> COMPONENTS = List.of("cargas", "equipamentos", "funcionarios", "observacoes", "produtos");

    private final HttpServer server;
    private final ExecutorService executor;
    private final Store store;

    private RestStubServer(int port) throws IOException {
        try (InputStream seed = RestStubServer.class.getResourceAsStream("/seed.json")) {
            if (seed == null) throw new IOException("seed.json is not on the class path");
            store = new Store(seed);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "rest-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static RestStubServer start(int port) throws IOException {
        return new RestStubServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value the setting KEY_SERVER holds. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/rest/";
    }

    /** The value AppConfigs.GoogleGeoCoddingApiUrl holds. */
    public String geocodeUrl() {
        return "http://127.0.0.1:" + port() + GEOCODE_PATH;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Another client's change, for tests: the given fields over the stored row with that id, or a new row. */
    public void save(String table, String json) {
        JsonObject row = JsonParser.parseString(json).getAsJsonObject();
        JsonObject old = store.get(table, Store.idOf(row));
        if (old != null) old.entrySet().forEach(f -> { if (!row.has(f.getKey())) row.add(f.getKey(), f.getValue()); });
        store.save(table, row);
    }

    public static void main(String[] args) throws Exception {
        RestStubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("REST stub: KEY_SERVER = " + stub.baseUrl());
        System.out.println("geocoding: GoogleGeoCoddingApiUrl = " + stub.geocodeUrl());
        System.out.println("users: admin/admin, equipe/equipe, repav/repav, calceteiro/calceteiro");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------------------------------
    // HTTP

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(JsonElement e) {
        return new Reply(200, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(int status, String s) {
        return new Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(boolean error, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("message", message);
        return json(o);
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = route(ex);
        } catch (Exception e) {
            reply = text(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(HttpExchange ex) throws IOException {
        // getServerUrlBase() strips "rest" and leaves "//" before "ordem-servico-recursos/".
        URI uri = ex.getRequestURI();
        String path = (uri.getScheme() == null && uri.getRawAuthority() != null ? "//" + uri.getRawAuthority() : "") + uri.getRawPath();
        path = path.replaceAll("/{2,}", "/");
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (path.equals(GEOCODE_PATH)) return geocode(q);
        boolean rest = path.startsWith("/rest/");
        String p = path.substring(rest ? 6 : 1);
        if (p.startsWith("ordem-servico-recursos/")) return recurso(p.substring("ordem-servico-recursos/".length()));
        if (!rest) return text(404, "not found: " + path);

        JsonObject user = authenticate(ex);
        if (user == null) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"rest\"");
            return text(401, "invalid user or password");
        }
        if ("POST".equals(ex.getRequestMethod())) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            return post(ex, p, q, body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject(), user);
        }
        return get(ex, p, q, user);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    /** HTTP Basic authentication; the user must exist, be enabled and match its password. */
    private JsonObject authenticate(HttpExchange ex) {
        String basic = ex.getRequestHeaders().getFirst("Authorization");
        if (basic == null || !basic.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        String pair;
        try {
            pair = new String(Base64.getMimeDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int i = pair.indexOf(':');
        if (i < 0) return null;
        String name = pair.substring(0, i);
        String password = pair.substring(i + 1);
        for (JsonObject u : store.list("users", u -> name.equalsIgnoreCase(str(u, "username")))) {
            if (password.equals(str(u, "_password")) && !Boolean.FALSE.equals(bool(u, "enabled"))) return u;
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // GET

    private Reply get(HttpExchange ex, String p, Map<String, String> q, JsonObject user) throws IOException {
        long lastUpdate = lastUpdate(q);
        switch (p) {
            case "timestamp/":
                return json(new com.google.gson.JsonPrimitive(String.valueOf(store.tick())));
            case "token/":
                return token(q);
            case "group/":
                return page(ex, q, store.list("equipes", e -> contains(user.getAsJsonArray("_groups"), Store.idOf(e))), true);
            case "motoristas/":
                return page(ex, q, store.list("users", u -> Boolean.TRUE.equals(bool(u, "motorista"))), true);
            case "horas-equipamentos/":
                return horasEquipamentos(ex, q);
            case "notifications/":
                return notifications(ex, q, user, lastUpdate);
            case "ordem-servico/":
                return ordensServico(ex, q, lastUpdate);
            case "ordem-servico/imagens": {
                Long os = longParam(q, "id");
                return json(renderAll(store.list("os-imagens", i -> os == null || os.equals(Store.ref(i, "ordem_servico")))));
            }
            case "item-removido/":
                return page(ex, q, store.list("item-removido", r -> changed(r, lastUpdate)), false);
            case "obra/":
                return page(ex, q, store.list("obras", o -> changed(o, lastUpdate)
                        && matches(o, "obra_tipo", longParam(q, "obra_tipo"))), true);
            case "obra/turno/":
                return page(ex, q, store.list("obra-turnos", t -> changed(t, lastUpdate)
                        && matches(t, "obra", longParam(q, "obra_id"))), true);
            case "obra/dia/":
                return page(ex, q, store.list("obra-dias", d -> changed(d, lastUpdate)
                        && matches(d, "obra_diario", longParam(q, "obra_diario_id"))), true);
            case "obra/dia/componentes/":
                return componentes(ex, q, lastUpdate);
            case "obra/lembrete/": {
                Long diario = longParam(q, "obra_diario_id");
                return page(ex, q, store.list("obra-lembretes", l -> changed(l, lastUpdate)
                        && (diario != null ? matches(l, "obra_diario", diario) : ofUsersTeams(l, user))), true);
            }
            case "servicos-total-pagar/":
                return servicosTotalPagar(q);
            default:
        }
        if (LISTS.containsKey(p)) {
            return page(ex, q, store.list(LISTS.get(p), r -> changed(r, lastUpdate)), true);
        }
        Matcher m = Pattern.compile("item-removido/([^/]*)").matcher(p);
        if (m.matches()) return removeByName(q.get("name"), parseLong(m.group(1)));
        m = Pattern.compile("obra/change-status-processamento/(\\d+)/?").matcher(p);
        if (m.matches()) return changeStatusProcessamento(Long.parseLong(m.group(1)), longParam(q, "status"));
        m = Pattern.compile("obra/limpeza/recebida/(\\d+)/?").matcher(p);
        if (m.matches()) return limpezaRecebida(Long.parseLong(m.group(1)));
        Reply removal = removePath(p);
        if (removal != null) return removal;
        return text(404, "not found: " + p);
    }

    /** Without obra_diario_id the server answers the reminders of the works of the user's teams. */
    private boolean ofUsersTeams(JsonObject lembrete, JsonObject user) {
        Long diario = Store.ref(lembrete, "obra_diario");
        for (JsonObject obra : store.list("obras", o -> diario != null && diario.equals(Store.ref(o, "obra_diario")))) {
            Long equipe = Store.ref(obra, "equipe");
            if (equipe != null && contains(user.getAsJsonArray("_groups"), equipe)) return true;
        }
        return false;
    }

    private static long lastUpdate(Map<String, String> q) {
        Long l = longParam(q, "lastUpdate");
        return l == null ? 0 : l;
    }

    private static boolean changed(JsonObject row, long lastUpdate) {
        return row.get("_updated").getAsLong() > lastUpdate;
    }

    private static boolean matches(JsonObject row, String field, Long value) {
        return value == null || value.equals(Store.ref(row, field));
    }

    /**
     * One page of rows: an object with "results" and "next" (the URL of the next page, or null),
     * or a bare array. Without page_size everything comes in one page.
     */
    private Reply page(HttpExchange ex, Map<String, String> q, List<JsonObject> rows, boolean asObject) {
        Long size = longParam(q, "page_size");
        Long page = longParam(q, "page");
        int pageSize = size == null || size <= 0 ? Math.max(rows.size(), 1) : size.intValue();
        int pageNumber = page == null || page <= 0 ? 1 : page.intValue();
        int from = Math.min((pageNumber - 1) * pageSize, rows.size());
        int to = Math.min(from + pageSize, rows.size());
        JsonArray results = renderAll(rows.subList(from, to));
        if (!asObject) return json(results);
        JsonObject o = new JsonObject();
        o.addProperty("next", to < rows.size() ? pageUrl(ex, pageNumber + 1) : null);
        o.add("results", results);
        return json(o);
    }

    private static String pageUrl(HttpExchange ex, int page) {
        String raw = ex.getRequestURI().getRawQuery();
        raw = raw == null ? "" : raw.replaceAll("(^|&)page=[^&]*", "");
        return "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getRawPath()
                + "?" + (raw.isEmpty() || raw.startsWith("&") ? raw.replaceFirst("^&", "") : raw) + "&page=" + page;
    }

    private JsonArray renderAll(List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        for (JsonObject r : rows) a.add(store.render(r));
        return a;
    }

    /** Orders changed since lastUpdate, opened on or after dataAbertura (dd/MM/yyyy). */
    private Reply ordensServico(HttpExchange ex, Map<String, String> q, long lastUpdate) {
        Date from = parseDate(q.get("dataAbertura"), Store.DATE);
        return page(ex, q, store.list("ordem-servico", os -> changed(os, lastUpdate)
                && (from == null || !dayOf(str(os, "data_abertura")).before(from))), true);
    }

    /** Each user-notification row with the fields of its notification nested under "notification". */
    private Reply notifications(HttpExchange ex, Map<String, String> q, JsonObject user, long lastUpdate) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject un : store.list("user-notifications", un -> same(Store.idOf(user), Store.ref(un, "_destinatario")))) {
            JsonObject n = store.get("notifications", Store.ref(un, "notification"));
            if (n == null || !(changed(un, lastUpdate) || changed(n, lastUpdate))) continue;
            JsonObject row = un.deepCopy();
            row.add("notification", store.render(n));
            mine.add(row);
        }
        return page(ex, q, mine, true);
    }

    /**
     * Total hours per equipment: its hour meter's last reading in the hour records (the app starts
     * a new record from it).
     */
    private Reply horasEquipamentos(HttpExchange ex, Map<String, String> q) {
        List<JsonObject> totals = new ArrayList<>();
        for (JsonObject eq : store.list("equipamentos", e -> true)) {
            double total = 0;
            for (JsonObject h : store.list("controle-horas", h -> same(Store.idOf(eq), Store.ref(h, "equipamento")))) {
                for (String field : new String[]{"horimetro_inicio", "horimetro_fim"}) {
                    Double reading = number(str(h, field));
                    if (reading != null) total = Math.max(total, reading);
                }
            }
            JsonObject t = new JsonObject();
            t.addProperty("equipamento_id", Store.idOf(eq));
            t.addProperty("total_horas", total);
            totals.add(t);
        }
        return page(ex, q, totals, false);
    }

    /** Days of one daily log whose components changed, each with those components. */
    private Reply componentes(HttpExchange ex, Map<String, String> q, long lastUpdate) {
        Long diario = longParam(q, "obra_diario_id");
        List<JsonObject> days = new ArrayList<>();
        for (JsonObject day : store.list("obra-dias", d -> matches(d, "obra_diario", diario))) {
            JsonObject out = day.deepCopy();
            boolean any = false;
            for (String kind : COMPONENTS) {
                JsonArray items = new JsonArray();
                for (JsonObject c : store.list("obra-dia-" + kind, c -> same(Store.idOf(day), Store.ref(c, "obra_diario_dia"))
                        && changed(c, lastUpdate))) {
                    items.add(c);
                    any = true;
                }
                out.add(kind, items);
            }
            if (any) days.add(out);
        }
        return page(ex, q, days, true);
    }

    /** A token for an order's PDF or images, valid for an hour; an empty list for anything else. */
    private Reply token(Map<String, String> q) {
        JsonArray result = new JsonArray();
        Long id = longParam(q, "objectId");
        String recurso = q.get("resource");
        if ("os".equals(q.get("objectName")) && store.get("ordem-servico", id) != null
                && ("pdf".equals(recurso) || "imagens".equals(recurso))) {
            JsonObject t = new JsonObject();
            t.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
            t.addProperty("valido_ate", new SimpleDateFormat(Store.DATE_TIME).format(new Date(System.currentTimeMillis() + 3600_000L)));
            t.addProperty("objectId", id);
            t.addProperty("recurso", recurso);
            result.add(store.render(store.save("tokens", t)));
        }
        return json(result);
    }

    /** "ordem-servico-recursos/<token>": the order's PDF, or a page with its photos. */
    private Reply recurso(String token) throws IOException {
        List<JsonObject> found = store.list("tokens", t -> token.equals(str(t, "token")));
        if (found.isEmpty()) return text(404, "token not found");
        JsonObject t = found.get(0);
        Date validUntil = parseDate(str(t, "valido_ate"), Store.DATE_TIME);
        if (validUntil == null || validUntil.getTime() + 60_000L < System.currentTimeMillis()) return text(403, "token expired");
        JsonObject stored = store.get("ordem-servico", Store.ref(t, "objectId"));
        if (stored == null) return text(404, "order not found");
        JsonObject os = store.render(stored);
        if ("pdf".equals(str(t, "recurso"))) return new Reply(200, "application/pdf", pdf(describe(os)));
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h3>O.S ")
                .append(escapeHtml(str(os, "os_cliente"))).append("</h3>");
        List<JsonObject> images = store.list("os-imagens", i -> same(Store.idOf(os), Store.ref(i, "ordem_servico")));
        if (images.isEmpty()) html.append("<p>Nenhuma imagem.</p>");
        for (JsonObject img : images) {
            html.append("<p>").append(escapeHtml(str(img, "photo_name"))).append("</p><img style=\"max-width:100%\" src=\"data:image/jpeg;base64,")
                    .append(Base64.getEncoder().encodeToString(decodePhoto(str(img, "content")))).append("\">");
        }
        return new Reply(200, "text/html; charset=utf-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Photos arrive as Base64 of the gzipped JPEG (Base64.encodeBytes(bytes, Base64.GZIP)). */
    static byte[] decodePhoto(String content) throws IOException {
        byte[] raw = Base64.getMimeDecoder().decode(content == null ? "" : content);
        if (raw.length > 1 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b) {
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                raw = in.readAllBytes();
            }
        }
        return raw;
    }

    private static final String[] OS_TIPOS = {"Manutenção Hidráulica", "Ligação de Água", "Pavimentação", "Ligação de Esgoto"};
    private static final String[] OS_STATUS = {"Aguardando", "Recebido", "Finalizado"};

    private static List<String> describe(JsonObject os) {
        List<String> lines = new ArrayList<>();
        lines.add("Ordem de Serviço " + str(os, "os_cliente"));
        lines.add("Tipo: " + label(OS_TIPOS, os, "os_tipo") + "    Status: " + label(OS_STATUS, os, "status"));
        lines.add("Aberta em: " + str(os, "data_abertura"));
        lines.add("Cliente: " + str(obj(os, "cliente"), "nome"));
        lines.add("Endereço: " + str(obj(os, "rua"), "descricao") + ", " + str(os, "numero") + " - " + str(obj(os, "bairro"), "descricao"));
        lines.add("Referência: " + str(os, "referencia"));
        lines.add("Solicitante: " + str(os, "solicitante_nome") + " " + str(os, "solicitante_fone"));
        lines.add("");
        lines.add("Ocorrências:");
        for (JsonElement e : array(os, "ocorrencias")) {
            JsonObject o = e.getAsJsonObject();
            lines.add("  " + str(o, "data_hora") + " - " + str(obj(o, "ocorrencia"), "descricao") + " (" + str(obj(o, "equipe"), "name") + ") " + str(o, "observacao"));
        }
        lines.add("Materiais e serviços:");
        for (JsonElement e : array(os, "produtos")) {
            JsonObject o = e.getAsJsonObject();
            lines.add("  " + str(o, "quantidade") + " x " + str(obj(o, "produto"), "descricao"));
        }
        lines.add("Pavimentação:");
        for (JsonElement e : array(os, "pavimentacoes")) {
            JsonObject o = e.getAsJsonObject();
            lines.add("  " + str(obj(o, "pavimentacao"), "descricao") + ": " + str(o, "comprimento") + " x " + str(o, "largura") + " = " + str(o, "area") + " m2");
        }
        return lines;
    }

    /** A one-page PDF with the lines in Helvetica. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 800 Td 15 TL\n");
        for (String line : lines) {
            text.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
        }
        text.append("ET");
        byte[] content = text.toString().getBytes(StandardCharsets.ISO_8859_1);
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
        }
        offsets.add(out.size());
        write(out, "5 0 obj\n<< /Length " + content.length + " >>\nstream\n");
        out.write(content, 0, content.length);
        write(out, "\nendstream\nendobj\n");
        int xref = out.size();
        StringBuilder table = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int offset : offsets) table.append(String.format("%010d 00000 n \n", offset));
        table.append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, table.toString());
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }

    /**
     * Payable services, computed from what the orders and daily logs hold: order items of the
     * service kinds (team = the one of the latest occurrence) and work services (team of the work).
     * Filters data_inicio/data_fim (dd/MM/yyyy) and equipe (its name). next_page is the next page's
     * number, or null on the last page.
     */
    private Reply servicosTotalPagar(Map<String, String> q) {
        Date inicio = parseDate(q.get("data_inicio"), Store.DATE);
        Date fim = parseDate(q.get("data_fim"), Store.DATE);
        String equipe = q.get("equipe");
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject os : store.list("ordem-servico", o -> true)) {
            JsonObject last = null;
            for (JsonElement e : array(os, "ocorrencias")) {
                JsonObject o = e.getAsJsonObject();
                if (last == null || !dayTime(str(o, "data_hora")).before(dayTime(str(last, "data_hora")))) last = o;
            }
            if (last == null || Store.ref(last, "equipe") == null || str(last, "data_hora") == null) continue;
            for (JsonElement e : array(os, "produtos")) {
                JsonObject item = e.getAsJsonObject();
                JsonObject produto = store.get("produtos", Store.ref(item, "produto"));
                if (produto == null || !Set.of(1L, 2L, 6L).contains(produto.get("tipo_destino").getAsLong())) continue;
                items.add(servico(Store.idOf(item), produto, item, os.get("status").getAsLong(),
                        str(last, "data_hora").substring(0, 10), Store.ref(last, "equipe")));
            }
        }
        for (JsonObject item : store.list("obra-dia-produtos", i -> true)) {
            JsonObject produto = store.get("produtos", Store.ref(item, "produto"));
            JsonObject day = store.get("obra-dias", Store.ref(item, "obra_diario_dia"));
            if (produto == null || day == null || produto.get("tipo_destino").getAsLong() != 3) continue;
            for (JsonObject obra : store.list("obras", o -> Store.ref(o, "obra_diario") != null
                    && Store.ref(o, "obra_diario").equals(Store.ref(day, "obra_diario")) && Store.ref(o, "equipe") != null)) {
                items.add(servico(1_000_000 + Store.idOf(item), produto, item, 3, str(day, "data"), Store.ref(obra, "equipe")));
            }
        }
        items.removeIf(s -> {
            Date d = parseDate(str(s, "data_execucao"), Store.DATE);
            JsonObject team = store.get("equipes", Store.ref(s, "equipe"));
            return (inicio != null && d.before(inicio)) || (fim != null && d.after(fim))
                    || (equipe != null && (team == null || !equipe.equalsIgnoreCase(str(team, "name"))));
        });
        items.sort(Comparator.comparing(s -> parseDate(str(s, "data_execucao"), Store.DATE)));
        Long size = longParam(q, "page_size");
        Long page = longParam(q, "page");
        int pageSize = size == null || size <= 0 ? 100 : size.intValue();
        int pageNumber = page == null || page <= 0 ? 1 : page.intValue();
        int from = Math.min((pageNumber - 1) * pageSize, items.size());
        JsonObject o = new JsonObject();
        o.add("data", renderAll(items.subList(from, Math.min(from + pageSize, items.size()))));
        o.addProperty("next_page", from + pageSize < items.size() ? pageNumber + 1 : null);
        return json(o);
    }

    private static JsonObject servico(long id, JsonObject produto, JsonObject item, long status, String data, long equipe) {
        Double quantidade = number(str(item, "quantidade"));
        if (quantidade == null) quantidade = 0.0;
        JsonObject s = new JsonObject();
        s.addProperty("id", id);
        s.addProperty("preco", quantidade * produto.get("valor_unitario").getAsDouble());
        s.addProperty("quantidade", quantidade);
        s.addProperty("status", status);
        s.addProperty("data_execucao", data);
        s.addProperty("produto", Store.idOf(produto));
        s.addProperty("equipe", equipe);
        return s;
    }

    /** Google-style geocoding over the seed's street table ("geocode"), offset by the house number. */
    private Reply geocode(Map<String, String> q) {
        // Only the address parameter is read, and any key or other parameter is ignored. Google's
        // Geocoding API, by contrast, refuses a request without a valid key. A missing address
        // gives ZERO_RESULTS here, where Google answers INVALID_REQUEST.
        String address = plain(q.getOrDefault("address", ""));
        JsonObject best = null;
        String bestName = "";
        for (JsonObject g : store.list("geocode", g -> true)) {
            JsonObject rua = store.get("ruas", Store.ref(g, "rua"));
            String name = rua == null ? "" : plain(str(rua, "descricao"));
            // An address is found only when its accent-free, lower-cased text contains a street
            // name from the seed, and the longest such name wins. No address outside the seed's
            // streets is ever geocoded, unlike Google's service.
            if (!name.isEmpty() && address.contains(name) && name.length() > bestName.length()) {
                best = g;
                bestName = name;
            }
        }
        JsonObject reply = new JsonObject();
        JsonArray results = new JsonArray();
        if (best != null) {
            Matcher n = Pattern.compile("^\\s*(\\d+)").matcher(address.substring(address.indexOf(bestName) + bestName.length()));
            int numero = n.find() ? Integer.parseInt(n.group(1)) : 0;
            JsonObject location = new JsonObject();
            // The point is the street's single seed coordinate, moved 0.00001 degree south and
            // east per house number and rounded to six decimals. For example, number 120 shifts
            // both lat and lng by 0.0012. Google's service does not place the point this way; it
            // uses the real street.
            location.addProperty("lat", Math.round((best.get("lat").getAsDouble() - numero * 0.00001) * 1e6) / 1e6);
            location.addProperty("lng", Math.round((best.get("lng").getAsDouble() + numero * 0.00001) * 1e6) / 1e6);
            JsonObject geometry = new JsonObject();
            geometry.add("location", location);
            // This is always RANGE_INTERPOLATED, even when no house number was found. Google's
            // service picks among ROOFTOP, RANGE_INTERPOLATED, GEOMETRIC_CENTER and APPROXIMATE.
            geometry.addProperty("location_type", "RANGE_INTERPOLATED");
            JsonObject result = new JsonObject();
            // The formatted address is only the street and number, with 0 when none was found, and
            // no city or country. A result also holds only formatted_address and geometry, while
            // Google's results also carry address_components, place_id, types and a geometry
            // viewport.
            result.addProperty("formatted_address", str(store.get("ruas", Store.ref(best, "rua")), "descricao") + ", " + numero);
            result.add("geometry", geometry);
            results.add(result);
        }
        reply.add("results", results);
        // Only OK or ZERO_RESULTS is ever sent; none of the other statuses of Google's service
        // occur here.
        reply.addProperty("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
        return json(reply);
    }

    private static String plain(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    // ---------------------------------------------------------------------------------------
    // POST and changes

    private Reply post(HttpExchange ex, String p, Map<String, String> q, JsonObject body, JsonObject user) {
        switch (p) {
            case "ordem-servico/":
                if (str(body, "data_abertura") == null) body.addProperty("data_abertura", new SimpleDateFormat(Store.DATE_TIME).format(new Date()));
                return json(store.render(store.save("ordem-servico", body)));
            case "ordem-servico/imagens":
                return osImagem(q, body);
            case "controle-abastecimento/":
            case "controle-horas/":
            case "controle-manutencao/":
            case "controle-manutencao-alerta/":
                // These callers read the new id as plain text.
                return text(200, String.valueOf(Store.idOf(store.save(LISTS.get(p), body))));
            case "notifications/":
                return notificationRead(body, user);
            default:
        }
        Matcher m = Pattern.compile("obra/(?:dia/(?:(\\w+)/)?|(lembrete)/)create/").matcher(p);
        if (m.matches()) {
            String kind = m.group(2) != null ? "lembrete" : m.group(1) == null ? "dia" : m.group(1);
            String table = OBRA_KINDS.get(kind);
            if (table == null) return text(404, "not found: " + p);
            // A day is stored alone; its components come through their own paths.
            if (kind.equals("dia")) for (String c : COMPONENTS) body.remove(c);
            body.remove("fotos");
            if (body.get("user") == null || body.get("user").isJsonNull()) body.addProperty("user", Store.idOf(user));
            return json(store.render(store.save(table, body)));
        }
        return text(404, "not found: " + p);
    }

    private Reply osImagem(Map<String, String> q, JsonObject body) {
        Long os = longParam(q, "id");
        if (store.get("ordem-servico", os) == null) return text(404, "order not found: " + os);
        String name = str(body, "photo_name");
        List<JsonObject> same = store.list("os-imagens", i -> os.equals(Store.ref(i, "ordem_servico")) && name != null && name.equals(str(i, "photo_name")));
        JsonObject img = new JsonObject();
        if (!same.isEmpty()) img.addProperty("id", Store.idOf(same.get(0)));
        img.addProperty("ordem_servico", os);
        img.addProperty("photo_name", name);
        img.addProperty("os_tipo_selecionada", longParam(q, "os_tipo_selecionada"));
        img.addProperty("content", str(body, "content"));
        return text(200, String.valueOf(Store.idOf(store.save("os-imagens", img))));
    }

    /** The app posts a notification once it is read (with read_at); its id is the user-notification row's. */
    private Reply notificationRead(JsonObject body, JsonObject user) {
        JsonObject un = store.get("user-notifications", Store.idOf(body));
        if (un == null || !same(Store.idOf(user), Store.ref(un, "_destinatario"))) return text(404, "notification not found");
        un.add("read_at", body.get("read_at"));
        store.stamp("user-notifications", un);
        return text(200, String.valueOf(Store.idOf(un)));
    }

    private Reply changeStatusProcessamento(long id, Long status) {
        JsonObject obra = store.get("obras", id);
        if (obra == null) return error(true, "Obra " + id + " não encontrada");
        if (status == null || status < 1 || status > 5) return error(true, "Status de processamento inválido: " + status);
        obra.addProperty("status_processamento", status);
        // The cleaning status moves as the app moves it locally.
        if (status == 5) obra.addProperty("status_limpeza", 2);
        else if (status == 4 && Long.valueOf(3).equals(Store.ref(obra, "status_limpeza"))) obra.addProperty("status_limpeza", 4);
        store.stamp("obras", obra);
        return error(false, "Status de processamento alterado");
    }

    private Reply limpezaRecebida(long id) {
        JsonObject obra = store.get("obras", id);
        if (obra == null) return error(true, "Obra " + id + " não encontrada");
        obra.addProperty("status_limpeza", 3);
        store.stamp("obras", obra);
        return error(false, "Limpeza recebida");
    }

    /** "obra/dia/<kind>/remove/<id>" and "obra/lembrete/remove/<id>": a removal made on the server. */
    private Reply removePath(String p) {
        Matcher m = Pattern.compile("obra/(?:dia/(\\w+)|(lembrete))/remove/(\\d+)/?").matcher(p);
        if (!m.matches()) return null;
        return removeByName("obra-" + (m.group(2) != null ? m.group(2) : m.group(1)), Long.valueOf(m.group(3)));
    }

    /** Removes a row by the removal name the app uses and lists the removal for item-removido/. */
    private Reply removeByName(String name, Long id) {
        String table = REMOVABLE.get(name);
        if (table == null) return text(400, "unknown name: " + name);
        JsonObject removed = store.remove(table, id);
        if (removed != null) {
            JsonObject r = new JsonObject();
            r.addProperty("name", name);
            r.addProperty("value", id);
            store.save("item-removido", r);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("removed", removed != null);
        return json(reply);
    }

    // ---------------------------------------------------------------------------------------
    // helpers

    static String str(JsonObject o, String key) {
        JsonElement v = o == null ? null : o.get(key);
        return v == null || v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString();
    }

    private static Boolean bool(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v == null || v.isJsonNull() ? null : v.getAsBoolean();
    }

    private static JsonObject obj(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v != null && v.isJsonObject() ? v.getAsJsonObject() : null;
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v != null && v.isJsonArray() ? v.getAsJsonArray() : new JsonArray();
    }

    private static String label(String[] labels, JsonObject o, String key) {
        String v = str(o, key);
        Long i = parseLong(v);
        return i != null && i >= 1 && i <= labels.length ? labels[(int) (i - 1)] : String.valueOf(v);
    }

    private static boolean same(long id, Long ref) {
        return ref != null && ref == id;
    }

    private static boolean contains(JsonArray ids, long id) {
        if (ids == null) return false;
        for (JsonElement e : ids) if (e.getAsLong() == id) return true;
        return false;
    }

    private static Long longParam(Map<String, String> q, String key) {
        return parseLong(q.get(key));
    }

    private static Long parseLong(String s) {
        try {
            return s == null ? null : Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Double number(String s) {
        try {
            return s == null ? null : Double.valueOf(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Date parseDate(String s, String pattern) {
        try {
            return s == null || s.isEmpty() ? null : new SimpleDateFormat(pattern).parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    private static Date dayOf(String dateTime) {
        Date d = parseDate(dateTime, Store.DATE);
        return d == null ? new Date(0) : d;
    }

    private static Date dayTime(String dateTime) {
        Date d = parseDate(dateTime, Store.DATE_TIME);
        return d == null ? new Date(0) : d;
    }

    private static String escapeHtml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
