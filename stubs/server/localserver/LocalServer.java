/*
 * Stand-in, not part of the app: one small local server that plays every server the app calls
 * (config, social API, analytics log, banners, ...) on 127.0.0.1, with in-memory state.
 *
 * The app reaches it through the setting named in README (system property "photolab.server"):
 * a request for https://HOST/PATH?QUERY arrives here as /HOST/PATH?QUERY. Each host is played by
 * a handler registered in HOSTS; every request is recorded in received().
 *
 * Run alone: java -cp target/test-classes localserver.LocalServer [port]
 */
package localserver;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import javax.imageio.ImageIO;

public final class LocalServer implements AutoCloseable {

    /** The setting that points the app's hosts at this server: its base URL. */
    public static final String PROPERTY = "photolab.server";

    /** A host's handler: answers one request. */
    public interface Host {
        Response handle(Request request) throws IOException;
    }

    /** The hosts that the app's code names, each with its handler's factory. */
    static final Map<String, Supplier<Host>> HOSTS = new LinkedHashMap<>();

    static {
        HOSTS.put(AnalyticsLogHost.NAME, AnalyticsLogHost::new);
        HOSTS.put(BannerHost.NAME, BannerHost::new);
        HOSTS.put(ConfigHost.NAME, ConfigHost::new);
        HOSTS.put(SocialApiHost.NAME, SocialApiHost::new);
        HOSTS.put(StickerHost.NAME, StickerHost::new);
        HOSTS.put(AdsHost.NAME, AdsHost::new);
        HOSTS.put(ProcessingHost.NAME, ProcessingHost::new);
        HOSTS.put(ImageSearchHost.NAME, ImageSearchHost::new);
        HOSTS.put(WebPageHost.NAME, WebPageHost::new);
    }

    public static final class Request {
        public final String method, host, path, query;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(String method, String host, String path, String query,
                Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query == null ? "" : query;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        /** The query's parameters, decoded, in order. */
        public Map<String, String> params() {
            Map<String, String> out = new LinkedHashMap<>();
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
            return out;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    public static final class Response {
        public final int code;
        public final String contentType;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Response(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(int code, String json) {
            return new Response(code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public static Response status(int code) {
            return new Response(code, "text/plain", new byte[0]);
        }

        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private final HttpServer http;
    private final Map<String, Host> hosts = new LinkedHashMap<>();
    private final List<Request> received = Collections.synchronizedList(new ArrayList<>());

    private LocalServer(int port) throws IOException {
        HOSTS.forEach((name, factory) -> hosts.put(name, factory.get()));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            Response response;
            try {
                String raw = exchange.getRequestURI().getRawPath();
                String[] parts = raw.substring(1).split("/", 2);
                byte[] body = readAll(exchange.getRequestBody());
                Request request = new Request(exchange.getRequestMethod(), parts[0],
                        "/" + (parts.length > 1 ? parts[1] : ""), exchange.getRequestURI().getRawQuery(),
                        exchange.getRequestHeaders(), body);
                received.add(request);
                Host host = hosts.get(request.host);
                response = host == null ? Response.status(404) : host.handle(request);
            } catch (Exception e) {
                response = Response.json(500, "{\"error\":\"" + e + "\"}");
            }
            response.headers.forEach((k, v) -> exchange.getResponseHeaders().add(k, v));
            exchange.getResponseHeaders().add("Content-Type", response.contentType);
            boolean empty = response.body.length == 0 || response.code == 204
                    || "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(response.code, empty ? -1 : response.body.length);
            if (!empty) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(response.body);
                }
            }
            exchange.close();
        });
        http.start();
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port). */
    public static LocalServer start(int port) throws IOException {
        return new LocalServer(port);
    }

    /** The base URL to give the app's setting. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @SuppressWarnings("unchecked")
    public <T extends Host> T host(String name) {
        return (T) hosts.get(name);
    }

    /** The requests received so far, in order. */
    public List<Request> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    @Override
    public void close() {
        http.stop(0);
    }

    /** The colour of the placeholder image of an image url that a host hands out. */
    public static int placeholderColor(String url) {
        return url.hashCode() | 0xFF000000;
    }

    /** A plain placeholder image for the request's url: a small PNG of its colour. */
    static Response placeholder(Request request) {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        int color = placeholderColor("https://" + request.host + request.path);
        for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++) image.setRGB(x, y, color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Response(200, "image/png", out.toByteArray());
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        LocalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Local server on " + server.url() + " for " + server.hosts.keySet());
    }
}
