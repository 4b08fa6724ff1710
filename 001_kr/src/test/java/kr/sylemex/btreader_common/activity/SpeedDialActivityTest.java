/*
 * Checks that the speed dial screen saves the mode of the row the user taps, and that the favorite
 * call setting both saves its mode and opens the contact picker.
 */
package kr.sylemex.btreader_common.activity;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.activity.speedDial.FavoriteCallActivity;
import kr.sylemex.btreader_common.preference.PreferenceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpeedDialActivityTest {

    @Test
    public void rowSavesItsModeAndGearOpensThePicker() {
        SpeedDialActivity activity = Robolectric.setupActivity(SpeedDialActivity.class);
        PreferenceHelper preferences = PreferenceHelper.instance(activity);

        ((View) activity.findViewById(R.id.chk_call_history).getParent()).performClick();
        // The click lands on the checkbox's parent row, so the row's listener must save
        // call-history mode and uncheck direct dial; modes are compared with integer resources,
        // not with literals.
        assertEquals(activity.getResources().getInteger(R.integer.speed_dial_call_history), preferences.speedDialMode());
        assertFalse(((android.widget.RadioButton) activity.findViewById(R.id.chk_direct_dial)).isChecked());

        // This one view both saves favorite call mode and starts FavoriteCallActivity, which is
        // read back as the next started activity.
        activity.findViewById(R.id.setting_favorite_call).performClick();
        assertEquals(activity.getResources().getInteger(R.integer.speed_dial_favorite_call), preferences.speedDialMode());
        assertEquals(FavoriteCallActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
