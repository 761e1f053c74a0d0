package dev.solrilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dev.solrilia.stubs.Stubs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TikTokLiveTest {

    /**
     * Filled from the listener while the test thread reads them, hence copy-on-write lists.
     */
    private final List<String> statuses = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final TikTokLive live = new TikTokLive(new TikTokLive.Listener() {
        @Override public void onStatus(String status, String detail) { statuses.add(status + ": " + detail); }
        @Override public void onLog(String level, String text) {}
        // An event appears as its type, followed by its comment when the comment is not empty.
        @Override public void onEvent(LiveEvent e) { events.add(e.type + (e.comment.isEmpty() ? "" : " " + e.comment)); }
    });
    private Stubs stubs;

    @Before
    public void start() throws Exception {
        stubs = new Stubs();
        TikTokLive.TIKTOK = stubs.url();
        TikTokLive.SIGN_URL = stubs.url();
        stubs.tiktok.account("sol", "7300000000000000001", "6800000000000000001", true, true);
    }

    @After
    public void stop() throws Exception {
        // Disconnect comes before shutdown so the client stops before its server goes away.
        live.disconnect();
        stubs.close();
    }

    /**
     * Polls up to 1500 times at 10 ms, about 15 s, matching statuses by prefix so the detail can
     * be left off.
     */
    private void until(String status) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            if (statuses.stream().anyMatch(s -> s.startsWith(status))) return;
            Thread.sleep(10);
        }
        fail("no " + status + " in " + statuses);
    }

    @Test
    public void theRoomApiIsAskedWhenThePageHasNoRoom() throws Exception {
        // The final false leaves the room out of the account's page, which makes the client fall
        // back to the room API.
        stubs.tiktok.account("api.only", "7300000000000000002", "6800000000000000002", true, false);
        live.connect("https://www.tiktok.com/@api.only/live");
        until("connected: Connected to @api.only’s LIVE");
        // The page must be asked first, then the room API, as the first two recorded requests.
        assertEquals(List.of("tiktok page @api.only", "tiktok room api @api.only"), stubs.records().subList(0, 2));
        assertTrue(stubs.records().contains("socket open room 7300000000000000002"));
    }

    @Test
    public void aLiveThatIsNotOnWaitsAndAnUnknownAccountIsAnError() throws Exception {
        stubs.tiktok.account("resting", "7300000000000000003", "6800000000000000003", false, true);
        live.connect("@resting");
        until("waiting: @resting isn’t live right now.");
        // Connecting again without disconnecting first switches to the new account.
        live.connect("ghost");
        until("error: TikTok has no account called @ghost. Trying again in 5 s.");
    }

    @Test
    public void aRefusedSignBacksOffAndRetries() throws Exception {
        stubs.tiktok.limit(true);
        live.connect("sol");
        until("error: Too many connections started right now (TikTok sign server limit). Trying again in 5 s.");
        // Lifting the limit lets the scheduled retry get through.
        stubs.tiktok.limit(false);
        until("connected");
    }

    @Test
    public void historyAndReplayedIdsAreDropped() throws Exception {
        // The history copy of id 1 marks it as seen, so the later live id 1 is dropped as well,
        // and so is the second id 2; the viewers events carry no id, so both pass.
        stubs.tiktok.events(List.of(
                "{\"history\":true,\"type\":\"chat\",\"id\":1,\"comment\":\"old\"}",
                "{\"type\":\"chat\",\"id\":1,\"comment\":\"old\"}",
                "{\"type\":\"chat\",\"id\":2,\"comment\":\"new\"}",
                "{\"type\":\"chat\",\"id\":2,\"comment\":\"new\"}",
                "{\"type\":\"viewers\",\"total\":3}",
                "{\"type\":\"viewers\",\"total\":4}",
                "{\"type\":\"chat\",\"id\":3,\"comment\":\"last\"}"));
        live.connect("sol");
        // Waits up to about 10 s for four events before comparing.
        for (int i = 0; i < 1000 && events.size() < 4; i++) Thread.sleep(10);
        assertEquals(List.of("chat new", "viewers", "viewers", "chat last"), events);
    }

    @Test
    public void aDroppedSocketReconnectsAndTheEndWaits() throws Exception {
        stubs.tiktok.events(List.of(
                "{\"type\":\"chat\",\"id\":1,\"comment\":\"before\"}",
                "{\"type\":\"drop\"}",
                "{\"type\":\"chat\",\"id\":2,\"comment\":\"after\"}",
                "{\"type\":\"end\"}"));
        live.connect("sol");
        until("waiting: Your LIVE ended.");
        // The connecting status comes with an empty detail on each attempt; after the drop, the
        // lost-connection status comes before it.
        assertEquals(List.of("connecting: ", "connected: Connected to @sol’s LIVE",
                "connecting: Connection lost, reconnecting…", "connecting: ",
                "connected: Connected to @sol’s LIVE", "waiting: Your LIVE ended. Waiting for your next LIVE…"), statuses);
        assertEquals(List.of("chat before", "chat after", "end"), events);
        for (int i = 0; i < 500 && !stubs.records().contains("socket closed by the app: 1000 bye"); i++) Thread.sleep(10);
        assertTrue(stubs.records().contains("socket closed by the app: 1000 bye"));
    }
}
