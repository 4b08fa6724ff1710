/*
 * Settings screen for voice notifications that shows the current notification sound, TTS engine,
 * speech rate and widget-panel choice, all read from PreferenceHelper. The labels are refreshed in
 * onResume, so preference changes made while the screen was not in front appear when it returns.
 * Tapping the sound, engine or rate row opens a SelectDialogFragment in radio mode, and when that
 * dialog is dismissed only the matching label is re-read. The other-reading row opens
 * OtherReadingSettingActivity. The checkbox saves its state and announces it in a broadcast.
 */
package kr.sylemex.btreader_common.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.activity.base.BaseSubActivity;
import kr.sylemex.btreader_common.activity.voiceNotification.SelectDialogFragment;
import kr.sylemex.btreader_common.preference.PreferenceHelper;
import kr.sylemex.btreader_common.utils.DialogUtil;

/**
 *
 * Voice notification menu
 */
public class VoiceNotificationActivity extends BaseSubActivity {

    private LinearLayout mNotificationSoundLayout;
    private LinearLayout mOtherRedingSettingsLayout;
    private LinearLayout mPreferredEngineLayout;
    private LinearLayout mSpeechRateLayout;

    private TextView mNotificationSoundText;
    private TextView mPreferredEngineText;
    private TextView mSpeechRateText;

    private CheckBox mWidgetCheck;

    /**
     * Obtained in initData before onResume reads any label.
     */
    private PreferenceHelper mPreferenceHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_notifications);

        // Must run after setContentView so that findViewById finds the layout's views.
        onInit();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshing here rather than in onCreate also picks up values that were changed while the
        // activity was paused.
        menuLabelSetting();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * called by onCreate()
     */
    private void onInit() {
        initData();
        initView();
    }

    private void initData() {
        // get instance
        mPreferenceHelper = PreferenceHelper.instance(getApplicationContext());
    }

    private void initView() {
        mNotificationSoundLayout = (LinearLayout) findViewById(R.id.layout_voice_notifications_sound);
        mOtherRedingSettingsLayout = (LinearLayout) findViewById(R.id.layout_voice_notifications_other_reading);
        mPreferredEngineLayout = (LinearLayout) findViewById(R.id.layout_voice_notifications_preferred_engine);
        mSpeechRateLayout = (LinearLayout) findViewById(R.id.layout_voice_notifications_speed_rate);

        mNotificationSoundText = (TextView) findViewById(R.id.text_voice_notifications_sounds_status);
        mPreferredEngineText = (TextView) findViewById(R.id.text_voice_notifications_tts_status);
        mSpeechRateText = (TextView) findViewById(R.id.text_voice_notifications_speed_rate);

        mWidgetCheck = (CheckBox) findViewById(R.id.check_voice_notifications_widget);

        mNotificationSoundLayout.setOnClickListener(mLayoutClickListener);
        mOtherRedingSettingsLayout.setOnClickListener(mLayoutClickListener);
        mPreferredEngineLayout.setOnClickListener(mLayoutClickListener);
        mSpeechRateLayout.setOnClickListener(mLayoutClickListener);

        // The checkbox shares the rows' listener, and onClick tells the views apart by id.
        mWidgetCheck.setOnClickListener(mLayoutClickListener);
    }

    private void menuLabelSetting() {
        voiceSpeedLabelSetting();
        notificationSoundSetting();
        ttsEngineLabelSetting();
        mWidgetCheck.setChecked(mPreferenceHelper.getDisplayWidgetPanel());
    }

    private void notificationSoundSetting() {
        String beepSound = mPreferenceHelper.beepSound();
        // The preference holds the name of a string resource, which is resolved at run time;
        // getIdentifier returns 0 when no string of that name exists.
        int beepSoundResId = getResources().getIdentifier(beepSound, "string", getPackageName());
        mNotificationSoundText.setText(beepSoundResId);
    }

    private void voiceSpeedLabelSetting() {
        // A stored 0 shows slow and 2 shows fast; any other value, including 1, shows normal.
        switch (mPreferenceHelper.voiceSpeed()) {
            case 0:
                mSpeechRateText.setText(R.string.speed_slow);
                break;
            case 2:
                mSpeechRateText.setText(R.string.speed_fast);
                break;
            default:
                mSpeechRateText.setText(R.string.speed_normal);
                break;
        }
    }

    private void ttsEngineLabelSetting() {
        // With system TTS the label is the stored engine name; otherwise a fixed string resource
        // is shown.
        if (mPreferenceHelper.isUseSystemTTS()) {
            mPreferredEngineText.setText(mPreferenceHelper.systemTTSName());
        } else {
            mPreferredEngineText.setText(R.string.tts_lg);
        }
    }

    // mode: 0 = notification sound, 1 = TTS engine, 2 = speech rate
    private void setDialogFragment(final int mode) {
        SelectDialogFragment fragment = new SelectDialogFragment();
        fragment.setSettingMode(mode);
        fragment.setRadioMode(true);
        // Only the label for this dialog's own mode is refreshed; the sound branch repeats the
        // lookup in notificationSoundSetting.
        fragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mode == DialogUtil.SOUND_SETTING_MODE) {
                    String beepSound = mPreferenceHelper.beepSound();
                    int beepSoundResId = getResources().getIdentifier(beepSound, "string", getPackageName());
                    mNotificationSoundText.setText(beepSoundResId);
                } else if (mode == DialogUtil.TTS_ENGINE_SETTING_MODE) {
                    ttsEngineLabelSetting();
                } else if (mode == DialogUtil.VOICE_SPEED_SETTING_MODE) {
                    voiceSpeedLabelSetting();
                }
            }
        });

        // A new transaction is started on the support fragment manager, and show commits it with
        // the tag "dialog".
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        fragment.show(ft, "dialog");
    }

    private View.OnClickListener mLayoutClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Views are matched by id, so each clickable view needs a distinct id in the layout.
            if (v.getId() == mNotificationSoundLayout.getId()) {
                setDialogFragment(DialogUtil.SOUND_SETTING_MODE);

            } else if (v.getId() == mOtherRedingSettingsLayout.getId()) {
                // switch to other reading setting activity
                Intent intent = new Intent(getApplicationContext(), OtherReadingSettingActivity.class);
                startActivity(intent);

            } else if (v.getId() == mPreferredEngineLayout.getId()) {
                setDialogFragment(DialogUtil.TTS_ENGINE_SETTING_MODE);

            } else if (v.getId() == mSpeechRateLayout.getId()) {
                setDialogFragment(DialogUtil.VOICE_SPEED_SETTING_MODE);
            } else if (v.getId() == mWidgetCheck.getId()) {
                // A CheckBox toggles before its click listener runs, so isChecked already gives
                // the new state, which is saved first and then broadcast with the extra
                // is_show_app_icon.
                mPreferenceHelper.putDisplayWidgetPanel(mWidgetCheck.isChecked());
                Intent intent = new Intent(getString(R.string.action_app_icon_display_option_changed));
                intent.putExtra("is_show_app_icon", mWidgetCheck.isChecked());
                sendBroadcast(intent);
            }
        }
    };
}
