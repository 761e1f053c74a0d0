/*
 * Stand-in for the phone's audio output: a shadow of AudioTrack that keeps each cue the app plays,
 * its samples and the volume the app set, where Robolectric's own AudioTrack refuses a MODE_STATIC
 * write. Host and the tests run with it.
 */
package dev.solrilia.stubs;

import android.media.AudioTrack;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class RecordingAudioTrack extends ShadowAudioTrack {

    /** A cue as it was played. */
    public record Cue(short[] samples, float volume) {}

    /** Every cue played, in order. */
    public static final List<Cue> played = new CopyOnWriteArrayList<>();

    private short[] samples = new short[0];
    private float volume = 1f;

    @Implementation
    protected int write(short[] data, int offset, int size) {
        samples = Arrays.copyOfRange(data, offset, offset + size);
        return size;
    }

    @Implementation
    protected int setVolume(float gain) {
        volume = gain;
        return AudioTrack.SUCCESS;
    }

    @Implementation
    protected void play() {
        played.add(new Cue(samples, volume));
    }
}
