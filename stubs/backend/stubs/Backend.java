/*
 * Stand-in for the app's servers, which can't be had here. One process, one account store:
 *  - HTTPS (api.streamhub.example, api.tv-service.example, api.service.example): sign-in
 *    (a plain stand-in: accounts from stubs/data/accounts.txt, at most 3 devices an account),
 *    active sessions, device removal, device check, the expiry check (fecha.php) and the update
 *    check; the key server (keys.stub.example/keys) that hands out PASS_IV, PASS_KEY and
 *    CIPHER_ALGO.
 *  - HTTP (cdn.streams.example): listaplay.json, built from stubs/data/channels.json and
 *    encrypted with those keys, and the pages, streams (stubs/data/tiny.wav), clearkey licences
 *    and update package that its channels and the update check name.
 * The host names reach it through stubs/hosts (-Djdk.net.hosts.file); it listens on the address
 * given there for cdn.streams.example, ports 443 and 80.
 * fecha.php answers expired for every account until giveDays is called in-process.
 * Start it alone with: mvn -q test-compile exec:exec@backend
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {
    static final int MAX_DEVICES = 3;
    static final String CIPHER_ALGO = "AES/CBC/PKCS5Padding";

    static final class Account {
        final String email, password, tel, plan, created;
        final List<String[]> devices = new ArrayList<>(); // {id, modelo}
        Integer days; // null: expired

        Account(String[] f) {
            email = f[0]; password = f[1]; tel = f[2]; plan = f[3]; created = f[4];
        }
    }

    private static Backend running;

    private final Path data;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, JsonObject> channelsByPath = new HashMap<>();
    private final Map<String, String[]> clearKeys = new HashMap<>(); // licence path -> {kid, k}
    private final String passIv = random(18), passKey = random(18);
    private final List<HttpServer> servers = new ArrayList<>();
    /** Each request seen: "METHOD path" and its headers, for tests to look at. */
    public final List<Map.Entry<String, Map<String, List<String>>>> requests = new CopyOnWriteArrayList<>();
    private int latestVersionCode = 1;

    private Backend(Path data) throws IOException {
        this.data = data;
        for (String line : Files.readAllLines(data.resolve("accounts.txt"))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            Account a = new Account(line.split("\\|"));
            accounts.put(a.email, a);
        }
        for (JsonElement category : JsonParser.parseString(Files.readString(data.resolve("channels.json"))).getAsJsonArray()) {
            for (JsonElement ch : category.getAsJsonObject().getAsJsonArray("lista")) {
                JsonObject c = ch.getAsJsonObject();
                if (c.has("uri")) channelsByPath.put(pathOf(c.get("uri").getAsString()), c);
                if (c.has("transmission_html")) channelsByPath.put(pathOf(c.get("transmission_html").getAsString()), c);
                if (c.has("drm_license_url")) {
                    clearKeys.put(pathOf(c.get("drm_license_url").getAsString()), new String[] {random(16), random(16)});
                }
            }
        }
    }

    /** Starts the stand-in once for this JVM, or returns the one already started. */
    public static synchronized Backend start() throws Exception {
        if (running == null) {
            Backend b = new Backend(Paths.get(System.getProperty("stubs.data", "stubs/data")));
            b.listen(InetAddress.getByName("cdn.streams.example"));
            running = b;
        }
        return running;
    }

    /** A test's own call: gives the account days left (null: expired again). */
    public synchronized void giveDays(String email, Integer days) {
        accounts.get(email).days = days;
    }

    /** A test's own call: the version code of the newest build that update/index.php offers. */
    public synchronized void setLatestVersionCode(int versionCode) {
        latestVersionCode = versionCode;
    }

    /** Forgets the registered devices, the days given and the requests seen. */
    public synchronized void reset() {
        for (Account a : accounts.values()) {
            a.devices.clear();
            a.days = null;
        }
        latestVersionCode = 1;
        requests.clear();
    }

    public String encrypt(String plain) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    public String decrypt(String b64) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(b64)), StandardCharsets.UTF_8);
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher c = Cipher.getInstance(CIPHER_ALGO);
        c.init(mode, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(passKey.getBytes(StandardCharsets.UTF_8)), "AES"),
                new IvParameterSpec(MessageDigest.getInstance("MD5").digest(passIv.getBytes(StandardCharsets.UTF_8))));
        return c;
    }

    private void listen(InetAddress address) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(data.resolveSibling("server.p12"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 0);
        https.createContext("/", this::handle);
        http.createContext("/", this::handle);
        for (HttpServer s : List.of(https, http)) {
            s.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            s.start();
            servers.add(s);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(Map.entry(ex.getRequestMethod() + " " + path, new HashMap<>(ex.getRequestHeaders())));
        try {
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (path.equals("/keys")) {
                    keys(ex, body);
                    return;
                }
                q.putAll(params(body));
            }
            boolean tlsRequest = ex instanceof com.sun.net.httpserver.HttpsExchange;
            if (tlsRequest) api(ex, path, q);
            else cdn(ex, path);
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized void api(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        Account a;
        switch (path) {
            case "/digitalplay/apis-protect/validarusuario.php":
                a = accounts.get(q.get("usuario"));
                if (a == null || !a.password.equals(q.get("password"))) {
                    json(ex, 401, "{\"response\":{\"msg\":\"usuario_invalido\"}}");
                    return;
                }
                String id = q.getOrDefault("id", "");
                int slot = slotOf(a, id);
                String msg = "dispositivo_activo";
                if (slot < 0) {
                    if (a.devices.size() >= MAX_DEVICES) {
                        json(ex, 200, "{\"response\":{\"msg\":\"dispositivos_superados\"}}");
                        return;
                    }
                    a.devices.add(new String[] {id, q.getOrDefault("modelo", "")});
                    slot = a.devices.size() - 1;
                    msg = "success_login";
                }
                JsonObject r = new JsonObject();
                r.addProperty("msg", msg);
                r.addProperty("idv", String.valueOf(slot + 1));
                r.addProperty("cuentaCreada", a.created);
                JsonObject wrap = new JsonObject();
                wrap.add("response", r);
                json(ex, 200, wrap.toString());
                return;
            case "/digitalplay/apis-protect/sesiones_activas_api.php":
                a = accounts.get(q.get("correo"));
                JsonArray list = new JsonArray();
                if (a != null) {
                    JsonObject s = new JsonObject();
                    for (int i = 0; i < a.devices.size(); i++) {
                        s.addProperty("device" + (i + 1), a.devices.get(i)[0]);
                        s.addProperty("modelo" + (i + 1), a.devices.get(i)[1]);
                    }
                    list.add(s);
                }
                json(ex, 200, list.toString());
                return;
            case "/digitalplay/api/eliminar_device.php":
            case "/app/api/eliminar_device.php":
                boolean removed = false;
                for (Account acc : accounts.values()) {
                    removed |= acc.devices.removeIf(d -> d[0].equals(q.get("id")));
                }
                json(ex, removed ? 200 : 404, "{\"response\":\"" + (removed ? "eliminado" : "no_encontrado") + "\"}");
                return;
            case "/app/apis-protect/verificar_device.php":
                a = accounts.get(q.get("usuario"));
                boolean active = a != null && slotOf(a, q.get("device")) >= 0;
                json(ex, 200, "{\"response\":\"" + (active ? "dispositivo_activo" : "dispositivo_desactivado") + "\"}");
                return;
            case "/fecha.php":
                a = accounts.get(q.get("gmail"));
                if (a == null || a.days == null) {
                    json(ex, 200, "{\"status\":\"error\",\"restan\":\"null\"}");
                    return;
                }
                JsonObject f = new JsonObject();
                f.addProperty("restan", String.valueOf(a.days));
                f.addProperty("tell", a.tel);
                f.addProperty("plan", a.plan);
                JsonArray fa = new JsonArray();
                fa.add(f);
                json(ex, 200, fa.toString());
                return;
            case "/update/index.php":
                int current = Integer.parseInt(q.getOrDefault("versioncode", "0"));
                json(ex, 200, current < latestVersionCode
                        ? "{\"response\":\"desactualizado\",\"url\":\"http://cdn.streams.example/app/update.apk\"}"
                        : "{\"response\":\"actualizado\"}");
                return;
            default:
                send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private void keys(HttpExchange ex, String body) throws IOException {
        JsonObject req;
        try {
            req = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            req = new JsonObject();
        }
        if (!req.has("ciphertext") || req.get("ciphertext").getAsString().isEmpty()) {
            json(ex, 400, "{\"error\":\"ciphertext\"}");
            return;
        }
        JsonObject k = new JsonObject();
        k.addProperty("PASS_IV", passIv);
        k.addProperty("PASS_KEY", passKey);
        k.addProperty("CIPHER_ALGO", CIPHER_ALGO);
        json(ex, 200, k.toString());
    }

    private void cdn(HttpExchange ex, String path) throws Exception {
        if (path.equals("/listaplay.json")) {
            json(ex, 200, channelList());
            return;
        }
        if (path.equals("/app/update.apk")) {
            send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(data.resolve("update.apk")));
            return;
        }
        // Pages, streams and licences go to signed-in users only: xauthorization is their email, encrypted.
        Account user = accountOf(ex.getRequestHeaders().getFirst("xauthorization"));
        if (user == null) {
            send(ex, 403, "text/plain", new byte[0]);
            return;
        }
        // A channel's page and stream want the channel's own headers.
        JsonObject channel = channelsByPath.get(path);
        if (channel != null && !hasHeaders(ex, channel)) {
            send(ex, 403, "text/plain", new byte[0]);
            return;
        }
        if (path.startsWith("/pages/")) {
            Path page = data.resolve("pages").resolve(Paths.get(path).getFileName().toString());
            if (Files.exists(page)) send(ex, 200, "text/html", Files.readAllBytes(page));
            else send(ex, 404, "text/plain", new byte[0]);
        } else if (path.startsWith("/streams/")) {
            byte[] media = Files.readAllBytes(data.resolve("tiny.wav"));
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=")) {
                String[] r = range.substring(6).split("-", -1);
                int from = Integer.parseInt(r[0]);
                int to = r[1].isEmpty() ? media.length - 1 : Math.min(Integer.parseInt(r[1]), media.length - 1);
                byte[] part = java.util.Arrays.copyOfRange(media, from, to + 1);
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + media.length);
                send(ex, 206, "audio/wav", part);
            } else {
                send(ex, 200, "audio/wav", media);
            }
        } else if (path.startsWith("/license/") && clearKeys.containsKey(path)) {
            // User-Agent: the device id and the email, each encrypted, joined by "|".
            String[] agent = String.valueOf(ex.getRequestHeaders().getFirst("User-Agent")).split("\\|");
            boolean device = agent.length == 2 && user.email.equals(decryptOrNull(agent[1]))
                    && slotOf(user, decryptOrNull(agent[0])) >= 0;
            if (!device) {
                send(ex, 403, "text/plain", new byte[0]);
                return;
            }
            String[] key = clearKeys.get(path);
            json(ex, 200, "{\"keys\":[{\"kty\":\"oct\",\"kid\":\"" + encrypt(key[0]) + "\",\"k\":\"" + encrypt(key[1]) + "\"}]}");
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    /** listaplay.json: the channel data file with each channel's fields encrypted. */
    private String channelList() throws Exception {
        JsonArray categories = JsonParser.parseString(Files.readString(data.resolve("channels.json"))).getAsJsonArray();
        for (JsonElement category : categories) {
            for (JsonElement ch : category.getAsJsonObject().getAsJsonArray("lista")) {
                JsonObject c = ch.getAsJsonObject();
                for (String field : new String[] {"uri", "headers", "drm_license_url", "transmission_html", "regex_pattern"}) {
                    if (c.has(field)) c.addProperty(field, encrypt(c.get(field).getAsString()));
                }
            }
        }
        return new Gson().toJson(categories);
    }

    private boolean hasHeaders(HttpExchange ex, JsonObject channel) {
        if (!channel.has("headers")) return true;
        for (JsonElement h : JsonParser.parseString(channel.get("headers").getAsString()).getAsJsonArray()) {
            for (Map.Entry<String, JsonElement> e : h.getAsJsonObject().entrySet()) {
                if (!e.getValue().getAsString().equals(ex.getRequestHeaders().getFirst(e.getKey()))) return false;
            }
        }
        return true;
    }

    private synchronized Account accountOf(String encryptedEmail) {
        String email = encryptedEmail == null ? null : decryptOrNull(encryptedEmail);
        return email == null ? null : accounts.get(email);
    }

    private String decryptOrNull(String b64) {
        try {
            return decrypt(b64);
        } catch (Exception e) {
            return null;
        }
    }

    private static int slotOf(Account a, String deviceId) {
        for (int i = 0; i < a.devices.size(); i++) {
            if (a.devices.get(i)[0].equals(deviceId)) return i;
        }
        return -1;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    private static String pathOf(String url) {
        return java.net.URI.create(url).getPath();
    }

    /** Random bytes, base64url: the keys' passwords, and clearkey's kid and k (16 bytes). */
    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static void json(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in backend on " + InetAddress.getByName("cdn.streams.example").getHostAddress()
                + ": HTTPS 443 (api.*, keys.stub.example), HTTP 80 (cdn.streams.example). Ctrl-C stops it.");
    }
}
