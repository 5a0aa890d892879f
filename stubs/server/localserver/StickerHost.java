/*
 * Stand-in, not part of the app: the sticker server (host stickers.example) of the local server.
 * GET /v1/groups.json answers the sticker catalog (groups, their paid state, their pack app and
 * their files); GET /files/{group}/{name} answers a file with the MD5 of its bytes as its ETag.
 * The files are small PNGs of noise made from a seed; a test may replace one with setFile.
 */
package localserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public final class StickerHost implements LocalServer.Host {

    public static final String NAME = "stickers.example";

    /** name, paid, paid_up, pack app suffix, number of files. */
    private static final Object[][] GROUPS = {
            {"Cats", false, false, "cats", 3},
            {"Party", true, true, "party", 2},
    };

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public StickerHost() {
        int seed = 0;
        for (Object[] g : GROUPS) {
            for (int i = 1; i <= (Integer) g[4]; i++) setFile(g[0] + "/" + i + ".png", seed++);
        }
    }

    public static String fileUrl(String path) {
        return "https://" + NAME + "/files/" + path;
    }

    /** Replaces the file at "{group}/{name}" with the image of the seed. */
    public void setFile(String path, int seed) {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        Random random = new Random(seed);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 48; x++) image.setRGB(x, y, random.nextInt() | 0xFF000000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        files.put(path, out.toByteArray());
    }

    @Override
    public LocalServer.Response handle(LocalServer.Request request) throws IOException {
        if (request.path.equals("/v1/groups.json")) {
            StringBuilder json = new StringBuilder("{\"groups\":[");
            for (Object[] g : GROUPS) {
                if (json.charAt(json.length() - 1) == '}') json.append(',');
                json.append(String.format("{\"name\":\"%s\",\"paid\":%s,\"paid_up\":%s,\"apk\":\"%s\",\"stickers\":[", g));
                for (int i = 1; i <= (Integer) g[4]; i++) {
                    json.append(i > 1 ? "," : "").append('"').append(fileUrl(g[0] + "/" + i + ".png")).append('"');
                }
                json.append("]}");
            }
            return LocalServer.Response.json(200, json.append("]}").toString());
        }
        byte[] file = request.path.startsWith("/files/") ? files.get(request.path.substring(7)) : null;
        if (file == null) return LocalServer.Response.status(404);
        try {
            String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(file)));
            return new LocalServer.Response(200, "image/png", file).header("ETag", "\"" + md5 + "\"");
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
