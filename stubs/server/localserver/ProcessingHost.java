/*
 * Stand-in, not part of the app: the processing server (host processing.example) of the local
 * server. POST /upload (the photo's bytes) stores the photo and answers its url (text);
 * POST /process (form: templates, image_url[i], crop[i] = l,t,r,b relative, rotate[i], flip[i],
 * aspect[i]) starts a task and answers its id; GET /result/{task} answers InProgress, OK with the
 * result's url, or Error with a code; GET /files/{n} answers a stored photo or result (PNG).
 * A task crops, rotates, flips and cuts to the aspect the first photo, then applies each
 * template's filter in turn to its pixels (TEMPLATES: grey, sepia, invert, mirror; the neuro-portrait
 * styles' template neuro_portraits mirrors). TEMPLATES also
 * configures templates that ask for a server error (error:CODE, the process request's HTTP status)
 * or a delay (a number of InProgress answers before the result).
 */
package localserver;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public final class ProcessingHost implements LocalServer.Host {

    public static final String NAME = "processing.example";

    /** Template legacy id: its filter, "error:CODE", or "FILTER:delay=N". */
    static final Map<String, String> TEMPLATES = Map.of(
            "sepia", "sepia",
            "mono", "grey",
            "sunset_sky", "invert",
            "mirror", "mirror",
            "neuro_portraits", "mirror",
            "overloaded", "error:503",
            "slow_mono", "grey:delay=10");

    private static final class Task {
        int pending;
        String result, code, description;
    }

    private final AtomicInteger ids = new AtomicInteger();
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();

    /** The uploaded photos and the results, in order; file n is at /files/n. */
    public final List<byte[]> files = new CopyOnWriteArrayList<>();

    /** The stored photo or result of an url this host answered, or null. */
    public BufferedImage image(String url) throws IOException {
        if (!url.startsWith("https://" + NAME + "/files/")) return null;
        int n = Integer.parseInt(url.substring(url.lastIndexOf('/') + 1));
        return n < files.size() ? ImageIO.read(new ByteArrayInputStream(files.get(n))) : null;
    }

    @Override
    public LocalServer.Response handle(LocalServer.Request request) throws IOException {
        String path = request.path;
        if ("POST".equals(request.method) && path.equals("/upload")) {
            return new LocalServer.Response(200, "text/plain", store(request.body).getBytes(StandardCharsets.UTF_8));
        }
        if ("POST".equals(request.method) && path.equals("/process")) {
            Map<String, String> form = form(request.bodyText());
            String[] templates = form.getOrDefault("templates", "").split(",");
            for (String t : templates) {
                String conf = TEMPLATES.getOrDefault(t, "");
                if (conf.startsWith("error:")) return LocalServer.Response.status(Integer.parseInt(conf.substring(6)));
            }
            String id = "t" + ids.incrementAndGet();
            tasks.put(id, run(templates, form));
            return LocalServer.Response.json(200, "{\"task_id\":\"" + id + "\"}");
        }
        if ("GET".equals(request.method) && path.startsWith("/result/")) {
            Task task = tasks.get(path.substring("/result/".length()));
            if (task == null) return LocalServer.Response.status(404);
            if (task.pending > 0) {
                task.pending--;
                return LocalServer.Response.json(200, "{\"status\":\"InProgress\"}");
            }
            return LocalServer.Response.json(200, task.result != null
                    ? "{\"status\":\"OK\",\"result_url\":\"" + task.result + "\"}"
                    : "{\"status\":\"Error\",\"code\":\"" + task.code + "\",\"description\":\"" + task.description + "\"}");
        }
        if ("GET".equals(request.method) && path.startsWith("/files/")) {
            int n = Integer.parseInt(path.substring("/files/".length()));
            return n < files.size() ? new LocalServer.Response(200, "image/*", files.get(n)) : LocalServer.Response.status(404);
        }
        return LocalServer.Response.status(404);
    }

    private synchronized String store(byte[] file) {
        files.add(file);
        return "https://" + NAME + "/files/" + (files.size() - 1);
    }

    private Task run(String[] templates, Map<String, String> form) throws IOException {
        Task task = new Task();
        String url = form.get("image_url[0]");
        BufferedImage image = url == null ? null : image(url);
        if (image == null) {
            task.code = "image_not_found";
            task.description = url;
            return task;
        }
        image = crop(image, form.getOrDefault("crop[0]", "0,0,1,1"), parse(form.get("rotate[0]")),
                parse(form.get("flip[0]")), Float.parseFloat(form.getOrDefault("aspect[0]", "0")));
        for (String t : templates) {
            String[] conf = TEMPLATES.getOrDefault(t, "").split(":");
            if (conf.length > 1 && conf[1].startsWith("delay=")) task.pending += Integer.parseInt(conf[1].substring(6));
            if (!filter(image, conf[0])) {
                task.code = "-1";
                task.description = "unknown template " + t;
                return task;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        task.result = store(out.toByteArray());
        return task;
    }

    private static int parse(String s) {
        return s == null || s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    /** The relative crop rect, then the rotation (multiples of 90), the horizontal flip, and a centre cut to the aspect (w/h). */
    private static BufferedImage crop(BufferedImage src, String rect, int rotate, int flip, float aspect) {
        String[] r = rect.split(",");
        int x = Math.round(Float.parseFloat(r[0]) * src.getWidth()), y = Math.round(Float.parseFloat(r[1]) * src.getHeight());
        int w = Math.max(1, Math.round(Float.parseFloat(r[2]) * src.getWidth()) - x);
        int h = Math.max(1, Math.round(Float.parseFloat(r[3]) * src.getHeight()) - y);
        BufferedImage img = copy(src.getSubimage(x, y, w, h), 0);
        for (int q = ((rotate / 90) % 4 + 4) % 4; q > 0; q--) img = copy(img, 90);
        if (flip != 0) filter(img, "mirror");
        if (aspect > 0) {
            int cw = Math.min(img.getWidth(), Math.round(img.getHeight() * aspect));
            int ch = Math.min(img.getHeight(), Math.round(img.getWidth() / aspect));
            img = copy(img.getSubimage((img.getWidth() - cw) / 2, (img.getHeight() - ch) / 2, cw, ch), 0);
        }
        return img;
    }

    private static BufferedImage copy(BufferedImage src, int degrees) {
        boolean turn = degrees == 90;
        BufferedImage out = new BufferedImage(turn ? src.getHeight() : src.getWidth(), turn ? src.getWidth() : src.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        if (turn) {
            AffineTransform t = new AffineTransform();
            t.translate(src.getHeight(), 0);
            t.rotate(Math.PI / 2);
            g.drawImage(src, t, null);
        } else {
            g.drawImage(src, 0, 0, null);
        }
        g.dispose();
        return out;
    }

    /** Applies the filter in place; false for an unknown one. */
    static boolean filter(BufferedImage img, String name) {
        int w = img.getWidth(), h = img.getHeight();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (name.equals("mirror")) {
                    if (x >= w / 2) break;
                    int a = img.getRGB(x, y);
                    img.setRGB(x, y, img.getRGB(w - 1 - x, y));
                    img.setRGB(w - 1 - x, y, a);
                    continue;
                }
                int p = img.getRGB(x, y), r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
                int[] c;
                switch (name) {
                    case "grey": {
                        int l = (r * 299 + g * 587 + b * 114) / 1000;
                        c = new int[]{l, l, l};
                        break;
                    }
                    case "sepia":
                        c = new int[]{(r * 393 + g * 769 + b * 189) / 1000, (r * 349 + g * 686 + b * 168) / 1000, (r * 272 + g * 534 + b * 131) / 1000};
                        break;
                    case "invert":
                        c = new int[]{255 - r, 255 - g, 255 - b};
                        break;
                    default:
                        return false;
                }
                img.setRGB(x, y, (Math.min(255, c[0]) << 16) | (Math.min(255, c[1]) << 8) | Math.min(255, c[2]));
            }
        }
        return true;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }
}
