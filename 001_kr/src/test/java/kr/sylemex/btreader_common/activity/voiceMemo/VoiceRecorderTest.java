/*
 * Tests voice memo recording started by a headset key press through MainService. Setup gives the
 * adapter a headset profile with one connected device, sets the FF button to voice memo mode,
 * creates the service, and waits until GaiaManager reports the headset link; teardown destroys the
 * service and hangs the headset up. Each test sets the free space with ShadowStatFs, which decides
 * whether recording may start. Results are read from the recording notification, the voicememo
 * table, the memo file and toasts. The last test drives BluetoothManager directly to cover a
 * headset proxy that arrives after SCO was already stopped.
 */
package kr.sylemex.btreader_common.activity.voiceMemo;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

import kr.sylemex.btreader_common.Hosts;
import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.activity.ButtonFunctionActivity;
import kr.sylemex.btreader_common.preference.PreferenceHelper;
import kr.sylemex.btreader_common.service.MainService;
import kr.sylemex.btreader_common.utils.GaiaManager;

import static kr.sylemex.btreader_common.Hosts.await;
import static kr.sylemex.btreader_common.Hosts.broadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recording from a new-feature headset: its FF button reaches MainService as action_next. Android's
 * part is Robolectric's: the headset profile opens SCO through voice recognition and broadcasts
 * the audio connection, and its MediaRecorder records.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderTest {
    private final Context mContext = Hosts.app();
    /**
     * Both the memo folder and the storage whose free space is set per test live under this
     * directory.
     */
    private final File mStorage = Environment.getExternalStorageDirectory();
    private Hosts.GaiaHeadset mHeadset;
    private BluetoothHeadset mProfile;
    private ServiceController<MainService> mService;

    @Before
    public void connectNewFeatureHeadset() throws Exception {
        new Hosts.Engine();
        mProfile = Shadow.newInstanceOf(BluetoothHeadset.class);
        // The device from connectA2dp is also the headset profile's connected device, so both
        // profiles see the same device.
        shadowOf(mProfile).addConnectedDevice(Hosts.connectA2dp("LG HBS1100"));
        // The recorder's request for the headset proxy is answered with mProfile.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, mProfile);
        mHeadset = new Hosts.GaiaHeadset();
        PreferenceHelper.instance(mContext).putFFButtonMode(ButtonFunctionActivity.MODE_VOICE_MEMO);
        mService = Robolectric.buildService(MainService.class).create();
        // The key presses below travel over the headset link, so no test may start before the link
        // is up.
        await(() -> GaiaManager.instance(mContext).isConnected);
    }

    @After
    public void disconnect() throws Exception {
        mService.destroy();
        mHeadset.hangUp();
    }

    private Notification recordNotification() {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.layoutNotificationRecord);
    }

    private static boolean isRecording(Intent status) {
        // A missing status broadcast counts as not recording.
        return status != null && status.getBooleanExtra(VoiceRecorder.EXTRA_IS_RECORDING, false);
    }

    @Test
    public void ffButtonStartsARecordingAndStopsIt() throws Exception {
        // 50000 available blocks are enough for recording to start; the refusal test registers
        // only 100.
        ShadowStatFs.registerStats(mStorage, 100000, 50000, 50000);

        mHeadset.press(0x60c1);
        // The timer broadcast means recording began and the notification was updated at least
        // once.
        await(() -> broadcast(DataBaseManager.INTENT_VOICE_MEMO_TIMER_UPDATE));
        // Inflates the notification's RemoteViews into a throwaway parent to read the duration
        // text it shows.
        String duration = ((TextView) recordNotification().contentView.apply(mContext, new FrameLayout(mContext))
                .findViewById(android.R.id.content)).getText().toString();

        // The first memo is numbered 00001 and placed in the ToneAndTalk folder.
        File memo = new File(mStorage, "ToneAndTalk/VoiceMemo_00001.3gp");
        assertTrue(memo.exists());
        // The database row stores the file's full path.
        assertEquals(memo.getPath(), DatabaseUtils.stringForQuery(DataBaseManager.sDB, "select name from voicememo", null));
        // The timer has ticked at least once, so the notification shows more than zero seconds.
        assertTrue(duration, duration.matches("00:00:\\d\\d") && !duration.equals("00:00:00"));

        // The same key press again stops the recording.
        mHeadset.press(0x60c1);
        // Waits for a status broadcast whose recording flag is false.
        await(() -> !isRecording(broadcast(VoiceRecorder.INTENT_VOICE_MEMO_STATUS)));
        assertFalse(VoiceRecorder.getInstance(mContext).isRecording());
        // The notification is gone after the stop, but the file stays.
        assertNull(recordNotification());
        assertTrue(memo.exists());
    }

    @Test
    public void tooLittleFreeSpaceRefusesToStart() throws Exception {
        // Only 100 available blocks, too few for recording to start.
        ShadowStatFs.registerStats(mStorage, 100000, 100, 100);

        mHeadset.press(0x60c1);
        await(() -> broadcast(VoiceRecorder.INTENT_VOICE_MEMO_STATUS));
        // Lets the toast posted on the main thread appear.
        Hosts.idle();

        assertFalse(VoiceRecorder.getInstance(mContext).isRecording());
        // The expected message has the storage path put into its $storage placeholder.
        assertEquals(mContext.getString(R.string.voice_memo_error_storage_already_full)
                .replace("$storage", mStorage.getAbsolutePath()), ShadowToast.getTextOfLatestToast());
        assertNull(recordNotification());
        // A refused start leaves no row in the table.
        assertEquals(0, DatabaseUtils.queryNumEntries(DataBaseManager.sDB, "voicememo"));
    }

    @Test
    public void aRecordingThatCannotStartStopsTheHeadsetAudio() throws Exception {
        ShadowStatFs.registerStats(mStorage, 100000, 50000, 50000);
        // A file where the memo folder goes, so the memo's file cannot be made.
        assertTrue(new File(mStorage, "ToneAndTalk").createNewFile());

        mHeadset.press(0x60c1);
        // Waits until some toast has been shown.
        await(() -> ShadowToast.getTextOfLatestToast());

        assertEquals(mContext.getString(R.string.voice_memo_error_unknown), ShadowToast.getTextOfLatestToast());
        assertFalse(VoiceRecorder.getInstance(mContext).isRecording());
        // The headset audio opened for the recording must be closed again when the start fails.
        assertFalse(mProfile.isAudioConnected(mProfile.getConnectedDevices().get(0)));
    }

    /** Android connects the headset proxy later; here the recording is stopped before it comes. */
    @Test
    public void aHeadsetProxyThatComesAfterTheStopIsLetGo() {
        // This manager is separate from the one used inside the service, and is driven by hand.
        BluetoothManager manager = new BluetoothManager(mContext);
        // Android has not answered the request for the headset proxy yet.
        ReflectionHelpers.<Map<Integer, ?>>getField(shadowOf(BluetoothAdapter.getDefaultAdapter()), "profileProxies")
                .remove(BluetoothProfile.HEADSET);
        manager.startBluetoothSco(VoiceRecorder.getInstance(mContext));
        // The stop comes while the proxy request is still open.
        manager.stopBluetoothSco();

        // The headset's audio is already up (voice recognition on) when the proxy comes.
        mProfile.startVoiceRecognition(mProfile.getConnectedDevices().get(0));
        // Delivers the late proxy by hand, in the way Android would.
        manager.onServiceConnected(BluetoothProfile.HEADSET, mProfile);
        Hosts.idle();

        // No audio state receiver may be left registered, so a stopped recording does not start
        // listening when the proxy arrives late.
        assertTrue(shadowOf(Hosts.app()).getReceiversForIntent(new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)).isEmpty());
    }
}
