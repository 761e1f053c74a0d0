/*
 * Checks that, when the presence table lacks connected_platforms, going live and going offline
 * still update the stub Supabase row, with live_channels never written and the refused column
 * logged only once.
 */
package dev.solrilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class PresenceTest extends AppTest {

    @Test
    public void aRefusedFieldDropsTheChannelFieldsForGood() throws Exception {
        // With the column gone, the stub answers 400 to any PATCH naming it and records a "refused
        // column" line.
        host.line("drop-column connected_platforms");
        launchLive();
        signIn(Long.MAX_VALUE / 2000);
        host.call("connect");
        until("live row", () -> stubs.supabase.row(UID).optBoolean("live"));
        JSONObject row = stubs.supabase.row(UID);
        assertEquals("[\"tiktok\"]", row.getJSONArray("live_platforms").toString());
        assertTrue(row.has("live_since"));
        assertFalse(row.has("live_channels"));

        host.call("disconnect");
        until("offline row", () -> !stubs.supabase.row(UID).optBoolean("live"));
        assertEquals("[]", stubs.supabase.row(UID).getJSONArray("live_platforms").toString());
        // Going offline sets live_since to JSON null rather than removing it from the row.
        assertEquals(JSONObject.NULL, stubs.supabase.row(UID).get("live_since"));
        // A count of one means only the first update was refused; the offline update that follows
        // no longer names the dropped column.
        assertEquals(1, stubs.records().stream().filter(r -> r.contains("refused column")).count());
    }
}
