/*
 * Shows the extra-settings screen with rows for the speed-dial button, the FF button and the voice
 * language, each opening its own settings activity. On each resume it first asks BluetoothUtil
 * about the connected headset. Only inside that callback are rows hidden for missing features, the
 * preference helper and view fields bound, and the status labels filled, so those fields stay null
 * until the callback has run. The language label arrives later through OnResult. Tapping the
 * speed-dial row first demands contact permission; if the system dialog comes back with everything
 * granted, onRequestPermissionsResult opens the speed-dial screen instead.
 */
package kr.sylemex.btreader_common.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.activity.base.BaseActivity;
import kr.sylemex.btreader_common.activity.voiceLanguage.OnGetLanguageInfoResult;
import kr.sylemex.btreader_common.activity.voiceLanguage.VoiceLanguageUtil;
import kr.sylemex.btreader_common.preference.PreferenceHelper;
import kr.sylemex.btreader_common.utils.AddressUtil;
import kr.sylemex.btreader_common.utils.BluetoothUtil;
import kr.sylemex.btreader_common.utils.Logging;
import kr.sylemex.btreader_common.utils.RuntimePermissionUtil;
import kr.sylemex.btreader_common.utils.listener.OnCheckBluetoothHeadsetConnectedListener;

public class MoreSettingActivity extends BaseActivity implements OnGetLanguageInfoResult {

	/**
	 * Kept so the anonymous click listener can hand this activity to the permission helper; inside
	 * the listener, 'this' would be the listener itself.
	 */
	private Activity mThisActivity = this;

	private PreferenceHelper mPreferenceHelper;

	private LinearLayout mCallButtonLayout;
	private LinearLayout mFFButtonLayout;
	private LinearLayout mSetLanguageLayout;

	private TextView mCallButtonText;
	private TextView mFFButtonText;
	private TextView mSetLanguageText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_settings);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The callback's headset arguments are not read; only the feature checks inside it matter.
		// This runs on every resume, so listeners are reattached and labels refreshed each time
		// the user comes back from a sub-screen.
		BluetoothUtil.isHeadsetConnected(this, new OnCheckBluetoothHeadsetConnectedListener() {

			@Override
			public void onCheckedConnectionState(int numOfHeadset,
					boolean isLGHeadsetConnected, boolean isSupportGaia,
					String name, String address) {
				if (!BluetoothUtil.isSupportNewFeature()) {
					Logging.d("Not support new features");
					// Without new-feature support the FF button row and its separator, the language
					// heading and row, and the end separator are hidden before the listeners are
					// set up.
					findViewById(R.id.layout_more_settings_ff_button).setVisibility(View.GONE);
					findViewById(R.id.more_category_language_text).setVisibility(View.GONE);
					findViewById(R.id.layout_more_settings_language).setVisibility(View.GONE);
					findViewById(R.id.button_separate_line).setVisibility(View.GONE);
					findViewById(R.id.end_separate_line).setVisibility(View.GONE);
				} else {
					// With new features present but no recording support, only the FF button row
					// and its separator are dropped; the language heading and row stay visible.
					if (!BluetoothUtil.isSupportRecording(getApplicationContext())) {
						Logging.d("Not support recording");
						findViewById(R.id.button_separate_line).setVisibility(View.GONE);
						findViewById(R.id.layout_more_settings_ff_button).setVisibility(View.GONE);
					}
				}
				// Must come before menuLabelSetting, which writes into the TextViews and reads the
				// mPreferenceHelper that onInit assigns.
				onInit();
				menuLabelSetting();
			}
		});

	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void onInit() {
		initData();
		initView();
	}

	private void initData() {
		mPreferenceHelper = PreferenceHelper.instance(getApplicationContext());
	}

	private void initView() {
		mCallButtonLayout = (LinearLayout) findViewById(R.id.layout_more_settings_call_button);
		mFFButtonLayout = (LinearLayout) findViewById(R.id.layout_more_settings_ff_button);
		mSetLanguageLayout = (LinearLayout) findViewById(R.id.layout_more_settings_language);
		
		mCallButtonText = (TextView) findViewById(R.id.text_more_settings_call_button_status);
		mFFButtonText = (TextView) findViewById(R.id.text_more_settings_ff_button_status);
		mSetLanguageText = (TextView) findViewById(R.id.text_more_settings_language_status);
		
		mCallButtonLayout.setOnClickListener(mLayoutClickListener);
		mFFButtonLayout.setOnClickListener(mLayoutClickListener);
		mSetLanguageLayout.setOnClickListener(mLayoutClickListener);
	}

	private void menuLabelSetting() {
		speedDialLabelSetting();
		ffButtonLabelSetting();
		// Same condition that hid the language row above, so no language request is made for a row
		// that is gone.
		if (BluetoothUtil.isSupportNewFeature()) {
			voiceLanguageLabelSetting();
		}
	}
	
	/** Show Speed Dial Category Label for the current speed dial mode.
	 *  If no contact is selected, show guide text notifying that user has to select the contact. */
	private void speedDialLabelSetting() {
		// Stays null when the stored mode matches none of the three integer resources, and the
		// label is then cleared. For direct dial with no saved contact, the label becomes the
		// direct-dial title followed by the select-contact prompt in parentheses.
		String str = null;
		int mode = mPreferenceHelper.speedDialMode();
		if (mode == getResources().getInteger(R.integer.speed_dial_direct_dial)) {
			String name = AddressUtil.directDialContactName(getApplicationContext());
			if(TextUtils.isEmpty(name)) {
				name = "(" + getString(R.string.more_desc_select_contact) + ")";
			}
			str = getString(R.string.title_direct_dial) + name;
		} else if (mode == getResources().getInteger(R.integer.speed_dial_favorite_call)) {
			String names = AddressUtil.favoriteCallContactsName(getApplicationContext());
			if(TextUtils.isEmpty(names)) {
				names = "(" + getString(R.string.more_desc_select_contact) + ")";
			}
			str = getString(R.string.more_menu_favorite_contact) + names;
		} else if (mode == getResources().getInteger(R.integer.speed_dial_call_history)) {
			str = getString(R.string.title_call_history);
		}
		mCallButtonText.setText(str);
	}

	private void ffButtonLabelSetting() {
		int mode = mPreferenceHelper.getFFButtonMode();
		// Any mode other than the two ButtonFunctionActivity constants leaves the text as the
		// layout or an earlier resume set it.
		switch (mode) {
		case ButtonFunctionActivity.MODE_VOICE_MEMO:
			mFFButtonText.setText(R.string.more_memu_voice_memo);
			break;
		case ButtonFunctionActivity.MODE_CURRENT_TIME:
			mFFButtonText.setText(R.string.more_memu_current_time);
			break;
		}
	}
	
	private void voiceLanguageLabelSetting() {
		// Passes this activity as the OnGetLanguageInfoResult callback, so the label is written
		// later in OnResult rather than here.
		VoiceLanguageUtil.getInstance(getApplicationContext()).requestVoiceLanguageInfo(this);
	}

	private View.OnClickListener mLayoutClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Rows are told apart by comparing the clicked view's id with the ids of the layouts
			// bound in initView.
			if (v.getId() == mCallButtonLayout.getId()) {
				// If the permission is not yet held, nothing starts here. The request result
				// arrives in onRequestPermissionsResult, which opens SpeedDialActivity when
				// everything is granted.
				if(RuntimePermissionUtil.demandContactPermission(mThisActivity)) {
					Intent intent = new Intent(getApplicationContext(), SpeedDialActivity.class);
					startActivity(intent);
				}
			} 
			else if (v.getId() == mFFButtonLayout.getId()) {
				Intent intent = new Intent(getApplicationContext(), ButtonFunctionActivity.class);
				startActivity(intent);
			} 
			else if (v.getId() == mSetLanguageLayout.getId()) {
				Intent intent = new Intent(getApplicationContext(), VoiceLanguageActivity.class);
				startActivity(intent);
			}

		}
	};


	
	@Override
	public void OnResult(String statusCode, ArrayList<String> languageStringList, int currentIndex) {
		// A negative index means no current language is known, so the label is left unchanged;
		// statusCode is not checked.
		if ( currentIndex >= 0 ){
			mSetLanguageText.setText(languageStringList.get(currentIndex));
		}
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Every permission result reaching this activity is treated as the contact request from
		// the speed-dial row; requestCode is not checked.
		boolean isAllGranted = RuntimePermissionUtil.verifyRequestGranted(grantResults);
		Logging.d("is all permissons granted =" + isAllGranted);
		
		if(isAllGranted) {
			Intent intent = new Intent(getApplicationContext(), SpeedDialActivity.class);
			startActivity(intent);
		} else {
			// A denial counts as fixed when the system no longer offers a rationale, as after the
			// user chose not to be asked again. A granted permission stores false.
			for(int i=0; i<permissions.length; i++) {
				String p = permissions[i];
				boolean isFixedDeny = false;
				if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					isFixedDeny = !shouldShowRequestPermissionRationale(p);
				}
				
				PreferenceHelper.instance(this).setUserDenyFixedPermission(p, isFixedDeny);
				Logging.d(p + " >> user fixed deny = "+ isFixedDeny);
			}
		}
	}
}
