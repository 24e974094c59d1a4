/*
 * Stub: stands in for the servers the app calls, which can't be had here:
 *   storyapp.example     the token (/api/auth/token) and the registration (/api/v1/accounts/register)
 *   stories.example      the catalogue (/api/v1/calling_numbers/), an account's stories and add_callingnumber
 *   api.example          the redeem codes (/api/v1/sales/redeem_codes/<code>/calling_numbers and /redeem)
 *   story-media.example  (and its cn. and us. twins) the stories' files (/media/stories/<number>/<path>)
 * Accounts and tokens live in memory; the catalogue and the codes come from stubs/data.json, the files
 * from stubs/media/. Every route answers on HTTP (127.0.0.1:80) and HTTPS (127.0.0.1:443).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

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
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static boolean started;

    private final JSONArray stories;
    private final JSONObject codes;
    private final Map<String, Set<Integer>> accounts = new ConcurrentHashMap<>(); // username -> its story ids
    private final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> username

    /** Starts the stub once per JVM; its files are read from stubs/ under the working directory. */
    public static synchronized void startOnce() {
        if (started) return;
        started = true;
        try {
            new StubServer().start();
        } catch (Exception e) {
            System.err.println("[stub] could not start the stub servers: " + e);
        }
    }

    private StubServer() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/data.json").toPath()), StandardCharsets.UTF_8));
        stories = data.getJSONArray("stories");
        codes = data.getJSONObject("redeem_codes");
    }

    private void start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/stub.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        // Load the JDK's TLS classes now, before Robolectric puts its Conscrypt provider first
        // (the JDK's named curves can't be set up through Conscrypt).
        ssl.createSSLEngine();

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "stub-server");
                thread.setDaemon(true);
                return thread;
            }));
        }
        // HttpServer's dispatcher takes the daemon flag of the thread that starts it: the stub never keeps the JVM alive
        Thread starter = new Thread(() -> {
            http.start();
            https.start();
        });
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/media/stories/")) {
                File file = new File("stubs/media", path.substring("/media/stories/".length()));
                if (!file.isFile()) {
                    send(ex, 404, new JSONObject().put("detail", "Not found."));
                    return;
                }
                ex.sendResponseHeaders(200, file.length());
                try (OutputStream out = ex.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
                return;
            }
            Map<String, String> form = readForm(ex);
            if (path.equals("/api/auth/token")) {
                String username = form.get("username");
                if (username == null || !accounts.containsKey(username) || !username.equals(form.get("password"))) {
                    send(ex, 400, new JSONObject().put("detail", "Unable to log in with provided credentials."));
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, username);
                send(ex, 200, new JSONObject().put("token", token));
                return;
            }
            if (path.equals("/api/v1/accounts/register") && form.containsKey("device_id")) {
                String username;
                synchronized (accounts) {
                    username = String.format("user%06d", accounts.size() + 1);
                    accounts.put(username, Collections.synchronizedSet(new LinkedHashSet<Integer>()));
                }
                send(ex, 200, new JSONObject().put("username", username));
                return;
            }
            String authorization = ex.getRequestHeaders().getFirst("Authorization");
            String username = authorization == null || !authorization.startsWith("JWT ") ? null : tokens.get(authorization.substring(4));
            if (username == null) {
                send(ex, 401, new JSONObject().put("detail", "Invalid token."));
                return;
            }
            Set<Integer> owned = accounts.get(username);
            String[] parts = path.split("/"); // "", api, v1, sales, redeem_codes, <code>, calling_numbers|redeem
            JSONArray codeStories = parts.length == 7 && path.startsWith("/api/v1/sales/redeem_codes/") ? codes.optJSONArray(parts[5]) : null;
            if (path.equals("/api/v1/calling_numbers/")) {
                send(ex, 200, results(null));
            } else if (path.equals("/api/v1/accounts/calling_numbers/")) {
                send(ex, 200, results(owned));
            } else if (path.equals("/api/v1/accounts/add_callingnumber") && story(Integer.parseInt(form.get("calling_number"))) != null) {
                owned.add(Integer.parseInt(form.get("calling_number")));
                send(ex, 200, new JSONObject().put("calling_number", Integer.parseInt(form.get("calling_number"))));
            } else if (codeStories != null && parts[6].equals("calling_numbers")) {
                Set<Integer> ids = new LinkedHashSet<>();
                for (int i = 0; i < codeStories.length(); i++) ids.add(codeStories.getInt(i));
                send(ex, 200, results(ids));
            } else if (codeStories != null && parts[6].equals("redeem")) {
                JSONArray redeemed = new JSONArray();
                for (int i = 0; i < codeStories.length(); i++) {
                    owned.add(codeStories.getInt(i));
                    redeemed.put(new JSONObject().put("calling_number", codeStories.getInt(i)));
                }
                send(ex, 200, redeemed);
            } else {
                send(ex, 404, new JSONObject().put("detail", "Not found."));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 400, "{\"detail\": " + JSONObject.quote(e.toString()) + "}");
        } finally {
            ex.close();
        }
    }

    private JSONObject story(int id) throws Exception {
        for (int i = 0; i < stories.length(); i++) {
            if (stories.getJSONObject(i).getInt("id") == id) return stories.getJSONObject(i);
        }
        return null;
    }

    /** The catalogue's stories with the given ids (all of them for null), as the API lists them. */
    private JSONObject results(Set<Integer> ids) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < stories.length(); i++) {
            if (ids == null || ids.contains(stories.getJSONObject(i).getInt("id"))) list.put(stories.getJSONObject(i));
        }
        return new JSONObject().put("count", list.length()).put("results", list);
    }

    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange ex, int status, Object json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
