/*
 * Walks the user through the system settings that let SNS notifications be read, then passes the
 * chosen on/off value to the subclass through saveSnsSetting. Below API 18 (JELLY_BEAN_MR2) the
 * accessibility service must be on; from API 18 the accessibility service must be turned off and
 * notification-listener access turned on. Each missing step shows a dialog whose setting button
 * opens that settings screen for a result. onActivityResult then either checks again or saves, and
 * cancelling a dialog saves at once.
 */
package kr.sylemex.btreader_common.activity.base;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.activity.dialog.SimpleDialogFragment;
import kr.sylemex.btreader_common.preference.PreferenceHelper;
import kr.sylemex.btreader_common.utils.SystemUtil;

/**
 * 
 * SNS 알림을 위한 세팅 액티비티
 * 
 *
 */
public abstract class BaseSNSSettingActivity extends BaseSubActivity {

	private static final int REQUEST_CODE_ACCESSIBILITY = 1001;
	private static final int REQUEST_CODE_NOTIFICATION_LISTENER = 1002;
	
	/**
	 * Its result runs the whole check again, so the notification-listener step can follow once
	 * accessibility is off.
	 */
	private static final int REQUEST_CODE_TURN_OFF_ACCESSIBILITY = 1003;


	protected PreferenceHelper mPreferenceHelper;


	/**
	 * Keeps the requested value across the dialog and the settings screen, since neither the
	 * button callbacks nor onActivityResult receive it.
	 */
	private boolean m_isReadService = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPreferenceHelper = PreferenceHelper.instance(getApplicationContext());
	}

	


	/**
	 * 접근성 및 알림 권한 설정 요청
	 * @param readOrNot
	 */
	protected void accessibilityAndNotiMangerSetting(boolean readOrNot){
		// Stored first, because every later save path reads this field rather than the argument.
		m_isReadService = readOrNot;
		// android 4.3 미만은 접근성 설정
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
			// accessibility가 세팅되어있지 않으면 
			if(!SystemUtil.isContainedInAccessibility(getApplicationContext())){
				setSettingDialog(getString(R.string.accessibility_note_msg), Settings.ACTION_ACCESSIBILITY_SETTINGS, REQUEST_CODE_ACCESSIBILITY);
			}else{
				saveSnsSetting(m_isReadService);
			}
		// android 4.3 이상은 접근성 제거 + notification manager 설정
		}else{
			// accessibility가 세팅되어 있으면 
			if(SystemUtil.isContainedInAccessibility(getApplicationContext())){
				setSettingDialog(getString(R.string.accessibility_off_msg), Settings.ACTION_ACCESSIBILITY_SETTINGS, REQUEST_CODE_TURN_OFF_ACCESSIBILITY);
			}else{
				if (SystemUtil.isContainedInNotificationListeners(getApplicationContext())) {
					saveSnsSetting(m_isReadService);
				} else {
					setSettingDialog(getString(R.string.notification_note_msg), ACTION_NOTIFICATION_LISTENER_SETTINGS, REQUEST_CODE_NOTIFICATION_LISTENER);
				}
			}

		}
	}
	
	
	private void setSettingDialog(final String msg, final String settingAction, final int requestCode){
		final SimpleDialogFragment fragment = new SimpleDialogFragment();
		fragment.setTitle(getString(R.string.note));
		fragment.setMessage(msg);
		fragment.setTitleIcon(R.drawable.ic_dialog_info_holo);
		fragment.setOnOkClickLitener(getString(R.string.setting), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(settingAction);
				startActivityForResult(intent, requestCode);
				fragment.getDialog().dismiss();
			}

		});
		fragment.setOnCancelClickLitener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveSnsSetting(m_isReadService);
				fragment.getDialog().dismiss();
			}

		});
		// Back and outside touches cannot close the dialog, so every exit goes through a button:
		// one opens settings, the other saves.
		fragment.setCancelable(false);
		final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		fragment.show(ft, "dialog");
	}
	
	


	protected abstract void saveSnsSetting(boolean isOn);	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	    switch (requestCode) {  
       	case REQUEST_CODE_TURN_OFF_ACCESSIBILITY :   
       		// Example on API 19 with accessibility on and no listener: this code comes back here,
       		// then the listener dialog uses 1002, and its result saves. If accessibility is still
       		// on, the same dialog appears again.
       		accessibilityAndNotiMangerSetting(m_isReadService);
       		break;
        case REQUEST_CODE_ACCESSIBILITY :
        case REQUEST_CODE_NOTIFICATION_LISTENER :
        	// Saves whatever resultCode is, and whether or not the user actually enabled the
        	// setting.
        	saveSnsSetting(m_isReadService);
        	break;    
	    }    
		
	}

	/**
	 * Intent action for the notification-listener settings screen, used only in the API 18 and
	 * above branch.
	 */
	private static final String ACTION_NOTIFICATION_LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";


}
