/*
 * Stand-in, not part of the app: the social API (https://social-api.example/api/v1/). Signed-in
 * sessions are tokens sent in the Access-Token header; a request with no live token gets 401.
 * Serves a doc (GET docs/{id}) and its likes (POST docs/{id}/like, docs/{id}/unlike), in memory.
 */
package localserver;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SocialApiHost implements LocalServer.Host {
    public static final String NAME = "social-api.example";
    private static final Pattern DOC = Pattern.compile("/api/v1/docs/(\\d+)(/like|/unlike)?");

    private final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    private final Map<Long, Set<Integer>> likes = new ConcurrentHashMap<>();

    /** Opens a session of the user; returns its token. */
    public String signIn(int uid) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, uid);
        return token;
    }

    public void signOut(String token) {
        sessions.remove(token);
    }

    public Set<Integer> likes(long docId) {
        return likes.computeIfAbsent(docId, id -> ConcurrentHashMap.newKeySet());
    }

    @Override
    public LocalServer.Response handle(LocalServer.Request request) {
        Matcher m = DOC.matcher(request.path);
        if (!m.matches()) return LocalServer.Response.status(404);
        String token = request.header("Access-Token");
        Integer uid = token == null ? null : sessions.get(token);
        if (uid == null) return LocalServer.Response.json(401, "{\"error\":\"unauthorized\"}");
        long id = Long.parseLong(m.group(1));
        String action = m.group(2);
        if (action == null) {
            if (!"GET".equals(request.method)) return LocalServer.Response.status(405);
            Set<Integer> liked = likes(id);
            return LocalServer.Response.json(200, "{\"id\":" + id + ",\"likes\":" + liked.size()
                    + ",\"me_liked\":" + liked.contains(uid) + "}");
        }
        if (!"POST".equals(request.method)) return LocalServer.Response.status(405);
        if (action.equals("/like")) likes(id).add(uid); else likes(id).remove(uid);
        return LocalServer.Response.status(200);
    }
}
