/*
 * Stub: stands in for the Ring Ring Story back-end servers that the app calls, which cannot be
 * reached from a build machine:
 *   - storyapp.example   JWT token endpoint (/api/auth/token) and account registration
 *                        (/api/v1/accounts/register)                — NetworkUtils, SetupActivity
 *   - stories.example    story catalogue and an account's stories
 *                        (/api/v1/calling_numbers/, /api/v1/accounts/...) — StoryList
 *   - api.example        redeem codes (/api/v1/sales/redeem_codes/...) — RedeemActivity
 *   - story-media.example, cn.story-media.example, us.story-media.example
 *                        story media files (/media/stories/<number>/<path>) — ServerReference
 * Accounts and tokens live in memory; the catalogue and redeem codes come from stubs/data.json and
 * the media from stubs/media/<number>/. Every route is served over HTTP and HTTPS alike.
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    private static final String PASSWORD = "changeit";
    private static final String REDEEM_PREFIX = "/api/v1/sales/redeem_codes/";
    private static final String MEDIA_PREFIX = "/media/stories/";

    private static boolean started;

    /**
     * Starts the stub on 127.0.0.1:80 (HTTP) and 127.0.0.1:443 (HTTPS) once per JVM, reading its
     * files from the folder named by the system property stubs.dir (default "stubs", relative to
     * the working directory).
     */
    public static synchronized void startOnce() {
        if (started) return;
        started = true;
        try {
            StubServer stub = new StubServer(new File(System.getProperty("stubs.dir", "stubs")));
            stub.start("127.0.0.1", 80, 443);
        } catch (Exception e) {
            // Typically the ports are already held by a stub started by another class loader or
            // JVM; report it and let the tests run against whichever server answers.
            System.err.println("[stub] could not start the stub servers: " + e);
        }
    }

    /** A story in the catalogue: its database id, its calling number and its JSON form. */
    private static final class StoryEntry {
        final long id;
        final String number;
        final Map<String, Object> json;

        StoryEntry(long id, String number, Map<String, Object> json) {
            this.id = id;
            this.number = number;
            this.json = json;
        }
    }

    private static final class Account {
        final String username;
        final String deviceId;
        final Set<Long> storyIds = new LinkedHashSet<>();

        Account(String username, String deviceId) {
            this.username = username;
            this.deviceId = deviceId;
        }
    }

    /** Error answer: status code and message. */
    private static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final File dir;
    private final File mediaDir;
    private final List<StoryEntry> catalogue = new ArrayList<>();
    private final Map<Long, StoryEntry> storiesById = new HashMap<>();
    private final Map<String, List<Long>> redeemCodes = new HashMap<>();

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> username
    private final AtomicInteger accountCounter = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();
    private final boolean log = Boolean.getBoolean("stubs.log");

    private final List<HttpServer> servers = new ArrayList<>();

    public StubServer(File dir) throws IOException {
        this.dir = dir;
        this.mediaDir = new File(dir, "media");
        loadData(new File(dir, "data.json"));
    }

    @SuppressWarnings("unchecked")
    private void loadData(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Map<String, Object> data = (Map<String, Object>) Json.parse(text);
        for (Object o : (List<Object>) data.get("stories")) {
            Map<String, Object> story = (Map<String, Object>) o;
            long id = ((Number) story.get("id")).longValue();
            StoryEntry entry = new StoryEntry(id, (String) story.get("name"), story);
            if (storiesById.put(id, entry) != null) {
                throw new IOException(file + ": story id " + id + " appears twice");
            }
            catalogue.add(entry);
        }
        Map<String, Object> codes = (Map<String, Object>) data.get("redeem_codes");
        if (codes != null) {
            for (Map.Entry<String, Object> e : codes.entrySet()) {
                List<Long> ids = new ArrayList<>();
                for (Object id : (List<Object>) e.getValue()) {
                    long storyId = ((Number) id).longValue();
                    if (!storiesById.containsKey(storyId)) {
                        throw new IOException(file + ": code " + e.getKey() + " names unknown story " + storyId);
                    }
                    ids.add(storyId);
                }
                redeemCodes.put(normalizeCode(e.getKey()), ids);
            }
        }
    }

    /** Binds the HTTP and HTTPS servers; both serve every route. */
    public void start(String host, int httpPort, int httpsPort) throws Exception {
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });

        HttpServer http = HttpServer.create(new InetSocketAddress(host, httpPort), 50);
        http.createContext("/", this::handle);
        http.setExecutor(executor);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(host, httpsPort), 50);
        SSLContext ssl = sslContext();
        // Load the JDK's TLS classes now, before Robolectric puts its Conscrypt provider first
        // (the JDK's named curves can't be set up through Conscrypt).
        ssl.createSSLEngine();
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.setExecutor(executor);

        // HttpServer's dispatcher thread takes the daemon flag of the thread that calls start(),
        // so start both from a daemon thread: the stub then never keeps the JVM alive.
        Thread starter = new Thread(() -> {
            http.start();
            https.start();
        }, "stub-server-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
        servers.add(http);
        servers.add(https);
    }

    /** Stops the servers started by {@link #start}. */
    public void stop() {
        for (HttpServer s : servers) {
            s.stop(0);
        }
        servers.clear();
    }

    private SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "stub.p12"))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // ------------------------------------------------------------------ routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (log) {
                System.err.println("[stub] " + method + " " + ex.getRequestHeaders().getFirst("Host") + path);
            }
            if (path.startsWith(MEDIA_PREFIX)) {
                serveMedia(ex, method, path.substring(MEDIA_PREFIX.length()));
                return;
            }
            String route = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            Object answer = route(ex, method, route);
            sendJson(ex, 200, answer);
        } catch (Failure f) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("detail", f.getMessage());
            sendJson(ex, f.status, body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("detail", "server error: " + e);
            sendJson(ex, 500, body);
        } finally {
            ex.close();
        }
    }

    private Object route(HttpExchange ex, String method, String route) throws IOException, Failure {
        switch (route) {
            case "/api/auth/token":
                requireMethod(method, "POST");
                return issueToken(readForm(ex));
            case "/api/v1/accounts/register":
                requireMethod(method, "POST");
                return register(readForm(ex));
            case "/api/v1/calling_numbers":
                requireMethod(method, "GET");
                authenticate(ex);
                return results(catalogue);
            case "/api/v1/accounts/calling_numbers": {
                requireMethod(method, "GET");
                Account account = authenticate(ex);
                return results(storiesOf(account));
            }
            case "/api/v1/accounts/add_callingnumber": {
                requireMethod(method, "POST");
                Account account = authenticate(ex);
                return addStory(account, readForm(ex));
            }
            default:
                break;
        }
        if (route.startsWith(REDEEM_PREFIX)) {
            String[] parts = route.substring(REDEEM_PREFIX.length()).split("/");
            if (parts.length == 2 && !parts[0].isEmpty()) {
                if (parts[1].equals("calling_numbers")) {
                    requireMethod(method, "GET");
                    authenticate(ex);
                    return results(storiesOfCode(parts[0]));
                }
                if (parts[1].equals("redeem")) {
                    requireMethod(method, "PUT");
                    Account account = authenticate(ex);
                    return redeem(account, parts[0]);
                }
            }
        }
        throw new Failure(404, "Not found.");
    }

    // ------------------------------------------------------------------ accounts

    private Object issueToken(Map<String, String> form) throws Failure {
        String username = form.get("username");
        String password = form.get("password");
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            throw new Failure(400, "username and password are required.");
        }
        Account account = accounts.get(username);
        // The app's accounts carry no separate secret: an account's password is its username.
        if (account == null || !password.equals(account.username)) {
            throw new Failure(400, "Unable to log in with provided credentials.");
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b & 0xff));
        }
        tokens.put(token.toString(), account.username);
        return Collections.singletonMap("token", token.toString());
    }

    private Object register(Map<String, String> form) throws Failure {
        String deviceId = form.get("device_id");
        if (deviceId == null || deviceId.isEmpty()) {
            throw new Failure(400, "device_id is required.");
        }
        String username;
        do {
            username = String.format(Locale.ROOT, "user%06d", accountCounter.incrementAndGet());
        } while (accounts.containsKey(username));
        accounts.put(username, new Account(username, deviceId));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("username", username);
        return answer;
    }

    private Account authenticate(HttpExchange ex) throws Failure {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("JWT ")) {
            throw new Failure(401, "Authentication credentials were not provided.");
        }
        String username = tokens.get(header.substring(4).trim());
        Account account = username == null ? null : accounts.get(username);
        if (account == null) {
            throw new Failure(401, "Invalid token.");
        }
        return account;
    }

    private List<StoryEntry> storiesOf(Account account) {
        List<StoryEntry> list = new ArrayList<>();
        synchronized (account) {
            for (Long id : account.storyIds) {
                list.add(storiesById.get(id));
            }
        }
        return list;
    }

    private Object addStory(Account account, Map<String, String> form) throws Failure {
        String raw = form.get("calling_number");
        long id;
        try {
            id = Long.parseLong(raw == null ? "" : raw.trim());
        } catch (NumberFormatException e) {
            throw new Failure(400, "calling_number must be a story id.");
        }
        if (!storiesById.containsKey(id)) {
            throw new Failure(404, "No story with id " + id + ".");
        }
        synchronized (account) {
            account.storyIds.add(id);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("calling_number", id);
        answer.put("username", account.username);
        return answer;
    }

    // ------------------------------------------------------------------ redeem codes

    private static String normalizeCode(String code) {
        return code.trim().toUpperCase(Locale.ROOT);
    }

    private List<StoryEntry> storiesOfCode(String code) throws Failure {
        List<Long> ids = redeemCodes.get(normalizeCode(code));
        if (ids == null) {
            throw new Failure(404, "Unknown redeem code.");
        }
        List<StoryEntry> list = new ArrayList<>();
        for (Long id : ids) {
            list.add(storiesById.get(id));
        }
        return list;
    }

    private Object redeem(Account account, String code) throws Failure {
        List<Map<String, Object>> answer = new ArrayList<>();
        for (StoryEntry story : storiesOfCode(code)) {
            synchronized (account) {
                account.storyIds.add(story.id);
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("calling_number", story.id);
            answer.add(item);
        }
        return answer;
    }

    private static Map<String, Object> results(List<StoryEntry> stories) {
        List<Object> list = new ArrayList<>();
        for (StoryEntry s : stories) {
            list.add(s.json);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("count", list.size());
        answer.put("results", list);
        return answer;
    }

    // ------------------------------------------------------------------ media

    private void serveMedia(HttpExchange ex, String method, String relative) throws IOException {
        boolean head = method.equals("HEAD");
        if (!head && !method.equals("GET")) {
            sendText(ex, 405, "method not allowed\n");
            return;
        }
        if (relative.isEmpty() || relative.contains("..") || relative.contains("\\")
                || relative.startsWith("/") || relative.indexOf('\0') >= 0) {
            sendText(ex, 400, "bad media path\n");
            return;
        }
        File file = new File(mediaDir, relative);
        String root = mediaDir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(root) || !file.isFile()) {
            sendText(ex, 404, "not found\n");
            return;
        }
        long length = file.length();
        Headers headers = ex.getResponseHeaders();
        headers.set("Content-Type", contentType(file.getName()));
        headers.set("Last-Modified", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(
                java.time.ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(file.lastModified()),
                        java.time.ZoneOffset.UTC)));
        if (head) {
            headers.set("Content-Length", Long.toString(length));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        // 0 would mean "chunked" to HttpServer; -1 means "no body".
        ex.sendResponseHeaders(200, length == 0 ? -1 : length);
        if (length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".xml")) return "application/xml";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    // ------------------------------------------------------------------ helpers

    private static void requireMethod(String method, String expected) throws Failure {
        if (!method.equals(expected)) {
            throw new Failure(405, "Method \"" + method + "\" not allowed.");
        }
    }

    /** Reads an application/x-www-form-urlencoded body. */
    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        Map<String, String> form = new HashMap<>();
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return form;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json", Json.write(body) + "\n");
    }

    private static void sendText(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", body);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
