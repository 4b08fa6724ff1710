/*
 * Tests GaiaManager against a fake headset that reads the frames the phone writes and sends frames
 * back. Every test starts from the connection made in connect. The frames sent on connecting stay
 * queued for the first test to read, while the others drop them with skipAll. The headset hangs up
 * after each test.
 */
package kr.sylemex.btreader_common.utils;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.sylemex.btreader_common.Hosts;
import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.activity.voiceLanguage.VoiceLanguageUtil;
import kr.sylemex.btreader_common.preference.PreferenceHelper;

import static kr.sylemex.btreader_common.Hosts.await;
import static kr.sylemex.btreader_common.Hosts.broadcast;
import static kr.sylemex.btreader_common.Hosts.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The test plays the headset on the RFCOMM socket that GaiaManager's link opens.
 */
@RunWith(RobolectricTestRunner.class)
public class GaiaManagerTest {
    private Context mContext;
    private GaiaManager mGaiaManager;
    private Hosts.GaiaHeadset mHeadset;

    @Before
    public void connect() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // Robolectric's device hands out one RFCOMM socket: the one GaiaManager's link opens.
        mHeadset = new Hosts.GaiaHeadset();
        mGaiaManager = GaiaManager.instance(mContext);
        mGaiaManager.connect(Hosts.HEADSET_ADDRESS);
        // The flag is polled until the link reports connected.
        await(() -> mGaiaManager.isConnected);
    }

    @After
    public void headsetHangsUp() throws Exception {
        mHeadset.hangUp();
    }

    @Test
    public void connectRegistersForUserActionsAndAsksThePedometerStatus() throws Exception {
        // The two frames sent on connecting, in this order.
        assertArrayEquals(frame(0x4001, 0x0b), mHeadset.readFrame());
        assertArrayEquals(frame(0x6000), mHeadset.readFrame());
    }

    @Test
    public void nextKeyIsBroadcastAndAcknowledged() throws Exception {
        mHeadset.skipAll();
        // A key frame sent from the headset side.
        mHeadset.press(0x60c1);

        await(() -> broadcast(mContext.getString(R.string.action_next)));
        assertArrayEquals(frame(0xc003, 0x00, 0x0b), mHeadset.readFrame());
    }

    @Test
    public void vibrateSendsTheEffect() throws Exception {
        mHeadset.skipAll();
        PreferenceHelper.instance(mContext).putIsVibrateServiceOn(true);

        // With the vibrate setting on, vibrate(3) puts 3 into the frame checked below. The zero
        // pattern sends nothing, because after that one frame no bytes are left.
        mGaiaManager.vibrate(3);
        mGaiaManager.vibrate(mContext.getResources().getInteger(R.integer.vibrate_pattern_zero));

        assertArrayEquals(frame(0x020d, 0x02, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00,
                3, 0x00, 0x0a, 0x08, 0x04), mHeadset.readFrame());
        assertEquals(0, mHeadset.fromPhone.available());
    }

    @Test
    public void moduleIdAcknowledgementIsBroadcast() throws Exception {
        // The last two bytes sent, 0x01 and 0x02, come back as module_id 0x0102, which is 258.
        mHeadset.send(0x8303, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x02);

        Intent response = await(() -> broadcast(VoiceLanguageUtil.Resp.GET_MODULE_ID));
        assertEquals("SUCCESS", response.getStringExtra("status_code"));
        assertEquals(0x0102, response.getIntExtra("module_id", -1));
    }
}
