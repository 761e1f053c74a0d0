/*
 * Runs Speaker against Robolectric's TextToSpeech shadow to check that a line said before the
 * engine is ready is held and spoken once it is, and that a full queue keeps urgent lines while
 * dropping others.
 */
package dev.solrilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class SpeakerTest {

    @Test
    public void linesWaitForTheEngineAndTheQueueDropsAllButUrgentLines() throws Exception {
        Speaker speaker = new Speaker(RuntimeEnvironment.getApplication());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        speaker.say("early", false);
        // The later expected list still starts with "early", so skipAll before the engine is ready
        // must not discard the held line.
        speaker.skipAll();
        assertEquals(List.of(), shadowOf(tts).getSpokenTextList());
        speaker.settings(new JSONObject("{\"maxQueue\":2}"));
        // The shadow engine reports ready only when the test calls its init listener.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        for (String line : new String[]{"one", "two", "three"}) speaker.say(line, false);
        speaker.say("urgent", true);
        // With maxQueue 2, "two" and "three" never reach the engine, but "urgent" does.
        assertEquals(List.of("early", "one", "urgent"), shadowOf(tts).getSpokenTextList());
    }
}
