/*
 * Checks, under Robolectric, that choosing a fast-forward button function on the settings screen
 * saves that mode through PreferenceHelper and moves the radio selection with it.
 */
package kr.sylemex.btreader_common.activity;

import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.preference.PreferenceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ButtonFunctionActivityTest {

    @Test
    public void theChosenFFButtonFunctionIsSaved() {
        // setup() runs the activity through create, start and resume, so its views are bound to
        // the saved mode; with no mode saved yet, the voice memo option is expected to start
        // checked.
        ButtonFunctionActivity activity = Robolectric.buildActivity(ButtonFunctionActivity.class).setup().get();
        RadioButton voiceMemo = (RadioButton) activity.findViewById(R.id.voice_memo_setting_button);
        assertTrue(voiceMemo.isChecked());

        // The click goes to the whole row layer, not to the radio button, so the row's own
        // listener must save the mode and also uncheck the voice memo option.
        activity.findViewById(R.id.current_time_setting_layer).performClick();
        assertEquals(ButtonFunctionActivity.MODE_CURRENT_TIME, PreferenceHelper.instance(activity).getFFButtonMode());
        assertFalse(voiceMemo.isChecked());

        voiceMemo.performClick();
        assertEquals(ButtonFunctionActivity.MODE_VOICE_MEMO, PreferenceHelper.instance(activity).getFFButtonMode());
    }
}
