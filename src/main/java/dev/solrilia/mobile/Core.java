/*
 * Acts as the process-wide hub, created lazily against the application context and then reused.
 * The constructor loads settings and session from the "solrilia" preferences, routes the engine's
 * outputs to sounds, vibration, the speaker and listener pushes, and routes the live connection's
 * status, events and logs back here. An event travels from the live connection into engine.handle
 * and leaves through the Output callbacks as "feed", "stats", "status" or "log" pushes. Settings
 * changes go through saveSettings, which merges, stores and re-applies them to engine and speaker.
 */
package dev.solrilia.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.ArrayDeque;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The single shared object that owns the settings, the session, the live
 * connection, the engine and the speaker. No UI code lives here: listeners
 * receive what this produces.
 */
final class Core {

    /** Pushed to listeners when something changed. */
    interface Listener {
        void onPush(String type, JSONObject payload);
    }

    private static Core instance;

    /**
     * Synchronized so concurrent first calls cannot build two instances; keeping the application
     * context avoids holding on to an activity.
     */
    static synchronized Core get(Context context) {
        if (instance == null) instance = new Core(context.getApplicationContext());
        return instance;
    }

    final Context app;
    final Engine engine;
    final Speaker speaker;
    final TikTokLive live;
    /** Presence writer, poked whenever the live status changes. */
    volatile Presence presence;
    final Auth auth;
    final Sounds sounds = new Sounds();

    /**
     * Copy-on-write lets push iterate on any thread while listeners are added or removed, without
     * a lock.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final SharedPreferences prefs;
    private volatile JSONObject settings;
    private volatile String status = "disconnected";
    private volatile String detail = "";
    /**
     * Guarded by synchronizing on the deque itself, in log() and state().
     */
    private final ArrayDeque<JSONObject> logs = new ArrayDeque<>();

    private Core(Context app) {
        this.app = app;
        this.prefs = app.getSharedPreferences("solrilia", Context.MODE_PRIVATE);
        // Stored settings pass through Settings.merge before use, and saveSettings applies the
        // same step.
        this.settings = Settings.merge(parse(prefs.getString("settings", "{}")));
        this.auth = new Auth(prefs);
        this.speaker = new Speaker(app);
        this.engine = new Engine(new Engine.Output() {
            @Override public void sound(String name, float volume) { sounds.play(name, volume); }
            @Override public void vibrate(String kind) { buzz(kind); }
            @Override public void say(String text, boolean noRepeat) { speaker.say(text, noRepeat); }
            @Override public void feed(JSONObject item) { push("feed", item); }
            @Override public void stats(JSONObject stats) { push("stats", stats); }
        });
        this.live = new TikTokLive(new TikTokLive.Listener() {
            @Override public void onStatus(String status, String detail) {
                // Status and detail are stored before the push so statusJson() reports the new
                // values.
                Core.this.status = status;
                Core.this.detail = detail;
                push("status", statusJson());
                LiveService.update(app);
                if (presence != null) presence.poke();
            }
            @Override public void onEvent(LiveEvent event) { engine.handle(event); }
            @Override public void onLog(String level, String msg) { log(level, msg); }
        });
        this.presence = new Presence(this.auth, this);
        // Runs last because it needs both engine and speaker built.
        apply();
    }

    /** Forget the session everywhere: live connection, presence, token and the cached account. */
    void signOut() {
        // Steps run in this order: live connection, presence, session, cached account, then the
        // foreground service.
        live.disconnect();
        presence.offlineNow();
        auth.set(new JSONObject());
        prefs.edit().remove("account").apply();
        LiveService.stop(app);
    }

    void addListener(Listener l) { listeners.add(l); }
    void removeListener(Listener l) { listeners.remove(l); }

    private void push(String type, JSONObject payload) {
        // Listeners run on the calling thread, which may be the engine timer or a live-connection
        // thread.
        for (Listener l : listeners) l.onPush(type, payload);
    }

    JSONObject settings() { return settings; }

    void saveSettings(JSONObject next) {
        // The whole object is replaced; the volatile field lets other threads see the new one.
        settings = Settings.merge(next);
        prefs.edit().putString("settings", settings.toString()).apply();
        apply();
    }

    private void apply() {
        engine.settings(settings);
        speaker.settings(settings.optJSONObject("tts"));
    }

    String status() { return status; }
    String detail() { return detail; }

    JSONObject statusJson() {
        JSONObject o = new JSONObject();
        // A failed put leaves that field out of the object instead of failing the call.
        try { o.put("status", status).put("detail", detail).put("username", live.username()); }
        catch (Exception ignored) {}
        return o;
    }

    /** Everything a freshly-rendered interface needs in one call. */
    JSONObject state() {
        JSONObject o = new JSONObject();
        JSONArray logList;
        // Copied under the lock so log() cannot change the deque during the copy.
        synchronized (logs) { logList = new JSONArray(logs); }
        try {
            o.put("settings", settings)
             .put("status", statusJson())
             .put("stats", engine.stats())
             .put("recent", engine.recent())
             .put("voices", speaker.voices())
             .put("sounds", new JSONArray(Sounds.NAMES))
             .put("logs", logList)
             .put("version", "0.1.0")
             .put("versionCode", 1);
        } catch (Exception ignored) {}
        return o;
    }

    void connect() {
        String user = settings.optString("username", "").trim();
        // A blank username reports an error status and leaves the connection and service
        // untouched.
        if (user.isEmpty()) {
            status = "error";
            detail = "Enter your TikTok username first.";
            push("status", statusJson());
            return;
        }
        // Stats reset before connecting, so counts cover one session.
        engine.resetStats();
        LiveService.start(app);
        live.connect(user);
    }

    void disconnect() {
        live.disconnect();
        speaker.skipAll();
        LiveService.stop(app);
    }

    /**
     * Any status other than "disconnected", including "error", counts as running.
     */
    boolean running() { return !"disconnected".equals(status); }

    void setMuted(String what, boolean muted) {
        if ("tts".equals(what)) {
            // Muting speech also drops what is already queued; any value of what other than "tts"
            // mutes alerts instead.
            engine.ttsMuted = muted;
            if (muted) speaker.skipAll();
        } else {
            engine.alertsMuted = muted;
        }
        push("stats", engine.stats());
        LiveService.update(app);
    }

    /** Fire a fake event through the whole pipeline. */
    void test(String type) {
        LiveEvent e = new LiveEvent(type);
        // The simulated flag bypasses the engine's follow dedupe and forces a like alert.
        e.simulated = true;
        e.user.nickname = "Test viewer";
        e.user.username = "test.viewer";
        e.user.id = "test";
        e.user.isFollower = true;
        // Types without a case here, such as follow, share or join, carry only the user fields.
        switch (type) {
            case "gift":
                e.gift = new LiveEvent.Gift();
                e.gift.name = "Rose"; e.gift.diamonds = 1; e.gift.count = 5; e.gift.id = "5655";
                break;
            case "chat":
                e.comment = "Hello from the test button!";
                break;
            case "like":
                // With total 0 the engine's max(likes + 15, 0) simply adds 15.
                e.count = 15; e.total = 0;
                break;
            case "subscribe":
                e.count = 1;
                break;
        }
        engine.handle(e);
    }

    /** A distinct vibration pattern per alert type. */
    private void buzz(String kind) {
        Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null || !v.hasVibrator()) return;
        long[] pattern;
        switch (kind) {
            // Each pattern starts with a delay, then alternates on and off milliseconds; the gift
            // pattern gives two 60 ms pulses, and -1 plays it once.
            case "gift":      pattern = new long[]{0, 60, 60, 60}; break;
            case "subscribe": pattern = new long[]{0, 120, 80, 120, 80, 200}; break;
            default:          pattern = new long[]{0, 80}; break;
        }
        v.vibrate(VibrationEffect.createWaveform(pattern, -1));
    }

    /** Buffered so the log panel opens with whatever already happened. */
    void log(String level, String msg) {
        JSONObject entry = new JSONObject();
        try { entry.put("level", level).put("msg", msg).put("at", System.currentTimeMillis()); }
        catch (Exception ignored) {}
        synchronized (logs) {
            logs.addLast(entry);
            while (logs.size() > 100) logs.removeFirst();
        }
        push("log", entry);
    }

    static JSONObject parse(String s) {
        // Any parse failure gives an empty object, so callers can read fields without null checks.
        try { return new JSONObject(s); } catch (Exception e) { return new JSONObject(); }
    }

    /** Intent that opens the app in a new task without stacking a second copy on top. */
    static Intent openApp(Context context) {
        return new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }
}
