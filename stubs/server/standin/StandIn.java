// Stand-in for the district's server, the school search and Google's sign-in: for the app's tests and the start command only.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the district's server, the school search service and Google's token endpoint, for
 * the app's tests and the README's start command (the real servers can't be reached here).
 * One plain-JDK program: HTTP on port 80 and HTTPS on port 443, answering by the Host header:
 * <ul>
 * <li>a district's virtual host (alpha.qa.example, bravo.qa.example): the API below /api/v1, whose
 * paths and methods are the app's PLUtil.Resource table, plus /files/... (pictures, audio, PDFs);</li>
 * <li>schools-api.example: /api/v1/schools/search (searchString, or latitude and longitude);</li>
 * <li>accounts.google.com: /o/oauth2/auth (sign-in page whose title carries the code) and
 * /o/oauth2/token (code for access token, which the district's /login/google accepts).</li>
 * </ul>
 * The data comes from stubs/server/seed.json (system property standin.seed) and lives in memory,
 * fresh on every start. The certificate is target/standin/standin.p12 (system property
 * standin.keystore), made by stubs/server/setup.sh.
 */
public final class StandIn {

    static final String SEED = System.getProperty("standin.seed", "stubs/server/seed.json");
    static final String KEYSTORE = System.getProperty("standin.keystore", "target/standin/standin.p12");
    static final String RESOURCE_TABLE = System.getProperty("standin.resources",
            "src/main/java/net/dorrilin/common/PLUtil.java");

    private static volatile boolean running;
    private static HttpServer httpServer;
    private static HttpsServer httpsServer;
    private static StandIn instance;

    /** One route per PLUtil.Resource: its method, its path pattern and its name. */
    static final class Route {
        final String name;
        final String method;
        final Pattern pattern;
        final int holes;

        Route(String name, String method, String template) {
            this.name = name;
            this.method = method;
            this.holes = template.split("%s", -1).length - 1;
            this.pattern = Pattern.compile(Pattern.quote(template).replace("%s", "\\E([^/]+)\\Q"));
        }
    }

    private final List<Route> routes;
    private final Map<String, District> districts = new LinkedHashMap<>();
    private Map<String, Object> schoolSearch;
    private Google google;

    StandIn() throws IOException {
        routes = loadRoutes();
        load();
    }

    /** (Re)reads the seed: every district, the school search and Google start afresh. */
    @SuppressWarnings("unchecked")
    private void load() throws IOException {
        districts.clear();
        Map<String, Object> seed = (Map<String, Object>) Json.parse(
                new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8));
        for (Object d : (List<Object>) seed.get("districts")) {
            District district = new District((Map<String, Object>) d);
            districts.put(district.host, district);
        }
        schoolSearch = (Map<String, Object>) seed.get("schoolSearch");
        google = new Google((Map<String, Object>) seed.get("google"));
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in serving http on port 80 and https on port 443 until killed");
        Thread.currentThread().join();
    }

    /**
     * Puts the stand-in started in this JVM back to its seed data (logins, changes and deletions
     * are forgotten), so one test's writes do not reach the next.
     */
    public static void reset() {
        StandIn server = instance;
        if (server == null) {
            return;
        }
        synchronized (server) {
            try {
                server.load();
            } catch (IOException e) {
                throw new IllegalStateException("stand-in seed could not be read", e);
            }
        }
    }

    /**
     * Starts the stand-in on ports 80 and 443 in daemon threads, unless something already answers
     * there, and returns once it serves.
     */
    public static synchronized void ensureRunning() {
        if (running || (answers(80) && answers(443))) {
            return;
        }
        // The servers' dispatcher threads take the daemon flag of the thread that starts them, so
        // they are started from a daemon thread and never keep the JVM alive.
        final Exception[] failure = new Exception[1];
        Thread starter = new Thread(() -> {
            try {
                start();
            } catch (Exception e) {
                failure[0] = e;
            }
        }, "standin-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null || !running) {
            throw new IllegalStateException("stand-in server did not start", failure[0]);
        }
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void start() throws Exception {
        if (!new File(KEYSTORE).exists()) {
            new ProcessBuilder("bash", "stubs/server/setup.sh").inheritIO().start().waitFor();
        }
        final StandIn server = new StandIn();
        instance = server;

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        httpServer = HttpServer.create(new InetSocketAddress(80), 50);
        httpsServer = HttpsServer.create(new InetSocketAddress(443), 50);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[] { httpServer, httpsServer }) {
            s.createContext("/", server::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin");
                t.setDaemon(true);
                return t;
            }));
            s.start();
        }
        running = true;
    }

    // ------------------------------------------------------------------ the app's resource table

    /**
     * Reads the app's PLUtil.Resource table (name, HTTP method, URL template) from its source file,
     * so the paths are written once, in the app. Where the source is not at hand, the table is read
     * through the class, when it is on the class path.
     */
    private static List<Route> loadRoutes() throws IOException {
        List<Route> list = new ArrayList<>();
        if (new File(RESOURCE_TABLE).exists()) {
            Pattern entry = Pattern.compile("^\\s*([A-Z_]+)\\s*\\(\\s*(?:\\w+\\.)*HttpMethod\\.([A-Z]+)\\s*,\\s*\"([^\"]+)\"");
            for (String line : Files.readAllLines(Paths.get(RESOURCE_TABLE), StandardCharsets.UTF_8)) {
                Matcher m = entry.matcher(line);
                if (m.find()) {
                    list.add(new Route(m.group(1), m.group(2), m.group(3)));
                }
            }
        } else {
            try {
                Class<?> resource = Class.forName("net.dorrilin.common.PLUtil$Resource");
                Class<?> setting = Class.forName("net.dorrilin.common.PLUtil$ResourceSetting");
                Method info = Class.forName("net.dorrilin.common.PLUtil").getMethod("getResourceInfo", resource, setting);
                Object httpMethod = setting.getField("HTTP_METHOD").get(null);
                Object url = setting.getField("RESOURCE_URL").get(null);
                for (Object r : resource.getEnumConstants()) {
                    list.add(new Route(((Enum<?>) r).name(), String.valueOf(info.invoke(null, r, httpMethod)),
                            (String) info.invoke(null, r, url)));
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                throw new IOException("the app's resource table is neither at " + RESOURCE_TABLE + " nor on the class path", e);
            }
        }
        // Literal paths ("/accounts/search") before templates that would also match them
        // ("/accounts/%s").
        list.sort((a, b) -> Integer.compare(a.holes, b.holes));
        return list;
    }

    // ------------------------------------------------------------------ requests and answers

    /** One request as the handlers see it: params from the query and a form body merged. */
    static final class Request {
        String method;
        String host;
        String path;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];
        Object jsonBody;
        final Map<String, byte[]> files = new LinkedHashMap<>();
        List<String> ids = new ArrayList<>();

        String param(String name) {
            return params.get(name);
        }

        String header(String name) {
            return headers.get(name.toLowerCase());
        }

        boolean flag(String name) {
            String v = params.get(name);
            return v != null && ("true".equalsIgnoreCase(v) || "1".equals(v));
        }

        int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(params.get(name).trim());
            } catch (RuntimeException e) {
                return fallback;
            }
        }

        /** A JSON array or object sent as a param's text, or null. */
        Object jsonParam(String name) {
            String v = params.get(name);
            if (v == null || v.isEmpty()) {
                return null;
            }
            try {
                return Json.parse(v);
            } catch (RuntimeException e) {
                return null;
            }
        }

        /** Numbers of a JSON array param ("[1,2]"), or of a comma list. */
        List<Long> idList(String name) {
            List<Long> out = new ArrayList<>();
            Object v = jsonParam(name);
            if (v instanceof List) {
                for (Object o : (List<?>) v) {
                    Long n = District.toLong(o);
                    if (n != null) {
                        out.add(n);
                    }
                }
            } else if (params.get(name) != null) {
                for (String s : params.get(name).split(",")) {
                    Long n = District.toLong(s.trim());
                    if (n != null) {
                        out.add(n);
                    }
                }
            }
            return out;
        }
    }

    static final class Response {
        final int status;
        final String contentType;
        final byte[] body;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Response json(int status, Object value) {
            return new Response(status, "application/json; charset=utf-8",
                    Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        static Response json(Object value) {
            return json(200, value);
        }

        static Response text(int status, String text) {
            return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Response error(int status, String message) {
            Map<String, Object> body = new LinkedHashMap<>();
            List<Object> errors = new ArrayList<>();
            Map<String, Object> one = new LinkedHashMap<>();
            one.put("msg", message);
            errors.add(one);
            body.put("error", errors);
            body.put("message", message);
            return json(status, body);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = read(exchange);
            synchronized (this) {
                response = route(request);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            response = Response.error(500, "stand-in error: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(response.status, head || response.body.length == 0 ? -1 : response.body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response.body);
            }
        }
        exchange.close();
    }

    private static Request read(HttpExchange exchange) throws IOException {
        Request r = new Request();
        r.method = exchange.getRequestMethod();
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            r.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
        }
        String host = r.header("Host");
        r.host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        r.path = exchange.getRequestURI().getRawPath();
        parseForm(exchange.getRequestURI().getRawQuery(), r.params);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                body.write(buf, 0, n);
            }
        }
        r.body = body.toByteArray();
        String type = r.header("Content-Type");
        type = type == null ? "" : type.toLowerCase();
        if (type.startsWith("application/json")) {
            r.jsonBody = Json.parse(new String(r.body, StandardCharsets.UTF_8));
        } else if (type.startsWith("multipart/form-data")) {
            parseMultipart(r, type);
        } else if (r.body.length > 0) {
            parseForm(new String(r.body, StandardCharsets.UTF_8), r.params);
        }
        return r;
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                into.put(key, value);
            } catch (IOException | IllegalArgumentException e) {
                // a malformed pair is left out
            }
        }
    }

    /** Keeps each part of a multipart body: files by their field name, the rest as params. */
    private static void parseMultipart(Request r, String contentType) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!m.find()) {
            return;
        }
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        String all = new String(r.body, StandardCharsets.ISO_8859_1);
        String delim = new String(delimiter, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote(delim))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            if (headers.contains("filename=")) {
                r.files.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                r.params.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private Response route(Request r) {
        if ("schools-api.example".equals(r.host)) {
            if (r.path.equals("/api/v1/schools/search")) {
                return SchoolSearch.search(schoolSearch, r);
            }
            return Response.error(404, "no such path");
        }
        if ("accounts.google.com".equals(r.host)) {
            return google.handle(r);
        }
        District district = districts.get(r.host);
        if (district == null) {
            return Response.error(404, "unknown host " + r.host);
        }
        if (r.path.startsWith("/files/")) {
            return district.file(r.path.substring("/files/".length()));
        }
        if (!r.path.startsWith("/api/v1/")) {
            return Response.error(404, "no such path");
        }
        String path = r.path.substring("/api/v1".length());
        String method = "HEAD".equals(r.method) ? "GET" : r.method;
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if (!route.method.equals(method)) {
                continue;
            }
            r.ids = new ArrayList<>();
            for (int i = 1; i <= m.groupCount(); i++) {
                try {
                    r.ids.add(URLDecoder.decode(m.group(i), "UTF-8"));
                } catch (IOException e) {
                    r.ids.add(m.group(i));
                }
            }
            return district.answer(route.name, r, google);
        }
        return pathKnown ? Response.error(405, "method not allowed") : Response.error(404, "no such resource");
    }
}
