/*
 * Stand-in, not part of the app: the config server (host config.example) of the local server.
 * GET /v1/{prod|dev|test}.json answers the remote config that SyncConfigService fetches: a small
 * effect catalog held as data below (tabs, categories, templates) and the settings the app reads.
 * GET /previews/*, /results/* and /gopro/* answer the catalog's images (placeholders).
 * A test may set failWith to an HTTP status to make the next fetches fail, or catalog to change
 * what the next fetches get.
 */
package localserver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ConfigHost implements LocalServer.Host {

    public static final String NAME = "config.example";

    private static final Pattern PATH = Pattern.compile("/v1/(prod|dev|test)\\.json");

    /** 0: answer normally; otherwise the status every request is answered with. */
    public volatile int failWith;

    /** The config answered, with %s for the config type. */
    public volatile String catalog = CATALOG;

    static final String CATALOG = """
            {
              "id": "%s-1",
              "geoip_country": "US",
              "analytics_flush_seconds": 30,
              "web_banners": {"highload": {"url": "https://banners.example/placement/highload"},
                "china_privacy_policy": {"url": "https://banners.example/placement/china_privacy_policy"},
                "on_launch": {"url": "https://banners.example/placement/on_launch"}},
              "search_keywords": {"sky_changer": "sky, clouds", "animated": "motion, gif"},
              "search_suggestions": [
                {"id": "animated", "title": {"en": "Animated"}},
                {"id": "face_detection", "title": {"en": "Portraits"}}
              ],
              "app_exit_enabled": true,
              "confirm_exit": true,
              "fx_search_filter": true,
              "neuro_portrait_styles": [{"id": 100, "combo": {"id": 500, "steps": [{"id": 101, "type": "template", "version": 1}]},
                "layouts": [{"id": 1, "angle": 0, "draggable": true, "range_from": 40}, {"id": 2, "angle": 90}]}],
              "ads": {"slots": {
                "result": {"id": 1, "type": "interstitial", "provider": "admob", "unit_id": "admob-result",
                  "siblings": [{"id": 2, "type": "preresult", "provider": "webview", "url": "https://ads.example/preresult"}]},
                "interstitial": {"id": 3, "type": "interstitial", "provider": "admob", "unit_id": "admob-download"},
                "exit": {"id": 4, "type": "rect", "provider": "webview", "url": "https://ads.example/rect"},
                "processing": {"id": 5, "type": "rect", "provider": "webview", "url": "https://ads.example/rect"},
                "postprocessing": {"id": 6, "type": "rect", "provider": "webview", "url": "https://ads.example/nofill/rect"},
                "construct": {"id": 7, "type": "rect", "provider": "webview", "url": "https://ads.example/rect"}},
                "go_pro_dummies": {"smart": {"variants": [{"url": "https://config.example/gopro/1.png", "color": "#202020"}],
                  "fallback": {"url": "https://config.example/gopro/fallback.png", "color": "#000000"}}}},
              "ads_repeat": {"effects": [{"start": 1, "repeat": 2, "provider": "admob", "ads_id": "admob-native"},
                {"start": 0, "provider": "facebook", "ads_id": "fb-native"}]},
              "content": {
                "tabs": [
                  {"id": 1, "legacy_id": "effects", "title": {"en": "Effects"}, "type": 1,
                   "categories": [10, 11]},
                  {"id": 2, "legacy_id": "community", "title": {"en": "Community"}, "type": 9,
                   "options": {"url": "https://social-api.example/api/v1/feed/best"}},
                  {"id": 3, "legacy_id": "history", "title": {"en": "History"}, "type": 5},
                  {"id": 4, "legacy_id": "hackathon", "title": {"en": "Teams"}, "type": 10,
                   "options": {"team": "red", "urls": {"red": "https://config.example/teams/red", "blue": "https://config.example/teams/blue"}}},
                  {"id": 5, "legacy_id": "search", "title": {"en": "Search"}, "type": 6, "categories": [11]},
                  {"id": 6, "legacy_id": "profile", "title": {"en": "Profile"}, "type": 11},
                  {"id": 8, "legacy_id": "popular", "title": {"en": "Popular"}, "type": 8},
                  {"id": 7, "legacy_id": "news", "title": {"en": "News"}, "type": 7,
                   "options": {"url": "https://web.example/tab/news", "timeout": 20}}
                ],
                "categories": [
                  {"id": 10, "legacy_id": "classic", "title": {"en": "Classic"},
                   "preview_url": "https://config.example/previews/classic.jpg", "templates": [100, 101]},
                  {"id": 11, "legacy_id": "sky", "title": {"en": "Sky"},
                   "preview_url": "https://config.example/previews/sky.jpg", "templates": [102, 101]}
                ],
                "templates": [
                  {"id": 100, "legacy_id": "sepia", "version": 1, "title": "Sepia", "keywords": "sepia, old, brown",
                   "pricing": "free", "preview_url": "https://config.example/previews/sepia.jpg",
                   "result_url": "https://config.example/results/sepia.jpg", "is_face": true},
                  {"id": 101, "legacy_id": "mono", "version": 1, "title": "Mono", "keywords": "black, white, grey",
                   "pricing": "free", "preview_url": "https://config.example/previews/mono.jpg",
                   "result_url": "https://config.example/results/mono.jpg"},
                  {"id": 102, "legacy_id": "sunset_sky", "version": 2, "title": "Sunset sky", "keywords": "sunset, evening",
                   "pricing": "paid", "preview_url": "https://config.example/previews/sunset.jpg",
                   "result_url": "https://config.example/results/sunset.jpg", "flags": [6], "is_animated": true}
                ]
              }
            }
            """;

    @Override
    public LocalServer.Response handle(LocalServer.Request request) {
        if (failWith != 0) return LocalServer.Response.status(failWith);
        if ("GET".equals(request.method) && request.path.matches("/(previews|results|gopro)/.+")) return LocalServer.placeholder(request);
        Matcher m = PATH.matcher(request.path);
        if (!"GET".equals(request.method) || !m.matches()) return LocalServer.Response.status(404);
        return LocalServer.Response.json(200, String.format(catalog, m.group(1)));
    }
}
