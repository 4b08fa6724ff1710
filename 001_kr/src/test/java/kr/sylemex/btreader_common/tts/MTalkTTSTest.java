/*
 * Checks two speech paths on their own. MTalkTTS reaches a fake engine while an A2DP device is
 * connected, applies its settings and reports completion. SystemTTS retries a failed TextToSpeech
 * start once, then gives up.
 */
package kr.sylemex.btreader_common.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import kr.sylemex.btreader_common.Hosts;

@RunWith(RobolectricTestRunner.class)
public class MTalkTTSTest {

    @Test
    public void speaksThroughTheEngine() throws Exception {
        Hosts.Engine engine = new Hosts.Engine();
        Hosts.connectA2dp("LG HBS1100");
        // An array, so the lambda can set the flag.
        final boolean[] completed = {false};

        MTalkTTS tts = MTalkTTS.instance(Hosts.app());
        tts.setTTSCompleteListener(() -> completed[0] = true);
        Hosts.idle();
        assertEquals("zh_CN", engine.binder.getLanguage()); // onInit(0) applied the engine settings

        tts.speak("Hello, world");
        // Completion must have reached the listener by the time play returns.
        engine.play();
        assertTrue(completed[0]);
    }

    @Test
    public void aSystemEngineThatFailsToStartIsRetriedOnceNotEndlessly() {
        SystemTTS.instance(Hosts.app());
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // A failed start makes SystemTTS build a second TextToSpeech.
        shadowOf(first).getOnInitListener().onInit(TextToSpeech.ERROR);
        TextToSpeech retry = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotSame(first, retry);

        // A second failure builds no third instance.
        shadowOf(retry).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertSame(retry, ShadowTextToSpeech.getLastTextToSpeechInstance());
    }
}
