/*
 * Robolectric tests bind LGmTalkSFService through its remote interface and register a callback
 * that records each initTTS and completeTTS call in order. They also count the PCM bytes handed to
 * the AudioTrack. bind runs before each test. The speak helper stands in for the audio device: it
 * keeps firing the service's periodic notification while the static track plays. The tests check
 * byte counts, callback order, stopping mid-speech, empty text, unknown languages, releasing the
 * idle track and failed initialization.
 */
package com.lge.mtalk.sfbttts.engine;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioTrack;

import com.lge.mtalk.sfbttts.IRemoteService;
import com.lge.mtalk.sfbttts.IRemoteServiceCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class LGmTalkSFServiceTest {

    private final List<String> mCalls = new ArrayList<>();
    private int mWritten;
    private LGmTalkSFService mService;
    private IRemoteService mEngine;

    @Before
    public void bind() throws Exception {
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> mWritten += data.length);
        Intent intent = new Intent("com.lge.mtalk.sfbttts.IRemoteService");
        mService = Robolectric.buildService(LGmTalkSFService.class, intent).create().get();
        mEngine = IRemoteService.Stub.asInterface(mService.onBind(intent));
        mEngine.registerCallback(new IRemoteServiceCallback.Stub() {
            public void initTTS(int status) {
                mCalls.add("init " + status);
            }

            public void completeTTS(int message) {
                mCalls.add("complete " + message);
            }
        });
        // Runs the posted main-looper work so that initTTS arrives before any test body starts;
        // this is why every expected call list opens with "init 0".
        shadowOf(getMainLooper()).idle();
    }

    /** Speaks text and plays the audio device: a position notification while the track plays. */
    private int speak(String text) throws Exception {
        mWritten = 0;
        mEngine.speak(text);
        shadowOf(getMainLooper()).idle();
        // Caps the loop at 1000 notifications, so a track that never leaves PLAYING ends the test
        // instead of hanging it.
        for (int i = 0; i < 1000 && LGmTalkSFService.oTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING; i++) {
            mService.mNotification.onPeriodicNotification(LGmTalkSFService.oTrack);
            shadowOf(getMainLooper()).idle();
        }
        return mWritten;
    }

    @Test
    public void speaksTextsAsPcmAndCompletes() throws Exception {
        int nShort = speak("Good morning, all");
        int nLong = speak("Good evening, everyone, good night");

        assertTrue(nShort > 0);
        // Each speak resets mWritten, so the counts are per text. Two completions, one per text,
        // follow the single init.
        assertEquals(2 * nShort, nLong);
        assertEquals(Arrays.asList("init 0", "complete 0", "complete 0"), mCalls);
    }

    @Test
    public void stopDuringSpeechCompletesWithError() throws Exception {
        mEngine.speak("Good morning, all of you out there");
        shadowOf(getMainLooper()).idle();
        // No notifications have been pumped at this point, so stop lands while the text is still
        // being spoken.
        mEngine.stop();
        shadowOf(getMainLooper()).idle();

        assertEquals(AudioTrack.PLAYSTATE_STOPPED, LGmTalkSFService.oTrack.getPlayState());
        assertEquals(Arrays.asList("init 0", "complete -1"), mCalls);
    }

    @Test
    public void refusesEmptyTextAndUnknownLanguage() throws Exception {
        assertEquals(-1, mEngine.speak(""));
        // The helper still runs its playback loop. Zero bytes, together with the call list below,
        // shows that refused text writes no audio and sends no completion.
        assertEquals(0, speak(""));
        assertEquals(0, mEngine.setLanguage("zh", "CN"));
        assertEquals(-1, mEngine.setLanguage("xx", ""));
        assertEquals(Arrays.asList("init 0"), mCalls);
    }

    @Test
    public void changingLanguageReleasesTheIdleTrack() throws Exception {
        // Holds the track created at bind so that its state can be checked after the language
        // change.
        AudioTrack idle = LGmTalkSFService.oTrack;
        assertEquals(0, mEngine.setLanguage("ko", "KR"));

        assertEquals(AudioTrack.STATE_UNINITIALIZED, idle.getState());
        assertTrue(speak("Good morning") > 0);
    }

    @Test
    public void failedInitializationReportsStreamErrorAndFailsSpeech() throws Exception {
        // a new process whose engine data can't be copied: a folder takes the data file's place
        File data = new File(LGmTalkSFService.m_Context.getFilesDir(), "tts/LGmTalkSFTTS.dat");
        assertTrue(data.delete() && data.mkdir());
        // Clears the static track so that the second bind builds its own, as a new process would.
        LGmTalkSFService.oTrack = null;
        try {
            // A second bind on the same mCalls adds its init after the first one's "init 0", which
            // is why three entries are expected.
            bind();
            mEngine.speak("Good morning");
            shadowOf(getMainLooper()).idle();
        } finally {
            // Runs in finally, so the folder that stands in for the data file is removed even if
            // bind or speak throws.
            data.delete();
        }

        assertEquals(Arrays.asList("init 0", "init -105", "complete -1"), mCalls);
    }
}
