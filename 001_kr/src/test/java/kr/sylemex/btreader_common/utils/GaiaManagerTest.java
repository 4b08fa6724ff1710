package kr.sylemex.btreader_common.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.activity.voiceLanguage.VoiceLanguageUtil;
import kr.sylemex.btreader_common.preference.PreferenceHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The test plays the headset on the RFCOMM socket that GaiaManager's link opens.
 */
@RunWith(RobolectricTestRunner.class)
public class GaiaManagerTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private Context mContext;
    private GaiaManager mGaiaManager;
    private OutputStream mToPhone;
    private DataInputStream mFromPhone;

    @Before
    public void connect() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // Robolectric's device hands out one RFCOMM socket: the one GaiaManager's link opens.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(SPP);
        mToPhone = shadowOf(socket).getInputStreamFeeder();
        mFromPhone = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        mGaiaManager = GaiaManager.instance(mContext);
        mGaiaManager.connect(ADDRESS);
        await(() -> mGaiaManager.isConnected);
    }

    @After
    public void headsetHangsUp() throws Exception {
        mGaiaManager.disconnect();
        mToPhone.close();
        await(() -> !mGaiaManager.isConnected);
        // Each test runs in a new application, as a new process would.
        ReflectionHelpers.setStaticField(GaiaManager.class, "sInstance", null);
    }

    @Test
    public void connectRegistersForUserActionsAndAsksThePedometerStatus() throws Exception {
        assertArrayEquals(frame(0x4001, 0x0b), readFrame());
        assertArrayEquals(frame(0x6000), readFrame());
    }

    @Test
    public void nextKeyIsBroadcastAndAcknowledged() throws Exception {
        mFromPhone.skip(mFromPhone.available());
        mToPhone.write(frame(0x4003, 0x0b, 0x60, 0xc1));

        await(() -> broadcast(mContext.getString(R.string.action_next)));
        assertArrayEquals(frame(0xc003, 0x00, 0x0b), readFrame());
    }

    @Test
    public void vibrateSendsTheEffect() throws Exception {
        mFromPhone.skip(mFromPhone.available());
        PreferenceHelper.instance(mContext).putIsVibrateServiceOn(true);

        mGaiaManager.vibrate(3);
        mGaiaManager.vibrate(mContext.getResources().getInteger(R.integer.vibrate_pattern_zero));

        assertArrayEquals(frame(0x020d, 0x02, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00,
                3, 0x00, 0x0a, 0x08, 0x04), readFrame());
        assertEquals(0, mFromPhone.available());
    }

    @Test
    public void moduleIdAcknowledgementIsBroadcast() throws Exception {
        mToPhone.write(frame(0x8303, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x02));

        Intent response = await(() -> broadcast(VoiceLanguageUtil.Resp.GET_MODULE_ID));
        assertEquals("SUCCESS", response.getStringExtra("status_code"));
        assertEquals(0x0102, response.getIntExtra("module_id", -1));
    }

    /** A GAIA frame with vendor id 10 and no checksum. */
    private static byte[] frame(int commandId, int... payload) {
        byte[] frame = new byte[8 + payload.length];
        frame[0] = (byte) 0xff;
        frame[1] = 0x01;
        frame[3] = (byte) payload.length;
        frame[5] = 0x0a;
        frame[6] = (byte) (commandId >> 8);
        frame[7] = (byte) commandId;
        for (int i = 0; i < payload.length; i++) {
            frame[8 + i] = (byte) payload[i];
        }
        return frame;
    }

    private byte[] readFrame() throws Exception {
        assertTrue(mFromPhone.available() >= 8);
        byte[] header = new byte[8];
        mFromPhone.readFully(header);
        byte[] frame = Arrays.copyOf(header, 8 + header[3]);
        mFromPhone.readFully(frame, 8, header[3]);
        return frame;
    }

    private Intent broadcast(String action) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the main looper until condition gives true or non-null, as the link's thread posts to it. */
    private static <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = condition.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
