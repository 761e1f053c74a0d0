/*
 * Converts live events into session counters, feed items, sounds, vibration and speech, with
 * handle() as the one entry point, run under the engine's own lock. Results leave only through
 * Output. Config is swapped wholesale by settings(), while the mute flags are written from
 * outside. Non-final gift frames wait per streak key on a five-second timer, run by a single
 * daemon thread that takes the same lock, so a streak is emitted by either its timer or its final
 * frame. Feed items are also kept in a bounded recent list for a freshly drawn interface.
 */
package dev.solrilia.mobile;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns live events into feed items, counters, sounds and queued speech.
 * Gift streaks are held back until they finish or go quiet, likes alert on
 * every crossed milestone, and chat is filtered and rewritten before it is
 * spoken.
 */
final class Engine {

    /** Where finished work goes. */
    interface Output {
        void feed(JSONObject item);
        void stats(JSONObject stats);
        void say(String text, boolean noRepeat);
        void sound(String name, float volume);
        void vibrate(String kind);
    }

    // Mute switches, set from outside.
    volatile boolean ttsMuted;
    volatile boolean alertsMuted;

    /**
     * Replaced, never edited in place, so readers always see one complete config.
     */
    private volatile JSONObject cfg = Settings.defaults();
    private final Output out;
    /**
     * One daemon thread runs timers one at a time and does not hold the process open.
     */
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "engine"); t.setDaemon(true); return t;
    });

    /** Gift combo streaks awaiting their finish, keyed by {@link LiveEvent#streakKey}. */
    private final Map<String, Streak> streaks = new HashMap<>();
    private final ArrayDeque<JSONObject> recent = new ArrayDeque<>();
    /**
     * Maps user id to the time in milliseconds of their last counted follow, for the ten-minute
     * dedupe.
     */
    private final Map<String, Long> lastFollow = new HashMap<>();

    // Session stats. These reset on connect.
    private long viewers, likes, coins, gifts, follows, shares, lastLikeAlert;

    Engine(Output out) { this.out = out; }

    void settings(JSONObject s) { this.cfg = Settings.merge(s); }

    synchronized JSONArray recent() {
        JSONArray a = new JSONArray();
        for (JSONObject o : recent) a.put(o);
        return a;
    }

    synchronized void resetStats() {
        // lastLikeAlert returns to zero too, so a new session alerts from its first milestone.
        viewers = likes = coins = gifts = follows = shares = lastLikeAlert = 0;
        recent.clear();
        pushStats();
    }

    synchronized JSONObject stats() {
        JSONObject o = new JSONObject();
        try {
            o.put("viewers", viewers).put("likes", likes).put("coins", coins)
             .put("gifts", gifts).put("follows", follows).put("shares", shares)
             .put("ttsMuted", ttsMuted).put("alertsMuted", alertsMuted);
        } catch (Exception ignored) {}
        return o;
    }

    private void pushStats() { out.stats(stats()); }

    void handle(LiveEvent e) {
        synchronized (this) {
            // Event types with no case here are ignored.
            switch (e.type) {
                case "viewers":
                    viewers = e.total; pushStats();
                    return;
                case "like":
                    like(e);
                    return;
                case "follow":
                    if (!e.simulated) {
                        Long prev = lastFollow.get(e.user.id);
                        // 10 × 60000 ms is ten minutes; a repeat follow inside it is dropped with
                        // no count and no feed item, while test events skip the check but still
                        // record the time.
                        if (prev != null && System.currentTimeMillis() - prev < 10 * 60_000) return;
                    }
                    lastFollow.put(e.user.id, System.currentTimeMillis());
                    follows++; alert("follow", e, ""); pushStats();
                    return;
                case "share":
                    shares++; alert("share", e, ""); pushStats();
                    return;
                case "join":
                    alert("join", e, "");
                    return;
                case "subscribe":
                    alert("subscribe", e, "");
                    return;
                case "gift":
                    // Streak frames are held until the final frame arrives or the streak
                    // stays quiet for five seconds, so a combo alerts only once.
                    if (!e.finalGift) {
                        Streak s = streaks.get(e.streakKey);
                        if (s == null) {
                            s = new Streak();
                            streaks.put(e.streakKey, s);
                        }
                        s.last = e;
                        // Each new frame cancels and reschedules, so the five seconds count from
                        // the latest frame; cancel(false) never interrupts a task already running.
                        if (s.timer != null) s.timer.cancel(false);
                        final String key = e.streakKey;
                        s.timer = timers.schedule(() -> {
                            // The timer takes the same lock. If a final frame already removed the
                            // streak, get returns null and nothing fires twice. The fired streak
                            // stays with no held frame until its final frame ends it.
                            synchronized (this) {
                                Streak done = streaks.get(key);
                                // The most recent held frame is the one alerted; clearing it stops
                                // the final frame from alerting again.
                                if (done != null && done.last != null) { gift(done.last); done.last = null; }
                            }
                        }, 5, TimeUnit.SECONDS);
                    } else {
                        // Three cases: a lone final frame alerts; a streak with a held frame drops
                        // that frame and alerts the final one; a streak its timer already fired
                        // alerts nothing.
                        Streak s = streaks.remove(e.streakKey);
                        if (s != null && s.timer != null) s.timer.cancel(false);
                        // A streak its timer already alerted has no held frame left to alert.
                        if (s == null || s.last != null) gift(e);
                    }
                    return;
                case "chat":
                    chat(e);
                    return;
                case "end":
                    out.feed(item("end", null, "Your LIVE ended", ""));
                    return;
            }
        }
    }

    private void gift(LiveEvent e) {
        // Counters grow only when a frame is emitted, once per streak, from that frame's count.
        gifts += e.gift.count;
        coins += e.gift.total();
        pushStats();
        JSONObject alert = cfg.optJSONObject("alerts").optJSONObject("gift");
        // Example: minCoins 10 and a gift totalling 5 still counts and shows in the feed, but
        // plays no sound or speech.
        if (alert != null && e.gift.total() < alert.optInt("minCoins", 1)) {
            feedOnly(e, "gift"); return;
        }
        alert("gift", e, "");
    }

    private void like(LiveEvent e) {
        // Counts arrive as increments, totals as the live tally; take whichever grew.
        likes = Math.max(likes + e.count, e.total);
        pushStats();
        JSONObject alert = cfg.optJSONObject("alerts").optJSONObject("like");
        int every = alert == null ? 0 : alert.optInt("every", 500);
        if (alert == null || !alert.optBoolean("on") || every <= 0) return;
        // Example: every 500, lastLikeAlert 480, likes 510 gives 1 > 0, so it alerts with "500";
        // at 900 it gives 1, not > 1, so no alert. Test events always alert.
        if (likes / every > lastLikeAlert / every || e.simulated) {
            lastLikeAlert = likes;
            alert("like", e, String.valueOf((likes / every) * every));
        }
    }

    // ---- alerts ---------------------------------------------------------

    private void alert(String type, LiveEvent e, String value) {
        JSONObject action = cfg.optJSONObject("alerts").optJSONObject(type);
        // The feed item is added whatever the switches say; only sound, vibration and speech are
        // gated below.
        String msg = action == null ? "" : fill(action.optString("text"), e, value);
        out.feed(item(type, e, line(type, e, value), e.user.avatar));
        if (action == null || !action.optBoolean("on") || alertsMuted) return;

        String sound = action.optString("sound", "none");
        // One volume from alerts.volume, default 0.8, serves every alert type.
        if (!"none".equals(sound)) out.sound(sound, (float) cfg.optJSONObject("alerts").optDouble("volume", 0.8));
        if (action.optBoolean("vibrate")) out.vibrate(type);
        if (action.optBoolean("speak") && !msg.isEmpty() && !ttsMuted
                && cfg.optJSONObject("tts").optBoolean("enabled", true)) {
            // Alerts ask not to repeat; chat speech passes false.
            out.say(msg, true);
        }
    }

    private void feedOnly(LiveEvent e, String type) {
        out.feed(item(type, e, line(type, e, ""), e.user.avatar));
    }

    private static String line(String type, LiveEvent e, String likes) {
        switch (type) {
            case "gift": {
                StringBuilder b = new StringBuilder("sent ");
                if (e.gift.count > 1) b.append(e.gift.count).append("× ");
                b.append(e.gift.name);
                if (e.gift.total() > 0) b.append(" (").append(e.gift.total()).append(" coins)");
                return b.toString();
            }
            case "like":      return "Your LIVE reached " + likes + " likes";
            case "follow":    return "followed you";
            case "join":      return "joined";
            case "subscribe": return "became a Super Fan";
            case "share":     return "shared your LIVE";
            default:          return "";
        }
    }

    /** Builds a time-stamped feed item and keeps it in the recent list. */
    private JSONObject item(String type, LiveEvent e, String text, String avatar) {
        JSONObject o = new JSONObject();
        try {
            o.put("type", type).put("text", text).put("at", System.currentTimeMillis());
            // Like milestones carry no viewer fields.
            if (e != null && !"like".equals(type)) {
                o.put("name", e.user.nickname)
                 .put("user", e.user.username)
                 .put("avatar", avatar == null ? "" : avatar)
                 .put("follower", e.user.isFollower)
                 .put("mod", e.user.isModerator)
                 .put("sub", e.user.isSubscriber)
                 .put("club", e.user.isFanClub);
            }
            if (e != null && e.gift != null) {
                o.put("giftImage", e.gift.image);
                o.put("coins", e.gift.total());
            }
            if (e != null && e.simulated) o.put("test", true);
        } catch (Exception ignored) {}
        // Reentrant lock: item() also runs from handle() and timer tasks, which already hold it.
        synchronized (this) {
            recent.addLast(o);
            while (recent.size() > 150) recent.removeFirst();
        }
        return o;
    }

    // ---- chat / tts -----------------------------------------------------

    private void chat(LiveEvent e) {
        // The feed shows every chat, even those later filtered from speech; an empty comment
        // appears as a sticker.
        out.feed(item("chat", e, e.comment.isEmpty() ? "sent a sticker" : e.comment, e.user.avatar));

        JSONObject tts = cfg.optJSONObject("tts");
        if (ttsMuted || !tts.optBoolean("enabled", true) || !tts.optBoolean("readChat", true)) return;
        if (e.comment.trim().isEmpty()) return;
        if (!whoOk(tts.optJSONArray("readFrom"), e.user)) return;

        String text = e.comment.trim();
        String prefix = tts.optString("prefix", "").trim();
        if (!prefix.isEmpty()) {
            // Prefix matching ignores case, and the prefix is cut by its length: prefix "tts"
            // turns "TTS hello" into "hello".
            if (!text.toLowerCase().startsWith(prefix.toLowerCase())) return;
            text = text.substring(prefix.length()).trim();
        }
        // The command check runs after the prefix is removed.
        if (text.startsWith("!") && tts.optBoolean("skipCommands", true)) return;
        if (tts.optBoolean("skipLinks", true)) {
            text = LINK.matcher(text).replaceAll("a link");
        }
        text = Replacements.apply(tts.optJSONArray("replace"), text);
        int max = tts.optInt("maxChars", 200);
        // A maxChars of zero or less turns the cut off.
        if (max > 0 && text.length() > max) text = text.substring(0, max);
        if (text.trim().isEmpty()) return;

        // The event's comment is replaced with the cleaned text so the template's {comment} uses
        // it.
        e.comment = text;
        out.say(fill(tts.optString("template", "{nickname} says {comment}"), e, ""), false);
    }

    private static final Pattern LINK = Pattern.compile("(https?://|www\\.)\\S+", Pattern.CASE_INSENSITIVE);

    /** The host always passes. */
    static boolean whoOk(JSONArray who, LiveEvent.User u) {
        // The host passes even with an empty list, while a null or empty list blocks all others.
        if (u.isHost) return true;
        if (who == null || who.length() == 0) return false;
        for (int i = 0; i < who.length(); i++) {
            // Unknown entries are skipped; the first matching entry admits the user.
            switch (who.optString(i)) {
                case "all":         return true;
                case "followers":   if (u.isFollower) return true; break;
                case "subscribers": if (u.isSubscriber) return true; break;
                case "fanclub":     if (u.isFanClub) return true; break;
                case "moderators":  if (u.isModerator) return true; break;
            }
        }
        return false;
    }

    /**
     * Replaces placeholders, falls back to nickname for an empty username, and collapses
     * whitespace; "{nickname} sent {count} {gift}" with five Roses gives "Test viewer sent 5
     * Roses".
     */
    static String fill(String tmpl, LiveEvent e, String likes) {
        if (tmpl == null) return "";
        String s = tmpl.replace("{nickname}", e.user.nickname)
                       .replace("{username}", e.user.username.isEmpty() ? e.user.nickname : e.user.username)
                       .replace("{comment}", e.comment == null ? "" : e.comment);
        if (e.gift != null) {
            String name = e.gift.count > 1 ? plural(e.gift.name) : e.gift.name;
            s = s.replace("{gift}", name)
                 .replace("{count}", String.valueOf(e.gift.count))
                 .replace("{coins}", String.valueOf(e.gift.total()));
        } else {
            s = s.replace("{count}", String.valueOf(e.count));
        }
        // {months} is the event count but never below 1.
        return s.replace("{likes}", likes)
                .replace("{months}", String.valueOf(Math.max(1, e.count)))
                .replaceAll("\\s+", " ").trim();
    }

    /** Naive plural for gift names. */
    private static String plural(String name) {
        // "Roses" and an empty name stay as they are.
        if (name.isEmpty() || name.endsWith("s")) return name;
        return name + "s";
    }

    void shutdown() {
        synchronized (this) {
            // Pending timers are cancelled and streaks dropped under the lock, before the executor
            // stops.
            for (Iterator<Streak> it = streaks.values().iterator(); it.hasNext(); ) {
                Streak s = it.next();
                if (s.timer != null) s.timer.cancel(false);
                it.remove();
            }
        }
        timers.shutdownNow();
    }

    private static final class Streak {
        /**
         * Null once its timer has emitted it, until the final frame removes the streak.
         */
        LiveEvent last;
        ScheduledFuture<?> timer;
    }
}
