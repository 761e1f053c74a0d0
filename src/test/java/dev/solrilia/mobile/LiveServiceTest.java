/*
 * The service's notification text follows the connection status: an unknown account fails, an
 * account added as offline waits, and the live account shows connecting, then connected. The
 * notification's buttons skip the current speech and stop the service, which clears the
 * notification and the host's service.
 */
package dev.solrilia.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class LiveServiceTest extends AppTest {

    @Test
    public void theNotificationFollowsTheStatus() throws Exception {
        // Adds a known but offline account, so connecting to it waits instead of failing.
        host.line("account resting 7300000000000000003 6800000000000000003 offline");
        launchLive();
        host.call("saveSettings", "{\"username\":\"ghost\"}");
        host.call("connect");
        untilSeen("notification: Can’t connect right now — TikTok has no account called @ghost.");
        host.call("saveSettings", "{\"username\":\"resting\"}");
        host.call("connect");
        untilSeen("notification: Waiting for your LIVE — @resting isn’t live right now.");
        host.call("saveSettings", "{\"username\":\"solrilia.live\"}");
        host.call("connect");
        untilSeen("notification: Connecting to TikTok… — @solrilia.live");
        untilSeen("notification: Connected to your LIVE — Connected to @solrilia.live’s LIVE");
    }

    @Test
    public void theButtonsSkipSpeechAndStop() throws Exception {
        connectLive();
        host.call("say", "A long line");
        host.notification("Skip TTS");
        assertTrue(shadowOf(host.tts).isStopped());
        host.notification("Stop");
        untilPushed("status", "\"status\":\"disconnected\"");
        untilSeen("notification: (none)");
        assertTrue(host.service == null);
    }
}
