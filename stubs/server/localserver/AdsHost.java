/*
 * Stand-in, not part of the app: the ad pages server (host ads.example) of the local server, whose
 * URLs the config's web ad units name (ads.slots.*.url).
 * GET /rect: a rect ad page; HEAD or GET /preresult: the pre-result interstitial page, with its
 * Banner-Id header. The pages call the "callback:" actions the app handles (proceed_to_result,
 * close, pro). Any path under /nofill/ answers 204, the servers' "no fill".
 */
package localserver;

import java.nio.charset.StandardCharsets;

public final class AdsHost implements LocalServer.Host {

    public static final String NAME = "ads.example";

    private static final String PAGE = """
            <!doctype html>
            <html><body>
            <h1>%s</h1>
            <a id="pro" href="callback:pro?id=ultimate_pro">Go pro</a>
            <a id="next" href="callback:%s">Continue</a>
            </body></html>
            """;

    @Override
    public LocalServer.Response handle(LocalServer.Request request) {
        if (request.path.startsWith("/nofill/")) return LocalServer.Response.status(204);
        String page;
        switch (request.path) {
            case "/rect":
                page = String.format(PAGE, "Rect ad", "proceed_to_result");
                break;
            case "/preresult":
                page = String.format(PAGE, "Interstitial", "close");
                break;
            default:
                return LocalServer.Response.status(404);
        }
        return new LocalServer.Response(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8))
                .header("Banner-Id", "ad" + request.path.substring(1));
    }
}
