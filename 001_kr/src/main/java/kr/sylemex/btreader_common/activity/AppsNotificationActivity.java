/*
 * Shows a checkable list of launchable apps and saves, per app, whether its notifications are
 * handled, in one of two modes picked by an intent extra: the read list or the vibrate list in
 * PreferenceHelper. On every resume a background task rebuilds the list from the package manager,
 * carries over saved check flags by package name and writes the merged list back. The UI thread
 * then copies the built items into the adapter's list and hides the progress layout. Tapping a row
 * flips both the stored flag and the shown check. An action-bar switch mirrors the service on/off
 * flag, refreshed on resume and on broadcasts.
 */
package kr.sylemex.btreader_common.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.activity.appsNotification.AppsNotificationListAdapter;
import kr.sylemex.btreader_common.activity.appsNotification.AppsNotificationListItem;
import kr.sylemex.btreader_common.activity.base.BaseSNSSettingActivity;
import kr.sylemex.btreader_common.activity.voiceNotification.SelectDialogFragment;
import kr.sylemex.btreader_common.preference.AppsBean;
import kr.sylemex.btreader_common.preference.PreferenceHelper;
import kr.sylemex.btreader_common.utils.DialogUtil;
import kr.sylemex.btreader_common.utils.Logging;
import kr.sylemex.btreader_common.utils.SystemUtil;

public class AppsNotificationActivity extends BaseSNSSettingActivity {
    public static final String SMS_DEFAULT_APPLICATION = "sms_default_application";

    /**
     * True until the options menu is built; mSwitchVoiceNotificationService is only assigned in
     * onCreateOptionsMenu, so code that touches the switch checks this first.
     */
    private boolean mIsFirst = true;
    /**
     * Set from the is_read_service_settings extra in initData, default false; true selects the
     * read app list, read-service flag and voice settings menu, false the vibrate ones.
     */
    private boolean mIsReadService = true;

    private Switch mSwitchVoiceNotificationService;
    private AppsNotificationListAdapter mAppsNotificationAdapter;
    /**
     * The adapter holds this exact list, so it is always cleared and refilled in place, never
     * replaced.
     */
    private ArrayList<AppsNotificationListItem> mArrayListData;
    /**
     * Filled off the main thread by setAppsNotificationData and copied into mArrayListData on the
     * UI thread by setDataAppList.
     */
    private ArrayList<AppsNotificationListItem> mNewArrayListData;
    private LinearLayout mProgressBar;
    private ListView mListView;
    private PackageManager mPackageManager;
    private PreferenceHelper mPreferenceHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps_notifications);
        onInit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume the switch does not exist yet; onCreateOptionsMenu sets its state
        // itself.
        if (!mIsFirst)
            serviceMenuLabelSetting();

        // A new task on every resume, so apps installed or removed in the meantime appear in the
        // list.
        new SetAppDataTask(this).execute();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in initData, which runs once from onCreate.
        unregisterReceiver(mBroadcastReceiver);
    }

    /*
     * 음성 알림 온 또는 오프버튼 메뉴 구성.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.apps_notification_menu, menu);

        View view = menu.findItem(R.id.menu_notification_toggle_app_service).getActionView();
        // The switch lives inside the toggle item's action view, not directly in the menu.
        mSwitchVoiceNotificationService = (Switch) view.findViewById(R.id.action_bar_switch_button);


        mSwitchVoiceNotificationService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored until menu setup is done; after that the current mode goes to
                // accessibilityAndNotiMangerSetting.
                if(!mIsFirst) {
                    accessibilityAndNotiMangerSetting(mIsReadService);
                }
            }
        });
        
        MenuItem overFlowMenu = menu.findItem(R.id.menu_notification_settings);
        // The same item later opens voice settings in read mode or the vibrate pattern dialog
        // otherwise, as onOptionsItemSelected shows.
        if(mIsReadService){
            overFlowMenu.setTitle(R.string.voice_notification_menu);
        } else{
            overFlowMenu.setTitle(R.string.preference_title_vibrate_pattern);
        }

        serviceMenuLabelSetting();
        mIsFirst = false;

        return super.onCreateOptionsMenu(menu);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.menu_notification_settings) {
			if(mIsReadService) {
	            Intent intent = new Intent(getApplicationContext(), VoiceNotificationActivity.class);
	            startActivity(intent);
			} else{
				// Vibrate setting dialog
				setVibratePatternDialog();
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
    @Override
    protected void saveSnsSetting(boolean isReadService) {
        boolean isCheck;

        // Notification listeners exist from API 18, so older devices are checked through
        // accessibility services instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            isCheck = SystemUtil.isContainedInAccessibility(getApplicationContext());
        } else {
            isCheck = SystemUtil.isContainedInNotificationListeners(getApplicationContext());
        }

        // Without access both service flags are cleared and the switch turned off, whatever the
        // mode; with access only the current mode's change is broadcast.
        if (!isCheck){
            PreferenceHelper.instance(getApplicationContext()).putIsVibrateServiceOn(false);
            PreferenceHelper.instance(getApplicationContext()).putIsReadServiceOn(false);
            mSwitchVoiceNotificationService.setChecked(false);
        } else if(isReadService) {
            Intent intent = new Intent(getString(R.string.action_read_service_change));
            sendBroadcast(intent);
        }else {
            Intent intent = new Intent(getString(R.string.action_vibrate_service_change));
            sendBroadcast(intent);
        }
    }
    
    /**
     * Any of the three state-change actions makes the switch re-read the saved flag for the
     * current mode.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		
    		if(getString(R.string.action_auto_read_on).equals(action) ||
    				getString(R.string.action_read_service_changed).equals(action)||
    				getString(R.string.action_vibrate_service_changed).equals(action)) {
    			Logging.d("ChangedByIntent: action=" + action);
    			serviceMenuLabelSetting();
    		}
    	}
    };
    
    /**
     * Must run only after onCreateOptionsMenu, since the switch is null before that.
     */
    private void serviceMenuLabelSetting(){
        boolean isOn;
        if(mIsReadService){
            isOn = PreferenceHelper.instance(getApplicationContext()).isReadServiceOn();
        }else{
            isOn = PreferenceHelper.instance(getApplicationContext()).isVibrateServiceOn();
        }
        mSwitchVoiceNotificationService.setChecked(isOn);
    }

    private void onInit() {
        // initData must come first: it creates mArrayListData, which initView hands to the
        // adapter. The progress layout stays visible until SetAppDataTask finishes.
        initData();
        initView();
        toggleDisplayMode(true);
    }

    private void initData() {
        mIsReadService = getIntent().getBooleanExtra("is_read_service_settings", false);
        mPreferenceHelper = PreferenceHelper.instance(getApplicationContext());
        mPackageManager = getApplicationContext().getPackageManager();
        initListDataArray();
        
        IntentFilter filter = new IntentFilter();		
        filter.addAction(getString(R.string.action_auto_read_on));
        filter.addAction(getString(R.string.action_read_service_changed));
        filter.addAction(getString(R.string.action_vibrate_service_changed));
        registerReceiver(mBroadcastReceiver, filter);
        
        // Set activity label according to read and vibrate mode.
        if(mIsReadService){
	        // Only read mode retitles the screen and its description; vibrate mode keeps the
	        // layout's own texts.
	        setTitle(getResources().getString(R.string.voice_notification_title));
	        TextView desc = (TextView)findViewById(R.id.apps_notifications_desc);
	        desc.setText(getResources().getString(R.string.voice_notification_msg_apps));
        }
    }

    private void initView() {
        mProgressBar = (LinearLayout) findViewById(R.id.apps_notifiacations_progress);
        mListView = (ListView) findViewById(R.id.apps_notifiacations_list);

        // The adapter keeps a reference to mArrayListData, so later in-place changes reach it
        // after notifyDataSetChanged.
        mAppsNotificationAdapter = new AppsNotificationListAdapter(this, mArrayListData);
        // A tap on the row and a tap on its check box both toggle the same item.
        mAppsNotificationAdapter.setOnClickAppsListener(new AppsNotificationListAdapter.OnClickAppsNotifiaction() {
            @Override
            public void onClickAppsNotifiacationItem(int position) {
                setCheckStatus(position);
            }

            @Override
            public void onClickCheck(int position) {
                setCheckStatus(position);
            }
        });
        mListView.setAdapter(mAppsNotificationAdapter);
    }

    /**
     * Static nested task holding the activity: doInBackground builds the data off the main thread,
     * onPostExecute publishes it and hides the progress on the UI thread. The result value is
     * always RESULT_SUCCESS and is not read.
     */
    private static class SetAppDataTask extends AsyncTask<Void, Void, Integer> {
        private static final int RESULT_SUCCESS = 1;

        private AppsNotificationActivity mActivity;

        public SetAppDataTask(AppsNotificationActivity activity) {
            mActivity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            mActivity.setAppsNotificationData();
            return RESULT_SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer result) {
            mActivity.setDataAppList();
            mActivity.toggleDisplayMode(false);
        }
    }

    /**
     * Rebuilds both the saved list and the display list from the launcher apps. Example: saved [A
     * true, B false], launcher returns A, C and this app; the result is [A true, C false], B is
     * dropped and this app is skipped. Synchronized with setCheckStatus and setDataAppList, so a
     * tap waits for a running rebuild instead of reading its lists half built.
     */
    private synchronized void setAppsNotificationData() {
        ArrayList<AppsBean> readApps;
        if(mIsReadService){
            readApps = mPreferenceHelper.getReadApps();
        } else{
            readApps = mPreferenceHelper.getVibrateApps();
        }
        
        ArrayList<AppsBean> newReadApps = new ArrayList<AppsBean>();

        int size = readApps.size();

        if (mNewArrayListData != null) {
            mNewArrayListData.clear();
        } else {
            mNewArrayListData = new ArrayList<AppsNotificationListItem>();
        }

        // With nothing saved every app starts unchecked and the lookup loop is skipped.
        boolean isFirst = size == 0 ? true : false;

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Lists every activity that answers MAIN with LAUNCHER, that is, the apps shown in a
        // launcher.
        List<ResolveInfo> list = mPackageManager.queryIntentActivities(intent, 0);
        int i = 0;
        for (ResolveInfo info : list) {
            //Prevent adding this app and contacts in the list.
            if (!(getPackageName().equals(info.activityInfo.applicationInfo.packageName) || "com.android.contacts".equals(
                    info.activityInfo.applicationInfo.packageName))) {
            
	            boolean isChecked = false;
	            if (!isFirst) {
	                // Linear search by package name; the first match supplies the saved flag.
	                for (int j = 0; j < size; j++) {
	                    if (readApps.get(j).getPackageName().equals(info.activityInfo.applicationInfo.packageName)) {
	                        isChecked = Boolean.parseBoolean(readApps.get(j).getIsCheck());
	                        break;
	                    }
	                }
	            }
	
	            // The check flag is stored as the string "true" or "false".
	            AppsBean message = new AppsBean(String.valueOf(isChecked), info.activityInfo.applicationInfo.packageName);
	            newReadApps.add(message);
	            addListItem(info, i, isChecked);
	            // i advances only for kept apps, so each item's index equals its position in
	            // newReadApps; setCheckStatus depends on this.
	            i++;
            }
        }
        
        // Overwrites the saved list, so entries for apps no longer installed are removed.
        if(mIsReadService){
            mPreferenceHelper.putReadApps(newReadApps);
        } else{
            mPreferenceHelper.putVibrateApps(newReadApps);
        }
    }

    private void addListItem(ResolveInfo info, int i, boolean isChecked) {
        AppsNotificationListItem item = new AppsNotificationListItem();
        item.setAppsName(info.loadLabel(mPackageManager).toString());
        item.setAppsIcon(info.activityInfo.loadIcon(mPackageManager));
        // Links the row to its entry in the saved list.
        item.setAppsIndex(i);
        item.setIsCheck(isChecked);

        mNewArrayListData.add(item);
    }

    /**
     * Maps the row to its saved entry through getAppsIndex, replaces that entry with the negated
     * flag and saves the list. Example: index 2 stored as "false" becomes "true". The row item is
     * flipped too and the list redrawn.
     */
    private synchronized void setCheckStatus(int position) {
        ArrayList<AppsBean> readApps;
        if(mIsReadService){
            readApps = mPreferenceHelper.getReadApps();
        } else{
            readApps = mPreferenceHelper.getVibrateApps();
        }
        
        int index = mArrayListData.get(position).getAppsIndex();
        boolean isCheck = Boolean.parseBoolean(readApps.get(index).getIsCheck());
        String packageName = readApps.get(index).getPackageName();
        // Removing then inserting at the same index keeps the order aligned with the stored
        // indexes.
        readApps.remove(index);

        AppsBean appBean = new AppsBean(String.valueOf(!isCheck), packageName);
        readApps.add(index, appBean);
        if(mIsReadService){
            mPreferenceHelper.putReadApps(readApps);
        } else{
            mPreferenceHelper.putVibrateApps(readApps);
        }

        // Flipped after the copy in setDataAppList, so the row shown changes even when a rebuild
        // has just made new item objects.
        setDataAppList();
        mArrayListData.get(position).setIsCheck(isCheck ? false : true);
    }

    private synchronized void setDataAppList() {
        // Null until the first background task runs, in which case nothing happens.
        final ArrayList<AppsNotificationListItem> arrayList = mNewArrayListData;

        if (arrayList != null) {
        	// Cleared in place so the adapter's reference stays valid, then refilled from the
        	// latest build.
        	initListDataArray();
        	
            for (AppsNotificationListItem item : arrayList) {
                mArrayListData.add(item);
            }
            mAppsNotificationAdapter.notifyDataSetChanged();
        }
    }

    private void initListDataArray() {
        if (mArrayListData != null) {
            mArrayListData.clear();
        } else {
            mArrayListData = new ArrayList<AppsNotificationListItem>();
        }
    }

    private void toggleDisplayMode(boolean isLoading) {
        if (isLoading) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }
    
    private void setVibratePatternDialog() {
        // Preselects the saved messenger vibrate choice.
        int selectedId = PreferenceHelper.instance(getApplicationContext()).vibrateMessenger();
        SelectDialogFragment patternSelectDialog = new SelectDialogFragment(null, "messenger", selectedId);
        // 3: vibrate pattern setting mode
        patternSelectDialog.setSettingMode(DialogUtil.VIBRATION_FREQUENCY);
        // Radio mode allows a single selection.
        patternSelectDialog.setRadioMode(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        patternSelectDialog.show(ft, "dialog");
    }
}
