/*
 * Checks that the help screen picks its control guide texts by the kind of headset connected. Each
 * test connects a named headset, runs the app's connection check and idles, then builds
 * HelpActivity and compares some of its text views with string resources.
 */
package kr.sylemex.btreader_common.activity;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.sylemex.btreader_common.Hosts;
import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.utils.BluetoothUtil;
import kr.sylemex.btreader_common.utils.listener.OnCheckBluetoothHeadsetConnectedListener;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    /** A headset of the given name connects over A2DP, and the app checks it as it does on start. */
    private static HelpActivity openWithHeadset(String name) {
        Hosts.connectA2dp(name);
        // The listener ignores the result; the check is run only for its effect on the connection
        // state, which has to be settled by Hosts.idle before the activity is built and reads it.
        BluetoothUtil.isHeadsetConnected(Hosts.app(), new OnCheckBluetoothHeadsetConnectedListener() {
            @Override
            public void onCheckedConnectionState(int numOfHeadset, boolean isLGHeadsetConnected, boolean isSupportGaia,
                                                 String name, String address) {
            }
        });
        Hosts.idle();
        return Robolectric.buildActivity(HelpActivity.class).setup().get();
    }

    /**
     * Turns the view's CharSequence into a String, so assertEquals compares the text rather than
     * two different object types.
     */
    private static String text(HelpActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aJogSwitchHeadsetGetsTheJogTexts() {
        // This headset name has to be classed as a jog-switch model, so the hear-again and vibrate
        // rows get the jog wording.
        HelpActivity activity = openWithHeadset("LG HBS900");
        assertEquals(activity.getString(R.string.control_guide_desc_hear_again_jog), text(activity, R.id.help_hear_again_text));
        assertEquals(activity.getString(R.string.control_guide_desc_vibrate_setting_jog), text(activity, R.id.help_vibrate_setting_text));
    }

    @Test
    public void aOneKeyHeadsetGetsTheOneKeyTexts() {
        // This name has to be classed as a one-key model, so the current time and battery rows get
        // the one-key wording instead.
        HelpActivity activity = openWithHeadset("LG HBS850");
        assertEquals(activity.getString(R.string.control_guide_desc_current_time_onekey), text(activity, R.id.help_current_time_text));
        assertEquals(activity.getString(R.string.control_guide_desc_bettery_info_onekey), text(activity, R.id.help_battery_info_text));
    }
}
