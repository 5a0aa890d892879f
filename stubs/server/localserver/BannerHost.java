/*
 * Stand-in, not part of the app: the web banner server (banners.example) of the local server.
 * GET /placement/{name} answers the page of the banner that the placement shows now, with its id in
 * the "Banner-Id" header and an ETag, or 204 when the placement has no banner. Each page's links
 * are the `callback:` actions that the screen showing that placement handles. A test may set
 * failWith to an HTTP status to make the next requests fail.
 */
package localserver;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BannerHost implements LocalServer.Host {

    public static final String NAME = "banners.example";

    /** 0: answer normally; otherwise the status every request is answered with. */
    public volatile int failWith;

    /** Per placement, its banner: id and the actions its page links to. */
    public final Map<String, String[]> banners = new ConcurrentHashMap<>(Map.of(
            "highload", new String[]{"hl-1", "retry"},
            "china_privacy_policy", new String[]{"cn-1", "ready", "close"},
            "on_launch", new String[]{"pro-1", "pro?id=ultimate", "buy_pro", "inapp?id=no_ads", "restore", "close"}));

    static String page(String id, String[] actions) {
        StringBuilder html = new StringBuilder("<!doctype html><html><body><h1>Banner " + id + "</h1>");
        for (int i = 1; i < actions.length; i++) {
            html.append("<p><a href=\"callback:").append(actions[i]).append("\">").append(actions[i]).append("</a></p>");
        }
        return html.append("</body></html>").toString();
    }

    @Override
    public LocalServer.Response handle(LocalServer.Request request) {
        if (failWith != 0) return LocalServer.Response.status(failWith);
        if (!request.path.startsWith("/placement/")) return LocalServer.Response.status(404);
        String[] banner = banners.get(request.path.substring("/placement/".length()));
        if (banner == null) return LocalServer.Response.status(204);
        return new LocalServer.Response(200, "text/html; charset=utf-8",
                page(banner[0], banner).getBytes(StandardCharsets.UTF_8))
                .header("Banner-Id", banner[0]).header("ETag", "\"" + banner[0] + "\"");
    }
}
