/*
 * The main settings screen: it shows whether a Bluetooth headset is connected, holds the read and
 * vibrate service switches, and links to the apps, voice memo, more and help screens. onCreate
 * registers one BroadcastReceiver and onDestroy unregisters it. Each onResume reloads the switch
 * states from PreferenceHelper, asks other components for their Gaia and pedometer state, and runs
 * showConnectedView. showConnectedView asks BluetoothUtil for the headset state and, in its
 * callback, enables or disables the whole scroll content and shows or hides the optional rows.
 * When an A2DP connection is reported, a Timer keeps rerunning that check until a headset is seen
 * as connected or a disconnect cancels it.
 */
package kr.sylemex.btreader_common.activity;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.lge.lifetracker.extensionapi.LGHealthApi;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.activity.base.BaseSNSSettingActivity;
import kr.sylemex.btreader_common.activity.main.EasyConnectionView;
import kr.sylemex.btreader_common.activity.voiceMemo.DataBaseManager;
import kr.sylemex.btreader_common.activity.voiceMemo.VoiceRecorder;
import kr.sylemex.btreader_common.preference.AppsBean;
import kr.sylemex.btreader_common.preference.PreferenceHelper;
import kr.sylemex.btreader_common.service.MainService;
import kr.sylemex.btreader_common.utils.BluetoothUtil;
import kr.sylemex.btreader_common.utils.HealthUtil;
import kr.sylemex.btreader_common.utils.Logging;
import kr.sylemex.btreader_common.utils.SystemUtil;
import kr.sylemex.btreader_common.utils.listener.OnCheckBluetoothHeadsetConnectedListener;

/**
 * Broadcasts from the services change the switches, the recording seconds, the Gaia flag and the
 * pedometer label, and touches on the rows and switches lead back to those services or to other
 * activities.
 */
public class MainActivity extends BaseSNSSettingActivity {

    /**
     * Settings.Secure key that setDefaultApp reads to add the device's default SMS package to the
     * first app lists.
     */
    public static final String SMS_DEFAULT_APPLICATION = "sms_default_application";
    /**
     * Stays null until onCreateOptionsMenu runs, which is why every use of it checks for null
     * first.
     */
    MenuItem mMenuToggleAppService;
    private EasyConnectionView mEasyConnectView;
    private ScrollView mScrollMain;
    private Switch mSwitchReadServiceOnOff;
    private Switch mSwitchVibrateServiceOnOff;
    private LinearLayout mVibrateNotificationsLayout;
    private LinearLayout mVoiceNotificationsLayout;
    private LinearLayout mVoiceMemoLayout;
    private LinearLayout mMoreLayout;
    private LinearLayout mHelpLayout;
    private TextView mVoiceMemoText;
    private TextView mPedoText;
    private PreferenceHelper mPreferenceHelper;
    /**
     * Starts false and changes only when a Gaia connection broadcast arrives; each onResume sends
     * a request for that broadcast. HelpActivity receives it as an extra.
     */
    private boolean mIsGaiaConnected;
    /**
     * Holds the last value from the timer update broadcast and drops back to 0 when recording is
     * reported stopped; it is handed to VoiceMemoActivity.
     */
    private int mVoiceRecordSeconds = 0;
    /**
     * Non-null only while polling after an A2DP connect; showConnectedView or showDisconnectView
     * cancels it and sets it back to null.
     */
    private Timer mBluetoothConnectionCheckTimer;
    private View mVoiceMemoLayoutView;
    private View mVoiceMemoSepLineView;
    private View mPedoLayoutView;
    private View mPedoSepLineView;
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action except the recording timer tick is logged.
            if (!"com.lge.tone_n_talk.timer.update".equals(action)) {
                Logging.d("action=" + action);
            }
            if (getString(R.string.action_auto_read_on).equals(action) || getString(R.string.action_read_service_changed).equals(action)) {
                readServiceMenuLabelSetting();
            } else if (getString(R.string.action_vibrate_service_changed).equals(action)) {
                vibrateServiceMenuLabelSetting();
            } else if ("com.lge.tone_n_talk.voice_memo_status".equals(action)) {
                boolean isRecording = intent.getBooleanExtra("is_recording", false);
                voiceMemoLabelSetting(isRecording);
            } else if (getString(R.string.action_gaia_connection_changed).equals(action)) {
                mIsGaiaConnected = intent.getBooleanExtra("connected", false);
            } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // A missing extra reads as 0, which is BluetoothProfile.STATE_DISCONNECTED, so the
                // disconnected branch below handles it.
                final int currentState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                if (currentState == BluetoothA2dp.STATE_CONNECTED) {
                    // TimerTask.run executes on the Timer's own thread, so the view work is posted
                    // to the UI thread.
                    TimerTask bluetoothConnectionCheckTask = new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showConnectedView();
                                }
                            });
                        }
                    };
                    if (mBluetoothConnectionCheckTimer != null) {
                        mBluetoothConnectionCheckTimer.cancel();
                    }
                    mBluetoothConnectionCheckTimer = new Timer();
                    // First check 3000 ms after the connect broadcast, then every 2000 ms (at 3 s,
                    // 5 s, 7 s, ...) until showConnectedView sees the headset and cancels this
                    // timer.
                    mBluetoothConnectionCheckTimer.scheduleAtFixedRate(bluetoothConnectionCheckTask, 3000, 2000);
                } else if (currentState == BluetoothA2dp.STATE_DISCONNECTED) {
                    // A count of 0 makes showDisconnectView pick the not-connected state instead
                    // of the multi-connect state.
                    showDisconnectView(0);
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Only STATE_OFF is handled; turning-on, on and ERROR states are ignored here.
                int blueToothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (blueToothState == BluetoothAdapter.STATE_OFF) {
                    showDisconnectView(0);
                }
            } else if ("com.lge.tone_n_talk.timer.update".equals(action)) {
                // Only stores the seconds; nothing on screen changes until VoiceMemoActivity is
                // opened with this value.
                int currentSec = intent.getIntExtra("seconds", 0);
                updateRecordTimer(currentSec);
            } else if ("com.lge.tone_n_talk.pedo_status".equals(action)) {
                boolean isPedoOn = intent.getBooleanExtra("pedo_on", false);
                Logging.d("pedoOn=" + isPedoOn);
                pedoStatusLabelSetting(isPedoOn);
            }
        }
    };
    /**
     * One listener serves all five rows and tells them apart by comparing view ids.
     */
    private OnClickListener mLayoutClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == mVoiceNotificationsLayout.getId()) {
                // The voice notifications row opens the app list for the read service (true); the
                // vibration row passes false.
                startAppsActivity(true);
            } else if (v.getId() == mVibrateNotificationsLayout.getId()) {
                startAppsActivity(false);
            } else if (v.getId() == mVoiceMemoLayout.getId()) {
                Intent intent = new Intent(getApplicationContext(), VoiceMemoActivity.class);
                // Passes the most recent recording seconds so the memo screen can carry on from
                // the running count.
                intent.putExtra("seconds", mVoiceRecordSeconds);
                startActivity(intent);
            } else if (v.getId() == mMoreLayout.getId()) {
                Intent intent = new Intent(getApplicationContext(), MoreSettingActivity.class);
                startActivity(intent);
            } else if (v.getId() == mHelpLayout.getId()) {
                Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
                intent.putExtra("is_connected_gaia", mIsGaiaConnected);
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main);
        // setContentView must come first, because onInit looks up views from R.layout.act_main.
        onInit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Switches and labels are refreshed before the connection check, which may then disable
        // the same views.
        menuLabelSetting();
        showConnectedView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in initData, which runs from onCreate.
        unregisterReceiver(mBroadcastReceiver);
        if (mBluetoothConnectionCheckTimer != null) {
            mBluetoothConnectionCheckTimer.cancel();
        }
    }

    @Override
    protected void saveSnsSetting(boolean isReadService) {
        boolean isCheck = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            isCheck = SystemUtil.isContainedInAccessibility(getApplicationContext());
        } else {
            isCheck = SystemUtil.isContainedInNotificationListeners(getApplicationContext());
        }
        if (!isCheck) {
            PreferenceHelper.instance(getApplicationContext()).putIsVibrateServiceOn(false);
            PreferenceHelper.instance(getApplicationContext()).putIsReadServiceOn(false);
            mSwitchReadServiceOnOff.setChecked(false);
            mSwitchVibrateServiceOnOff.setChecked(false);
        } else {
            if (isReadService) {
                Intent intent = new Intent(getString(R.string.action_read_service_change));
                sendBroadcast(intent);
            } else {
                Intent intent = new Intent(getString(R.string.action_vibrate_service_change));
                sendBroadcast(intent);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The item starts hidden; toggleAllViews and showConnectedView make it visible only when
        // views are enabled and BluetoothUtil.isPedoSupport() is true.
        mMenuToggleAppService = menu.findItem(R.id.menu_toggle_app_service);
        // MainService is started each time the options menu is created; when it is already
        // running, startService only delivers another start command.
        startService(new Intent(getApplicationContext(), MainService.class));
        mMenuToggleAppService.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_toggle_app_service) {
            // Short-circuit: if isSupportLGHealth is false, no launch is attempted; if the launch
            // returns false, the store page opens instead.
            if (!HealthUtil.isSupportLGHealth(this) || !LGHealthApi.launchLGHealth(this)) {
                gotoMarket4Health();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the health app's store listing with a plain ACTION_VIEW intent.
     */
    private void gotoMarket4Health() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.lge.lifetracker"));
        startActivity(intent);
    }

    private void onInit() {
        // initData registers the receiver before initView assigns the view fields that the
        // receiver's handlers use.
        initData();
        initView();
    }

    private void initData() {
        mPreferenceHelper = PreferenceHelper.instance(getApplicationContext());
        setDefaultApp();
        // Each action added here matches one branch of mBroadcastReceiver.onReceive; an action
        // missing from this filter never reaches its branch.
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(getString(R.string.action_auto_read_on));
        ifilter.addAction(getString(R.string.action_gaia_connection_changed));
        ifilter.addAction(getString(R.string.action_read_service_changed));
        ifilter.addAction(getString(R.string.action_vibrate_service_changed));
        ifilter.addAction("com.lge.tone_n_talk.voice_memo_status");
        ifilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        ifilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        ifilter.addAction("com.lge.tone_n_talk.timer.update");
        ifilter.addAction("com.lge.tone_n_talk.pedo_status");
        registerReceiver(mBroadcastReceiver, ifilter);
    }

    private void initView() {
        mScrollMain = (ScrollView) findViewById(R.id.scroll_main);
        mEasyConnectView = (EasyConnectionView) findViewById(R.id.view_easy_connect);
        mSwitchReadServiceOnOff = (Switch) findViewById(R.id.switch_read_service_on_off);
        mSwitchVibrateServiceOnOff = (Switch) findViewById(R.id.switch_vibrate_service_on_off);
        mVibrateNotificationsLayout = (LinearLayout) findViewById(R.id.layout_vibration_notifications);
        mVoiceNotificationsLayout = (LinearLayout) findViewById(R.id.layout_voice_notifications);
        mVoiceMemoLayout = (LinearLayout) findViewById(R.id.layout_voice_memo);
        mMoreLayout = (LinearLayout) findViewById(R.id.layout_more);
        mHelpLayout = (LinearLayout) findViewById(R.id.layout_for_help);
        mVoiceMemoText = (TextView) findViewById(R.id.text_voice_memo);
        mVoiceMemoSepLineView = findViewById(R.id.voice_memo_separate_line);
        // Uses the same id as mVoiceMemoLayout, so both fields point to one view: one is used for
        // clicks and enabling, the other for visibility.
        mVoiceMemoLayoutView = findViewById(R.id.layout_voice_memo);
        mPedoSepLineView = findViewById(R.id.pedo_separate_line);
        mPedoLayoutView = findViewById(R.id.layout_pedo);
        mPedoText = (TextView) findViewById(R.id.text_pedo_status);

        mVibrateNotificationsLayout.setOnClickListener(mLayoutClickListener);
        mVoiceNotificationsLayout.setOnClickListener(mLayoutClickListener);
        mVoiceMemoLayout.setOnClickListener(mLayoutClickListener);
        mMoreLayout.setOnClickListener(mLayoutClickListener);
        mHelpLayout.setOnClickListener(mLayoutClickListener);
        // Returning false lets the Switch handle the touch and toggle as usual; on ACTION_UP,
        // accessibilityAndNotiMangerSetting is also called with true for the read switch, and
        // false for the vibrate switch below.
        mSwitchReadServiceOnOff.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    accessibilityAndNotiMangerSetting(true);
                }
                return false;
            }
        });
        mSwitchVibrateServiceOnOff.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    accessibilityAndNotiMangerSetting(false);
                }
                return false;
            }
        });
    }

    private void showConnectedView() {
        // Everything below runs inside the callback, which reports the number of headsets, whether
        // a matching headset is connected, Gaia support, and the device name and address.
        BluetoothUtil.isHeadsetConnected(getApplicationContext(), new OnCheckBluetoothHeadsetConnectedListener() {
            @Override
            public void onCheckedConnectionState(int numOfHeadset, boolean isLGHeadsetConnected, boolean isSupportGaia, String name, String mac) {
                if (isLGHeadsetConnected) {
                    mEasyConnectView.connect(name, MainActivity.this);
                    // A confirmed connection ends the polling started by the A2DP connect
                    // broadcast.
                    if (mBluetoothConnectionCheckTimer != null) {
                        mBluetoothConnectionCheckTimer.cancel();
                        mBluetoothConnectionCheckTimer = null;
                    }
                } else {
                    showDisconnectView(numOfHeadset);
                }
                // setEnableView makes its own headset check to decide whether the views are
                // enabled, separate from this callback's result.
                setEnableView();
                View vibrationSepLineView = findViewById(R.id.vibration_separate_line);
                View mainCategoryAdvancedTextView = findViewById(R.id.main_category_advanced_text);
                View moreLayoutView = findViewById(R.id.layout_more);
                // The vibration row, its separator, the advanced header and the More row are shown
                // only for headsets that report Gaia support.
                if (isSupportGaia) {
                    mVibrateNotificationsLayout.setVisibility(View.VISIBLE);
                    vibrationSepLineView.setVisibility(View.VISIBLE);
                    mainCategoryAdvancedTextView.setVisibility(View.VISIBLE);
                    moreLayoutView.setVisibility(View.VISIBLE);
                } else {
                    mVibrateNotificationsLayout.setVisibility(View.GONE);
                    vibrationSepLineView.setVisibility(View.GONE);
                    mainCategoryAdvancedTextView.setVisibility(View.GONE);
                    moreLayoutView.setVisibility(View.GONE);
                }
                TextView moreSummaryText = (TextView) findViewById(R.id.more_summary_text);
                DataBaseManager dbMgr = new DataBaseManager(getApplicationContext());
                long voiceMemoCount = dbMgr.getCount();
                Logging.d("voiceMemoCount=" + voiceMemoCount);
                // The voice memo row is hidden only when there are no stored memos and either the
                // new feature or recording is unsupported. For example, with recording unsupported
                // and 2 memos, the final branch runs, so the row stays visible with the more_desc
                // summary.
                if (!BluetoothUtil.isSupportNewFeature() && voiceMemoCount == 0) {
                    mVoiceMemoSepLineView.setVisibility(View.GONE);
                    mVoiceMemoLayoutView.setVisibility(View.GONE);
                    moreSummaryText.setText(getString(R.string.more_desc_old));
                } else if (!BluetoothUtil.isSupportRecording(getApplicationContext()) && voiceMemoCount == 0) {
                    mVoiceMemoSepLineView.setVisibility(View.GONE);
                    mVoiceMemoLayoutView.setVisibility(View.GONE);
                    moreSummaryText.setText(getString(R.string.more_desc_norec));
                } else {
                    mVoiceMemoSepLineView.setVisibility(View.VISIBLE);
                    mVoiceMemoLayoutView.setVisibility(View.VISIBLE);
                    moreSummaryText.setText(getString(R.string.more_desc));
                }
                // The pedometer row and the menu item follow BluetoothUtil.isPedoSupport().
                if (BluetoothUtil.isPedoSupport()) {
                    mPedoSepLineView.setVisibility(View.VISIBLE);
                    mPedoLayoutView.setVisibility(View.VISIBLE);
                    if (mMenuToggleAppService != null) {
                        mMenuToggleAppService.setVisible(true);
                    }
                } else {
                    mPedoSepLineView.setVisibility(View.GONE);
                    mPedoLayoutView.setVisibility(View.GONE);
                    if (mMenuToggleAppService != null) {
                        mMenuToggleAppService.setVisible(false);
                    }
                }
            }
        });
    }

    private void setEnableView() {
        BluetoothUtil.isHeadsetConnected(getApplicationContext(), new OnCheckBluetoothHeadsetConnectedListener() {
            @Override
            public void onCheckedConnectionState(int numOfHeadset, boolean isLGHeadsetConnected, boolean isSupportGaia, String name, String mac) {
                // With a matching headset connected, the views are enabled only when
                // toggleAppStop() returns true; otherwise everything is disabled.
                boolean isToggleAppStop = PreferenceHelper.instance(getApplicationContext()).toggleAppStop();
                if (isLGHeadsetConnected) {
                    toggleAllViews(isToggleAppStop);
                } else {
                    // isLGHeadsetConnected is always false in this branch, so this disables all
                    // views.
                    toggleAllViews(isLGHeadsetConnected);
                    hideVoiceMemoMenuWhenNoMemo();
                }
            }
        });
    }

    private void showDisconnectView(int numOfHeadset) {
        // More than one headset shows the multi-connect state; 0 or 1 shows not-connected. The
        // views are disabled and any polling timer stops in both cases.
        if (numOfHeadset > 1) {
            mEasyConnectView.multiConnect(MainActivity.this);
        } else {
            mEasyConnectView.notConnect(MainActivity.this);
        }
        toggleAllViews(false);
        hideVoiceMemoMenuWhenNoMemo();
        if (mBluetoothConnectionCheckTimer != null) {
            mBluetoothConnectionCheckTimer.cancel();
            mBluetoothConnectionCheckTimer = null;
        }
    }

    /**
     * Only ever hides the row, and only when the memo database is empty; making it visible again
     * is left to showConnectedView.
     */
    void hideVoiceMemoMenuWhenNoMemo() {
        DataBaseManager dbMgr = new DataBaseManager(getApplicationContext());
        long voiceMemoCount = dbMgr.getCount();
        Logging.d("voiceMemoCount=" + voiceMemoCount);
        if (voiceMemoCount == 0) {
            mVoiceMemoSepLineView.setVisibility(View.GONE);
            mVoiceMemoLayoutView.setVisibility(View.GONE);
        }
    }

    private void toggleAllViews(boolean flag) {
        // Walks the direct children of the ScrollView and recurses into every ViewGroup, so each
        // view under the scroll content gets the same enabled state.
        for (int i = 0; i < mScrollMain.getChildCount(); i++) {
            mScrollMain.getChildAt(i).setEnabled(flag);
            if (mScrollMain.getChildAt(i) instanceof ViewGroup) {
                toggleViews((ViewGroup) mScrollMain.getChildAt(i), flag);
            }
        }
        // The connect button always takes the opposite state, so it stays usable exactly when the
        // settings are disabled.
        mEasyConnectView.findViewById(R.id.btn_connect).setEnabled(!flag);
        if (mMenuToggleAppService != null) {
            // Visible only when flag is true and the pedometer is supported; in every other case
            // it is hidden.
            mMenuToggleAppService.setVisible(!flag ? false : BluetoothUtil.isPedoSupport() ? true : false);
        }
    }

    private void toggleViews(ViewGroup layout, boolean flag) {
        // The voice memo entry stays enabled regardless of the connection state
        if (layout == mVoiceMemoLayout) {
            // The forced true value is passed into the recursion, so every child of the voice memo
            // row is enabled as well.
            flag = true;
        }
        layout.setEnabled(flag);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof ViewGroup) {
                toggleViews((ViewGroup) child, flag);
            } else {
                child.setEnabled(flag);
            }
        }
    }

    private void menuLabelSetting() {
        readServiceMenuLabelSetting();
        vibrateServiceMenuLabelSetting();
        // Reads the recording state straight from VoiceRecorder instead of waiting for a
        // voice_memo_status broadcast.
        voiceMemoLabelSetting(VoiceRecorder.getInstance(getApplicationContext()).isRecording());
        // The reply is expected as action_gaia_connection_changed, which updates mIsGaiaConnected
        // in the receiver.
        Intent gaiaConnectionStateIntent = new Intent(getString(R.string.action_get_gaia_connection_state));
        sendBroadcast(gaiaConnectionStateIntent);
        if (BluetoothUtil.isPedoSupport()) {
            // Asked only when the pedometer is supported; the reply arrives as pedo_status and
            // sets the label text.
            Intent reqPedoStatusIntent = new Intent("com.lge.tone_n_talk.req_pedo_status");
            sendBroadcast(reqPedoStatusIntent);
        }
    }

    private void readServiceMenuLabelSetting() {
        boolean isOn = PreferenceHelper.instance(getApplicationContext()).isReadServiceOn();
        mSwitchReadServiceOnOff.setChecked(isOn);
    }

    private void vibrateServiceMenuLabelSetting() {
        boolean isOn = PreferenceHelper.instance(getApplicationContext()).isVibrateServiceOn();
        mSwitchVibrateServiceOnOff.setChecked(isOn);
    }

    private void voiceMemoLabelSetting(boolean isRecording) {
        if (isRecording) {
            mVoiceMemoText.setVisibility(View.VISIBLE);
        } else {
            mVoiceMemoText.setVisibility(View.GONE);
            // Stopping the recording also resets the stored seconds, so the next VoiceMemoActivity
            // launch starts from 0.
            updateRecordTimer(0);
        }
    }

    private void pedoStatusLabelSetting(boolean isPedoOn) {
        if (isPedoOn) {
            mPedoText.setText(R.string.health_pedo_on);
        } else {
            mPedoText.setText(R.string.health_pedo_off);
        }
    }

    private void updateRecordTimer(int seconds) {
        // Only stores the value for the next VoiceMemoActivity launch; no view is touched.
        mVoiceRecordSeconds = seconds;
    }

    private void setDefaultApp() {
        // Runs only while isFirstAppSetting() reports true. It builds one enabled bean per package
        // in the resource array plus one for the default SMS app, so an array of 3 packages gives
        // 4 beans. The same list is saved as both the vibrate and the read app list.
        if (mPreferenceHelper.isFirstAppSetting()) {
            ArrayList<AppsBean> defaultApp = new ArrayList<AppsBean>();
            String[] name = getResources().getStringArray(R.array.apps_notifications_package_array);
            for (String packageName : name) {
                // The enabled flag is passed as the string form of true, next to the package name.
                AppsBean message = new AppsBean(String.valueOf(true), packageName);
                defaultApp.add(message);
            }
            AppsBean message = new AppsBean(String.valueOf(true), Settings.Secure.getString(getContentResolver(), SMS_DEFAULT_APPLICATION));
            defaultApp.add(message);
            mPreferenceHelper.putVibrateApps(defaultApp);
            mPreferenceHelper.putReadApps(defaultApp);
        }
    }

    private void startAppsActivity(boolean isReadService) {
        Intent intent = new Intent(getApplicationContext(), AppsNotificationActivity.class);
        // Tells AppsNotificationActivity whether to edit the read service list (true) or the
        // vibrate list (false).
        intent.putExtra("is_read_service_settings", isReadService);
        startActivity(intent);
    }
}
