package dev.solrilia.mobile;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Synthesized alert cues, generated as PCM in code so no asset files
 *  are needed. Each cue is a set of partials (sine + second harmonic)
 *  with a fast attack / exponential decay. Rendered once, cached, then
 *  pushed through a STATIC AudioTrack on a single worker. */
final class Sounds {
  /**
   * One rate serves both rendering and the AudioTrack, so pitch and duration stay as written.
   */
  private static final int RATE = 44100;

  /** Names accepted by the alert picker. */
  static final String[] NAMES = { "chime", "coins", "pop", "fanfare", "bell", "ding" };

  private final Map<String, short[]> cache = new HashMap<>();
  /**
   * A single worker means cues play one after another and never overlap. The daemon thread does
   * not hold the process open.
   */
  private final ExecutorService player = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "sounds"); t.setDaemon(true); return t;
  });

  /** Play `name` at ~`vol` (0..1). No-op for "none" or an unknown name.
   *  Returns immediately; rendering + playback run on a worker so the
   *  caller never blocks. */
  void play(String name, float vol) {
    player.execute(() -> {
      short[] samples;
      // Unknown names cache an empty array, so each name is rendered at most once.
      synchronized (cache) { samples = cache.computeIfAbsent(name, Sounds::make); }
      // "none" and unknown names end here.
      if (samples == null || samples.length == 0) return;
      // The static buffer holds 2 bytes per 16-bit sample.
      AudioTrack track = new AudioTrack.Builder()
        .setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
        .setAudioFormat(new AudioFormat.Builder()
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setSampleRate(RATE)
          .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
        .setTransferMode(AudioTrack.MODE_STATIC)
        .setBufferSizeInBytes(samples.length * 2)
        .build();
      // The worker is held for the cue's length plus 80 ms, so the next cue waits. For 55125
      // samples that is 1250 + 80 ms.
      try {
        // MODE_STATIC needs the whole buffer written before play().
        track.write(samples, 0, samples.length);
        track.setVolume(Math.max(0f, Math.min(1f, vol)));
        track.play();
        // Hold until it drains, then free.
        Thread.sleep(samples.length * 1000L / RATE + 80);
      } catch (Exception e) {
        // AudioTrack refused — drop the cue.
      } finally {
        // Frees the native track even when write, play or the sleep throws, including an interrupt
        // from shutdown().
        track.release();
      }
    });
  }

  /** Render the recipe for `name` to 16-bit mono PCM, or an empty array
   *  if unknown. Each note row is {start offset (s), freq (Hz), length (s), gain}. */
  private static short[] make(String name) {
    double[][] notes;
    switch (name) {
      case "chime":   // two ascending notes
        notes = new double[][] { { 0.00, 880, 0.5, 0.5 }, { 0.12, 1318.5, 0.7, 0.45 } }; break;
      case "coins":   // alternating bright ticks
        notes = new double[][] { { 0.00, 1975.5, 0.12, 0.35 }, { 0.08, 2637, 0.4, 0.4 },
                                 { 0.20, 1975.5, 0.10, 0.25 }, { 0.27, 2637, 0.45, 0.35 } }; break;
      case "pop":     // short rising burst
        notes = new double[][] { { 0.00, 600, 0.09, 0.6 }, { 0.05, 900, 0.12, 0.4 } }; break;
      case "fanfare": // C-major sting
        notes = new double[][] { { 0.00, 523.3, 0.18, 0.4 }, { 0.16, 659.3, 0.18, 0.4 },
                                 { 0.32, 784.0, 0.18, 0.4 }, { 0.48, 1046.5, 0.7, 0.5 },
                                 { 0.48, 784.0, 0.7, 0.3 } }; break;
      case "bell":    // three stacked partials, long tail
        notes = new double[][] { { 0.00, 1046.5, 1.2, 0.45 }, { 0.00, 2093, 0.8, 0.15 },
                                 { 0.00, 3136, 0.5, 0.08 } }; break;
      case "ding":    // single ping
        notes = new double[][] { { 0.00, 1568, 0.6, 0.5 } }; break;
      default: return new short[0];
    }
    double total = 0;
    for (double[] n : notes) total = Math.max(total, n[0] + n[2]);
    // The buffer runs to the latest note end plus 50 ms. Fanfare: 0.48 + 0.7 = 1.18 s gives 52038
    // + 2205 = 54243 samples.
    int len = (int) (total * RATE) + (int) (0.05 * RATE);   // small tail pad
    double[] mix = new double[len];
    for (double[] n : notes) {
      int start = (int) (n[0] * RATE);
      int span = (int) (n[2] * RATE);
      for (int i = 0; i < span && start + i < len; i++) {
        // x is time since this note's start. At x = the note length, exp(-5.5) is about 0.004, so
        // each note is nearly silent when its span ends.
        double x = (double) i / RATE;
        // Fast (~5 ms) linear attack, then exponential decay.
        double env = Math.min(1.0, x / 0.005) * Math.exp(-x * 5.5 / n[2]);
        // Fundamental with a quiet octave harmonic.
        double s = Math.sin(2 * Math.PI * n[1] * x)
                 + 0.25 * Math.sin(2 * Math.PI * (n[1] * 2) * x);
        // Overlapping notes add together, so the mix can exceed 1 before the scaling below.
        mix[start + i] += s * env * n[3];
      }
    }
    // Cap the peak near 0.95; quieter cues are left as they are.
    double peak = 0;
    for (int i = 0; i < len; i++) peak = Math.max(peak, Math.abs(mix[i]));
    double scale = peak > 0.95 ? (0.95 / peak) : 1.0;
    short[] out = new short[len];
    for (int i = 0; i < len; i++) {
      // After scaling, |mix| stays at or below 0.95, so the short cast cannot wrap.
      out[i] = (short) Math.round(mix[i] * scale * 32767);
    }
    return out;
  }

  void shutdown() { player.shutdownNow(); }
}
