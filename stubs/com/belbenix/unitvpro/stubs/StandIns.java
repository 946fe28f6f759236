package com.belbenix.unitvpro.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.FutureTask;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts the stand-ins for the servers the app talks to, once per JVM, on the address in the system property
 * {@code stubs.ip} (default 127.0.0.1):
 * the Xtream Codes server ({@link XtreamStandIn}, plain HTTP on a free port, reached through the DNS the user
 * types) and one HTTPS server on port 443 for the fixed {@code *.example} hosts the code names (one handler
 * per host, e.g. {@link PanelStandIn}; a handler hands the actions it doesn't answer on to the next).
 * Surefire's argLine maps those hosts to {@code stubs.ip} ({@code jdk.net.hosts.file}) and trusts the certificate
 * that the build made for them ({@code javax.net.ssl.trustStore}, which is also this server's key store).
 */
public final class StandIns {

    /** Set once the servers run; a system property, so every class loader of the JVM sees it. */
    private static final String XTREAM_URL = "stubs.xtream.url";
    private static final Map<String, HttpHandler> HOSTS = new HashMap<>();
    /** Each request's parameters (HttpExchange's attributes are shared by all requests of a context). */
    private static final Map<HttpExchange, Map<String, String>> PARAMS = Collections.synchronizedMap(new WeakHashMap<>());

    private StandIns() {
    }

    public static synchronized void start() {
        if (System.getProperty(XTREAM_URL) != null) return;
        // started from a daemon thread, so that the servers' threads are daemons too and never hold the JVM open
        FutureTask<String> task = new FutureTask<>(StandIns::startServers);
        Thread t = new Thread(task, "stand-ins");
        t.setDaemon(true);
        t.start();
        try {
            System.setProperty(XTREAM_URL, task.get());
        } catch (Exception e) {
            throw new IllegalStateException("stand-ins did not start", e);
        }
    }

    private static String startServers() throws Exception {
        String ip = System.getProperty("stubs.ip", "127.0.0.1");
        HttpServer xtream = HttpServer.create(new InetSocketAddress(ip, 0), 0);
        xtream.createContext("/", new XtreamStandIn());
        xtream.start();

        PanelStandIn panel = new PanelStandIn("data/panel.example.json");
        ModulesStandIn modules = new ModulesStandIn();
        HttpHandler panelHost = new TmdbStandIn(new AccountStandIn(panel));
        // NetworkManager's hub base is the panel: its api/config.php is the hub config
        HOSTS.put("panel.example", ex -> (ex.getRequestURI().getPath().endsWith("/api/config.php") ? modules : panelHost).handle(ex));
        HOSTS.put("renewal-panel.example", new AccountStandIn(panel));
        HOSTS.put("api.example", new TmdbStandIn(new AccountStandIn(null)));
        HOSTS.put("catalog.example", new TmdbStandIn(null));
        HOSTS.put("slider-api.example", new PanelStandIn("data/slider-api.example.json"));
        // after the other hosts: requests to api.example other than the games proxy go on to its handler
        GamesStandIn games = new GamesStandIn(HOSTS.get("api.example"));
        for (String h : new String[] {"api.example", "api.unitv.example", "api.matchcenter.example", "standings.example",
                "sports-feed.example", "games-media.example"}) HOSTS.put(h, games);
        for (String h : new String[] {"games.portal.example", "karaoke.portal.example", "songs.example"}) HOSTS.put(h, modules);
        DlnaRendererStandIn.start(ip);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(ip, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", ex -> {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            HttpHandler h = HOSTS.get(host.toLowerCase(Locale.ROOT));
            if (h != null) h.handle(ex);
            else send(ex, 404, "text/plain", "no stand-in for " + host);
        });
        https.start();
        return "http://" + ip + ":" + xtream.getAddress().getPort();
    }

    /** The Xtream stand-in's base URL (what the user types as the DNS), e.g. http://127.0.0.1:40123 */
    public static String xtreamUrl() {
        start();
        return System.getProperty(XTREAM_URL);
    }

    /** The Xtream account in data/xtream.json. */
    public static String user() {
        return json("data/xtream.json").getAsJsonObject("user_info").get("username").getAsString();
    }

    public static String pass() {
        return json("data/xtream.json").getAsJsonObject("user_info").get("password").getAsString();
    }

    /** The last one-time code that {@link AccountStandIn} sent to a phone (DDD + number, any format) or e-mail; or null. */
    public static String sentCode(String contact) {
        return AccountStandIn.sentCode(contact);
    }

    private static SSLContext sslContext() throws Exception {
        char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** A data file of the stand-ins, from the test class path (stubs/). */
    static JsonObject json(String resource) {
        try (InputStream in = StandIns.class.getResourceAsStream("/" + resource)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(resource, e);
        }
    }

    /**
     * The query's parameters and, for a POST, the form body's or a JSON object body's fields (values as text).
     * Read once per request and kept by exchange, so that handlers can hand a request on to the next.
     */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> kept = PARAMS.get(ex);
        if (kept != null) return kept;
        Map<String, String> out = new HashMap<>();
        PARAMS.put(ex, out);
        String q = ex.getRequestURI().getRawQuery();
        String body = "POST".equals(ex.getRequestMethod())
                ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : "";
        if (body.trim().startsWith("{")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                if (e.getValue().isJsonPrimitive()) out.put(e.getKey(), e.getValue().getAsString());
            }
            body = "";
        }
        for (String pair : ((q == null ? "" : q) + "&" + body).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) out.write(body);
        }
    }
}
