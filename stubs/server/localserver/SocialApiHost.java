/*
 * Stand-in, not part of the app: the social API (https://social-api.example/api/v1/), in memory.
 * Sessions are tokens sent in the Access-Token header (POST auth/{provider} exchanges a provider
 * token for one; the Instagram helper stand-in's token "ig-user:NAME" is user NAME's); what needs
 * a user answers 401 without a live token. Docs (posted results) page
 * by the last doc id (offset_id): feeds recent, best, trending, default, teaser, me, a user's,
 * my collection, a doc's children (reposts), a template's, a #tag's; likes, bookmarks, comments,
 * tags and their hints, user effects, unfollows, and docs created from an uploaded result.
 * Any other GET (user pictures, effect previews, docs' images on this host) answers a placeholder image.
 * A test may set failWith to an HTTP status to make the feed requests fail.
 */
package localserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class SocialApiHost implements LocalServer.Host {
    public static final String NAME = "social-api.example";
    public static final int PAGE = 10;
    private static final Pattern TAG = Pattern.compile("#(\\w+)");

    public static final class Doc {
        public final long id;
        public final int uid;
        public final long templateId;
        public final Long parent;
        public final String resultUrl, description;
        public final Set<Integer> likes = ConcurrentHashMap.newKeySet(), bookmarks = ConcurrentHashMap.newKeySet();
        public final List<String[]> comments = new ArrayList<>();
        /** The photo the effect was applied to, when the doc shows one. */
        public volatile String contentUrl;

        Doc(long id, int uid, long templateId, Long parent, String resultUrl, String description) {
            this.id = id;
            this.uid = uid;
            this.templateId = templateId;
            this.parent = parent;
            this.resultUrl = resultUrl;
            this.description = description == null ? "" : description;
        }

        boolean hasTag(String tag) {
            return description.toLowerCase(Locale.US).contains("#" + tag.toLowerCase(Locale.US));
        }
    }

    /** 0: answer normally; otherwise the status every feed request is answered with. */
    public volatile int failWith;

    private final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    private final Map<String, Integer> accounts = new ConcurrentHashMap<>();
    /** The names of the users signed in by name; the others are "User {uid}" ("user{uid}"). */
    private final Map<Integer, String> names = new ConcurrentHashMap<>();
    private final Map<Long, Doc> docs = new ConcurrentHashMap<>();
    private final Map<Integer, List<String>> effects = new ConcurrentHashMap<>();
    private final Map<Integer, Set<Integer>> follows = new ConcurrentHashMap<>();
    private long nextDoc = 1;
    private int nextUser = 1000, nextComment = 1;

    /** Opens a session of the user; returns its token. */
    public String signIn(int uid) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, uid);
        return token;
    }

    public void signOut(String token) {
        sessions.remove(token);
    }

    public synchronized Doc post(int uid, long templateId, Long parent, String resultUrl, String description) {
        Doc doc = new Doc(nextDoc++, uid, templateId, parent, resultUrl, description);
        docs.put(doc.id, doc);
        return doc;
    }

    public Doc doc(long id) {
        return docs.get(id);
    }

    public synchronized String[] comment(Doc doc, int uid, String text) {
        String[] c = {String.valueOf(nextComment++), String.valueOf(uid), text};
        doc.comments.add(c);
        return c;
    }

    public Set<Integer> likes(long docId) {
        return docs.get(docId).likes;
    }

    /** A user's own effect (community template), as the social API lists it. */
    public void addEffect(int uid, long id, String title) {
        effects.computeIfAbsent(uid, u -> new ArrayList<>()).add("{\"id\":" + id + ",\"legacy_id\":\"" + id
                + "\",\"version\":1,\"title\":" + str(title) + ",\"preview_url\":\"https://social-api.example/e/"
                + id + ".jpg\"}");
    }

    public Set<Integer> following(int uid) {
        return follows.computeIfAbsent(uid, u -> ConcurrentHashMap.newKeySet());
    }

    @Override
    public synchronized LocalServer.Response handle(LocalServer.Request r) {
        if (!r.path.startsWith("/api/v1/")) return "GET".equals(r.method) ? LocalServer.placeholder(r) : LocalServer.Response.status(404);
        String[] p = r.path.substring("/api/v1/".length()).split("/");
        Map<String, String> q = r.params();
        String token = r.header("Access-Token");
        Integer me = token == null ? null : sessions.get(token);
        boolean post = "POST".equals(r.method);
        Long offset = q.containsKey("offset_id") ? Long.valueOf(q.get("offset_id")) : null;
        Comparator<Doc> recent = Comparator.comparingLong((Doc d) -> d.id).reversed();
        Comparator<Doc> best = Comparator.comparingInt((Doc d) -> d.likes.size()).reversed().thenComparing(recent);
        String path = String.join("/", p);
        if (failWith != 0 && (p[0].equals("feed") || path.endsWith("/feed"))) return LocalServer.Response.status(failWith);

        if (post && p[0].equals("auth") && p.length == 2) {
            String providerToken = form(r).get("token");
            if (providerToken == null || providerToken.isEmpty()) return LocalServer.Response.json(400, "{\"error\":\"token\"}");
            int uid = accounts.computeIfAbsent(p[1] + ":" + providerToken, k -> nextUser++);
            // the Instagram helper's stand-in makes its token from the user name typed in it
            if (providerToken.startsWith("ig-user:")) names.put(uid, providerToken.substring("ig-user:".length()));
            return LocalServer.Response.json(200, "{\"access_token\":" + str(signIn(uid)) + ",\"user\":" + user(uid) + "}");
        }
        switch (path) {
            case "feed/recent": return page(docs(d -> true), recent, offset, me);
            case "feed/best": case "feed/teaser": return page(docs(d -> true), best, offset, me);
            case "feed/trending": return page(docs(d -> d.likes.size() + d.comments.size() > 0), best, offset, me);
            case "feed/default": return LocalServer.Response.json(200, "{\"type\":\"best\",\"feed\":"
                    + list(docs(d -> true), best, null, me) + "}");
            case "tags/best": return tags("");
            case "tags/hints": return tags(q.getOrDefault("term", ""));
            case "search/recent": case "search": return page(docs(d -> d.hasTag(q.getOrDefault("tag", ""))), recent, offset, me);
            case "search/best": return page(docs(d -> d.hasTag(q.getOrDefault("tag", ""))), best, offset, me);
            default:
        }
        if (p[0].equals("users") && p.length == 3 && !post) {
            int uid = Integer.parseInt(p[1]);
            if (p[2].equals("feed")) return page(docs(d -> d.uid == uid), recent, offset, me);
            if (p[2].equals("effects")) return effects(uid, q);
        }
        if (p[0].equals("templates") && p.length == 3) {
            long tid = Long.parseLong(p[1]);
            return page(docs(d -> d.templateId == tid), recent, offset, me);
        }
        if (p[0].equals("docs") && p.length >= 2 && !post && p.length == 3 && p[2].equals("children")) {
            Doc parent = docs.get(Long.parseLong(p[1]));
            if (parent == null) return LocalServer.Response.status(404);
            return LocalServer.Response.json(200, "{\"original_author\":" + user(parent.uid) + ",\"feed\":"
                    + list(docs(d -> parent.id == (d.parent == null ? -1 : d.parent)), recent, offset, me) + "}");
        }
        if (p[0].equals("docs") && p.length == 2 && !post) {
            Doc doc = docs.get(Long.parseLong(p[1]));
            return doc == null ? LocalServer.Response.status(404) : LocalServer.Response.json(200, json(doc, me));
        }
        if (p[0].equals("docs") && p.length == 3 && p[2].equals("comments") && !post) {
            Doc doc = docs.get(Long.parseLong(p[1]));
            if (doc == null) return LocalServer.Response.status(404);
            int from = Integer.parseInt(q.getOrDefault("offset", "0"));
            return LocalServer.Response.json(200, "{\"comments\":[" + doc.comments.stream().skip(from).limit(PAGE)
                    .map(c -> "{\"id\":" + c[0] + ",\"text\":" + str(c[2]) + ",\"user\":" + user(Integer.parseInt(c[1])) + "}")
                    .collect(Collectors.joining(",")) + "]}");
        }

        if (me == null) return LocalServer.Response.json(401, "{\"error\":\"unauthorized\"}");
        if (path.equals("me/feed")) return page(docs(d -> d.uid == me), recent, offset, me);
        if (path.equals("me/collection")) return page(docs(d -> d.bookmarks.contains(me)), recent, offset, me);
        if (path.equals("me/effects")) return effects(me, q);
        if (path.equals("docs") && post) {
            Map<String, String> f = form(r);
            String parent = f.get("parent_id");
            Doc doc = post(me, Long.parseLong(f.getOrDefault("template_id", "0")),
                    parent == null ? null : Long.valueOf(parent), f.get("result_url"), f.get("description"));
            return LocalServer.Response.json(200, json(doc, me));
        }
        if (p[0].equals("users") && p.length == 3 && post && p[2].equals("unfollow")) {
            following(me).remove(Integer.parseInt(p[1]));
            return LocalServer.Response.status(200);
        }
        if (!post || !p[0].equals("docs") || p.length != 3) return LocalServer.Response.status(404);
        Doc doc = docs.get(Long.parseLong(p[1]));
        if (doc == null) return LocalServer.Response.status(404);
        switch (p[2]) {
            case "like": doc.likes.add(me); break;
            case "unlike": doc.likes.remove(me); break;
            case "bookmark": doc.bookmarks.add(me); break;
            case "unbookmark": doc.bookmarks.remove(me); break;
            case "comments": {
                String text = form(r).get("text");
                if (text == null || text.trim().isEmpty()) return LocalServer.Response.json(400, "{\"error\":\"text\"}");
                String[] c = comment(doc, me, text);
                return LocalServer.Response.json(200, "{\"id\":" + c[0] + ",\"text\":" + str(text) + ",\"user\":" + user(me) + "}");
            }
            default: return LocalServer.Response.status(404);
        }
        return LocalServer.Response.status(200);
    }

    private List<Doc> docs(java.util.function.Predicate<Doc> filter) {
        return docs.values().stream().filter(filter).collect(Collectors.toList());
    }

    private LocalServer.Response page(List<Doc> list, Comparator<Doc> order, Long offset, Integer me) {
        return LocalServer.Response.json(200, list(list, order, offset, me));
    }

    /** The page of PAGE docs after the doc offset (from the start without one). */
    private String list(List<Doc> list, Comparator<Doc> order, Long offset, Integer me) {
        list.sort(order);
        int from = 0;
        if (offset != null) {
            for (int i = 0; i < list.size(); i++) if (list.get(i).id == offset) from = i + 1;
        }
        return "[" + list.stream().skip(from).limit(PAGE).map(d -> json(d, me)).collect(Collectors.joining(",")) + "]";
    }

    private LocalServer.Response tags(String prefix) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Doc d : docs.values()) {
            Matcher m = TAG.matcher(d.description);
            while (m.find()) {
                String t = m.group(1).toLowerCase(Locale.US);
                if (t.startsWith(prefix.toLowerCase(Locale.US))) counts.merge(t, 1, Integer::sum);
            }
        }
        return LocalServer.Response.json(200, "[" + counts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .map(e -> "{\"term\":" + str(e.getKey()) + "}").collect(Collectors.joining(",")) + "]");
    }

    private LocalServer.Response effects(int uid, Map<String, String> q) {
        int from = Integer.parseInt(q.getOrDefault("offset", "0"));
        return LocalServer.Response.json(200, "[" + effects.getOrDefault(uid, List.of()).stream().skip(from).limit(PAGE)
                .collect(Collectors.joining(",")) + "]");
    }

    private String json(Doc d, Integer me) {
        return "{\"id\":" + d.id + ",\"result_url\":" + str(d.resultUrl) + ",\"user\":" + user(d.uid)
                + (d.contentUrl == null ? "" : ",\"content_preview\":{\"url\":" + str(d.contentUrl) + "}")
                + ",\"steps\":[{\"id\":" + d.templateId + ",\"type\":\"template\",\"version\":1}]"
                + ",\"description\":" + str(d.description) + ",\"likes\":" + d.likes.size()
                + ",\"amount_children\":" + docs(c -> c.parent != null && c.parent == d.id).size()
                + ",\"amount_comments\":" + d.comments.size()
                + ",\"me_liked\":" + (me != null && d.likes.contains(me))
                + ",\"me_bookmarked\":" + (me != null && d.bookmarks.contains(me))
                + ",\"me_owner\":" + (me != null && me == d.uid) + "}";
    }

    private String user(int uid) {
        String name = names.get(uid);
        return "{\"uid\":" + uid + ",\"name\":" + str(name != null ? name : "User " + uid) + ",\"username\":"
                + str(name != null ? name : "user" + uid) + ",\"profile_picture\":\"https://social-api.example/u/" + uid + ".jpg\"}";
    }

    private static Map<String, String> form(LocalServer.Request r) {
        return new LocalServer.Request("", "", "", r.bodyText(), Map.of(), new byte[0]).params();
    }

    static String str(String s) {
        if (s == null) return "null";
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }
}
