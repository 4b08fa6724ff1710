/*
 * Checks the voice language screen against a headset that answers by broadcast. On setup the
 * screen sends module-id and current-language requests. The test then replies with a language
 * number the table lacks, then the module id, then language 2, and checks the list rows, the
 * checked row, and the set-language request that a tap sends.
 */
package kr.sylemex.btreader_common.activity;

import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.sylemex.btreader_common.Hosts;
import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.activity.voiceLanguage.VoiceLanguageUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceLanguageActivityTest {

    @Test
    public void listsTheModulesLanguagesAndSetsTheTappedOne() {
        VoiceLanguageActivity activity = Robolectric.setupActivity(VoiceLanguageActivity.class);
        // Both requests have to be broadcast during setup, so that the replies sent below answer
        // them.
        assertNotNull(Hosts.broadcast(VoiceLanguageUtil.Req.GET_MODULE_ID));
        assertNotNull(Hosts.broadcast(VoiceLanguageUtil.Req.GET_CURRENT_LANGUAGE));

        // the headset answers through GaiaManager's broadcasts: a language outside the table, the
        // non-North-America module (its languages are listed), then language 2
        activity.sendBroadcast(new Intent(VoiceLanguageUtil.Resp.GET_CURRENT_LANGUAGE)
                .putExtra("status_code", "SUCCESS").putExtra("language_num", 99));
        activity.sendBroadcast(new Intent(VoiceLanguageUtil.Resp.GET_MODULE_ID)
                .putExtra("status_code", "SUCCESS").putExtra("module_id", VoiceLanguageUtil.MODULE_NON_NORTH_AMERICA));
        Hosts.idle();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The non-North-America module lists four languages.
        assertEquals(4, list.getCount()); // the list is told, with no language checked
        activity.sendBroadcast(new Intent(VoiceLanguageUtil.Resp.GET_CURRENT_LANGUAGE)
                .putExtra("status_code", "SUCCESS").putExtra("language_num", 2));
        Hosts.idle();

        // populateItems lays out the list's children so that getChildAt returns rows; in these
        // asserts the language number matches the row position.
        shadowOf(list).populateItems();
        assertEquals("Chinese", ((TextView) list.getChildAt(1).findViewById(R.id.text_name)).getText().toString());
        assertTrue(((RadioButton) list.getChildAt(2).findViewById(R.id.language_button)).isChecked());

        shadowOf(list).performItemClick(3);
        // Tapping row 3 sends SET_LANGUAGE with language_num 3; the -1 default makes the assert
        // fail if the extra is missing.
        assertEquals(3, Hosts.broadcast(VoiceLanguageUtil.Req.SET_LANGUAGE).getIntExtra("language_num", -1));
    }
}
