/*
 * Drives MainActivity through Robolectric to check how it shows the headset connection and how the
 * read-service switch reacts. Each test first sets up the host, such as a connected A2DP headset,
 * notification-listener access or a running MainService. start() then builds the activity and
 * idles, and the assertions read views, preferences and sent broadcasts. tap() sends only a
 * finger-up event, so the switch's checked state can change only through the app's own handling
 * and not through the widget's built-in toggle.
 */
package kr.sylemex.btreader_common.activity;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Timer;

import kr.sylemex.btreader_common.Hosts;
import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.preference.PreferenceHelper;
import kr.sylemex.btreader_common.service.MainService;
import kr.sylemex.btreader_common.service.VoiceNotificationServiceAfterJBMR2;

import static kr.sylemex.btreader_common.Hosts.app;
import static kr.sylemex.btreader_common.Hosts.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void noHeadsetShowsNotConnectedWithTheRowsDisabled() {
        // With nothing connected, the disconnect message shows, the connect button stays usable,
        // and the notification and read rows are disabled.
        MainActivity activity = start();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_disconnect_msg).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.text_connect_msg).getVisibility());
        assertTrue(activity.findViewById(R.id.btn_connect).isEnabled());
        assertFalse(activity.findViewById(R.id.layout_voice_notifications).isEnabled());
        assertFalse(activity.findViewById(R.id.switch_read_service_on_off).isEnabled());
    }

    @Test
    public void aHeadsetWhoseNameIsNotKnownYetShowsNotConnected() {
        // A null name stands for a headset whose name has not been read yet; the screen must still
        // show it as not connected rather than print an empty name.
        Hosts.connectA2dp(null);
        MainActivity activity = start();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_disconnect_msg).getVisibility());
    }

    @Test
    public void aSecondA2dpConnectionStopsTheFirstConnectionCheck() {
        MainActivity activity = start();
        Intent connected = new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothA2dp.STATE_CONNECTED);
        activity.sendBroadcast(connected);
        idle();
        // The timer is read by its field name through reflection, so renaming
        // mBluetoothConnectionCheckTimer breaks this test; the second broadcast has to cancel this
        // first timer rather than leave two checks running.
        Timer first = ReflectionHelpers.getField(activity, "mBluetoothConnectionCheckTimer");
        activity.sendBroadcast(connected);
        idle();

        assertTrue(Hosts.cancelled(first));
    }

    @Test
    public void aConnectedA2dpHeadsetShowsConnected() {
        Hosts.connectA2dp("LG HBS1100");
        MainActivity activity = start();

        TextView connected = (TextView) activity.findViewById(R.id.text_connect_msg);
        assertEquals(View.VISIBLE, connected.getVisibility());
        // The message is the resource text with the headset name filled in; the connect button
        // goes INVISIBLE rather than GONE, so it still takes its place in the layout.
        assertEquals("Connected to LG HBS1100", connected.getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_connect).getVisibility());
        assertTrue(activity.findViewById(R.id.switch_read_service_on_off).isEnabled());
    }

    @Test
    public void theReadSwitchWithNotificationAccessAsksMainServiceAndFollowsItsReply() {
        Hosts.connectA2dp("LG HBS700");
        new Hosts.Engine();
        // Listing the app's listener service in this secure setting grants the notification access
        // that the test name refers to.
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                app().getPackageName() + "/" + VoiceNotificationServiceAfterJBMR2.class.getName());
        MainActivity activity = start();
        // The activity started MainService on launch; building the service from that same intent
        // and starting it lets its reply to the switch request reach the activity.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(MainService.class, started).create().startCommand(0, 1);
        Switch read = (Switch) activity.findViewById(R.id.switch_read_service_on_off);
        // The switch starts unchecked, and because tap() leaves out the toggle, it can end up
        // checked only through MainService's reply.
        assertFalse(read.isChecked());

        tap(read);

        assertNotNull(Hosts.broadcast(activity.getString(R.string.action_read_service_change)));
        assertTrue(PreferenceHelper.instance(app()).isReadServiceOn());
        assertTrue(read.isChecked());
    }

    @Test
    public void theReadSwitchWithoutNotificationAccessShowsTheAccessPrompt() {
        Hosts.connectA2dp("LG HBS700");
        MainActivity activity = start();

        tap(activity.findViewById(R.id.switch_read_service_on_off));

        // Without access, the prompt is a DialogFragment tagged dialog that shows the notification
        // note, and no read-service-change broadcast is sent.
        DialogFragment prompt = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals(activity.getString(R.string.notification_note_msg),
                ((TextView) prompt.getDialog().findViewById(R.id.txt_message)).getText().toString());
        assertNull(Hosts.broadcast(activity.getString(R.string.action_read_service_change)));
    }

    private static MainActivity start() {
        // setup() runs the activity up to resume; the idle after it lets work the activity posted
        // while starting run before any test reads its views.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** The end of the user's tap: the finger lifts (the switch's own toggle left out, so only replies move it). */
    private static void tap(View view) {
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state; the point
        // (5, 5) only has to fall inside the view.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }
}
