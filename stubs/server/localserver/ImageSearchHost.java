/*
 * Stand-in, not part of the app: the image web search (host image-search.example) of the local
 * server. GET /images/tags?search_id= answers the tags of an effect's search (at most 20);
 * GET /images/search?q=&count=&offset= answers a page (40 by default) of the 100 images it has for
 * a query, with the offset of the next page; GET /img/{query}/{n}.png answers such an image.
 */
package localserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import javax.imageio.ImageIO;

public final class ImageSearchHost implements LocalServer.Host {

    public static final String NAME = "image-search.example";
    public static final String[] TAGS = {"sea", "forest", "city", "sky", "mountains", "flowers"};
    public static final int IMAGES_PER_QUERY = 100;

    public static String imageUrl(String query, int n) {
        return "https://" + NAME + "/img/" + URLEncoder.encode(query, StandardCharsets.UTF_8) + "/" + n + ".png";
    }

    @Override
    public LocalServer.Response handle(LocalServer.Request request) throws IOException {
        Map<String, String> params = request.params();
        if (request.path.equals("/images/tags")) {
            StringBuilder json = new StringBuilder("[");
            for (String tag : TAGS) json.append(json.length() > 1 ? "," : "").append("{\"text\":\"").append(tag).append("\"}");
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
        if (request.path.startsWith("/img/")) {
            BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            Color color = new Color(request.path.hashCode() | 0xFF000000);
            for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++) image.setRGB(x, y, color.getRGB());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return new LocalServer.Response(200, "image/png", out.toByteArray());
        }
        return LocalServer.Response.status(404);
    }
}
