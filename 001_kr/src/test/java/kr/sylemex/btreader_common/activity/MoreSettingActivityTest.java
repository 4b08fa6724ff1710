/*
 * Checks which rows the more-settings screen shows for different headsets and what status text
 * each row holds. The second test saves a speed-dial contact beforehand and then answers the
 * screen's module and language queries with the response broadcasts the headset side would send.
 */
package kr.sylemex.btreader_common.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.sylemex.btreader_common.Hosts;
import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.activity.speedDial.ContactBean;
import kr.sylemex.btreader_common.activity.voiceLanguage.VoiceLanguageUtil;
import kr.sylemex.btreader_common.preference.PreferenceHelper;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MoreSettingActivityTest {

    /**
     * Returns the TextView's text as a String, so it can be compared with expected text.
     */
    private static String text(MoreSettingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aHeadsetWithoutTheNewFeaturesHidesTheButtonAndLanguageRows() {
        // This headset name lacks the newer features, so the button row, its separator line and
        // the language row go GONE; with no contact saved, the call status shows the direct dial
        // title followed by the select-contact prompt in parentheses.
        Hosts.connectA2dp("LG HBS900");
        MoreSettingActivity activity = Robolectric.setupActivity(MoreSettingActivity.class);
        Hosts.idle();

        assertEquals(View.GONE, activity.findViewById(R.id.layout_more_settings_ff_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button_separate_line).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_more_settings_language).getVisibility());
        assertEquals(activity.getString(R.string.title_direct_dial) + "(" + activity.getString(R.string.more_desc_select_contact) + ")",
                text(activity, R.id.text_more_settings_call_button_status));
    }

    @Test
    public void aNewFeatureHeadsetShowsTheContactTheButtonAndTheLanguage() {
        Hosts.connectA2dp("LG HBS1100");
        // ContactBean's toString is the form the preference stores, so the screen can rebuild the
        // contact and show its name, Kim, after the direct dial title.
        PreferenceHelper.instance(Hosts.app()).putSpeedDialSelectedContact(new ContactBean(Hosts.app(), null, "Kim", "0101").toString());
        MoreSettingActivity activity = Robolectric.setupActivity(MoreSettingActivity.class);
        Hosts.idle();
        // Both replies carry status_code SUCCESS; the module id tells the screen which language
        // table to use, and with it language 1 is expected to show as Spanish.
        activity.sendBroadcast(new Intent(VoiceLanguageUtil.Resp.GET_MODULE_ID)
                .putExtra("status_code", "SUCCESS").putExtra("module_id", VoiceLanguageUtil.MODULE_NORTH_AMERICA));
        activity.sendBroadcast(new Intent(VoiceLanguageUtil.Resp.GET_CURRENT_LANGUAGE)
                .putExtra("status_code", "SUCCESS").putExtra("language_num", 1));
        Hosts.idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_more_settings_ff_button).getVisibility());
        assertEquals(activity.getString(R.string.title_direct_dial) + "(Kim)", text(activity, R.id.text_more_settings_call_button_status));
        // No button mode was saved, so the button row shows the voice memo label.
        assertEquals(activity.getString(R.string.more_memu_voice_memo), text(activity, R.id.text_more_settings_ff_button_status));
        assertEquals("Spanish", text(activity, R.id.text_more_settings_language_status));
    }
}
