/*
 * Stand-in, not part of the app: the image web search (host image-search.example) of the local
 * server. GET /images/tags?search_id= answers the tags of an effect's search (none for an unknown id);
 * GET /images/search?q=&count=&offset= answers a page (40 by default) of the 100 images it has for
 * a query, with the offset of the next page; GET /img/{query}/{n}.png answers such an image.
 */
package localserver;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class ImageSearchHost implements LocalServer.Host {

    public static final String NAME = "image-search.example";
    /** The tags of each search (an effect's legacy id); none for another id. */
    public static final Map<String, String[]> TAGS = Map.of(
            "sunset_sky", new String[]{"sea", "forest", "city", "sky", "mountains", "flowers"},
            "sepia", new String[]{"street", "portrait", "old town"},
            "mono", new String[]{"portrait", "city", "architecture"});
    public static final int IMAGES_PER_QUERY = 100;

    public static String imageUrl(String query, int n) {
        return "https://" + NAME + "/img/" + URLEncoder.encode(query, StandardCharsets.UTF_8) + "/" + n + ".png";
    }

    @Override
    public LocalServer.Response handle(LocalServer.Request request) throws IOException {
        Map<String, String> params = request.params();
        if (request.path.equals("/images/tags")) {
            StringBuilder json = new StringBuilder("[");
            String[] tags = TAGS.getOrDefault(params.get("search_id"), new String[0]);
            for (String tag : tags) json.append(json.length() > 1 ? "," : "").append("{\"text\":\"").append(tag).append("\"}");
            return LocalServer.Response.json(200, json + "]");
        }
        if (request.path.equals("/images/search")) {
            String q = params.getOrDefault("q", "");
            int count = Integer.parseInt(params.getOrDefault("count", "40"));
            int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
            StringBuilder json = new StringBuilder("{\"value\":[");
            int end = Math.min(IMAGES_PER_QUERY, offset + count);
            for (int n = offset; n < end; n++) {
                String url = imageUrl(q, n);
                json.append(n > offset ? "," : "").append("{\"contentUrl\":\"").append(url)
                        .append("\",\"thumbnailUrl\":\"").append(url).append("\"}");
            }
            return LocalServer.Response.json(200, json + "],\"nextOffset\":" + end + "}");
        }
        if (request.path.startsWith("/img/")) return LocalServer.placeholder(request);
        return LocalServer.Response.status(404);
    }
}
