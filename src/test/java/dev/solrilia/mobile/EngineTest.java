/*
 * Drives Engine directly, with an Output that records every spoken line, sound, vibration and feed
 * item and keeps only the latest stats object. Each test sets settings as JSON, hands in
 * LiveEvents built by the helpers below, and checks what came out. Gift streaks that never get a
 * final frame are closed by a timer on another thread, so that test sleeps in real time and reads
 * the spoken lines while holding the engine's lock.
 */
package dev.solrilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class EngineTest {

    private final List<String> said = new ArrayList<>();
    private final List<String> sounds = new ArrayList<>();
    private final List<String> buzzes = new ArrayList<>();
    private final List<JSONObject> feed = new ArrayList<>();
    private JSONObject stats = new JSONObject();

    /**
     * feed and say are synchronized because the streak timer can call them while the test thread
     * reads the lists.
     */
    private final Engine engine = new Engine(new Engine.Output() {
        @Override public synchronized void feed(JSONObject item) { feed.add(item); }
        @Override public void stats(JSONObject s) { stats = s; }
        @Override public synchronized void say(String text, boolean noRepeat) { said.add(text); }
        @Override public void sound(String name, float volume) { sounds.add(name); }
        @Override public void vibrate(String kind) { buzzes.add(kind); }
    });

    private void settings(String json) throws Exception {
        engine.settings(new JSONObject(json));
    }

    private static LiveEvent chat(String nickname, String comment) {
        LiveEvent e = new LiveEvent("chat");
        e.user.nickname = nickname;
        e.comment = comment;
        return e;
    }

    /**
     * The streak key depends only on the user, so every frame from one user joins the same streak;
     * with 1 diamond per gift the coin total equals the count.
     */
    private static LiveEvent gift(String user, int count, boolean last) {
        LiveEvent e = new LiveEvent("gift");
        e.user.nickname = user;
        e.user.id = user;
        e.gift = new LiveEvent.Gift();
        e.gift.name = "Rose";
        e.gift.diamonds = 1;
        e.gift.count = count;
        e.finalGift = last;
        e.streakKey = user + "-1-5655";
        return e;
    }

    private static LiveEvent event(String type, String userId) {
        LiveEvent e = new LiveEvent(type);
        e.user.id = userId;
        e.user.nickname = userId;
        return e;
    }

    @Test
    public void chatIsReadOnlyFromWhoMayBeRead() throws Exception {
        // Followers and moderators may be read, so the stranger is skipped but still reaches the
        // feed (four items). The host is read both here and with an empty readFrom list.
        settings("{\"tts\":{\"readFrom\":[\"followers\",\"moderators\"]}}");
        LiveEvent follower = chat("Fan", "one");
        follower.user.isFollower = true;
        LiveEvent mod = chat("Mod", "two");
        mod.user.isModerator = true;
        LiveEvent host = chat("Host", "three");
        host.user.isHost = true;
        for (LiveEvent e : new LiveEvent[]{chat("Stranger", "zero"), follower, mod, host}) engine.handle(e);
        assertEquals(List.of("Fan says one", "Mod says two", "Host says three"), said);
        assertEquals(4, feed.size());

        said.clear();
        settings("{\"tts\":{\"readFrom\":[]}}");
        LiveEvent host2 = chat("Host", "still me");
        host2.user.isHost = true;
        engine.handle(chat("Fan", "not me"));
        engine.handle(host2);
        assertEquals(List.of("Host says still me"), said);
    }

    @Test
    public void chatIsCleanedBeforeItIsSpoken() throws Exception {
        // Traced: the first line lacks the prefix and is not spoken, and "!TTS !command" is not
        // spoken either. In the third the prefix is stripped, the URL becomes "a link" and "brb"
        // is replaced. The fourth is cut to 24 characters, "this one is far longer t", before the
        // template adds "Ann: ". The empty comment still gives a feed item, the fifth, reading
        // "sent a sticker".
        settings("{\"tts\":{\"prefix\":\"!tts\",\"maxChars\":24,\"template\":\"{username}: {comment}\","
                + "\"replace\":[{\"find\":\"brb\",\"replace\":\"be right back\"}]}}");
        engine.handle(chat("Ann", "hello without the prefix"));
        engine.handle(chat("Ann", "!TTS !command"));
        engine.handle(chat("Ann", "!tts see https://x.example/a?b=1 brb"));
        engine.handle(chat("Ann", "!tts this one is far longer than the limit"));
        engine.handle(chat("Ann", ""));
        assertEquals(List.of("Ann: see a link be right back", "Ann: this one is far longer t"), said);
        assertEquals("sent a sticker", feed.get(4).getString("text"));
    }

    @Test
    public void giftStreaksAlertOnceWhenFinalOrAfterFiveQuietSeconds() throws Exception {
        // Frames 1 and 3 are not final, so nothing is spoken or fed; the final frame alerts once
        // with its count, 5, and adds 5 × 1 = 5 coins.
        engine.handle(gift("Bo", 1, false));
        engine.handle(gift("Bo", 3, false));
        assertTrue(said.isEmpty() && feed.isEmpty());
        engine.handle(gift("Bo", 5, true));
        assertEquals(List.of("Bo sent 5 Roses"), said);
        assertEquals(List.of("coins"), sounds);
        assertEquals(List.of("gift"), buzzes);
        assertEquals(5, stats.getInt("coins"));

        // Cy's streak has no final frame: after 4 seconds it has not alerted, and after 6 the
        // timer has spoken it.
        engine.handle(gift("Cy", 2, false));
        Thread.sleep(4_000);
        assertEquals(1, said.size());
        Thread.sleep(2_000);
        synchronized (engine) {
            assertEquals(List.of("Bo sent 5 Roses", "Cy sent 2 Roses"), said);
        }
        // Coins are 5 + 2 = 7, and gifts also counts the number of gifts sent (5 + 2), not events.
        assertEquals(7, stats.getInt("coins"));
        assertEquals(7, stats.getInt("gifts"));

        // The final frame of a streak its timer already alerted only ends it.
        engine.handle(gift("Cy", 2, true));
        // Still two spoken lines and 7 coins, so the late final frame neither alerts again nor
        // counts the streak twice.
        assertEquals(2, said.size());
        assertEquals(7, stats.getInt("coins"));
    }

    @Test
    public void giftsBelowMinCoinsCountButDoNotAlert() throws Exception {
        // minCoins is inclusive: 9 coins are fed and counted but raise no speech, sound or buzz,
        // while 10 alerts.
        settings("{\"alerts\":{\"gift\":{\"minCoins\":10}}}");
        engine.handle(gift("Bo", 9, true));
        assertEquals(1, feed.size());
        assertEquals(9, stats.getInt("coins"));
        assertTrue(said.isEmpty() && sounds.isEmpty() && buzzes.isEmpty());
        engine.handle(gift("Bo", 10, true));
        assertEquals(List.of("Bo sent 10 Roses"), said);
    }

    @Test
    public void likesAlertOnEachCrossedMilestone() throws Exception {
        // With every 1000, the totals 480, 1020, 1500 and 2600 cross 1000 at 1020 and 2000 at
        // 2600, so two alerts; the likes stat takes the last total, 2600, not the sum of the
        // counts.
        settings("{\"alerts\":{\"like\":{\"on\":true,\"every\":1000}}}");
        for (long total : new long[]{480, 1020, 1500, 2600}) {
            LiveEvent e = event("like", "u");
            e.count = 10;
            e.total = total;
            engine.handle(e);
        }
        assertEquals(List.of("We reached 1000 likes", "We reached 2000 likes"), said);
        assertEquals(2600, stats.getInt("likes"));
    }

    @Test
    public void aRepeatFollowWithinTenMinutesIsDropped() throws Exception {
        // The second follow from "a" is neither spoken nor counted, so follows is 2.
        engine.handle(event("follow", "a"));
        engine.handle(event("follow", "a"));
        engine.handle(event("follow", "b"));
        assertEquals(List.of("a followed you", "b followed you"), said);
        assertEquals(2, stats.getInt("follows"));
    }

    @Test
    public void mutesSilenceAlertsAndSpeech() throws Exception {
        // Muting alerts keeps the share in the feed but silences it. Muting speech alone still
        // plays the share's "pop", yet speaks neither the share nor the chat, and the stats count
        // both shares.
        engine.alertsMuted = true;
        engine.handle(event("share", "a"));
        assertEquals(1, feed.size());
        assertTrue(said.isEmpty() && sounds.isEmpty());

        engine.alertsMuted = false;
        engine.ttsMuted = true;
        engine.handle(event("share", "b"));
        engine.handle(chat("Ann", "hi"));
        assertEquals(List.of("pop"), sounds);
        assertTrue(said.isEmpty());
        assertEquals(2, stats.getInt("shares"));
    }
}
