/*
 * Drives the voice notification settings screen under Robolectric. Each test taps a settings row,
 * which opens a list dialog, picks an item, and checks the effect in preferences, in broadcasts or
 * on MainService. openDialog is the shared step: it taps the row, runs the main looper so the
 * dialog appears, and returns the dialog's list. The last test also starts MainService with a
 * connected headset, so the widget check box can be seen switching the ongoing foreground
 * notification off and on.
 */
package kr.sylemex.btreader_common.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;

import kr.sylemex.btreader_common.Hosts;
import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.preference.PreferenceHelper;
import kr.sylemex.btreader_common.service.MainService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceNotificationActivityTest {

    /**
     * The activity is set up (created, started and resumed) in a field initializer. This works
     * because JUnit makes a new test instance, and so a new activity, for every test method.
     */
    private final VoiceNotificationActivity mActivity = Robolectric.buildActivity(VoiceNotificationActivity.class).setup().get();

    private ListView openDialog(int row) {
        mActivity.findViewById(row).performClick();
        // The dialog appears through posted main-thread work, so without idling the looper
        // getLatestDialog could still return an earlier dialog or none.
        shadowOf(getMainLooper()).idle();
        // Expects the dialog to use the platform list id; a null here means the row opened some
        // other layout.
        return (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
    }

    @Test
    public void theChosenBeepSoundIsSavedAndShown() {
        TextView label = (TextView) mActivity.findViewById(R.id.text_voice_notifications_sounds_status);
        // Before any choice the first sound is shown.
        assertEquals("Sound 1", label.getText().toString());
        ListView sounds = openDialog(R.id.layout_voice_notifications_sound);

        // Position 2 is the third item, so the stored key should be sound3 and the label Sound 3;
        // the same index is passed as the id.
        sounds.performItemClick(sounds.getChildAt(2), 2, 2);
        // The stored choice is only checked after OK is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();

        assertEquals("sound3", PreferenceHelper.instance(mActivity).beepSound());
        // The status label on the screen must change too, not only the stored preference.
        assertEquals("Sound 3", label.getText().toString());
    }

    @Test
    public void theSpeedPreviewSendsTheSpeakRequestWithItsSpeed() {
        ListView speeds = openDialog(R.id.layout_voice_notifications_speed_rate);

        // Just selecting a speed, without OK, must already send a preview broadcast.
        speeds.performItemClick(speeds.getChildAt(2), 2, 2);

        List<Intent> sent = shadowOf(mActivity.getApplication()).getBroadcastIntents();
        // Takes the newest broadcast, since other broadcasts may have been sent before it.
        Intent speak = sent.get(sent.size() - 1);
        assertEquals(mActivity.getString(R.string.action_just_speak_for_voice_speed_changed), speak.getAction());
        // The speed extra carries the picked position, 2 here; the -1 default would show that the
        // extra is missing.
        assertEquals(2, speak.getIntExtra("speed", -1));
        assertEquals(mActivity.getString(R.string.tts_speech_synthesis_in_lan), speak.getStringExtra("message"));
    }

    @Test
    public void withTheSavedEngineGoneTheOnlyListedEngineIsCheckedAndSaved() {
        // One engine service is registered with the platform TTS service action and the default
        // category, so the engine list has exactly this one entry.
        ComponentName engine = new ComponentName("com.some.tts", "com.some.tts.TtsService");
        IntentFilter ttsService = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        ttsService.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(mActivity.getPackageManager()).addServiceIfNotPresent(engine);
        shadowOf(mActivity.getPackageManager()).addIntentFilterForService(engine, ttsService);
        PreferenceHelper preferences = PreferenceHelper.instance(mActivity);
        preferences.putIsUseSystemTTS(true);
        // The saved engine name matches no installed engine.
        preferences.putSystemTTSName("Uninstalled engine");

        openDialog(R.id.layout_voice_notifications_preferred_engine);
        // The dialog lists engines through a TextToSpeech instance, and the test completes that
        // instance's init with SUCCESS so the list gets filled.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();

        // With the saved engine gone, the single listed engine is the one stored on OK.
        assertEquals("com.some.tts", preferences.systemTTSPackageName());
    }

    @Test
    public void thePanelChoiceDecidesWhetherTheOngoingNotificationShows() throws Exception {
        // A speech engine, an A2DP connection and a headset exist before the service starts, so
        // MainService has a device and posts its ongoing notification.
        new Hosts.Engine();
        Hosts.connectA2dp("LG HBS1100");
        new Hosts.GaiaHeadset();
        MainService service = Robolectric.setupService(MainService.class);
        Hosts.idle();
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // The first tap turns the widget option off, and the service must leave the foreground.
        mActivity.findViewById(R.id.check_voice_notifications_widget).performClick();
        Hosts.idle();
        assertTrue(shadowOf(service).isForegroundStopped());

        // The second tap turns the option back on, and the foreground state returns.
        mActivity.findViewById(R.id.check_voice_notifications_widget).performClick();
        Hosts.idle();
        assertFalse(shadowOf(service).isForegroundStopped());
    }
}
