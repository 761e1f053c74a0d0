/*
 * Drives one TextToSpeech engine. The engine starts asynchronously; until its callback reports
 * success, say buffers up to 20 lines in early. The callback then sets audio attributes and a
 * progress listener, applies cfg and replays the buffer. queued counts utterances handed to the
 * engine that have not yet finished, failed or stopped, and say compares it with maxQueue.
 * settings can arrive before or after readiness: cfg is stored either way and applied once ready.
 */
package dev.solrilia.mobile;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The read-aloud engine: one TextToSpeech instance driven by the shared
 * settings blob (voice / rate / pitch / volume / max queue).
 *
 * Queue backpressure: non-urgent lines are dropped at maxQueue,
 * urgent lines bypass it.
 */
final class Speaker {
  private TextToSpeech tts;
  /**
   * Volatile because skipAll and voices read it without taking the lock.
   */
  private volatile boolean ready;
  private final List<String[]> early = new ArrayList<>();   // {text, urgentFlag} buffered pre-init
  /**
   * Incremented by say and decremented by the listener callbacks on engine threads; those
   * decrements floor at 0, so callbacks arriving after skipAll's reset cannot push it negative.
   */
  private final AtomicInteger queued = new AtomicInteger();
  private final AtomicInteger ids = new AtomicInteger();
  /**
   * Starts as the default tts section, so apply and say have values before any sync.
   */
  private JSONObject cfg = Settings.defaults().optJSONObject("tts");
  /**
   * Last voice name applied. It starts as "" like the default, so setVoice runs only when the
   * configured name changes.
   */
  private String voiceSet = "";

  Speaker(Context ctx) {
    tts = new TextToSpeech(ctx.getApplicationContext(), status -> {
      if (status != TextToSpeech.SUCCESS) return;
      // Speech on the media stream.
      tts.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
      tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
        @Override public void onStart(String id) {}
        @Override public void onDone(String id) { queued.updateAndGet(q -> Math.max(0, q - 1)); }
        @Override public void onError(String id) { queued.updateAndGet(q -> Math.max(0, q - 1)); }
        @Override public void onStop(String id, boolean interrupted) { queued.updateAndGet(q -> Math.max(0, q - 1)); }
      });
      // Inside the lambda, this is the Speaker, so this is the same monitor as the synchronized
      // methods. A racing say either buffers before ready is set or runs after the replay.
      // Replayed lines go through say again, so maxQueue applies to them.
      synchronized (this) {
        ready = true;
        apply();
        for (String[] e : early) say(e[0], "1".equals(e[1]));
        early.clear();
      }
    });
  }

  /** Apply a freshly-synced settings blob. */
  synchronized void settings(JSONObject tts) {
    this.cfg = tts;
    if (ready) apply();
  }

  private void apply() {
    // Rate is clamped to 0.3–3.0 and pitch to 0.3–2.5 before reaching the engine.
    tts.setSpeechRate((float) Math.max(0.3, Math.min(3.0, cfg.optDouble("rate", 1.0))));
    tts.setPitch((float) Math.max(0.3, Math.min(2.5, cfg.optDouble("pitch", 1.0))));
    String voice = cfg.optString("voice", "");
    if (!voice.equals(voiceSet)) {
      voiceSet = voice;
      if (voice.isEmpty()) {
        tts.setVoice(tts.getDefaultVoice());
      } else {
        Set<Voice> vs = tts.getVoices();
        // An unmatched name leaves the current voice unchanged, but voiceSet still records it, so
        // it is not retried until the name changes.
        if (vs != null) for (Voice v : vs) if (v.getName().equals(voice)) { tts.setVoice(v); break; }
      }
    }
  }

  /** Queue a line. Non-urgent lines are dropped when the queue is at
   *  maxQueue; urgent lines bypass. */
  synchronized void say(String text, boolean urgent) {
    if (text == null || text.trim().isEmpty()) return;
    // Lines beyond 20 are dropped; urgency is kept as "1" or "0".
    if (!ready) { if (early.size() < 20) early.add(new String[]{ text, urgent ? "1" : "0" }); return; }
    // maxQueue is at least 1. With 15 and queued at 15, a non-urgent line is dropped, while an
    // urgent one is still spoken and raises the count to 16.
    if (!urgent && queued.get() >= Math.max(1, cfg.optInt("maxQueue", 15))) return;
    Bundle p = new Bundle();
    // Per-utterance volume, clamped to 0–1.
    p.putFloat("volume", (float) Math.max(0, Math.min(1, cfg.optDouble("volume", 1.0))));
    // Counted before speak so that an early onDone finds something to decrement; the count is
    // undone if speak does not return SUCCESS.
    queued.incrementAndGet();
    String utter = text.length() > 3900 ? text.substring(0, 3900) : text; // TTS input cap guard
    int r = tts.speak(utter, TextToSpeech.QUEUE_ADD, p, "sf" + ids.incrementAndGet());
    if (r != TextToSpeech.SUCCESS) queued.decrementAndGet();
  }

  /**
   * Before init there is nothing to stop, and the early buffer is left intact.
   */
  void skipAll() { if (ready) { tts.stop(); queued.set(0); } }

  /** Installed voices, sorted by language tag then best quality first.
   *  Each item is {name, lang, label, offline(bool), quality}. */
  JSONArray voices() {
    JSONArray out = new JSONArray();
    if (!ready) return out;
    Set<Voice> vs = tts.getVoices();
    if (vs == null) return out;
    List<Voice> list = new ArrayList<>(vs);
    // Sorted by language tag, then by higher quality first within a tag.
    list.sort((a, b) -> {
      int c = a.getLocale().toLanguageTag().compareTo(b.getLocale().toLanguageTag());
      return c != 0 ? c : b.getQuality() - a.getQuality();
    });
    for (Voice v : list) {
      // Voices whose features include "notInstalled" are omitted.
      if (v.getFeatures() != null && v.getFeatures().contains("notInstalled")) continue;
      try {
        out.put(new JSONObject()
            .put("name", v.getName())
            .put("lang", v.getLocale().toLanguageTag())
            .put("label", v.getLocale().getDisplayName(Locale.getDefault()))
            .put("offline", !v.isNetworkConnectionRequired())
            .put("quality", v.getQuality()));
      } catch (Exception ignore) {}
    }
    return out;
  }

  void shutdown() { try { tts.stop(); tts.shutdown(); } catch (Exception ignore) {} }
}
