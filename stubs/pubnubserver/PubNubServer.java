// Stand-in for the PubNub service (not to be had): a small HTTP server on loopback that the real
// PubNub Java client talks to with SSL off. It keeps in memory the channels, the last messages and
// presence events (bounded), who is in each channel and their state, and answers the endpoints the
// client calls: subscribe (long poll with timetokens; presence events on "<channel>-pnpres"),
// publish, heartbeat, leave, set and get state, here-now.
package pubnubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Unlike PubNub, everything lives in memory and is lost on stop, and no publish key, subscribe
 * key, signature or auth is checked. Any key in the path is accepted, where PubNub rejects an
 * unknown one.
 */
public final class PubNubServer {
    private static final int MAX_EVENTS = 1000;
    private static final int MAX_CHANNELS = 1000;
    /**
     * A subscribe poll waits at most this long and then answers with no messages and the same
     * timetoken; PubNub holds a poll open for several minutes.
     */
    private static final long POLL_MS = 10_000;

    private static final class Event {
        final long tt;
        final String channel;
        final JsonElement payload;
        final String publisher;

        Event(long tt, String channel, JsonElement payload, String publisher) {
            this.tt = tt;
            this.channel = channel;
            this.payload = payload;
            this.publisher = publisher;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final Deque<Event> events = new ArrayDeque<>();
    /** channel -> uuid present -> its state (JsonObject, empty when none set) */
    private final Map<String, Map<String, JsonElement>> channels = new HashMap<>();
    private long lastTt;
    private boolean stopped;

    private PubNubServer(HttpServer http, ExecutorService executor) {
        this.http = http;
        this.executor = executor;
    }

    /** Starts on a free port of 127.0.0.1. */
    public static PubNubServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ExecutorService executor = Executors.newFixedThreadPool(16, r -> {
            Thread t = new Thread(r, "pubnub-server");
            t.setDaemon(true);
            return t;
        });
        PubNubServer server = new PubNubServer(http, executor);
        http.createContext("/", server::handle);
        http.setExecutor(executor);
        http.start();
        return server;
    }

    /** "127.0.0.1:port", the origin to give the client. */
    public String origin() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
        http.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        try {
            String[] seg = ex.getRequestURI().getRawPath().substring(1).split("/");
            for (int i = 0; i < seg.length; i++) seg[i] = URLDecoder.decode(seg[i], StandardCharsets.UTF_8);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            body = route(seg, q).toString();
        } catch (RuntimeException | InterruptedException e) {
            code = 400;
            JsonObject err = envelope(400, String.valueOf(e.getMessage()));
            err.addProperty("error", true);
            body = err.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JsonElement route(String[] s, Map<String, String> q) throws IOException, InterruptedException {
        String uuid = q.get("uuid");
        if (s.length == 7 && s[0].equals("publish")) {
            // Any message size is taken, whereas PubNub refuses a publish over 32 KiB; query
            // options such as store or meta are ignored.
            long tt = add(s[4], JsonParser.parseString(s[6]), uuid);
            JsonArray a = new JsonArray();
            a.add(1);
            a.add("Sent");
            a.add(String.valueOf(tt));
            return a;
        }
        if (s.length == 5 && s[0].equals("v2") && s[1].equals("subscribe")) {
            // Only the channels in the path are served, while channel groups and filter
            // expressions, which PubNub takes from the query, are ignored.
            return subscribe(s[2], list(s[3]), uuid, Long.parseLong(q.getOrDefault("tt", "0")), q.get("state"));
        }
        if (s.length >= 6 && s[0].equals("v2") && s[1].equals("presence") && s[4].equals("channel")) {
            List<String> chs = list(s[5]);
            JsonObject r = envelope(200, "OK");
            if (s.length == 6) {
                hereNow(r, chs, "1".equals(q.get("state")), !"1".equals(q.get("disable_uuids")));
            } else if (s[6].equals("leave")) {
                leave(uuid, chs);
                r.addProperty("action", "leave");
            } else if (s[6].equals("heartbeat")) {
                join(uuid, chs, q.get("state"));
            } else if (s.length == 9 && s[8].equals("data")) {
                JsonObject state = JsonParser.parseString(q.getOrDefault("state", "{}")).getAsJsonObject();
                for (String ch : chs) setState(ch, s[7], state);
                r.add("payload", state);
            } else if (s.length == 8 && s[6].equals("uuid")) {
                r.add("payload", getState(chs, s[7]));
            } else {
                throw new IllegalArgumentException("Invalid request");
            }
            return r;
        }
        throw new IllegalArgumentException("Invalid request");
    }

    private synchronized JsonObject subscribe(String subKey, List<String> chs, String uuid, long tt, String state)
            throws IOException, InterruptedException {
        if (tt == 0) {
            long now = next();
            join(uuid, chs, state);
            return subscribeEnvelope(subKey, now, new ArrayList<>());
        }
        long deadline = System.currentTimeMillis() + POLL_MS;
        List<Event> found = new ArrayList<>();
        while (!stopped) {
            for (Event e : events) if (e.tt > tt && chs.contains(e.channel)) found.add(e);
            long left = deadline - System.currentTimeMillis();
            if (!found.isEmpty() || left <= 0) break;
            wait(left);
        }
        if (stopped) throw new IOException("stopped"); // the connection drops
        return subscribeEnvelope(subKey, found.isEmpty() ? tt : found.get(found.size() - 1).tt, found);
    }

    private JsonObject subscribeEnvelope(String subKey, long tt, List<Event> found) {
        JsonObject r = new JsonObject();
        r.add("t", timetoken(tt));
        JsonArray m = new JsonArray();
        for (Event e : found) {
            JsonObject o = new JsonObject();
            o.addProperty("a", "0");
            o.addProperty("f", 0);
            if (e.publisher != null) o.addProperty("i", e.publisher);
            o.add("p", timetoken(e.tt));
            o.addProperty("k", subKey);
            o.addProperty("c", e.channel);
            o.add("d", e.payload);
            o.addProperty("b", e.channel);
            m.add(o);
        }
        r.add("m", m);
        return r;
    }

    private static JsonObject timetoken(long tt) {
        JsonObject t = new JsonObject();
        t.addProperty("t", String.valueOf(tt));
        t.addProperty("r", 1);
        return t;
    }

    private synchronized long next() {
        lastTt = Math.max(lastTt + 1, System.currentTimeMillis() * 10_000);
        return lastTt;
    }

    private synchronized long add(String channel, JsonElement payload, String publisher) {
        events.addLast(new Event(next(), channel, payload, publisher));
        if (events.size() > MAX_EVENTS) events.removeFirst();
        notifyAll();
        return lastTt;
    }

    private void presenceEvent(String ch, String action, String uuid, JsonElement state) {
        JsonObject d = new JsonObject();
        d.addProperty("action", action);
        d.addProperty("uuid", uuid);
        d.addProperty("timestamp", System.currentTimeMillis() / 1000);
        d.addProperty("occupancy", channels.containsKey(ch) ? channels.get(ch).size() : 0);
        if (state != null) d.add("data", state);
        add(ch + "-pnpres", d, null);
    }

    private Map<String, JsonElement> channel(String ch) {
        if (!channels.containsKey(ch) && channels.size() >= MAX_CHANNELS) throw new IllegalStateException("Too many channels");
        return channels.computeIfAbsent(ch, k -> new LinkedHashMap<>());
    }

    private synchronized void join(String uuid, List<String> chs, String state) {
        JsonObject states = state != null ? JsonParser.parseString(state).getAsJsonObject() : new JsonObject();
        for (String ch : chs) {
            if (ch.endsWith("-pnpres")) continue;
            Map<String, JsonElement> here = channel(ch);
            if (states.has(ch)) here.put(uuid, states.get(ch));
            if (!here.containsKey(uuid)) {
                here.put(uuid, new JsonObject());
                presenceEvent(ch, "join", uuid, null);
            }
        }
    }

    /**
     * A uuid stays present until it leaves through this call, whereas PubNub also removes it with
     * a timeout presence event once its heartbeats stop.
     */
    private synchronized void leave(String uuid, List<String> chs) {
        for (String ch : chs) {
            Map<String, JsonElement> here = channels.get(ch);
            if (here != null && here.remove(uuid) != null) {
                if (here.isEmpty()) channels.remove(ch);
                presenceEvent(ch, "leave", uuid, null);
            }
        }
    }

    private synchronized void setState(String ch, String uuid, JsonObject state) {
        channel(ch).put(uuid, state);
        presenceEvent(ch, "state-change", uuid, state);
    }

    private synchronized JsonElement getState(List<String> chs, String uuid) {
        JsonObject byChannel = new JsonObject();
        for (String ch : chs) {
            Map<String, JsonElement> here = channels.get(ch);
            byChannel.add(ch, here != null && here.containsKey(uuid) ? here.get(uuid) : new JsonObject());
        }
        return chs.size() == 1 ? byChannel.get(chs.get(0)) : byChannel;
    }

    private synchronized void hereNow(JsonObject r, List<String> chs, boolean withState, boolean withUuids) {
        JsonObject all = new JsonObject();
        int total = 0;
        for (String ch : chs) {
            Map<String, JsonElement> here = channels.getOrDefault(ch, new LinkedHashMap<>());
            JsonObject c = new JsonObject();
            JsonArray uuids = new JsonArray();
            for (Map.Entry<String, JsonElement> e : here.entrySet()) {
                if (!withState) {
                    uuids.add(e.getKey());
                    continue;
                }
                JsonObject o = new JsonObject();
                o.addProperty("uuid", e.getKey());
                if (e.getValue().getAsJsonObject().size() > 0) o.add("state", e.getValue());
                uuids.add(o);
            }
            c.addProperty("occupancy", here.size());
            if (withUuids) c.add("uuids", uuids);
            all.add(ch, c);
            total += here.size();
        }
        if (chs.size() == 1) {
            for (Map.Entry<String, JsonElement> e : all.get(chs.get(0)).getAsJsonObject().entrySet()) r.add(e.getKey(), e.getValue());
        } else {
            JsonObject payload = new JsonObject();
            payload.add("channels", all);
            payload.addProperty("total_channels", chs.size());
            payload.addProperty("total_occupancy", total);
            r.add("payload", payload);
        }
    }

    private static JsonObject envelope(int status, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("status", status);
        r.addProperty("message", message);
        r.addProperty("service", "Presence");
        return r;
    }

    private static List<String> list(String csv) {
        List<String> l = new ArrayList<>();
        for (String c : csv.split(",")) if (!c.isEmpty()) l.add(c);
        return l;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
