/*
 * Checks that Replacements.apply matches whole words in any case, inserts replacements literally,
 * applies rules in list order, and returns text unchanged when there are no rules.
 */
package dev.solrilia.mobile;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;

public class ReplacementsTest {

    @Test
    public void rulesReplaceWholeWordsInAnyCaseLiterallyAndInOrder() throws Exception {
        JSONArray rules = new JSONArray("[{\"find\":\"lol\",\"replace\":\"laughing\"},"
                + "{\"find\":\"  \",\"replace\":\"gone\"},"
                + "{\"find\":\"cat\",\"replace\":\"$1 \\\\ dog\"},"
                + "{\"find\":\"dog\",\"replace\":\"wolf\"}]");
        // "cat" becomes "$1 \ dog", which the later dog rule turns into wolf; the two-space rule
        // finds nothing, and lollipop and ÉLOL are not whole-word matches.
        assertEquals("laughing lollipop $1 \\ wolf. ÉLOL", Replacements.apply(rules, "LOL lollipop cat. ÉLOL"));
        assertEquals("as is", Replacements.apply(null, "as is"));
    }
}
