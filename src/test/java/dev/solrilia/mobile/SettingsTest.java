/*
 * Merges a stored settings object into the defaults and checks the outcome: kept values of the
 * right kind, a wrong-kind value replaced, unknown keys retained, and nested objects such as tts
 * and alerts.gift merged key by key.
 */
package dev.solrilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class SettingsTest {

    @Test
    public void mergeKeepsTheDefaultsKindsAndUnknownKeys() throws Exception {
        JSONObject m = Settings.merge(new JSONObject("{\"autoReconnect\":\"yes\",\"theme\":\"dark\","
                + "\"tts\":{\"rate\":1.5,\"pitch\":\"high\",\"readFrom\":[\"followers\"],\"extra\":1},"
                + "\"alerts\":{\"gift\":{\"minCoins\":10}}}"));
        // The string "yes" still yields a boolean here.
        assertTrue(m.getBoolean("autoReconnect"));
        assertEquals("dark", m.getString("theme"));
        JSONObject tts = m.getJSONObject("tts");
        assertEquals(1.5, tts.getDouble("rate"), 0);
        // The string "high" for pitch comes out as the number 1.
        assertEquals(1, tts.getInt("pitch"));
        assertEquals("[\"followers\"]", tts.getJSONArray("readFrom").toString());
        assertEquals(1, tts.getInt("extra"));
        // maxChars was absent from the input, so 200 comes from the defaults.
        assertEquals(200, tts.getInt("maxChars"));
        JSONObject gift = m.getJSONObject("alerts").getJSONObject("gift");
        assertEquals(10, gift.getInt("minCoins"));
        assertEquals("coins", gift.getString("sound"));
        // Null input gives exactly the defaults.
        assertEquals(Settings.defaults().toString(), Settings.merge(null).toString());
    }
}
