// A plain stand-in for the Modrinth API v2 (api.modrinth.com), which can't be reached here. It answers only what
// Zyntra's ModrinthBrowserScreen asks: GET /v2/search, /v2/project/{id|slug}, /v2/project/{id|slug}/version
// and /v2/file/{versionId}/{filename}, on 127.0.0.1 only.
package standin.modrinth;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves the projects of a data file (JSON), an array of:
 * <pre>
 * [ { "id": "...", "slug": "...", "title": "...", "author": "...", "description": "...", "body": "markdown",
 *     "project_type": "mod", "categories": ["..."], "downloads": 0, "follows": 0, "date_modified": "ISO-8601",
 *     "versions": [ { "id": "...", "name": "...", "version_number": "...", "version_type": "release|beta|alpha",
 *                     "date_published": "ISO-8601", "loaders": ["fabric"], "game_versions": ["1.21.1"],
 *                     "files": [ { "filename": "x.jar", "primary": true, "content": "served as UTF-8 bytes",
 *                                  "sha512": "optional; announced instead of the computed hash" } ] } ] } ]
 * </pre>
 * A project's game_versions and loaders are the union of its versions'. A file's size, sha1 and (unless given)
 * sha512 are computed from the bytes served; its url points back at this server.
 */
public final class StandInModrinth {
    private final List<JsonObject> projects = new ArrayList<>();                     // as served by /project/{id}
    private final Map<String, JsonObject> byIdOrSlug = new HashMap<>();
    private final Map<String, List<JsonObject>> versionsByProject = new HashMap<>(); // newest first, without urls
    private final Map<String, byte[]> files = new HashMap<>();                       // "versionId/filename" -> bytes
    private final HttpServer server;

    private StandInModrinth(JsonArray data, int port) throws IOException {
        for (JsonElement p : data) load(p.getAsJsonObject());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        StandInModrinth standIn = start(port, args.length > 1 ? Path.of(args[1]) : null);
        System.out.println("Modrinth stand-in listening on " + standIn.apiUrl());
    }

    /** Starts serving the data file, or the bundled /standin/modrinth/projects.json if null; port 0 = any free port. */
    public static StandInModrinth start(int port, Path dataFileOrNull) throws IOException {
        String json;
        if (dataFileOrNull != null) json = Files.readString(dataFileOrNull);
        else try (InputStream in = StandInModrinth.class.getResourceAsStream("/standin/modrinth/projects.json")) {
            if (in == null) throw new IOException("bundled /standin/modrinth/projects.json not found");
            json = new String(in.readAllBytes(), UTF_8);
        }
        return new StandInModrinth(JsonParser.parseString(json).getAsJsonArray(), port);
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v2";
    }

    public void stop() {
        server.stop(0);
    }

    /** Turns one data file project into the served project, versions and files. */
    private void load(JsonObject project) {
        String projectId = project.get("id").getAsString();
        JsonArray gameVersions = new JsonArray(), loaders = new JsonArray();
        List<JsonObject> versions = new ArrayList<>();
        for (JsonElement ve : project.remove("versions").getAsJsonArray()) {
            JsonObject version = ve.getAsJsonObject();
            version.addProperty("project_id", projectId);
            for (JsonElement fe : version.getAsJsonArray("files")) {
                JsonObject file = fe.getAsJsonObject();
                byte[] bytes = file.remove("content").getAsString().getBytes(UTF_8);
                files.put(version.get("id").getAsString() + "/" + file.get("filename").getAsString(), bytes);
                JsonElement sha512 = file.remove("sha512");
                JsonObject hashes = new JsonObject();
                // A sha512 given in the data file is announced as is, so it need not match the
                // bytes served; Modrinth announces the hashes of the file itself.
                hashes.addProperty("sha512", sha512 != null ? sha512.getAsString() : hex("SHA-512", bytes));
                hashes.addProperty("sha1", hex("SHA-1", bytes));
                file.addProperty("size", bytes.length);
                file.add("hashes", hashes);
            }
            addNew(gameVersions, version.getAsJsonArray("game_versions"));
            addNew(loaders, version.getAsJsonArray("loaders"));
            versions.add(version);
        }
        versions.sort(Comparator.comparing((JsonObject v) -> Instant.parse(v.get("date_published").getAsString())).reversed());
        project.add("game_versions", gameVersions);
        project.add("loaders", loaders);
        projects.add(project);
        byIdOrSlug.put(projectId, project);
        byIdOrSlug.put(project.get("slug").getAsString(), project);
        versionsByProject.put(projectId, versions);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String[] seg = path.startsWith("/v2/") ? path.substring(4).split("/") : new String[] {""};
            JsonObject project = seg.length >= 2 && seg[0].equals("project") ? byIdOrSlug.get(seg[1]) : null;
            byte[] file = seg.length == 3 && seg[0].equals("file") ? files.get(seg[1] + "/" + seg[2]) : null;
            try {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                if (seg.length == 1 && seg[0].equals("search")) json(ex, 200, search(q));
                else if (seg.length == 2 && project != null) json(ex, 200, project);
                else if (seg.length == 3 && project != null && seg[2].equals("version")) json(ex, 200, versions(project, q));
                else if (file != null) send(ex, 200, "application/java-archive", file);
                else error(ex, 404, "not_found", "the requested route or item does not exist");
            } catch (RuntimeException e) {
                error(ex, 400, "invalid_input", e.toString());
            }
        }
    }

    private JsonObject search(Map<String, String> q) {
        String text = q.getOrDefault("query", "").toLowerCase(Locale.ROOT);
        int limit = Integer.parseInt(q.getOrDefault("limit", "10"));
        JsonArray facets = JsonParser.parseString(q.getOrDefault("facets", "[]")).getAsJsonArray();
        // Hits keep data file order and any index (sort) parameter is ignored, unlike Modrinth,
        // which orders hits by it.
        List<JsonObject> matches = projects.stream()
                .filter(p -> p.get("title").getAsString().toLowerCase(Locale.ROOT).contains(text)
                          || p.get("description").getAsString().toLowerCase(Locale.ROOT).contains(text))
                .filter(p -> facets.asList().stream().allMatch(group -> matchesAny(p, group.getAsJsonArray())))
                .toList();
        JsonArray hits = new JsonArray();
        matches.stream().limit(limit).map(StandInModrinth::hit).forEach(hits::add);
        JsonObject result = new JsonObject();
        result.add("hits", hits);
        // Always 0 here: an offset parameter is ignored, so every request gets the first page,
        // unlike Modrinth, which skips that many hits.
        result.addProperty("offset", 0);
        result.addProperty("limit", limit);
        result.addProperty("total_hits", matches.size());
        return result;
    }

    /**
     * One OR group of facets such as ["versions:1.21.1"]; facets with unknown keys are ignored. A loader is a
     * category too, as in Modrinth's search: ["categories:fabric"] matches a project with a Fabric version.
     */
    private static boolean matchesAny(JsonObject project, JsonArray group) {
        boolean known = false;
        for (JsonElement facet : group) {
            String[] kv = facet.getAsString().split(":", 2);
            String field = kv[0].equals("versions") ? "game_versions"
                    : kv[0].equals("project_type") || kv[0].equals("categories") ? kv[0] : null;
            if (field == null || kv.length < 2) continue;
            known = true;
            if (strings(project.get(field)).contains(kv[1])) return true;
            if (field.equals("categories") && strings(project.get("loaders")).contains(kv[1])) return true;
        }
        return !known;
    }

    private static JsonObject hit(JsonObject project) {
        JsonObject hit = new JsonObject();
        hit.add("project_id", project.get("id"));
        for (String key : List.of("slug", "title", "author", "description", "categories", "downloads", "follows",
                "date_modified", "project_type")) {
            if (project.has(key)) hit.add(key, project.get(key));
        }
        hit.add("versions", project.get("game_versions"));
        return hit;
    }

    private JsonArray versions(JsonObject project, Map<String, String> q) {
        List<String> loaders = q.containsKey("loaders") ? strings(JsonParser.parseString(q.get("loaders"))) : null;
        List<String> games = q.containsKey("game_versions") ? strings(JsonParser.parseString(q.get("game_versions"))) : null;
        JsonArray result = new JsonArray();
        for (JsonObject v : versionsByProject.get(project.get("id").getAsString())) {
            if (loaders != null && Collections.disjoint(loaders, strings(v.get("loaders")))) continue;
            if (games != null && Collections.disjoint(games, strings(v.get("game_versions")))) continue;
            JsonObject withUrls = v.deepCopy();
            for (JsonElement f : withUrls.getAsJsonArray("files")) {
                String filename = f.getAsJsonObject().get("filename").getAsString();
                f.getAsJsonObject().addProperty("url", apiUrl() + "/file/" + v.get("id").getAsString() + "/" + filename);
            }
            result.add(withUrls);
        }
        return result;
    }

    private static void error(HttpExchange ex, int status, String error, String description) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        body.addProperty("description", description);
        json(ex, status, body);
    }

    private static void json(HttpExchange ex, int status, JsonElement json) throws IOException {
        send(ex, status, "application/json", json.toString().getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return q;
    }

    /** A JSON string array (or single string, or null) as a list. */
    private static List<String> strings(JsonElement e) {
        if (e == null || e.isJsonNull()) return List.of();
        if (!e.isJsonArray()) return List.of(e.getAsString());
        return e.getAsJsonArray().asList().stream().map(JsonElement::getAsString).toList();
    }

    private static void addNew(JsonArray into, JsonArray values) {
        for (JsonElement v : values) if (!into.contains(v)) into.add(v);
    }

    private static String hex(String algorithm, byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
