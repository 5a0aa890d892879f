/*
 * Stand-in, not part of the app: the analytics log server (log.analytics.example). Each GET carries
 * a batch: event[i]=name, event_num[i]=n and the event's params as name[i]=value, then the common
 * params once. Every event received is recorded, with its batch's common params.
 */
package localserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AnalyticsLogHost implements LocalServer.Host {
    public static final String NAME = "log.analytics.example";
    private static final Pattern INDEXED = Pattern.compile("(.+)\\[(\\d+)]");

    public static final class Event {
        public final int batch;
        public final String name;
        public final long num;
        public final Map<String, String> params, common;

        Event(int batch, String name, long num, Map<String, String> params, Map<String, String> common) {
            this.batch = batch;
            this.name = name;
            this.num = num;
            this.params = params;
            this.common = common;
        }
    }

    private final List<Event> events = Collections.synchronizedList(new ArrayList<>());
    private int batches;

    @Override
    public synchronized LocalServer.Response handle(LocalServer.Request request) {
        Map<Integer, Map<String, String>> indexed = new TreeMap<>();
        Map<String, String> common = new LinkedHashMap<>();
        request.params().forEach((key, value) -> {
            Matcher m = INDEXED.matcher(key);
            if (m.matches()) {
                indexed.computeIfAbsent(Integer.parseInt(m.group(2)), i -> new LinkedHashMap<>()).put(m.group(1), value);
            } else {
                common.put(key, value);
            }
        });
        if (indexed.isEmpty()) return LocalServer.Response.status(400);
        int batch = batches++;
        for (Map<String, String> p : indexed.values()) {
            String name = p.remove("event");
            String num = p.remove("event_num");
            if (name == null || num == null) return LocalServer.Response.status(400);
            events.add(new Event(batch, name, Long.parseLong(num), p, common));
        }
        return LocalServer.Response.status(200);
    }

    /** The events received so far, in order. */
    public List<Event> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
