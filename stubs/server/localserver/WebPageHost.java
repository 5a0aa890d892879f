/*
 * Stand-in, not part of the app: the web tab pages server (host web.example) of the local server,
 * whose URLs the config's web tabs name (tabs[].options.url).
 * GET /tab/{name}: the tab's page; its links are the `callback:` actions the web tab handles
 * (common params back through JS, an analytics event, openblank, showBannerById, the params of the
 * deep link that opened the tab, a banner placement with its close callback, a challenge, an
 * interstitial, a photo from the chooser or the camera, a share, the mask editor); on load it sends
 * callback:onPageFinished, as the app expects of its pages. Other paths: 404.
 */
package localserver;

import java.nio.charset.StandardCharsets;

public final class WebPageHost implements LocalServer.Host {

    public static final String NAME = "web.example";

    private static final String PAGE = """
            <!doctype html>
            <html><body onload="location.href = 'callback:onPageFinished'">
            <h1>%s</h1>
            <a href="callback:getCommonParams?func=onCommonParams">Params</a>
            <a href="callback:nativeAnalyticsEvent?event=tab_click&value1=%s">Event</a>
            <a href="callback:openblank?url=https%%3A%%2F%%2Fweb.example%%2Fabout">About</a>
            <a href="callback:showBannerById?id=pro-1">Pro</a>
            <a href="callback:getDeeplinkParams?func=onDeepLink&clear=1">Deep link</a>
            <a href="callback:banner?placement=on_launch&onClose=onBannerClosed&from=%s">Offer</a>
            <a href="callback:celebchallenge?tag=spring">Challenge</a>
            <a href="callback:showAd?adShown=onAdShown&adClosed=onAdClosed">Ad</a>
            <a href="callback:nativePhotoSelect?func=onPhotos&camera=1">Photo</a>
            <a href="callback:nativeShare?func=onShared&imageUrl=https://stickers.example/files/Cats/1.png&providers=[0,11]&autosave=1&close_after_share=1">Share</a>
            <a href="callback:editMask?func=onMasks&src[0]=https://stickers.example/files/Cats/1.png&mask[0]=https://stickers.example/files/Cats/2.png">Mask</a>
            </body></html>
            """;

    @Override
    public LocalServer.Response handle(LocalServer.Request request) {
        if (!"GET".equals(request.method) || !request.path.startsWith("/tab/")) return LocalServer.Response.status(404);
        String name = request.path.substring("/tab/".length());
        return new LocalServer.Response(200, "text/html; charset=utf-8",
                String.format(PAGE, name, name, name).getBytes(StandardCharsets.UTF_8));
    }
}
