/*
 * Writes the signed-in user's live flag, platform list and channel to a remote presence row
 * whenever Core's connection status or live username changes, and rewrites the row every couple of
 * minutes while live. All work runs as tasks on one daemon thread, so the sent-state fields are
 * read and written only there and need no locking. Core calls poke() to run tick() at once, a
 * fixed-delay timer runs it every 15 seconds, and offlineNow() queues a final offline write and
 * waits briefly for it.
 */
package dev.solrilia.mobile;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps your "is the app live" flag up to date for friends.
 * "Live" here means you're running SolriLia and reading your TikTok LIVE.
 *
 * Updates are sent on every change, plus a heartbeat while live so the
 * flag is refreshed regularly.
 */
final class Presence {

    /**
     * Two minutes; since ticks run 15 s apart, a live heartbeat goes out no more than about one
     * tick after this.
     */
    private static final long HEARTBEAT_MS = 120_000;

    private final Auth auth;
    private final Core core;
    private final ScheduledExecutorService loop = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "presence");
        // A daemon thread never keeps the process from exiting.
        t.setDaemon(true);
        return t;
    });

    /** null = nothing sent yet this session → first observed state is written. */
    private Boolean sentLive;
    private String sentChannel = "";
    private long lastBeat;
    /**
     * Once set, it stays set for this instance, so later writes leave out the channel fields.
     */
    private boolean noChannels; // server rejected the channel fields once

    Presence(Auth auth, Core core) {
        this.auth = auth;
        this.core = core;
        // Poke-driven plus a slow tick that fires the heartbeat while live.
        loop.scheduleWithFixedDelay(this::tick, 5, 15, TimeUnit.SECONDS);
    }

    /** A service change happened (state moved, or the channel resolved). */
    void poke() {
        loop.execute(this::tick);
    }

    private void tick() {
        try {
            if (!auth.signedIn()) return;
            boolean live = "connected".equals(core.status());
            String channel = live ? core.live.username() : "";
            // sentLive is unboxed only after the null check, so the first observation always
            // counts as a change.
            boolean changed = sentLive == null || sentLive != live;
            boolean channelChanged = !channel.equals(sentChannel);

            // Example: live, same channel, last write 130,000 ms ago; 130,000 > 120,000, so a
            // heartbeat is sent with transition false.
            if (!changed && !channelChanged
                    && !(live && System.currentTimeMillis() - lastBeat > HEARTBEAT_MS)) {
                return; // stable and recently confirmed
            }
            if (sentLive == null && !live) {
                // First observation and already offline: nothing to write.
                sentLive = false;
                return;
            }
            send(live, channel, changed);
        } catch (Auth.SignedOut signedOut) {
            sentLive = null; // next sign-in announces from a clean slate
        } catch (Exception e) {
            // sentLive is left unchanged, so a failed transition is retried on the next tick.
            core.log("warn", "Couldn’t update your live status for friends: " + e.getMessage());
            Log.w("SolriLia", "presence failed: " + e);
        }
    }

    private void send(boolean live, String channel, boolean transition) throws Exception {
        String uid = auth.uid();
        if (uid.isEmpty()) {
            auth.token(); // fetching a token fills in the uid
            uid = auth.uid();
        }
        String now = iso(new Date());
        JSONObject data = new JSONObject()
                .put("live", live)
                .put("live_platforms", live ? new JSONArray().put("tiktok") : new JSONArray())
                .put("updated_at", now);
        if (!noChannels) {
            // The channel friends look up (TikTok @username).
            data.put("live_channels",
                    live && !channel.isEmpty() ? new JSONObject().put("tiktok", channel)
                            : new JSONObject());
            data.put("connected_platforms", live ? new JSONArray().put("tiktok") : new JSONArray());
        }
        // live_since is written only on transitions, as the current time when going live and JSON
        // null when going offline, so heartbeats leave it untouched.
        if (transition) data.put("live_since", live ? now : JSONObject.NULL);

        String path = "presence?user_id=eq." + uid;
        int code = auth.patch(path, data);
        // A 400 is taken as the server refusing the extra fields, and the retry drops them for
        // this write and every later one.
        if (code == 400 && !noChannels) {
            // Retry this and future writes with the core fields only.
            noChannels = true;
            data.remove("live_channels");
            data.remove("connected_platforms");
            code = auth.patch(path, data);
        }
        // Throwing here skips the updates below and keeps the old sent state, so tick() sees the
        // change again and retries.
        if (code >= 300) throw new Exception("Supabase answered " + code);
        if (transition) core.log("info", live
                ? "Friends now see you live on TikTok (going live from the phone counts for referrals)"
                : "Friends now see you offline");
        Log.i("SolriLia", "presence " + (live ? "live @" + channel : "offline")
                + (transition ? " (changed)" : " (heartbeat)") + " → " + code);
        sentLive = live;
        sentChannel = channel;
        lastBeat = System.currentTimeMillis();
    }

    /**
     * Marks you offline right away on the presence thread, waiting at most
     * six seconds for the write.
     */
    void offlineNow() {
        try {
            loop.submit(() -> {
                try {
                    // Only writes if the last successful write said live.
                    if (Boolean.TRUE.equals(sentLive)) send(false, "", true);
                } catch (Exception ignored) {
                }
                // Reset either way so the next tick announces state afresh; the 6 s limit on get()
                // frees the caller, not the task, which can still finish later.
                sentLive = null;
                return null;
            }).get(6, TimeUnit.SECONDS);
        } catch (Exception ignored) {
        }
    }

    private static String iso(Date date) {
        // SSS = milliseconds.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }
}
