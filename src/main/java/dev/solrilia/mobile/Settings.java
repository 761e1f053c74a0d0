/*
 * Provides the default settings tree and overlays a saved tree onto it. merge parses a fresh copy
 * of DEFAULTS on each call. into then walks the saved keys: objects present on both sides recurse,
 * keys the defaults lack are copied in, and a saved value of a different kind from its default
 * leaves the default in place. A key whose put throws is skipped.
 */
package dev.solrilia.mobile;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** Settings schema + defaults, persisted as a single JSON blob; unknown
 *  keys are preserved on merge. */
final class Settings {
  /** Default settings blob. */
  static final String DEFAULTS =
      "{\"username\":\"\",\"autoReconnect\":true,"
    + "\"tts\":{\"enabled\":true,\"readChat\":true,\"readFrom\":[\"all\"],"
    + "\"prefix\":\"\",\"skipCommands\":true,\"skipLinks\":true,"
    + "\"maxChars\":200,\"template\":\"{nickname} says {comment}\","
    + "\"voice\":\"\",\"rate\":1,\"pitch\":1,\"volume\":1,"
    + "\"maxQueue\":15,\"replace\":[]},"
    + "\"alerts\":{\"volume\":0.8,"
    + "\"gift\":{\"on\":true,\"sound\":\"coins\",\"vibrate\":true,\"speak\":true,"
    +   "\"text\":\"{nickname} sent {count} {gift}\",\"minCoins\":1},"
    + "\"follow\":{\"on\":true,\"sound\":\"chime\",\"vibrate\":false,\"speak\":true,"
    +   "\"text\":\"{nickname} followed you\"},"
    + "\"share\":{\"on\":true,\"sound\":\"pop\",\"vibrate\":false,\"speak\":true,"
    +   "\"text\":\"{nickname} shared the LIVE\"},"
    + "\"subscribe\":{\"on\":true,\"sound\":\"fanfare\",\"vibrate\":true,\"speak\":true,"
    +   "\"text\":\"{nickname} became a Super Fan\"},"
    + "\"join\":{\"on\":false,\"sound\":\"none\",\"vibrate\":false,\"speak\":true,"
    +   "\"text\":\"Welcome {nickname}\"},"
    + "\"like\":{\"on\":false,\"sound\":\"bell\",\"vibrate\":false,\"speak\":true,"
    +   "\"text\":\"We reached {likes} likes\",\"every\":1000}}}";

  /**
   * A new object each call, so callers may mutate it; a parse failure of the constant becomes an
   * IllegalStateException.
   */
  static JSONObject defaults() {
    try { return new JSONObject(DEFAULTS); } catch (Exception e) { throw new IllegalStateException(e); }
  }

  /** Defaults overlaid with user overrides (recursively for objects), so
   *  newly-added settings always have a value. */
  static JSONObject merge(JSONObject saved) {
    JSONObject base = defaults();
    if (saved != null) into(base, saved);
    return base;
  }

  /**
   * Mutates base in place. Example: saved {"tts":{"rate":"fast","prefix":"!"}} keeps rate at 1
   * (String against Number) and sets prefix to "!".
   */
  private static void into(JSONObject base, JSONObject over) {
    Iterator<String> it = over.keys();
    while (it.hasNext()) {
      String k = it.next();
      Object v = over.opt(k);
      Object current = base.opt(k);
      try {
        if (current instanceof JSONObject && v instanceof JSONObject) {
          into((JSONObject) current, (JSONObject) v);
        } else if (current == null || sameKind(current, v)) {
          base.put(k, v);
        }
      } catch (Exception ignore) { /* skip a bad key */ }
    }
  }

  /**
   * Any Number matches any Number, so a saved 0.5 can replace the integer default 1; other types
   * must share the exact class.
   */
  private static boolean sameKind(Object a, Object b) {
    if (a instanceof Number) return b instanceof Number;
    if (a instanceof Boolean) return b instanceof Boolean;
    if (a instanceof String) return b instanceof String;
    if (a instanceof JSONArray) return b instanceof JSONArray;
    return a.getClass() == b.getClass();
  }
}
