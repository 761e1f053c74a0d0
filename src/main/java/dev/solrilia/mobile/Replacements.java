package dev.solrilia.mobile;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Find/replace word rules applied to a text: case-insensitive,
 *  whole-word, literal. */
final class Replacements {

  static String apply(JSONArray rules, String text) {
    if (rules == null) return text;
    for (int i = 0; i < rules.length(); i++) {
      JSONObject r = rules.optJSONObject(i);
      if (r == null) continue;
      // A blank find is skipped.
      String find = r.optString("find").trim();
      if (find.isEmpty()) continue;
      // Word boundary over unicode letters and digits.
      Pattern p = Pattern.compile("(?<![\\p{L}\\p{N}])"
          + Pattern.quote(find) + "(?![\\p{L}\\p{N}])", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
      // quoteReplacement makes $ and \ in the replacement literal. Rules run in order, each on the
      // previous rule's output.
      text = p.matcher(text).replaceAll(Matcher.quoteReplacement(r.optString("replace")));
    }
    return text;
  }
}
