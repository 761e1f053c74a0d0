/*
 * Stand-in for TikTok's side of a LIVE: the web (the LIVE page with its SIGI_STATE script and the
 * room API, for the accounts it is told of), the signing service (/webcast/rooms/{room}/connect,
 * answering in protobuf with history, cursor, internal_ext, params and the websocket URL here)
 * and the LIVE's websocket (it records the im_enter_room, hb and ack frames it gets, and sends
 * the LIVE's events, read as JSON lines, as gzip'd "msg" frames that need an ack).
 *
 * An event line is {"type": chat|gift|like|join|follow|share|subscribe|viewers|end|drop, "id",
 * "user": {"id", "nickname", "username", "follower", "subscriber", "moderator", "host", "fanclub"},
 * "comment", "gift": {"id", "name", "diamonds", "type"}, "count", "final", "group", "total",
 * "months", "history"}. Lines with "history" go into the signing service's answer instead; "drop"
 * drops the connection there, and the lines after it go out on the next connection; "end" ends
 * the LIVE, and the account is no longer live.
 */
package dev.solrilia.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public final class TikTok {

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Account {
        final String roomId, userId;
        final boolean onPage;
        volatile boolean live;
        Account(String roomId, String userId, boolean live, boolean onPage) {
            this.roomId = roomId; this.userId = userId; this.live = live; this.onPage = onPage;
        }
    }

    private final Stubs stubs;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Queue<JSONObject> events = new ConcurrentLinkedQueue<>();
    private final List<JSONObject> history = new CopyOnWriteArrayList<>();
    private final Map<String, String> issued = new ConcurrentHashMap<>();  // wrss param → room id
    private volatile boolean limited;
    private volatile WebSocket socket;
    private volatile long dropAt;   // the log id of the frame whose ack cuts the connection
    private long logId;

    TikTok(Stubs stubs) { this.stubs = stubs; }

    /**
     * An account: its room id and user id, whether it is live, and whether its LIVE page carries
     * the room id (when it doesn't, the app asks the room API).
     */
    public void account(String username, String roomId, String userId, boolean live, boolean onPage) {
        accounts.put(username, new Account(roomId, userId, live, onPage));
    }

    /** The LIVE's events, one JSON object a line; blank lines are skipped. */
    public void events(List<String> lines) throws JSONException {
        for (String line : lines) {
            if (line.isBlank()) continue;
            JSONObject e = new JSONObject(line);
            if (e.optBoolean("history")) history.add(e); else events.add(e);
        }
    }

    /** While set, the signing service answers 429. */
    public void limit(boolean on) { limited = on; }

    /**
     * Drops the LIVE's websocket connection, if one is open, once the app has taken what was sent:
     * a last frame asks for an ack, and the connection is cut when the app answers.
     */
    public void drop() {
        WebSocket s = socket;
        if (s == null) return;
        dropAt = frame(s, new Pb());
    }

    /** Sends one "msg" frame that needs an ack, and gives its log id. */
    private long frame(WebSocket ws, Pb response) {
        long id;
        synchronized (this) { id = ++logId; }
        byte[] body;
        try {
            body = gzip(response.str(5, "ext-" + token()).num(9, 1).done());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ws.send(ByteString.of(new Pb().num(2, id).str(6, "pb").str(7, "msg").bytes(8, body).done()));
        return id;
    }

    /** Throws a checked exception unchecked: the reader that called the listener closes the connection on an IOException. */
    @SuppressWarnings("unchecked")
    private static <E extends Exception> void fail(Exception e) throws E {
        throw (E) e;
    }

    MockResponse handle(RecordedRequest request) {
        try {
            return route(request);
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(500).setBody(e.getMessage());
        }
    }

    private MockResponse route(RecordedRequest request) throws JSONException {
        String path = request.getRequestUrl().encodedPath();
        if (path.startsWith("/@") && path.endsWith("/live")) {
            String user = URLDecoder.decode(path.substring(2, path.length() - 5), StandardCharsets.UTF_8);
            Account a = accounts.get(user);
            stubs.record("tiktok page @" + user);
            JSONObject sigi = new JSONObject();
            if (a == null) {
                sigi.put("LiveRoom", new JSONObject().put("statusCode", 10202));
            } else {
                JSONObject u = new JSONObject().put("uniqueId", user);
                if (a.onPage) u.put("id", a.userId).put("roomId", a.roomId);
                sigi.put("liveRoomUserInfo", new JSONObject().put("user", u)
                        .put("liveRoom", new JSONObject().put("status", a.live ? 2 : 4)));
            }
            return withCookie(new MockResponse().setHeader("Content-Type", "text/html").setBody(
                    "<!doctype html><html><head><script id=\"SIGI_STATE\" type=\"application/json\">"
                            + sigi + "</script></head><body></body></html>"));
        }
        if (path.equals("/api-live/user/room/")) {
            String user = String.valueOf(request.getRequestUrl().queryParameter("uniqueId"));
            Account a = accounts.get(user);
            stubs.record("tiktok room api @" + user);
            JSONObject body = a == null
                    ? new JSONObject().put("statusCode", 19881007).put("message", "user_not_found").put("data", new JSONObject())
                    : new JSONObject().put("statusCode", 0).put("data", new JSONObject()
                            .put("user", new JSONObject().put("id", a.userId).put("roomId", a.roomId).put("uniqueId", user))
                            .put("liveRoom", new JSONObject().put("status", a.live ? 2 : 4)));
            return withCookie(new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString()));
        }
        if (path.startsWith("/webcast/rooms/") && path.endsWith("/connect")) {
            return sign(path.substring("/webcast/rooms/".length(), path.length() - "/connect".length()));
        }
        if (path.equals("/webcast/im/ws/")) return upgrade(request);
        return new MockResponse().setResponseCode(404);
    }

    /** The account whose room this is, or null. */
    private Account room(String roomId) {
        for (Account a : accounts.values()) if (a.roomId.equals(roomId)) return a;
        return null;
    }

    private MockResponse withCookie(MockResponse response) {
        return response.addHeader("Set-Cookie", "tt_chain_token=" + token() + "; Path=/; HttpOnly");
    }

    private MockResponse sign(String room) throws JSONException {
        if (limited) {
            stubs.record("sign " + room + " → 429");
            return new MockResponse().setResponseCode(429).setBody("{\"error\":\"rate limited\"}");
        }
        Account a = room(room);
        if (a == null || !a.live) {
            stubs.record("sign " + room + " → 404");
            return new MockResponse().setResponseCode(404).setBody("{\"error\":\"room " + room + " is not live\"}");
        }
        String wrss = token();
        issued.put(wrss, room);
        Pb answer = new Pb();
        for (JSONObject e : history) answer.msg(1, message(e));
        answer.str(2, "cursor-" + System.currentTimeMillis())
              .str(5, "ext-" + token())
              .msg(7, new Pb().str(1, "wrss").str(2, wrss))
              .str(10, stubs.url().replaceFirst("^http", "ws") + "/webcast/im/ws/");
        stubs.record("sign " + room + " → websocket (" + history.size() + " in history)");
        return new MockResponse().setBody(new okio.Buffer().write(answer.done()))
                .setHeader("Content-Type", "application/protobuf")
                .setHeader("x-set-tt-cookie", "ttwid=" + token() + "; Path=/")
                .setHeader("x-room-id", room);
    }

    private MockResponse upgrade(RecordedRequest request) {
        String room = issued.remove(String.valueOf(request.getRequestUrl().queryParameter("wrss")));
        String cookie = String.valueOf(request.getHeader("Cookie"));
        if (room == null || !room.equals(request.getRequestUrl().queryParameter("room_id"))
                || !cookie.contains("ttwid=") || request.getRequestUrl().queryParameter("cursor") == null) {
            stubs.record("socket refused");
            return new MockResponse().setResponseCode(403).setHeader("handshake-msg", "bad signature");
        }
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response response) {
                socket = ws;
                stubs.record("socket open room " + room);
            }
            @Override public void onMessage(WebSocket ws, ByteString bytes) {
                byte[] frame = bytes.toByteArray();
                String type = new String((byte[]) Pb.get(frame, 7), StandardCharsets.UTF_8);
                if (dropAt > 0 && socket == ws && type.equals("ack") && (Long) Pb.get(frame, 2) >= dropAt) {
                    dropAt = 0;
                    socket = null;
                    stubs.record("socket dropped");
                    TikTok.<RuntimeException>fail(new IOException("dropped"));
                }
                byte[] payload = (byte[]) Pb.get(frame, 8);
                switch (type) {
                    case "im_enter_room":
                        stubs.record("got im_enter_room room " + Pb.get(payload, 1));
                        new Thread(() -> send(ws, room), "live-events").start();
                        break;
                    case "hb":
                        stubs.record("got hb seq " + Pb.get(payload, 2));
                        break;
                    case "ack":
                        stubs.record("got ack " + Pb.get(frame, 2));
                        break;
                    default:
                        stubs.record("got " + type);
                }
            }
            @Override public void onClosing(WebSocket ws, int code, String reason) {
                if (socket == ws) socket = null;
                ws.close(code, null);
                stubs.record("socket closed by the app: " + code + " " + reason);
            }
        });
    }

    /** Sends the queued events, one "msg" frame each, until a drop or the end. */
    private void send(WebSocket ws, String room) {
        try {
            for (JSONObject e; socket == ws && (e = events.poll()) != null; ) {
                String type = e.optString("type");
                if (type.equals("drop")) { drop(); return; }
                long id = frame(ws, new Pb().msg(1, message(e)));
                stubs.record("sent " + type + " (frame " + id + ")");
                if (type.equals("end")) { room(room).live = false; return; }
            }
        } catch (JSONException e) {
            stubs.record("bad event: " + e.getMessage());
        }
    }

    /** One message in the fields TikTokLive.message reads: {1 method, 2 payload, 3 message id}. */
    private Pb message(JSONObject e) throws JSONException {
        String type = e.optString("type");
        long id = e.optLong("id");
        Pb common = new Pb().num(2, id);
        JSONObject u = e.optJSONObject("user") == null ? new JSONObject() : e.optJSONObject("user");
        Pb p = new Pb();
        String method;
        switch (type) {
            case "chat":
                method = "WebcastChatMessage";
                p.msg(1, common).msg(2, user(u)).str(3, e.optString("comment")).msg(18, identity(u));
                break;
            case "gift": {
                method = "WebcastGiftMessage";
                JSONObject g = e.getJSONObject("gift");
                Pb details = new Pb().msg(1, new Pb().str(1, "https://gifts.invalid/" + g.optLong("id") + ".png"))
                        .num(5, g.optLong("id")).num(11, g.optInt("type")).num(12, g.optInt("diamonds"))
                        .str(16, g.optString("name"));
                p.msg(1, common).num(2, g.optLong("id")).num(5, e.optInt("count", 1)).msg(7, user(u))
                        .num(9, e.optBoolean("final", true) ? 1 : 0).num(11, e.optLong("group"))
                        .msg(15, details).msg(32, identity(u));
                break;
            }
            case "like":
                method = "WebcastLikeMessage";
                p.msg(1, common).num(2, e.optLong("count")).num(3, e.optLong("total")).msg(5, user(u));
                break;
            case "join":
                method = "WebcastMemberMessage";
                p.msg(1, common).msg(2, user(u)).num(3, e.optLong("total"));
                break;
            case "follow":
            case "share":
                method = "WebcastSocialMessage";
                common.msg(8, new Pb().str(1, "pm_main_" + type + "_message_viewer"));
                p.msg(1, common).msg(2, user(u)).num(6, e.optLong("total"));
                break;
            case "subscribe":
                method = "WebcastSubNotifyMessage";
                p.msg(1, common).msg(2, user(u)).num(4, e.optLong("months", 1));
                break;
            case "viewers":
                method = "WebcastRoomUserSeqMessage";
                p.msg(1, common).num(3, e.optLong("total"));
                break;
            case "end":
                method = "WebcastControlMessage";
                p.msg(1, common).num(2, 3);
                break;
            default:
                throw new JSONException("unknown event type " + type);
        }
        return new Pb().str(1, method).bytes(2, p.done()).num(3, id);
    }

    private static Pb user(JSONObject u) {
        Pb p = new Pb().num(1, u.optLong("id")).str(3, u.optString("nickname")).str(38, u.optString("username"))
                .msg(9, new Pb().str(1, u.optString("avatar")));
        if (u.optBoolean("follower")) p.msg(22, new Pb().num(3, 1));
        if (u.optBoolean("subscriber")) p.msg(64, new Pb().num(3, 4));
        if (u.optBoolean("fanclub")) p.msg(64, new Pb().num(3, 10));
        return p;
    }

    /** The sender's standing in this LIVE, as chat and gift messages carry it. */
    private static Pb identity(JSONObject u) {
        return new Pb().num(2, u.optBoolean("subscriber") ? 1 : 0).num(4, u.optBoolean("follower") ? 1 : 0)
                .num(5, u.optBoolean("moderator") ? 1 : 0).num(6, u.optBoolean("host") ? 1 : 0);
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(out)) { z.write(data); }
        return out.toByteArray();
    }

    private static String token() {
        return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }
}
