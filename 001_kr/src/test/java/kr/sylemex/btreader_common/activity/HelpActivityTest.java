package kr.sylemex.btreader_common.activity;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.utils.BluetoothUtil;
import kr.sylemex.btreader_common.utils.listener.OnCheckBluetoothHeadsetConnectedListener;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    /** A headset of the given name connects over A2DP, and the app checks it as it does on start. */
    private static HelpActivity openWithHeadset(String name) {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(headset).setName(name);
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(headset, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        BluetoothUtil.isHeadsetConnected(context, new OnCheckBluetoothHeadsetConnectedListener() {
            @Override
            public void onCheckedConnectionState(int numOfHeadset, boolean isLGHeadsetConnected, boolean isSupportGaia,
                                                 String name, String address) {
            }
        });
        shadowOf(getMainLooper()).idle();
        return Robolectric.buildActivity(HelpActivity.class).setup().get();
    }

    private static String text(HelpActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aJogSwitchHeadsetGetsTheJogTexts() {
        HelpActivity activity = openWithHeadset("LG HBS900");
        assertEquals(activity.getString(R.string.control_guide_desc_hear_again_jog), text(activity, R.id.help_hear_again_text));
        assertEquals(activity.getString(R.string.control_guide_desc_vibrate_setting_jog), text(activity, R.id.help_vibrate_setting_text));
    }

    @Test
    public void aOneKeyHeadsetGetsTheOneKeyTexts() {
        HelpActivity activity = openWithHeadset("LG HBS850");
        assertEquals(activity.getString(R.string.control_guide_desc_current_time_onekey), text(activity, R.id.help_current_time_text));
        assertEquals(activity.getString(R.string.control_guide_desc_bettery_info_onekey), text(activity, R.id.help_battery_info_text));
    }
}
