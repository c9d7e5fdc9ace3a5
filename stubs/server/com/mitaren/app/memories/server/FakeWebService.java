/*
 * STAND-IN: FakeWebService plays the app's own web service, which cannot be had. It is not that
 * service. It is a small in-process HTTP server (JDK com.sun.net.httpserver + Gson) for the tests and
 * the start example. It listens on 127.0.0.1 on a free port and holds its data in memory, seeded from
 * seed.json beside this file (a classpath resource, like photo.jpg).
 *
 * It serves the endpoints that webservice/ServiceUrls builds and that PROJECT.md lists, and no others.
 * Answers use the JSON of the app's response classes: {"error":false,"errorMessage":"", <field>: ...}.
 * Errors are answered with status 200 and {"error":true,"errorMessage":"<InvalidParameter|NotFound|
 * UndisclosedError|NotAuthorized|TooManyRequests|ImageTooBig>"}, because the app reads bodies through
 * URLConnection.getInputStream(), which throws on 4xx/5xx. Image endpoints with nothing to serve and
 * unknown paths answer 404. Dates go out the way a plain new Gson() writes java.util.Date, because
 * the app reads them with a plain new Gson().
 */
package com.mitaren.app.memories.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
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
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FakeWebService {

    /* Seed ids (seed.json). */
    public static final String AGENCY_ROSSI = "a0000000-0000-4000-8000-000000000001";   // has a logo
    public static final String AGENCY_BIANCHI = "a0000000-0000-4000-8000-000000000002"; // no logo
    /** Mario Rossi: the card with the admin key, the photo (its cover) and two dedications. */
    public static final String CARD_MARIO = "d0000000-0000-4000-8000-000000000001";
    /** Maria Rossi: one approved dedication, no photo, no admin key. */
    public static final String CARD_MARIA = "d0000000-0000-4000-8000-000000000002";
    /** Giuseppe Verdi (agency Bianchi): no dedication, no photo, no admin key. */
    public static final String CARD_GIUSEPPE = "d0000000-0000-4000-8000-000000000003";
    /** Admin key of CARD_MARIO: 32 characters, as AdminActivity.parseKey cuts it. */
    public static final String ADMIN_KEY = "0123456789abcdef0123456789abcdef";
    public static final String PHOTO_HASH = "73225cd5700f9c2b52f9d3fea7962c08";
    public static final String DEDICA_MARIO_APPROVED = "e0000000-0000-4000-8000-000000000001";
    public static final String DEDICA_MARIO_UNAPPROVED = "e0000000-0000-4000-8000-000000000002";
    public static final String DEDICA_MARIA_APPROVED = "e0000000-0000-4000-8000-000000000003";

    /** Dedications one appId may leave on one card; the next one gets TooManyRequests. */
    public static final int MAX_DEDICATIONS_PER_APP = 3;
    public static final int MAX_IMAGE_BYTES = 5 * 1024 * 1024;

    private static final Gson GSON = new Gson();
    private static final String DAY = "yyyy-MM-dd";
    private static final String DAY_TIME = "yyyy-MM-dd'T'HH:mm:ss";

    private final HttpServer server;
    private final ExecutorService executor;

    /* State, guarded by this. */
    private final Map<String, JsonObject> agencies = new LinkedHashMap<>();
    private final Map<String, JsonObject> cards = new LinkedHashMap<>();
    private final List<JsonObject> dedications = new ArrayList<>();
    private final List<JsonObject> photos = new ArrayList<>();     // hash, defuntoId, nome, width, height
    private final Map<String, byte[]> images = new HashMap<>();    // photo hash -> bytes
    private final Map<String, byte[]> logos = new HashMap<>();     // agency id -> bytes
    private final List<String> requestPaths = new ArrayList<>();
    private final List<String> registeredAppIds = new ArrayList<>();
    private final List<Map<String, String>> messages = new ArrayList<>();

    private record Reply(int status, String type, byte[] body) { }

    private FakeWebService() throws IOException {
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "FakeWebService");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a stand-in on 127.0.0.1 and a free port, seeded from seed.json. */
    public static FakeWebService start() {
        try {
            return new FakeWebService();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "http://127.0.0.1:PORT", the value for config/webservice_address. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Reloads the seed and forgets recorded requests, registrations and messages. */
    public synchronized void reset() {
        agencies.clear();
        cards.clear();
        dedications.clear();
        photos.clear();
        images.clear();
        logos.clear();
        requestPaths.clear();
        registeredAppIds.clear();
        messages.clear();
        JsonObject seed;
        try (InputStream in = resource("seed.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (JsonElement e : seed.getAsJsonArray("agencies")) {
            JsonObject a = e.getAsJsonObject();
            agencies.put(str(a, "id"), a);
            if (a.has("logo")) logos.put(str(a, "id"), resourceBytes(str(a, "logo")));
        }
        for (JsonElement e : seed.getAsJsonArray("cards")) cards.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("dedications")) dedications.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("photos")) {
            JsonObject p = e.getAsJsonObject();
            byte[] bytes = resourceBytes(str(p, "file"));
            p.remove("file");
            BufferedImage img = readImage(bytes);
            p.addProperty("width", img.getWidth());
            p.addProperty("height", img.getHeight());
            images.put(str(p, "hash"), bytes);
            photos.add(p);
        }
    }

    /* ---- inspection helpers for tests ---- */

    /** Raw paths received, with "?query" when there was one, in arrival order. */
    public synchronized List<String> requestPaths() { return new ArrayList<>(requestPaths); }

    /** appIds received by /ws/mobile/register/{appId}. */
    public synchronized List<String> registeredAppIds() { return new ArrayList<>(registeredAppIds); }

    /** Messages taken: keys appId, name, email, phone, subject, text. */
    public synchronized List<Map<String, String>> messages() { return new ArrayList<>(messages); }

    /** The stored card (live: changing it, e.g. its "version", changes what is served), or null. */
    public synchronized JsonObject card(String id) { return cards.get(id); }

    /** The stored dedications of a card (live objects), in stored order. */
    public synchronized List<JsonObject> dedications(String cardId) { return ofCard(dedications, cardId); }

    /** The stored photos of a card (live objects: hash, defuntoId, nome, width, height). */
    public synchronized List<JsonObject> photos(String cardId) { return ofCard(photos, cardId); }

    /** The seed photo's JPEG bytes (32x24). */
    public static byte[] seedPhoto() { return resourceBytes("photo.jpg"); }

    /** The 68-character QR text AdminActivity parses into (key, cardId): characters interleaved. */
    public static String adminQrText(String key, String cardId) {
        StringBuilder sb = new StringBuilder(68);
        for (int i = 0; i < 32; i++) sb.append(key.charAt(i)).append(cardId.charAt(i));
        return sb.append(cardId, 32, 36).toString();
    }

    /* ---- HTTP ---- */

    private void handle(HttpExchange ex) throws IOException {
        try {
            String rawPath = ex.getRequestURI().getRawPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
            byte[] body = post ? ex.getRequestBody().readAllBytes() : new byte[0];
            Reply reply;
            synchronized (this) {
                requestPaths.add(rawQuery == null ? rawPath : rawPath + "?" + rawQuery);
                try {
                    List<String> segs = new ArrayList<>();
                    for (String s : rawPath.replaceFirst("^/", "").split("/", -1)) segs.add(decode(s));
                    Map<String, String> query = new HashMap<>();
                    if (rawQuery != null) {
                        for (String kv : rawQuery.split("&")) {
                            int eq = kv.indexOf('=');
                            if (eq < 0) query.put(decode(kv), "");
                            else query.put(decode(kv.substring(0, eq)), decode(kv.substring(eq + 1)));
                        }
                    }
                    reply = post ? routePost(segs, body) : routeGet(segs, query);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    reply = error("UndisclosedError");
                }
            }
            ex.getResponseHeaders().set("Content-Type", reply.type());
            ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            if (reply.body().length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(reply.body());
                }
            }
        } finally {
            ex.close();
        }
    }

    private Reply routePost(List<String> s, byte[] body) {
        String[] a;
        if ((a = match(s, "ws/defunto/*/*/biografia")) != null) return biografia(a[0], a[1], body);
        if ((a = match(s, "ws/defunto/*/*/foto/upload")) != null) return upload(a[0], a[1], body);
        return notFound404();
    }

    private Reply routeGet(List<String> s, Map<String, String> q) {
        String[] a;
        if (match(s, "ws/defunto/cerca") != null) return search(q);
        if ((a = match(s, "ws/defunto/*/versione")) != null) return version(a[0]);
        if ((a = match(s, "ws/defunto/*")) != null) return cardReply(a[0]);
        if ((a = match(s, "ws/defunto/*/dediche/*/*")) != null) return dediche(a[0], null, a[1], a[2]);
        if ((a = match(s, "ws/defunto/*/*/dediche/*/approva")) != null) return approve(a[0], a[1], a[2]);
        if ((a = match(s, "ws/defunto/*/*/dediche/*/delete")) != null) return deleteDedica(a[0], a[1], a[2]);
        if ((a = match(s, "ws/defunto/*/*/dediche/*/*")) != null) return dediche(a[0], a[1], a[2], a[3]);
        if ((a = match(s, "ws/defunto/*/*/dedica")) != null) return addDedica(a[0], a[1], q.get("autore"), q.get("dedica"));
        if ((a = match(s, "ws/defunto/*/*/dedicalapide/*")) != null) return dedicaLapide(a[0], a[1], a[2]);
        if ((a = match(s, "ws/defunto/*/fotoList/*/*")) != null) return fotoList(a[0], a[1], a[2]);
        if ((a = match(s, "ws/defunto/*/*/foto/*/delete")) != null) return deleteFoto(a[0], a[1], a[2]);
        if ((a = match(s, "ws/defunto/*/*/foto/*/caption/*")) != null) return caption(a[0], a[1], a[2], a[3]);
        if ((a = match(s, "ws/defunto/*/*/foto/*/inlapide")) != null) return inLapide(a[0], a[1], a[2]);
        if ((a = match(s, "foto/defunto/*/hash")) != null) return coverHash(a[0]);
        if ((a = match(s, "foto/defunto/*")) != null) return cover(a[0]);
        if ((a = match(s, "foto/thumbnail/defunto/*")) != null) return cover(a[0]);
        if ((a = match(s, "foto/download/*")) != null) return image(images.get(a[0]));
        if ((a = match(s, "foto/preview/*")) != null) return image(images.get(a[0]));
        if ((a = match(s, "foto/thumbnail/*")) != null) return image(images.get(a[0]));
        if ((a = match(s, "foto/agenzia/*")) != null) return image(logos.get(a[0]));
        if ((a = match(s, "ws/agenzie/*/*")) != null) return agenzie(a[0], a[1]);
        if ((a = match(s, "ws/agenzia/*/defunti")) != null) return agenziaDefunti(a[0]);
        if ((a = match(s, "ws/mobile/register/*")) != null) {
            registeredAppIds.add(a[0]);
            return json(ok());
        }
        if ((a = match(s, "ws/mobile/message/*/*/*/*/*/*")) != null) return message(a);
        return notFound404();
    }

    /** Segments against a pattern ("*" = any one segment); one trailing empty segment is optional. */
    private static String[] match(List<String> segs, String pattern) {
        String[] r = matchExact(segs, pattern.split("/"));
        if (r == null && !segs.isEmpty() && segs.get(segs.size() - 1).isEmpty())
            r = matchExact(segs.subList(0, segs.size() - 1), pattern.split("/"));
        return r;
    }

    private static String[] matchExact(List<String> segs, String[] pat) {
        if (segs.size() != pat.length) return null;
        List<String> caught = new ArrayList<>();
        for (int i = 0; i < pat.length; i++) {
            if (pat[i].equals("*")) caught.add(segs.get(i));
            else if (!pat[i].equals(segs.get(i))) return null;
        }
        return caught.toArray(new String[0]);
    }

    /* ---- endpoints ---- */

    private Reply search(Map<String, String> q) {
        String nome = q.getOrDefault("nome", "").trim().toLowerCase();
        String cognome = q.getOrDefault("cognome", "").trim().toLowerCase();
        String nascita = q.getOrDefault("dataNascita", "").trim();
        String decesso = q.getOrDefault("dataDecesso", "").trim();
        JsonArray found = new JsonArray();
        for (JsonObject c : cards.values()) {
            if (str(c, "nome").toLowerCase().contains(nome)
                    && str(c, "cognome").toLowerCase().contains(cognome)
                    && (nascita.isEmpty() || nascita.equals(str(c, "dataDiNascita").replace("-", "")))
                    && (decesso.isEmpty() || decesso.equals(str(c, "dataDecesso").replace("-", ""))))
                found.add(cardOut(c));
        }
        if (found.isEmpty()) return error("NotFound");
        JsonObject r = ok();
        r.add("defuntoCards", found);
        return json(r);
    }

    private Reply version(String id) {
        JsonObject c = cards.get(id);
        if (c == null) return error("NotFound");
        JsonObject r = ok();
        r.addProperty("value", c.get("version").getAsLong());
        return json(r);
    }

    private Reply cardReply(String id) {
        JsonObject c = cards.get(id);
        if (c == null) return error("NotFound");
        JsonObject r = ok();
        r.add("defuntoCard", cardOut(c));
        return json(r);
    }

    /** key null: approved dedications only; otherwise all, for the card's admin key. */
    private Reply dediche(String id, String key, String page, String size) {
        String denied = key == null ? (cards.containsKey(id) ? null : "NotFound") : checkAdmin(id, key);
        if (denied != null) return error(denied);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject d : ofCard(dedications, id))
            if (key != null || d.get("approvato").getAsBoolean()) list.add(d);
        list.sort(Comparator.comparing((JsonObject d) -> str(d, "data")).reversed());
        JsonArray arr = new JsonArray();
        List<JsonObject> paged = page(list, page, size);
        if (paged == null) return error("InvalidParameter");
        for (JsonObject d : paged) arr.add(dedicaOut(d));
        JsonObject r = ok();
        r.add("dediche", arr);
        return json(r);
    }

    private Reply addDedica(String id, String appId, String autore, String testo) {
        if (!cards.containsKey(id)) return error("NotFound");
        if (autore == null || testo == null || appId.isEmpty()) return error("InvalidParameter");
        autore = autore.trim();
        testo = testo.trim();
        if (autore.length() < 3 || autore.length() > 50 || testo.isEmpty() || testo.length() > 1024)
            return error("InvalidParameter");
        long mine = ofCard(dedications, id).stream().filter(d -> appId.equals(str(d, "appKey"))).count();
        if (mine >= MAX_DEDICATIONS_PER_APP) return error("TooManyRequests");
        JsonObject d = new JsonObject();
        d.addProperty("id", UUID.randomUUID().toString());
        d.addProperty("defuntoId", id);
        d.addProperty("appKey", appId);
        d.addProperty("autore", autore);
        d.addProperty("testo", testo);
        d.addProperty("approvato", false);
        d.addProperty("data", new SimpleDateFormat(DAY_TIME).format(new Date()));
        dedications.add(d);
        return json(ok());
    }

    private Reply approve(String id, String key, String dedicaId) {
        String denied = checkAdmin(id, key);
        if (denied != null) return error(denied);
        JsonObject d = find(ofCard(dedications, id), "id", dedicaId);
        if (d == null) return error("NotFound");
        d.addProperty("approvato", true);
        return json(ok());
    }

    private Reply deleteDedica(String id, String key, String dedicaId) {
        String denied = checkAdmin(id, key);
        if (denied != null) return error(denied);
        JsonObject d = find(ofCard(dedications, id), "id", dedicaId);
        if (d == null) return error("NotFound");
        dedications.remove(d);
        return json(ok());
    }

    private Reply dedicaLapide(String id, String key, String text) {
        String denied = checkAdmin(id, key);
        if (denied != null) return error(denied);
        JsonObject c = cards.get(id);
        c.addProperty("dedica", text);
        c.addProperty("version", c.get("version").getAsInt() + 1);
        return json(ok());
    }

    private Reply biografia(String id, String key, byte[] body) {
        String denied = checkAdmin(id, key);
        if (denied != null) return error(denied);
        String text;
        try {
            JsonElement v = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().get("value");
            if (v == null || v.isJsonNull()) return error("InvalidParameter");
            text = v.getAsString();
        } catch (RuntimeException e) {
            return error("InvalidParameter");
        }
        JsonObject c = cards.get(id);
        c.addProperty("biografia", text);
        c.addProperty("version", c.get("version").getAsInt() + 1);
        return json(ok());
    }

    private Reply fotoList(String id, String page, String size) {
        if (!cards.containsKey(id)) return error("NotFound");
        List<JsonObject> paged = page(ofCard(photos, id), page, size);
        if (paged == null) return error("InvalidParameter");
        JsonArray arr = new JsonArray();
        for (JsonObject p : paged) {
            JsonObject o = p.deepCopy();
            o.remove("defuntoId");
            arr.add(o);
        }
        JsonObject r = ok();
        r.add("fotoList", arr);
        return json(r);
    }

    private Reply upload(String id, String key, byte[] body) {
        String denied = checkAdmin(id, key);
        if (denied != null) return error(denied);
        JsonObject photo;
        byte[] bytes;
        try {
            photo = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            bytes = Base64.getMimeDecoder().decode(str(photo, "bitmap"));
        } catch (RuntimeException e) {
            return error("InvalidParameter");
        }
        if (bytes.length > MAX_IMAGE_BYTES) return error("ImageTooBig");
        BufferedImage img = readImage(bytes);
        if (img == null) return error("InvalidParameter");
        String hash = md5(bytes);
        JsonObject old = find(ofCard(photos, id), "hash", hash);
        if (old != null) photos.remove(old);
        JsonObject p = new JsonObject();
        p.addProperty("hash", hash);
        p.addProperty("defuntoId", id);
        p.addProperty("nome", str(photo, "didascalia"));
        p.addProperty("width", img.getWidth());
        p.addProperty("height", img.getHeight());
        photos.add(p);
        images.put(hash, bytes);
        if (photo.has("inLapide") && photo.get("inLapide").getAsBoolean()) cards.get(id).addProperty("fotoHash", hash);
        return json(ok());
    }

    private Reply deleteFoto(String id, String key, String hash) {
        String denied = checkAdmin(id, key);
        if (denied != null) return error(denied);
        JsonObject p = find(ofCard(photos, id), "hash", hash);
        if (p == null) return error("NotFound");
        photos.remove(p);
        if (find(photos, "hash", hash) == null) images.remove(hash);
        JsonObject c = cards.get(id);
        if (hash.equals(str(c, "fotoHash"))) c.remove("fotoHash");
        return json(ok());
    }

    private Reply caption(String id, String key, String hash, String text) {
        String denied = checkAdmin(id, key);
        if (denied != null) return error(denied);
        JsonObject p = find(ofCard(photos, id), "hash", hash);
        if (p == null) return error("NotFound");
        p.addProperty("nome", text);
        return json(ok());
    }

    private Reply inLapide(String id, String key, String hash) {
        String denied = checkAdmin(id, key);
        if (denied != null) return error(denied);
        if (find(ofCard(photos, id), "hash", hash) == null) return error("NotFound");
        cards.get(id).addProperty("fotoHash", hash);
        return json(ok());
    }

    private Reply coverHash(String id) {
        JsonObject c = cards.get(id);
        if (c == null) return error("NotFound");
        JsonObject r = ok();
        r.addProperty("value", str(c, "fotoHash"));
        return json(r);
    }

    private Reply cover(String id) {
        JsonObject c = cards.get(id);
        return image(c == null ? null : images.get(str(c, "fotoHash")));
    }

    private Reply agenzie(String page, String size) {
        List<JsonObject> paged = page(new ArrayList<>(agencies.values()), page, size);
        if (paged == null) return error("InvalidParameter");
        JsonArray arr = new JsonArray();
        for (JsonObject a : paged) {
            JsonObject o = a.deepCopy();
            o.remove("logo");
            arr.add(o);
        }
        JsonObject r = ok();
        r.add("agenziaList", arr);
        return json(r);
    }

    private Reply agenziaDefunti(String agencyId) {
        if (!agencies.containsKey(agencyId)) return error("NotFound");
        JsonArray arr = new JsonArray();
        for (JsonObject c : cards.values()) if (agencyId.equals(str(c, "agenziaId"))) arr.add(cardOut(c));
        JsonObject r = ok();
        r.add("defuntoCards", arr);
        return json(r);
    }

    /** a: appId, name, email, phone, subject, text. */
    private Reply message(String[] a) {
        if (a[0].isEmpty() || a[1].isBlank() || a[2].isBlank() || a[5].isBlank()) return error("InvalidParameter");
        Map<String, String> m = new LinkedHashMap<>();
        String[] keys = {"appId", "name", "email", "phone", "subject", "text"};
        for (int i = 0; i < keys.length; i++) m.put(keys[i], a[i]);
        messages.add(m);
        return json(ok());
    }

    /* ---- helpers ---- */

    /** null when key is the card's admin key, else the error message. */
    private String checkAdmin(String id, String key) {
        JsonObject c = cards.get(id);
        if (c == null) return "NotFound";
        String cardKey = str(c, "adminKey");
        return cardKey.isEmpty() || !cardKey.equals(key) ? "NotAuthorized" : null;
    }

    /** size 0 (the app's 0/0) means everything; pages count from 0; null on bad numbers. */
    private static <T> List<T> page(List<T> all, String page, String size) {
        int p, n;
        try {
            p = Integer.parseInt(page);
            n = Integer.parseInt(size);
        } catch (NumberFormatException e) {
            return null;
        }
        if (p < 0 || n < 0) return null;
        if (n == 0) return all;
        int from = Math.min(all.size(), p * n);
        return all.subList(from, Math.min(all.size(), from + n));
    }

    private JsonObject cardOut(JsonObject c) {
        JsonObject o = c.deepCopy();
        o.remove("adminKey");
        o.add("dataDiNascita", dateOut(str(c, "dataDiNascita"), DAY));
        o.add("dataDecesso", dateOut(str(c, "dataDecesso"), DAY));
        if (!o.has("preferito")) o.addProperty("preferito", false);
        return o;
    }

    private static JsonObject dedicaOut(JsonObject d) {
        JsonObject o = d.deepCopy();
        o.add("data", dateOut(str(d, "data"), DAY_TIME));
        return o;
    }

    private static JsonElement dateOut(String text, String pattern) {
        try {
            return GSON.toJsonTree(new SimpleDateFormat(pattern).parse(text), Date.class);
        } catch (ParseException e) {
            throw new IllegalStateException("bad date in stand-in data: " + text, e);
        }
    }

    private static List<JsonObject> ofCard(List<JsonObject> list, String cardId) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject o : list) if (cardId.equals(str(o, "defuntoId"))) r.add(o);
        return r;
    }

    private static JsonObject find(List<JsonObject> list, String field, String value) {
        for (JsonObject o : list) if (value.equals(str(o, field))) return o;
        return null;
    }

    private static String str(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject ok() {
        JsonObject r = new JsonObject();
        r.addProperty("error", false);
        r.addProperty("errorMessage", "");
        return r;
    }

    private static Reply error(String message) {
        JsonObject r = new JsonObject();
        r.addProperty("error", true);
        r.addProperty("errorMessage", message);
        return json(r);
    }

    private static Reply json(JsonObject o) {
        return new Reply(200, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply notFound404() {
        return new Reply(404, "application/json; charset=utf-8",
                "{\"error\":true,\"errorMessage\":\"NotFound\"}".getBytes(StandardCharsets.UTF_8));
    }

    private static Reply image(byte[] bytes) {
        return bytes == null ? notFound404() : new Reply(200, "image/jpeg", bytes);
    }

    private static BufferedImage readImage(byte[] bytes) {
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static InputStream resource(String name) {
        InputStream in = FakeWebService.class.getResourceAsStream(name);
        if (in == null) throw new IllegalStateException("missing stand-in resource " + name);
        return in;
    }

    private static byte[] resourceBytes(String name) {
        try (InputStream in = resource(name)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
