package dev.solrilia.mobile;

import static org.junit.Assert.fail;

import dev.solrilia.stubs.RecordingAudioTrack;
import dev.solrilia.stubs.Stubs;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app in its host against the stand-ins, as the start command runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingAudioTrack.class)
public abstract class AppTest {

    static final String ACCOUNT = "account solrilia.live 7300000000000000001 6800000000000000001 live";
    static final String UID = "8d0c6a52-6f1e-4c39-9b3a-2f4f4b7d9a10";

    Host host;
    Stubs stubs;

    @Before
    public void startHost() throws Exception {
        host = new Host().start();
        stubs = host.stubs;
    }

    @After
    public void stopHost() throws Exception {
        host.restart();
        stubs.close();
    }

    /** Launches the app with the live account named in its settings. */
    void launchLive() throws Exception {
        host.line(ACCOUNT);
        host.line("launch");
        host.call("saveSettings", "{\"username\":\"solrilia.live\"}");
    }

    /** Launches the app with the live account and connects to its LIVE. */
    void connectLive() throws Exception {
        launchLive();
        host.call("connect");
        untilSeen("notification: Connected to your LIVE");
    }

    /** Signs in through the redirect and stores the session as the page does. */
    void signIn(long expiresAt) throws Exception {
        host.line("redirect " + UID + " sol@solrilia.example");
        host.call("setSession", "{\"access_token\":\"{access_token}\",\"refresh_token\":\"{refresh_token}\","
                + "\"expires_at\":" + expiresAt + ",\"url\":\"{stub}\",\"key\":\"{key}\"}");
    }

    boolean seen(String start) {
        return host.seen.stream().anyMatch(line -> line.startsWith(start));
    }

    /** A push of this type whose payload holds this text has reached the page. */
    boolean pushed(String type, String text) {
        String start = "page: window.onPush && window.onPush(\"" + type + "\",";
        return host.seen.stream().anyMatch(line -> line.startsWith(start) && line.contains(text));
    }

    void until(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "; saw " + host.seen);
            host.pump(20);
        }
    }

    void untilSeen(String start) throws Exception {
        until(start, () -> seen(start));
    }

    void untilPushed(String type, String text) throws Exception {
        until(type + " " + text, () -> pushed(type, text));
    }
}
