/*
 * Finds a user's TikTok LIVE, gets a websocket address and cookies from a signing service, and
 * passes the decoded chat, gifts, likes and other happenings to a Listener as LiveEvent objects.
 * connect and disconnect only post tasks onto one daemon thread, and the websocket callbacks post
 * their work back onto it, so the fields are changed from that thread. close bumps the generation
 * counter gen, and each scheduled retry or socket callback carries the gen it was made under and
 * does nothing once that no longer matches. The flow runs attempt, then fetchRoom, then
 * openSocket, then opened; after that frame and message decode what arrives, and failures are
 * retried with a linear, capped backoff.
 */
package dev.solrilia.mobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * Watches a TikTok LIVE. It finds the LIVE, asks the signing service for a
 * websocket, opens it, and turns what comes down into LiveEvents.
 *
 * It keeps trying until the LIVE begins. When it ends it waits quietly for
 * the next one and carries on by itself. Nothing is handled here other than
 * on the single background thread below.
 */
final class TikTokLive {

    /**
     * Called on the background thread. onStatus receives one of "connecting", "waiting",
     * "connected", "error" or "disconnected", and its detail is never null.
     */
    interface Listener {
        void onStatus(String status, String detail);
        void onLog(String level, String text);
        void onEvent(LiveEvent event);
    }

    /** The signing service. */
    static String SIGN_URL = "https://api.eulerstream.com";
    static String TIKTOK = "https://www.tiktok.com";
    /**
     * The one browser identity sent on every request. openSocket also splits it at the first '/',
     * which gives browser_name "Mozilla" and browser_version starting "5.0 (Windows".
     */
    static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
                           + "(KHTML, like Gecko) Chrome/129.0.0.0 Safari/537.36";
    /**
     * Captures the JSON inside the script tag with this id. DOTALL lets the match cross line
     * breaks, and the lazy group stops at the first closing tag.
     */
    private static final Pattern SIGI = Pattern.compile(
            "<script id=\"SIGI_STATE\" type=\"application/json\">(.*?)</script>", Pattern.DOTALL);

    private final OkHttpClient http;
    /**
     * One thread runs every task in order, so the plain fields below need no locks. As a daemon
     * thread it does not keep the JVM alive.
     */
    private final ScheduledExecutorService loop =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "tiktok");
                t.setDaemon(true);
                return t;
            });
    private final Listener out;
    /**
     * Holds name to value pairs gathered from Set-Cookie headers and from the sign server's cookie
     * header, kept in insertion order. A later cookie with the same name replaces the earlier
     * value.
     */
    private final Map<String, String> cookies = new LinkedHashMap<>();
    /**
     * close never clears it, so ids seen before a reconnect still suppress replays afterwards. It
     * holds at most 5000 ids.
     */
    private final Seen seen = new Seen(5000);

    private String username = "";
    private String roomId = "";
    /**
     * The streamer's user id, or empty when unknown. It marks the host in user() and checks fan
     * club ownership in fanClub().
     */
    String anchorId = "";
    private String status = "disconnected";
    private boolean wanted;
    private int failures;
    /**
     * The generation. Each close() increments it, and work created under an older value returns
     * without acting.
     */
    private int gen;
    /**
     * The heartbeat counter. opened() resets it to 1 for each new socket.
     */
    private long seq = 1;

    private WebSocket ws;
    private ScheduledFuture<?> retry;
    private ScheduledFuture<?> heartbeat;

    TikTokLive(Listener listener) {
        this.out = listener;
        // A ping interval of 0 turns off OkHttp's own websocket pings. The connection is kept
        // alive by the "hb" frames that opened() schedules.
        this.http = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .pingInterval(0, TimeUnit.SECONDS)   // no websocket pings
                .build();
    }

    String status() { return status; }
    String roomId() { return roomId; }
    String username() { return username; }

    /** Start watching. It will connect as soon as the LIVE begins. */
    void connect(String raw) {
        String name = raw == null ? "" : raw.trim()
                .replaceFirst("^https?://(www\\.)?tiktok\\.com/", "")
                .replace("/live", "").replaceFirst("^@", "").trim();
        loop.execute(() -> {
            // Closing first bumps gen, so any retry or socket left from an earlier connect is cut
            // off before the new attempt runs under the current gen.
            close();
            username = name;
            wanted = true;
            failures = 0;
            if (name.isEmpty()) {
                setStatus("error", "Enter your TikTok username first.");
                // Clearing wanted here means later() will schedule nothing for an empty name.
                wanted = false;
                return;
            }
            // The attempt runs right away on the loop thread. Its blocking HTTP calls hold up
            // every other queued task until they return.
            attempt(gen);
        });
    }

    void disconnect() {
        loop.execute(() -> {
            wanted = false;
            close();
            setStatus("disconnected", "");
        });
    }

    // ------------------------------------------------------------------
    // Internal machinery
    // ------------------------------------------------------------------

    private void close() {
        // Every task and callback that captured the old value now sees a mismatch and returns,
        // including ones already queued.
        gen++;
        if (heartbeat != null) heartbeat.cancel(false);
        if (retry != null) retry.cancel(false);
        heartbeat = null;
        retry = null;
        WebSocket sock = ws;
        ws = null;
        if (sock != null) {
            // Errors from closing are swallowed. This socket's later callbacks carry the old
            // generation, so they are dropped.
            try { sock.close(1000, "bye"); } catch (Exception ignored) {}
        }
    }

    private void setStatus(String s, String d) {
        status = s;
        out.onStatus(s, d == null ? "" : d);
    }

    /**
     * Does nothing unless we still want the LIVE and g is current. The same test runs again when
     * the timer fires, because a connect or disconnect may have run in between. The future is kept
     * in retry so close() can cancel it.
     */
    private void later(int g, long ms) {
        if (!wanted || g != gen) return;
        retry = loop.schedule(() -> {
            if (g == gen && wanted) attempt(g);
        }, ms, TimeUnit.MILLISECONDS);
    }

    private void attempt(int g) {
        setStatus("connecting", "");
        try {
            String[] room = fetchRoom(username);
            if (g != gen) return;
            if (room == null) {
                setStatus("waiting", "@" + username + " isn’t live right now. "
                        + "SolriLia checks again every minute.");
                // Not being live is not a failure: failures is left as it is, and the room is
                // polled every 60 s.
                later(g, 60_000);
                return;
            }
            roomId = room[0];
            anchorId = room[1];
            openSocket(g);
        } catch (Exception e) {
            if (g != gen) return;
            // The wait grows by 5 s per consecutive failure: 5 s, 10 s, 15 s, and so on, reaching
            // the 60 s cap at the 12th. connect() and opened() reset the count.
            long wait = Math.min(60_000, 5_000L * ++failures);
            out.onLog("warn", "TikTok: " + e.getMessage());
            setStatus("error", e.getMessage() + " Trying again in " + (wait / 1000) + " s.");
            later(g, wait);
        }
    }

    /**
     * Finds the current room id and user id for a username, or null when the
     * user isn't live. Two ways in: the SIGI_STATE payload on the LIVE page,
     * then the room API.
     */
    private String[] fetchRoom(String user) throws IOException {
        // The LIVE page is tried first. Any cookies it sets are kept and sent on the later
        // requests.
        String html = get(TIKTOK + "/@" + enc(user) + "/live", true);
        Matcher m = SIGI.matcher(html);
        if (m.find()) {
            String json = m.group(1);
            String id = Json.find(json, "liveRoomUserInfo", "user", "roomId");
            String roomStatus = Json.find(json, "liveRoomUserInfo", "liveRoom", "status");
            String anchor = Json.find(json, "liveRoomUserInfo", "user", "id");
            // When the page yields a room id, the answer is settled here and the room API is never
            // called. A page with no id falls through to the API.
            if (id != null && !id.isEmpty()) {
                return isLive(roomStatus) ? new String[]{id, anchor != null ? anchor : ""} : null;
            }
        }
        String body = get(TIKTOK + "/api-live/user/room/?aid=1988&app_name=tiktok_web"
                + "&device_platform=web_pc&sourceType=54&uniqueId=" + enc(user), false);
        String id = Json.find(body, "data", "user", "roomId");
        String roomStatus = Json.find(body, "data", "liveRoom", "status");
        String anchor = Json.find(body, "data", "user", "id");
        if (id == null || id.isEmpty()) {
            // Either of these status codes, found in either body, means the account does not
            // exist. Any other reply without a room id is reported as a possible captcha.
            if (body.contains("\"statusCode\":19881007") || html.contains("\"statusCode\":10202"))
                throw new IOException("TikTok has no account called @" + user + ".");
            throw new IOException("Couldn’t find @" + user + "’s LIVE (TikTok may be asking for a captcha).");
        }
        return isLive(roomStatus) ? new String[]{id, anchor != null ? anchor : ""} : null;
    }

    /**
     * A missing or empty status counts as live; otherwise only "2" does. For example, null gives
     * true and "4" gives false.
     */
    private static boolean isLive(String roomStatus) {
        return roomStatus == null || roomStatus.isEmpty() || "2".equals(roomStatus);
    }

    /**
     * Asks the sign server to connect to the current room. The protobuf body describes the
     * websocket, and the response headers carry a cookie string and possibly a corrected room id.
     */
    private void openSocket(int g) throws IOException {
        String url = SIGN_URL + "/webcast/rooms/" + enc(roomId)
                + "/connect?client=ttlive-node&user_agent=" + enc(UA)
                + "&client_enter=true&platform=web";
        Request request = new Request.Builder()
                .url(url)
                .header("Accept", "application/protobuf,application/json")
                .header("User-Agent", UA)
                .build();
        byte[] body;
        String session;
        String room;
        try (Response response = http.newCall(request).execute()) {
            // The body is read before the status is checked, so an error message can quote the
            // start of it.
            body = response.body() == null ? new byte[0] : response.body().bytes();
            if (response.code() == 429)
                throw new IOException("Too many connections started right now "
                        + "(TikTok sign server limit).");
            if (response.code() != 200) {
                // At most the first 200 bytes are quoted, with runs of whitespace collapsed to
                // single spaces.
                String msg = new String(body, 0, Math.min(body.length, 200), StandardCharsets.UTF_8)
                        .replaceAll("\\s+", " ");
                throw new IOException("The TikTok sign server answered "
                        + response.code() + ": " + msg);
            }
            session = response.header("x-set-tt-cookie");
            room = response.header("x-room-id");
        }
        if (session == null || session.isEmpty())
            throw new IOException("The TikTok sign server sent no cookies.");
        addCookie(session);
        // A room id from the sign server replaces the one from fetchRoom. opened() later parses
        // roomId as an unsigned long.
        if (room != null && !room.isEmpty()) roomId = room;

        // Field 2 of this answer holds the cursor, field 5 the internal extension, field 10 the
        // base socket address, field 1 the past messages and field 7 extra query pairs.
        Proto.Msg connected = Proto.Msg.of(body);
        String cursor = connected.str(2);
        String extra = connected.str(5);
        String base = connected.str(10);
        if (cursor.isEmpty() || base.isEmpty())
            throw new IOException("The TikTok sign server’s answer had no websocket address.");

        // The messages in the sign server's answer are already history; their
        // ids seed the duplicate filter so the chat doesn't replay them.
        for (Proto.Field f : connected.all(1))
            seen.check(Long.toUnsignedString(f.msg().num(3)));

        // Kept in insertion order, so the query keeps this order. A later put for an existing key
        // changes its value but leaves its position.
        Map<String, String> client = new LinkedHashMap<>();
        client.put("version_code", "180800");
        client.put("aid", "1988");
        client.put("app_language", "en");
        client.put("app_name", "tiktok_web");
        client.put("browser_platform", "Win32");
        client.put("browser_language", "en-US");
        client.put("browser_name", UA.substring(0, UA.indexOf('/')));
        client.put("browser_version", UA.substring(UA.indexOf('/') + 1));
        client.put("browser_online", "true");
        client.put("cookie_enabled", "true");
        client.put("tz_name", TimeZone.getDefault().getID());
        client.put("device_platform", "web");
        client.put("identity", "audience");
        client.put("live_id", "12");
        client.put("webcast_language", "en");
        client.put("ws_direct", "0");
        client.put("sup_ws_ds_opt", "1");
        client.put("update_version_code", "2.0.0");
        client.put("did_rule", "3");
        client.put("screen_height", "1080");
        client.put("screen_width", "1920");
        client.put("heartbeat_duration", "0");
        client.put("resp_content_type", "protobuf");
        client.put("history_comment_count", "6");
        client.put("client_enter", "1");
        // A random round-trip figure between 100 and 199.
        client.put("last_rtt", String.valueOf(100 + new SecureRandom().nextInt(100)));
        client.put("compress", "gzip");
        client.put("room_id", roomId);
        client.put("internal_ext", extra);
        client.put("cursor", cursor);
        // Each field-7 entry is a pair, with the key in field 1 and the value in field 2. Pairs
        // with an empty value are skipped, and any other pair overwrites a default with the same
        // key.
        for (Proto.Field p : connected.all(7)) {
            Proto.Msg pair = p.msg();
            if (!pair.str(2).isEmpty()) client.put(pair.str(1), pair.str(2));
        }

        StringBuilder full = new StringBuilder(base)
                .append(base.contains("?") ? '&' : '?');
        boolean first = true;
        for (Map.Entry<String, String> e : client.entrySet()) {
            if (!first) full.append('&');
            full.append(enc(e.getKey())).append('=').append(enc(e.getValue()));
            first = false;
        }
        // Added after the map's entries, so the URL carries version_code twice, with this value
        // last.
        full.append("&version_code=270000");

        Request socketRequest = new Request.Builder()
                .url(full.toString())
                .header("User-Agent", UA)
                .header("Cookie", anonymousCookies())
                .header("Origin", TIKTOK)
                .build();
        // If the generation moved on while the sign server was being called, the socket is never
        // opened.
        if (g != gen) return;
        // OkHttp calls these methods on its own threads. Each one copies what it needs, posts to
        // the loop, and acts only if g still matches gen, so a socket from an older generation
        // cannot change state.
        ws = http.newWebSocket(socketRequest, new WebSocketListener() {
            @Override public void onOpen(WebSocket w, Response r) {
                loop.execute(() -> { if (g == gen) opened(w); });
            }
            @Override public void onMessage(WebSocket w, ByteString data) {
                byte[] bytes = data.toByteArray();
                loop.execute(() -> { if (g == gen) frame(w, bytes); });
            }
            @Override public void onClosed(WebSocket w, int code, String reason) {
                loop.execute(() -> { if (g == gen) dropped("closed " + code
                        + (reason.isEmpty() ? "" : " " + reason)); });
            }
            @Override public void onFailure(WebSocket w, Throwable t, Response r) {
                // On a failed handshake, the server's handshake-msg header is preferred as the
                // reason. A null exception message becomes the text "null".
                final String why = r == null ? null : r.header("handshake-msg");
                loop.execute(() -> { if (g == gen) dropped(why == null ? String.valueOf(t.getMessage()) : why); });
            }
        });
    }

    private void opened(WebSocket w) {
        // A successful open resets failures, so the next drop waits only 2 s.
        failures = 0;
        seq = 1;
        // Masking clears the sign bit so the nonce is never negative, and a zero nonce is sent as
        // 1.
        long nonce = new SecureRandom().nextLong() & Long.MAX_VALUE;
        send(w, "im_enter_room", new Proto.Writer()
                .num(1, Long.parseUnsignedLong(roomId))
                .num(4, 12)
                .str(5, "audience")
                .num(7, 0)
                .num(8, nonce == 0 ? 1 : nonce)
                .str(9, "0")
                .done(), 0);
        // A heartbeat is sent every 10 s, first 10 s after opening, with seq rising by one each
        // time. close() or dropped() cancels it.
        heartbeat = loop.scheduleAtFixedRate(() -> send(w, "hb", new Proto.Writer()
                .num(1, Long.parseUnsignedLong(roomId))
                .num(2, seq++)
                .done(), 0), 10, 10, TimeUnit.SECONDS);
        setStatus("connected", "Connected to @" + username + "’s LIVE");
        out.onLog("info", "Connected to @" + username + "’s LIVE (room " + roomId + ")");
    }

    /** Wraps a payload in a websocket frame of the given type and sends it. */
    private void send(WebSocket w, String type, byte[] payload, long logId) {
        // The outgoing layout is field 2 for the log id (left out when zero), 6 for "pb", 7 for
        // the type and 8 for the payload. frame() reads incoming frames with the same layout.
        Proto.Writer frame = new Proto.Writer();
        if (logId != 0) frame.num(2, logId);
        frame.str(6, "pb").str(7, type).bytes(8, payload);
        w.send(ByteString.of(frame.done()));
    }

    /**
     * Does not bump gen. The socket is already gone, and the reconnect is scheduled under the
     * current generation.
     */
    private void dropped(String why) {
        if (heartbeat != null) heartbeat.cancel(false);
        heartbeat = null;
        ws = null;
        if (!wanted) return;
        // The wait grows by 2 s per consecutive failure: 2 s, 4 s, 6 s, and so on, reaching the 30
        // s cap at the 15th.
        long wait = Math.min(30_000, 2000L * ++failures);
        out.onLog("warn", "TikTok connection lost (" + why + "), reconnecting in "
                + (wait / 1000) + " s");
        setStatus("connecting", "Connection lost, reconnecting…");
        later(gen, wait);
    }

    /**
     * Handles only frames marked "pb" with type "msg". Their field-8 payload is unpacked when it
     * starts with the gzip magic bytes 1f 8b, and used as is otherwise.
     */
    private void frame(WebSocket w, byte[] data) {
        Proto.Msg top = Proto.Msg.of(data);
        String type = top.str(7);
        if (!"pb".equals(top.str(6)) || !"msg".equals(type)) return;

        byte[] gz = top.get(8) == null ? new byte[0] : top.get(8).bytes();
        byte[] raw = gz.length > 2
                && (gz[0] & 0xff) == 0x1f && (gz[1] & 0xff) == 0x8b
                ? gunzip(gz)
                : gz;
        Proto.Msg response = Proto.Msg.of(raw);

        // When the response sets field 9 and has a non-empty field 5, that string is sent back as
        // an "ack", tagged with the incoming frame's log id.
        if (response.bool(9) && !response.str(5).isEmpty())
            send(w, "ack", response.str(5).getBytes(StandardCharsets.UTF_8), top.num(2));

        // Each field-1 item names its message type in field 1 and carries the message body in
        // field 2. Items without a body are skipped.
        for (Proto.Field f : response.all(1)) {
            Proto.Msg item = f.msg();
            String method = item.str(1);
            Proto.Field msg = item.get(2);
            if (msg == null) continue;
            try {
                message(method, msg.msg());
            } catch (RuntimeException e) {
                // One message we can’t read must not stop the rest of the chat.
                out.onLog("warn", "TikTok: couldn’t read a " + method + " message (" + e + ")");
            }
        }
    }

    /**
     * Turns one decoded message into a LiveEvent. Most types pass the id filter at the end.
     * "viewers" and "end" events are sent directly, and unknown types are dropped.
     */
    private void message(String method, Proto.Msg m) {
        LiveEvent e;
        switch (method) {
            case "WebcastChatMessage":
                e = new LiveEvent("chat");
                e.user = user(m.msg(2), m.msg(18));
                e.comment = m.str(3);
                break;
            case "WebcastGiftMessage": {
                e = new LiveEvent("gift");
                e.user = user(m.msg(7), m.msg(32));
                Proto.Msg s = m.msg(15);
                LiveEvent.Gift gift = new LiveEvent.Gift();
                // A gift id of "0" on the message falls back to the id inside the gift
                // description.
                gift.id = m.id(2).equals("0") ? s.id(5) : m.id(2);
                gift.name = s.str(16).isEmpty() ? "Gift " + gift.id : s.str(16);
                // The image in the description's field 1 is preferred; the one in field 21 is used
                // when that is empty.
                gift.image = img(img(s.msg(1)).isEmpty() ? s.msg(21) : s.msg(1));
                gift.diamonds = (int) s.num(12);
                gift.type = (int) s.num(11);
                long a = m.num(5);
                long b = m.num(6);
                // Field 5 is used when it is positive, otherwise field 6, with at least 1. For
                // example, 0 and 3 give 3, and 0 and 0 give 1.
                gift.count = (int) Math.max(1, a > 0 ? a : b);
                e.gift = gift;
                // Combo gifts (type 1) arrive several times while the streak
                // is running; only the one with field 9 set is final.
                e.finalGift = gift.type != 1 || m.num(9) != 0;
                // The group id keeps separate streaks on separate keys.
                e.streakKey = e.user.id + "-" + m.id(11) + "-" + gift.id;
                break;
            }
            case "WebcastLikeMessage":
                e = new LiveEvent("like");
                e.user = user(m.msg(5), Proto.Msg.EMPTY);
                e.count = m.num(2);
                e.total = m.num(3);
                break;
            case "WebcastMemberMessage":
                e = new LiveEvent("join");
                e.user = user(m.msg(2), Proto.Msg.EMPTY);
                e.total = m.num(3);
                break;
            case "WebcastSocialMessage": {
                // The verb is matched by substring. Any verb containing neither "follow" nor
                // "share" yields no event.
                String verb = m.msg(1).msg(8).str(1);
                if (verb.contains("follow")) e = new LiveEvent("follow");
                else if (verb.contains("share")) e = new LiveEvent("share");
                else return;
                e.user = user(m.msg(2), Proto.Msg.EMPTY);
                e.total = m.num(6);
                break;
            }
            case "WebcastSubNotifyMessage":
                e = new LiveEvent("subscribe");
                e.user = user(m.msg(2), Proto.Msg.EMPTY);
                e.count = Math.max(1, m.num(4));
                break;
            case "WebcastControlMessage": {
                long action = m.num(2);
                // Only actions 3 and 4 end the LIVE; every other control action is ignored.
                if (action != 3 && action != 4) return;
                out.onLog("info", "Your TikTok LIVE ended.");
                out.onEvent(new LiveEvent("end"));
                // No more LIVE here; stop and wait for the next one.
                close();
                if (wanted) {
                    setStatus("waiting", "Your LIVE ended. Waiting for your next LIVE…");
                    // close() has just bumped gen, so this poll is scheduled under the new
                    // generation and survives.
                    later(gen, 60_000);
                } else {
                    setStatus("disconnected", "");
                }
                return;
            }
            case "WebcastRoomUserSeqMessage":
                e = new LiveEvent("viewers");
                e.total = m.num(3);
                out.onEvent(e);
                return;
            default:
                return;               // other message types are ignored
        }
        // The id comes from the message's common header. An empty id or "0" bypasses the filter,
        // so the event is always delivered; any other id is delivered only the first time
        // Seen.check reports it new.
        e.msgId = m.msg(1).id(2);
        if (e.msgId.isEmpty() || e.msgId.equals("0") || !seen.check(e.msgId)) out.onEvent(e);
    }

    /**
     * Builds a user from u plus a second flag message b. b is field 18 for chat, field 32 for
     * gifts and EMPTY for the rest, and each flag ORs b's bit with a value derived from u.
     */
    private LiveEvent.User user(Proto.Msg u, Proto.Msg b) {
        LiveEvent.User user = new LiveEvent.User();
        user.id = u.id(1);
        user.username = u.str(38);
        // The nickname falls back from field 3 to the username, and then to "Someone".
        user.nickname = u.str(3).isEmpty() ? (user.username.isEmpty() ? "Someone" : user.username) : u.str(3);
        user.avatar = img(u.msg(9));
        long fan = u.msg(22).num(3);
        user.isFollower = b.bool(4) || fan >= 1;
        user.isSubscriber = b.bool(2) || badge(u, SUB_BADGES);
        user.isModerator = b.bool(5);
        // A user also counts as the host when their id equals anchorId, as long as anchorId is
        // known.
        user.isHost = b.bool(6) || (!anchorId.isEmpty() && anchorId.equals(user.id));
        user.isFanClub = badge(u, FAN_BADGE) || fanClub(u.msg(24));
        return user;
    }

    private static final int[] SUB_BADGES = {4, 7};
    private static final int[] FAN_BADGE = {10};

    /** True when any of the user's badges has one of the given types. */
    private static boolean badge(Proto.Msg u, int[] want) {
        for (Proto.Field f : u.all(64)) {
            long type = f.msg().num(3);
            for (int w : want) if (type == w) return true;
        }
        return false;
    }

    /** The user's fan club must exist and belong to this LIVE's streamer. */
    private boolean fanClub(Proto.Msg club) {
        Proto.Msg data = club.msg(1);
        if (data.fields.isEmpty()) return false;
        String streamer = data.id(6);
        if (!streamer.isEmpty() && !streamer.equals("0")
                && !anchorId.isEmpty() && !streamer.equals(anchorId)) return false;
        long level = data.num(3);
        return data.num(2) > 0 || level == 1 || level == 2;
    }

    private static String img(Proto.Msg image) {
        return image.str(1);
    }

    // ------------------------------------------------------------------
    // HTTP and cookies
    // ------------------------------------------------------------------

    private String get(String url, boolean page) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", UA)
                .header("Accept", page ? "text/html,application/xhtml+xml" : "application/json")
                .header("Accept-Language", "en-US,en;q=0.9")
                .header("Referer", TIKTOK + "/")
                .header("Cookie", cookieHeader(true))
                .build();
        try (Response r = http.newCall(request).execute()) {
            for (String h : r.headers("Set-Cookie")) addCookie(h);
            return r.body() == null ? "" : r.body().string();
        }
    }

    /**
     * Keeps only the name=value part before the first ';' and skips pairs with no '=' or an empty
     * name. For example, "a=b%20c; Path=/" stores a as "b c"; if decoding throws, the raw text is
     * stored.
     */
    private void addCookie(String header) {
        String pair = header.split(";", 2)[0];
        int i = pair.indexOf('=');
        if (i <= 0) return;
        try {
            cookies.put(URLDecoder.decode(pair.substring(0, i).trim(), "UTF-8"),
                    URLDecoder.decode(pair.substring(i + 1).trim(), "UTF-8"));
        } catch (Exception e) {
            cookies.put(pair.substring(0, i).trim(), pair.substring(i + 1).trim());
        }
    }

    private String cookieHeader(boolean withIdc) {
        // The fixed routing cookie goes first, and the stored cookies follow, separated by "; ".
        StringBuilder sb = new StringBuilder(withIdc ? "tt-target-idc=useast1a" : "");
        for (Map.Entry<String, String> e : cookies.entrySet()) {
            if (sb.length() > 0) sb.append("; ");
            sb.append(enc(e.getKey())).append('=').append(enc(e.getValue()));
        }
        return sb.toString();
    }

    /** All cookies except the session ones. */
    private String anonymousCookies() {
        // Works on a copy, so the stored cookies keep their session entries for the HTTP requests.
        Map<String, String> trimmed = new LinkedHashMap<>(cookies);
        for (String key : new String[]{"sessionid", "sessionid_ss", "sid_tt", "sid_guard", "tt-target-idc"})
            trimmed.remove(key);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : trimmed.entrySet()) {
            if (sb.length() > 0) sb.append("; ");
            sb.append(enc(e.getKey())).append('=').append(enc(e.getValue()));
        }
        return sb.toString();
    }

    private static String enc(String s) {
        try {
            // Form encoding turns spaces into '+' and a literal '+' into "%2B", so this replace
            // changes only spaces. "a b" becomes "a%20b", and null encodes as "".
            return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return "";
        }
    }

    private static byte[] gunzip(byte[] data) {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            return new byte[0];     // one bad frame loses a frame, not the LIVE
        }
    }

    /** Bounded set of message ids already seen: the connection replays recent events. */
    static final class Seen {
        /**
         * Insertion order puts the oldest id first, which is the one evicted.
         */
        private final LinkedHashSet<String> ids = new LinkedHashSet<>();
        private final int max;
        Seen(int max) { this.max = max; }

        /**
         * Returns true only for an id already recorded; a new id is recorded and gives false.
         * Null, empty and "0" are never stored and always give false. With max 5000, adding the
         * 5001st id evicts the first one added.
         */
        boolean check(String id) {
            synchronized (this) {
                if (id == null || id.isEmpty() || id.equals("0")) return false;
                if (ids.contains(id)) return true;
                ids.add(id);
                if (ids.size() > max) {
                    Iterator<String> it = ids.iterator();
                    it.next();
                    it.remove();
                }
                return false;
            }
        }
    }
}
