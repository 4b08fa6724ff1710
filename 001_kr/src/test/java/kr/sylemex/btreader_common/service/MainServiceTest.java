/*
 * Tests MainService with a headset on the GAIA link and Robolectric's TextToSpeech as the system
 * engine. Setup enables the system engine and the read service, connects A2DP and a headset,
 * creates the service, completes the engine's init by hand and waits for GaiaManager's link;
 * teardown destroys the service before hanging up. Key presses are sent with GaiaHeadset.press.
 * Their effects are read back as spoken text, started activities, notification details, receiver
 * flags and private fields of the service. The find-my-phone tests also follow FindMyPhoneActivity
 * and its player thread until they end.
 */
package kr.sylemex.btreader_common.service;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;
import java.util.Timer;

import kr.sylemex.btreader_common.Hosts;
import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.activity.FindMyPhoneActivity;
import kr.sylemex.btreader_common.activity.speedDial.ContactBean;
import kr.sylemex.btreader_common.preference.PreferenceHelper;
import kr.sylemex.btreader_common.utils.GaiaManager;

import static kr.sylemex.btreader_common.Hosts.await;
import static kr.sylemex.btreader_common.Hosts.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainService with an LG GAIA headset: the test presses the headset's keys on the GAIA socket and
 * plays the system speech engine (Robolectric's TextToSpeech reports each utterance done).
 */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    private Context mContext;
    private Hosts.GaiaHeadset mHeadset;
    private ServiceController<MainService> mService;
    private ShadowTextToSpeech mSpeech;

    @Before
    public void headsetConnects() throws Exception {
        mContext = Hosts.app();
        PreferenceHelper.instance(mContext).putIsUseSystemTTS(true);
        PreferenceHelper.instance(mContext).putIsReadServiceOn(true);
        Hosts.connectA2dp("LG HBS1100");
        mHeadset = new Hosts.GaiaHeadset();
        mService = Robolectric.buildService(MainService.class).create();
        // This is the instance MainService made during create(); its init listener is only called
        // by the test.
        mSpeech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Makes the default locale available, so language setup succeeds when init reports
        // SUCCESS.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        mSpeech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Key presses need the link, so every test starts after it is up.
        await(() -> GaiaManager.instance(mContext).isConnected);
    }

    @After
    public void headsetHangsUp() throws Exception {
        mService.destroy();
        mHeadset.hangUp();
    }

    private String spoken(int count) throws Exception {
        // Utterances build up in order and count is one-based, so spoken(2) is the second
        // utterance.
        await(() -> mSpeech.getSpokenTextList().size() >= count);
        return mSpeech.getSpokenTextList().get(count - 1);
    }

    private Intent startedActivity() throws Exception {
        return await(() -> shadowOf(Hosts.app()).getNextStartedActivity());
    }

    private static String contact(String name, String number) {
        // Uses ContactBean's own string form, in the format the service reads from preferences.
        return new ContactBean(Hosts.app(), null, name, number).toString();
    }

    @Test
    public void connectedHeadsetGetsTheLinkAndTheNotification() throws Exception {
        // The first frame the headset receives after connecting.
        assertArrayEquals(frame(0x4001, 0x0b), mHeadset.readFrame());
        assertEquals(R.drawable.stat_notify_btheadset,
                shadowOf(mService.get()).getLastForegroundNotification().getSmallIcon().getResId());
    }

    @Test
    public void headsetCommandsAreTakenFromThisAppAlone() {
        // Picks the receiver registered for the speed dial action.
        ShadowApplication.Wrapper commands = shadowOf(Hosts.app()).getRegisteredReceivers().stream()
                .filter(registered -> registered.intentFilter.hasAction(mContext.getString(R.string.action_speed_dial)))
                .findFirst().get();
        // It must be registered as not exported, so other apps' broadcasts cannot trigger headset
        // commands.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, commands.flags);
    }

    @Test
    public void aSecondA2dpConnectionStopsTheFirstConnectionCheck() {
        Intent connected = new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Hosts.HEADSET_ADDRESS))
                .putExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_CONNECTED);
        // The first connected broadcast starts a connection check timer.
        mContext.sendBroadcast(connected);
        Hosts.idle();
        // Reads the private timer after the first broadcast; the second broadcast must cancel this
        // timer.
        Timer first = ReflectionHelpers.getField(mService.get(), "mBluetoothConnectionCheckTimer");
        mContext.sendBroadcast(connected);
        Hosts.idle();

        assertTrue(Hosts.cancelled(first));
    }

    @Test
    public void directDialSpeaksTheContactAndCallsIt() throws Exception {
        // A stored direct dial contact, in the default speed dial mode.
        PreferenceHelper.instance(mContext).putSpeedDialSelectedContact(contact("Kim", "010-1234"));
        mHeadset.press(0x60c0);

        // The contact is spoken first, and then the call is started.
        assertEquals("Calling Kim", spoken(1));
        Intent call = startedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:010-1234", call.getDataString());
    }

    @Test
    public void favouritesStepWithNextAndCallTheOneSpoken() throws Exception {
        PreferenceHelper.instance(mContext).putSpeedDialMode(mContext.getResources().getInteger(R.integer.speed_dial_favorite_call));
        PreferenceHelper.instance(mContext).putSpeedDialSelectedContacts(new JSONArray()
                .put(contact("Kim", "010-1234")).put(contact("Lee", "010-5678")).toString());

        // One key speaks the current favourite, another steps to the next, and the first key
        // pressed again calls the one last spoken.
        mHeadset.press(0x60c0);
        assertEquals("Kim", spoken(1));
        mHeadset.press(0x60c1);
        assertEquals("Lee", spoken(2));
        mHeadset.press(0x60c0);

        assertEquals("Calling Lee", spoken(3));
        assertEquals("tel:010-5678", startedActivity().getDataString());
    }

    @Test
    public void noStoredContactIsToldAndNothingIsCalled() throws Exception {
        mHeadset.press(0x60c0);

        // With nothing stored, the service speaks this message instead.
        assertEquals(mContext.getString(R.string.tts_no_selected_contact), spoken(1));
        // Runs pending work so that a call, if one were made, would already have been started.
        Hosts.idle();
        assertNull(shadowOf(Hosts.app()).getNextStartedActivity());
        assertNull(ReflectionHelpers.getField(mService.get(), "mMediaSessionHelper")); // the media keys are let go
    }

    @Test
    public void findMyPhoneRingsAtFullVolumeUntilStopped() throws Exception {
        ShadowMediaPlayer[] ring = new ShadowMediaPlayer[1];
        // Every media source reports a 600 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));
        // Keeps the shadow of the player created for the ring.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> ring[0] = shadow);
        AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // The volume starts at 3, so the raise to the maximum and the later restore can both be
        // seen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        mHeadset.press(0x60c3);
        Intent find = startedActivity();
        assertEquals(FindMyPhoneActivity.class.getName(),
                mContext.getPackageManager().resolveActivity(find, 0).activityInfo.name);
        // Robolectric does not launch started activities, so the test builds the screen from the
        // same intent.
        ActivityController<FindMyPhoneActivity> screen = Robolectric.buildActivity(FindMyPhoneActivity.class, find).setup();
        await(() -> ring[0] != null && ring[0].getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The ring plays on a thread named FmpPlayer; it is kept so the test can wait for its end.
        Thread player = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("FmpPlayer")).findFirst().get();

        // The stop button must finish the screen.
        screen.get().findViewById(R.id.cmd_btn_layout).performClick();
        assertTrue(screen.get().isFinishing());
        // Running the rest of the lifecycle lets the screen end the ring thread.
        screen.pause().stop().destroy();
        await(() -> !player.isAlive());
        assertEquals(ShadowMediaPlayer.State.END, ring[0].getState());
        // The player ends and the earlier volume of 3 is restored.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void findMyPhoneWithoutAudioFocusLeavesTheVolumeAlone() throws Exception {
        AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // The next audio focus request is refused.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);

        ActivityController<FindMyPhoneActivity> screen = Robolectric.buildActivity(FindMyPhoneActivity.class,
                new Intent("com.lge.tone_n_talk.find_my_phone_play_stop")).setup();
        // the ring's thread asks for focus, is refused and ends
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("FmpPlayer")) {
                // The join is bounded, so a thread that keeps running cannot hang the test.
                thread.join(5000);
            }
        }
        screen.pause().stop().destroy();

        // With focus refused, the volume stays at 5.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
