package kr.sylemex.btreader_common.tts;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;

import com.lge.mtalk.sfbttts.IRemoteService;
import com.lge.mtalk.sfbttts.engine.LGmTalkSFService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class MTalkTTSTest {

    private AudioTrack mTrack;

    @Test
    public void speaksThroughTheEngine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the engine app: Android routes the bind with the engine's action to its service
        Intent intent = new Intent(IRemoteService.class.getName()).setPackage("com.lge.mtalk.sfbttts");
        LGmTalkSFService engine = Robolectric.buildService(LGmTalkSFService.class, intent).create().get();
        IRemoteService binder = IRemoteService.Stub.asInterface(engine.onBind(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.lge.mtalk.sfbttts", LGmTalkSFService.class.getName()), binder.asBinder());
        // the headset: an LG headset connected over A2DP
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(headset).setName("LG HBS1100");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(headset, BluetoothProfile.STATE_CONNECTED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> mTrack = track);
        final boolean[] completed = {false};

        MTalkTTS tts = MTalkTTS.instance(app);
        tts.setTTSCompleteListener(() -> completed[0] = true);
        shadowOf(getMainLooper()).idle();
        assertEquals("zh_CN", binder.getLanguage()); // onInit(0) applied the engine settings

        tts.speak("Hello, world");
        shadowOf(getMainLooper()).idle();
        // the audio device: a position notification while the track plays
        for (int i = 0; i < 100 && mTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING; i++) {
            engine.mNotification.onPeriodicNotification(mTrack);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(completed[0]);
    }
}
