// Stand-in for Google Drive (the Drive v3 REST service, which can't be reached here): a small working
// replacement on the JDK's HttpServer, bound to 127.0.0.1 on a free port, for the real Drive client
// (google-api-services-drive) that GDriveHelper drives. It serves what the app uses of /drive/v3/files:
// create (metadata only, or a resumable media upload as the client sends it), list with q (name,
// mimeType, trashed conditions and '<id>' in parents, joined by "and"), get (metadata, or the content
// with alt=media) and delete. Files are kept in a folder: <id>.json holds a file's metadata, <id> its
// content. Bodies may come gzipped, as the client sends them. Requests without a Bearer token get 401.
// Start: DriveServer.start(folder) gives the URL to put in GlobalVars.urlGDrive.
package com.dorvaza.enota.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * The stub serves files.create, files.list, files.get and files.delete only. PATCH (files.update)
 * and copy get 405 or 404 here, unlike Drive, which serves them.
 */
public class DriveServer {
    private static final String FILES = "/drive/v3/files", UPLOAD = "/upload/drive/v3/files";
    // One condition of q, then "and" or the end: '<id>' in parents | field =/!= 'text' | field = true/false
    private static final Pattern COND = Pattern.compile(
            "\\s*(?:'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents|(\\w+)\\s*(!=|=)\\s*(?:'((?:[^'\\\\]|\\\\.)*)'|(true|false)))\\s*(?:and\\b|$)");
    private static HttpServer server;
    private static String url;
    private static File folder;
    /** Resumable uploads begun and not yet sent: upload_id -> metadata. */
    private static final Map<String, JsonObject> pending = new HashMap<>();

    /** Starts the server once per JVM and keeps files in folder from now on; returns the root URL. */
    public static synchronized String start(File dir) throws IOException {
        dir.mkdirs();
        folder = dir;
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                try {
                    synchronized (DriveServer.class) {
                        handle(ex);
                    }
                } catch (Exception e) {
                    send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
            });
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
        return url;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        Map<String, String> p = query(ex.getRequestURI().getRawQuery());
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any Bearer token passes, whatever follows the prefix. Drive checks the token and answers
        // 401 for one that is not valid.
        if (auth == null || !auth.startsWith("Bearer ")) {
            json(ex, 401, error(401, "Login Required"));
            return;
        }
        byte[] body = ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody()).readAllBytes();
        if (method.equals("POST") && path.equals(FILES)) {
            json(ex, 200, save(meta(body), null));
        } else if (method.equals("POST") && path.equals(UPLOAD) && "resumable".equals(p.get("uploadType"))) {
            String id = UUID.randomUUID().toString();
            pending.put(id, meta(body));
            ex.getResponseHeaders().set("Location", url + UPLOAD.substring(1) + "?uploadType=resumable&upload_id=" + id);
            send(ex, 200, "text/plain", new byte[0]);
        } else if (method.equals("PUT") && path.equals(UPLOAD) && pending.containsKey(p.get("upload_id"))) {
            json(ex, 200, save(pending.remove(p.get("upload_id")), body));
        } else if (method.equals("GET") && path.equals(FILES)) {
            JsonArray files = new JsonArray();
            File[] all = folder.listFiles((d, n) -> n.endsWith(".json"));
            if (all != null) {
                for (File f : all) {
                    JsonObject m = JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
                    if (matches(m, p.get("q"))) files.add(m);
                }
            }
            JsonObject list = new JsonObject();
            list.addProperty("kind", "drive#fileList");
            list.add("files", files);
            json(ex, 200, list);
        } else if (path.startsWith(FILES + "/")) {
            String id = path.substring(FILES.length() + 1);
            File meta = new File(folder, id + ".json");
            if (!meta.exists() || id.contains("/")) {
                json(ex, 404, error(404, "File not found: " + id));
            } else if (method.equals("DELETE")) {
                meta.delete();
                new File(folder, id).delete();
                ex.sendResponseHeaders(204, -1);
                ex.close();
            } else if (method.equals("GET") && "media".equals(p.get("alt"))) {
                File content = new File(folder, id);
                send(ex, 200, "application/octet-stream", content.exists() ? Files.readAllBytes(content.toPath()) : new byte[0]);
            } else if (method.equals("GET")) {
                send(ex, 200, "application/json", Files.readAllBytes(meta.toPath()));
            } else {
                json(ex, 405, error(405, method));
            }
        } else {
            json(ex, 404, error(404, method + " " + path));
        }
    }

    /** Gives the new file its id and times, writes its metadata and content, and returns the metadata. */
    private static JsonObject save(JsonObject m, byte[] content) throws IOException {
        String id = UUID.randomUUID().toString().replace("-", "");
        SimpleDateFormat rfc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        rfc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = rfc.format(new Date());
        m.addProperty("kind", "drive#file");
        m.addProperty("id", id);
        if (!m.has("mimeType")) m.addProperty("mimeType", "application/octet-stream");
        if (!m.has("parents")) {
            m.add("parents", new JsonArray());
            m.getAsJsonArray("parents").add("root");
        }
        m.addProperty("trashed", false);
        m.addProperty("starred", false);
        m.addProperty("createdTime", now);
        m.addProperty("modifiedTime", now);
        if (content != null) {
            Files.write(new File(folder, id).toPath(), content);
            m.addProperty("size", String.valueOf(content.length));
        }
        Files.write(new File(folder, id + ".json").toPath(), m.toString().getBytes(StandardCharsets.UTF_8));
        return m;
    }

    /** Whether file metadata m meets every condition of the Drive query q (no q: every file). */
    static boolean matches(JsonObject m, String q) {
        if (q == null || q.trim().isEmpty()) return true;
        Matcher c = COND.matcher(q);
        int at = 0;
        while (at < q.length() && c.find(at) && c.start() == at) {
            boolean ok;
            if (c.group(1) != null) {
                ok = false;
                for (JsonElement parent : m.getAsJsonArray("parents")) ok |= parent.getAsString().equals(unquote(c.group(1)));
            } else {
                JsonElement field = m.get(c.group(2));
                String want = c.group(4) != null ? unquote(c.group(4)) : c.group(5);
                ok = field != null && field.getAsString().equals(want);
                if (c.group(3).equals("!=")) ok = !ok;
            }
            if (!ok) return false;
            at = c.end();
        }
        // A q it cannot read throws here, and the handler turns that into a 500 in plain text.
        // Drive answers 400 with a JSON error body.
        if (at < q.trim().length()) throw new IllegalArgumentException("Invalid Value: q=" + q);
        return true;
    }

    private static String unquote(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }

    private static JsonObject meta(byte[] body) {
        return body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> p = new HashMap<>();
        if (raw == null) return p;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    private static JsonObject error(int code, String message) {
        JsonObject e = new JsonObject(), o = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        o.add("error", e);
        return o;
    }

    private static void json(HttpExchange ex, int code, JsonObject o) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
