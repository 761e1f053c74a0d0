/*
 * Json.find follows the given keys into JSON text and returns the leaf as text: the long id keeps
 * every digit, 2.0 becomes "2", escapes are decoded, and objects or arrays give "". A missing key,
 * a path through a string, cut-off text, non-JSON text or null input give null.
 */
package dev.solrilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class JsonTest {

    private static final String TEXT = "{\"a\": {\"id\": 7300000000000000001, \"n\": 2.0, \"f\": 2.5, "
            + "\"s\": \"q\\u00e9\\n\\\"\", \"o\": {}, \"l\": [1, 2], \"t\": true}}";

    @Test
    public void findGivesLeavesAsText() {
        // Nineteen digits are more than a double holds exactly, so the id is kept as text.
        assertEquals("7300000000000000001", Json.find(TEXT, "a", "id"));
        assertEquals("2", Json.find(TEXT, "a", "n"));
        assertEquals("2.5", Json.find(TEXT, "a", "f"));
        assertEquals("qé\n\"", Json.find(TEXT, "a", "s"));
        assertEquals("true", Json.find(TEXT, "a", "t"));
        assertEquals("", Json.find(TEXT, "a", "o"));
        assertEquals("", Json.find(TEXT, "a", "l"));
    }

    @Test
    public void findGivesNullForWhatIsMissingOrBroken() {
        assertNull(Json.find(TEXT, "a", "missing"));
        assertNull(Json.find(TEXT, "a", "s", "deeper"));
        assertNull(Json.find("{\"a\": {\"id\": 1", "a", "id"));
        assertNull(Json.find("<html>", "a"));
        assertNull(Json.find(null, "a"));
    }
}
