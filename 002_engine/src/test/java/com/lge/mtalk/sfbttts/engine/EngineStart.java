package com.lge.mtalk.sfbttts.engine;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioTrack;

import com.lge.mtalk.sfbttts.IRemoteService;
import com.lge.mtalk.sfbttts.IRemoteServiceCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Start of the engine (see README.md): binds LGmTalkSFService as Android would, speaks the text of
 * the system property "text" and prints the PCM bytes written to the AudioTrack and the completion.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineStart {

    private int mWritten;

    @Test
    public void start() throws Exception {
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> mWritten += data.length);
        Intent intent = new Intent("com.lge.mtalk.sfbttts.IRemoteService");
        LGmTalkSFService service = Robolectric.buildService(LGmTalkSFService.class, intent).create().get();
        IRemoteService engine = IRemoteService.Stub.asInterface(service.onBind(intent));
        engine.registerCallback(new IRemoteServiceCallback.Stub() {
            public void initTTS(int status) {
                System.out.println("initTTS(" + status + ")");
            }

            public void completeTTS(int message) {
                System.out.println("PCM bytes written to the AudioTrack: " + mWritten + ", completeTTS(" + message + ")");
            }
        });
        System.out.println("speak: " + engine.speak(System.getProperty("text", "")));
        shadowOf(getMainLooper()).idle();
        // the audio device: a position notification while the track plays
        while (LGmTalkSFService.oTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            service.mNotification.onPeriodicNotification(LGmTalkSFService.oTrack);
            shadowOf(getMainLooper()).idle();
        }
    }
}
