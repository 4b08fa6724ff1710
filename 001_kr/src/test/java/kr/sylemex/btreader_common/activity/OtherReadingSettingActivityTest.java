/*
 * Checks that each checkbox on the other reading settings screen writes its own option through
 * PreferenceHelper when it is clicked.
 */
package kr.sylemex.btreader_common.activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.preference.PreferenceHelper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OtherReadingSettingActivityTest {

    @Test
    public void eachCheckboxSavesItsReadingOption() {
        OtherReadingSettingActivity activity = Robolectric.buildActivity(OtherReadingSettingActivity.class).setup().get();
        PreferenceHelper preferences = PreferenceHelper.instance(activity);

        // Each box is clicked once; the asserts hold only if read-when-display-off and beep-only
        // start unchecked and reduce-volume starts checked.
        activity.findViewById(R.id.chk_read_when_display_off).performClick();
        activity.findViewById(R.id.chk_beep_only).performClick();
        activity.findViewById(R.id.chk_reduce_volume).performClick();

        assertTrue(preferences.isReadWhenDisplayOff());
        assertTrue(preferences.isBeepOnly());
        assertFalse(preferences.isReduceVolumeWhenMusicPlaying());
    }
}
