/*
 * Runs each job of the app through the Host that AppTest starts fresh before every test. host.line
 * sends host commands such as launch, account and redirect, host.call invokes a bridge method by
 * name, and everything the app does shows up as text lines in host.seen ("speak:",
 * "notification:", "page:", "opens:", "vibrate:"). Lines that arrive asynchronously are awaited
 * with until, which pumps the host, while the Stubs records show what the servers received.
 * Settings, sessions and the account persist across host.restart, and job tests rely on that.
 */
package dev.solrilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import dev.solrilia.stubs.RecordingAudioTrack;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** One test a job of the app, each from where the job starts. */
public class JobsTest extends AppTest {

    @Test
    public void job2_settingsAreMergedKeptAndApplied() throws Exception {
        host.line("launch");
        JSONObject state = new JSONObject((String) host.call("state"));
        // The state object always offers every section the page reads, even straight after launch.
        for (String key : new String[]{"settings", "status", "stats", "recent", "voices", "sounds", "logs", "version"}) {
            assertTrue(key, state.has(key));
        }
        // Settings are merged from partial JSON; the voice is applied to the TTS engine at once,
        // and the test chat is spoken with the new template.
        host.call("saveSettings", "{\"username\":\"sol\",\"tts\":{\"voice\":\"en-gb-x-two\",\"template\":\"{nickname}: {comment}\"}}");
        assertEquals("en-gb-x-two", shadowOf(host.tts).getCurrentVoice().getName());
        host.call("test", "chat");
        untilSeen("speak: Test viewer: Hello from the test button!");

        // After a restart the saved fields are back, and maxChars is 200 though it was never sent,
        // so defaults are merged under the stored settings.
        host.restart();
        host.line("launch");
        JSONObject settings = new JSONObject((String) host.call("state")).getJSONObject("settings");
        assertEquals("sol", settings.getString("username"));
        assertEquals("{nickname}: {comment}", settings.getJSONObject("tts").getString("template"));
        assertEquals(200, settings.getJSONObject("tts").getInt("maxChars"));
    }

    @Test
    public void job3_connectFindsTheLiveAndFollowsTheStatus() throws Exception {
        host.line("launch");
        // With no username the error status is pushed during the call itself and no service is
        // started.
        host.call("connect");
        assertTrue(host.seen.toString(), pushed("status", "\"status\":\"error\",\"detail\":\"Enter your TikTok username first.\""));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().isEmpty());

        launchLive();
        host.call("connect");
        // "connecting" is pushed before "connected", the service runs in the foreground, and the
        // server saw the room id from the ACCOUNT line.
        untilPushed("status", "\"status\":\"connected\"");
        assertTrue(pushed("status", "\"status\":\"connecting\""));
        untilSeen("notification: Connected to your LIVE");
        assertTrue(shadowOf(host.service.get()).getLastForegroundNotification() != null);
        assertTrue(stubs.records().contains("got im_enter_room room 7300000000000000001"));
    }

    @Test
    public void job4_theLiveIsReadAloud() throws Exception {
        // The events are queued before connecting and the follow comes last, so waiting for its
        // speech means the earlier ones have been handled.
        stubs.tiktok.events(List.of(
                "{\"type\":\"viewers\",\"total\":7}",
                "{\"type\":\"chat\",\"id\":1,\"user\":{\"id\":2,\"nickname\":\"Ann\"},\"comment\":\"hi all\"}",
                "{\"type\":\"gift\",\"id\":2,\"user\":{\"id\":3,\"nickname\":\"Bo\"},\"gift\":{\"id\":5655,\"name\":\"Rose\",\"diamonds\":1,\"type\":1},\"count\":2,\"final\":true}",
                "{\"type\":\"follow\",\"id\":3,\"user\":{\"id\":4,\"nickname\":\"Cy\"}}"));
        launchLive();
        host.call("connect");
        untilSeen("speak: Cy followed you");
        assertTrue(seen("speak: Ann says hi all"));
        assertTrue(seen("speak: Bo sent 2 Roses"));
        assertTrue(seen("vibrate: [0, 60, 60, 60]"));
        untilPushed("feed", "\"text\":\"sent 2× Rose (2 coins)\"");
        // Coins are 2 gifts × 1 diamond; likes stay 0 because no like event was sent.
        untilPushed("stats", "\"viewers\":7,\"likes\":0,\"coins\":2,\"gifts\":2,\"follows\":1");
        until("the acks", () -> stubs.records().contains("got ack 4"));
    }

    @Test
    public void job5_disconnectStopsEverything() throws Exception {
        connectLive();
        // Disconnecting pushes the status, clears the notification, stops speech and closes the
        // socket with code 1000, the WebSocket normal closure.
        host.call("disconnect");
        untilPushed("status", "\"status\":\"disconnected\"");
        untilSeen("notification: (none)");
        assertTrue(shadowOf(host.tts).isStopped());
        until("socket closed", () -> stubs.records().contains("socket closed by the app: 1000 bye"));
    }

    @Test
    public void job6_aTestAlertRunsTheWholePipeline() throws Exception {
        host.line("launch");
        // The test button feeds a gift through the same path as a real one, with the feed item
        // marked as a test and 5 coins counted.
        host.call("test", "gift");
        untilSeen("speak: Test viewer sent 5 Roses");
        assertTrue(seen("vibrate: [0, 60, 60, 60]"));
        assertTrue(pushed("feed", "\"test\":true"));
        assertTrue(pushed("stats", "\"coins\":5,\"gifts\":5"));
    }

    @Test
    public void job7_speechControls() throws Exception {
        connectLive();
        // say speaks within the call, with no waiting; the voice list has two entries,
        // "en-gb-x-two" first.
        host.call("say", "Hello there");
        assertTrue(seen("speak: Hello there"));
        JSONArray voices = new JSONArray((String) host.call("voices"));
        assertEquals("en-gb-x-two", voices.getJSONObject(0).getString("name"));
        assertEquals(2, voices.length());

        // Muting speech pushes the flag in the stats and stops the current line; the later test
        // follow, even after pumping, is not spoken.
        host.call("mute", "tts", "true");
        assertTrue(pushed("stats", "\"ttsMuted\":true"));
        assertTrue(shadowOf(host.tts).isStopped());
        host.call("test", "follow");
        host.pump(100);
        assertFalse(seen("speak: Test viewer followed you"));
        host.call("mute", "tts", "false");
        host.call("say", "One more");
        assertFalse(shadowOf(host.tts).isStopped());
        host.call("skip");
        assertTrue(shadowOf(host.tts).isStopped());

        host.call("ttsSettings");
        untilSeen("opens: com.android.settings.TTS_SETTINGS");
    }

    @Test
    public void job8_aSoundIsSynthesizedAndPlayedAtTheAlertsVolume() throws Exception {
        host.line("launch");
        // Traced: the cue is 0.6 s plus 0.05 s at 44100 Hz, (int) 26460 + (int) 2205 = 28665
        // samples, played at the saved volume 0.5; a peak above 10000 shows the samples are not
        // silent.
        host.call("saveSettings", "{\"alerts\":{\"volume\":0.5}}");
        host.call("sound", "ding");
        until("the cue", () -> !RecordingAudioTrack.played.isEmpty());
        short[] pcm = RecordingAudioTrack.played.get(0).samples();
        assertEquals((int) (0.6 * 44100) + (int) (0.05 * 44100), pcm.length);
        assertEquals(0.5f, RecordingAudioTrack.played.get(0).volume(), 0.001);
        int peak = 0;
        for (short s : pcm) peak = Math.max(peak, Math.abs(s));
        assertTrue(peak > 10_000);
    }

    @Test
    public void job9_theUpdateCheckGivesTheManifestOrNothing() throws Exception {
        host.line("launch");
        // Before a release is published the check gives an empty string, and afterwards the
        // manifest text comes back unchanged.
        assertEquals("", host.call("latest"));
        stubs.release("{\"version\":\"0.2.0\",\"versionCode\":2,\"url\":\"https://updates.example/a.apk\"}");
        assertEquals("{\"version\":\"0.2.0\",\"versionCode\":2,\"url\":\"https://updates.example/a.apk\"}", host.call("latest"));
    }

    @Test
    public void job10_signInReachesThePageAndTheSessionIsStored() throws Exception {
        // The redirect reaches the page as an onAuth call whose argument starts with
        // "access_token=".
        host.line("redirect " + UID + " sol@solrilia.example");
        assertTrue(seen("page: window.onAuth && window.onAuth(\"access_token="));
        host.call("setSession", "{\"refresh_token\":\"r1\",\"url\":\"{stub}\"}");
        assertEquals("r1", new JSONObject((String) host.call("getSession")).getString("refresh_token"));
    }

    @Test
    public void job11_tokenIsRefreshedNearExpiry() throws Exception {
        // Signed out, token gives an empty string; after signing in with an expiry of 0 it
        // refreshes once, and the second call gives the same token.
        host.line("launch");
        assertEquals("", host.call("token"));
        signIn(0);
        String token = (String) host.call("token");
        assertTrue(token.startsWith("ey"));
        assertTrue(stubs.records().contains("supabase refresh for " + UID));
        assertEquals(token, host.call("token"));
    }

    @Test
    public void job12_presenceFollowsTheLive() throws Exception {
        launchLive();
        // An expiry this far ahead never needs a refresh, and the value times 1000 still fits in a
        // long.
        signIn(Long.MAX_VALUE / 2000);
        host.call("connect");
        until("live row", () -> stubs.supabase.row(UID).optBoolean("live"));
        JSONObject row = stubs.supabase.row(UID);
        assertEquals("solrilia.live", row.getJSONObject("live_channels").getString("tiktok"));
        host.call("disconnect");
        until("offline row", () -> !stubs.supabase.row(UID).optBoolean("live"));
        assertEquals(JSONObject.NULL, stubs.supabase.row(UID).get("live_since"));
    }

    @Test
    public void job13_signOutStopsAndForgets() throws Exception {
        launchLive();
        signIn(Long.MAX_VALUE / 2000);
        // Sign-out has to set the presence row offline, clear the notification, empty the session
        // to "{}" and remove the kept account, and each is awaited because the cleanup finishes
        // asynchronously.
        host.call("account", "{\"id\":\"" + UID + "\"}");
        host.call("connect");
        until("live row", () -> stubs.supabase.row(UID).optBoolean("live"));
        host.call("signOut");
        until("offline row", () -> !stubs.supabase.row(UID).optBoolean("live"));
        untilSeen("notification: (none)");
        until("session and account cleared", () -> "{}".equals(call("getSession")) && !prefs().contains("account"));
    }

    @Test
    public void job14_theAccountIsKept() throws Exception {
        host.line("launch");
        host.call("account", "{\"id\":\"u1\",\"email\":\"a@b.example\"}");
        assertEquals("{\"id\":\"u1\",\"email\":\"a@b.example\"}", prefs().getString("account", null));
    }

    @Test
    public void job15_onlyHttpsLinksOpenOutsideAndBackAsksThePage() throws Exception {
        host.line("launch");
        // The plain http link opens nothing, and only the https one starts a VIEW intent.
        host.call("open", "http://plain.example/");
        host.call("open", "https://www.tiktok.com/@solrilia.live");
        untilSeen("opens: android.intent.action.VIEW https://www.tiktok.com/@solrilia.live");
        assertFalse(seen("opens: android.intent.action.VIEW http:"));

        // When the page handles back the task stays; when it does not, the task moves to the back.
        host.back(true);
        assertFalse(seen("task moved back"));
        host.back(false);
        assertTrue(seen("task moved back"));
    }

    @Test
    public void job16_logLinesAreKeptAndPushed() throws Exception {
        host.line("launch");
        host.call("saveSettings", "{\"username\":\"someone.unknown\"}");
        host.call("connect");
        untilPushed("log", "TikTok: TikTok has no account called @someone.unknown.");
        JSONArray logs = new JSONObject((String) host.call("state")).getJSONArray("logs");
        assertEquals("TikTok: TikTok has no account called @someone.unknown.", logs.getJSONObject(0).getString("msg"));
        Core core = Core.get(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 120; i++) core.log("info", "line " + i);
        logs = new JSONObject((String) host.call("state")).getJSONArray("logs");
        assertEquals(100, logs.length());
        assertEquals("line 119", logs.getJSONObject(99).getString("msg"));
    }

    /**
     * Wraps the checked exception so the call can run inside an until condition.
     */
    private String call(String method) {
        try {
            return (String) host.call(method);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("solrilia", Context.MODE_PRIVATE);
    }
}
