/*
 * Stand-in, not part of the app: the processing server (host processing.example) of the local
 * server, its upload part: POST /upload stores the body and answers the URL of the stored copy
 * (text); GET /files/{n} answers that copy.
 */
package localserver;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ProcessingHost implements LocalServer.Host {

    public static final String NAME = "processing.example";

    /** The uploaded files, in order; file n is at /files/n. */
    public final List<byte[]> files = new CopyOnWriteArrayList<>();

    @Override
    public LocalServer.Response handle(LocalServer.Request request) {
        if (request.path.equals("/upload") && request.method.equals("POST")) {
            files.add(request.body);
            String url = "https://" + NAME + "/files/" + (files.size() - 1);
            return new LocalServer.Response(200, "text/plain", url.getBytes(StandardCharsets.UTF_8));
        }
        if (request.path.startsWith("/files/")) {
            int n = Integer.parseInt(request.path.substring(7));
            return n < files.size() ? new LocalServer.Response(200, "image/jpeg", files.get(n)) : LocalServer.Response.status(404);
        }
        return LocalServer.Response.status(404);
    }
}
