/*
 * Lets the user pick one of three speed-dial modes (direct dial, favourite call or call history)
 * with radio buttons whose view tags hold the mode numbers, and opens contact pickers for the
 * first two. Every resume reloads the stored mode, and every newly checked button passes its tag's
 * mode; both go through changeCheck, which checks only the button whose tag equals the mode and
 * writes that mode back to PreferenceHelper. The hint texts under each option are swapped for
 * variants that depend on the switch type BluetoothUtil reports.
 */
package kr.sylemex.btreader_common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.activity.base.BaseSubActivity;
import kr.sylemex.btreader_common.activity.speedDial.DirectCallActivity;
import kr.sylemex.btreader_common.activity.speedDial.FavoriteCallActivity;
import kr.sylemex.btreader_common.preference.PreferenceHelper;
import kr.sylemex.btreader_common.utils.BluetoothUtil;

public class SpeedDialActivity extends BaseSubActivity {

	private ImageView mSettingDirectDial;
	private ImageView mSettingFavoriteCall;
	private RadioButton mChkDirectDial;
	private RadioButton mChkFavoriteCall;
	private RadioButton mChkCallHistory;
	private RadioButton mSelectedCheckBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_speed_dial_setting);

		initView();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Restores the radios from the stored mode; changeCheck also writes the same mode back
		// unchanged.
		changeCheck(PreferenceHelper.instance(getApplicationContext()).speedDialMode());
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
	 * Speed Dial Setting View Initialize
	 * 
	 */
	private void initView() {
		mChkDirectDial = (RadioButton) findViewById(R.id.chk_direct_dial);
		mChkFavoriteCall = (RadioButton) findViewById(R.id.chk_favorite_call);
		mChkCallHistory = (RadioButton) findViewById(R.id.chk_call_history);

		mSettingDirectDial = (ImageView) findViewById(R.id.setting_direct_dial);
		mSettingFavoriteCall = (ImageView) findViewById(R.id.setting_favorite_call);

		mChkDirectDial.setOnCheckedChangeListener(mCheckedChangeListener);
		mChkFavoriteCall.setOnCheckedChangeListener(mCheckedChangeListener);
		mChkCallHistory.setOnCheckedChangeListener(mCheckedChangeListener);

		mSettingDirectDial.setOnClickListener(mClickListener);
		mSettingFavoriteCall.setOnClickListener(mClickListener);
		
		TextView textView = (TextView) findViewById(R.id.more_desc_designated_contact_text);
		// Layout texts stay unless the switch type has its own wording; for the last two hints the
		// jog switch takes priority over one-key.
		if (BluetoothUtil.isOneKey()) {
			textView.setText(getString(R.string.more_desc_designated_contact_onekey));
		}
		
		textView = (TextView) findViewById(R.id.more_desc_favorite_contact_text);
		if (BluetoothUtil.isJogSwitch()) {
			textView.setText(getString(R.string.more_desc_favorite_contact_jog));
		} else if (BluetoothUtil.isOneKey()) {
			textView.setText(getString(R.string.more_desc_favorite_contact_onekey));
		}
		
		textView = (TextView) findViewById(R.id.more_desc_call_log_text);
		if (BluetoothUtil.isJogSwitch()) {
			textView.setText(getString(R.string.more_desc_call_log_jog));
		} else if (BluetoothUtil.isOneKey()) {
			textView.setText(getString(R.string.more_desc_call_log_onekey));
		}
	}

	/**
	 * SpeedDial Button Click Listener
	 * 
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The picker opens and its mode is checked in the same tap; setChecked(true) fires the
			// change listener, which saves the mode.
			if (v.getId() == mSettingDirectDial.getId()) {
				directCallContactedPopup();
				mChkDirectDial.setChecked(true);
			} else if (v.getId() == mSettingFavoriteCall.getId()) {
				favoriteCallContactedPopup();
				mChkFavoriteCall.setChecked(true);
			}
		}
	};

	/**
	 * SpeedDial Checkbox Change Listener
	 * 
	 */
	private CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Uncheck events are ignored; changeCheck itself causes them when it clears the other
			// buttons. Calling changeCheck again with the same mode stops there, because
			// setChecked only notifies on a real change. The tag must hold an integer string, or
			// parseInt throws.
			if (isChecked) {
				mSelectedCheckBox = (RadioButton) buttonView;
				changeCheck(Integer.parseInt(mSelectedCheckBox.getTag().toString()));
			}
		}
	};

	/**
	 * Saving Check State & Save Preference
	 * 
	 * @param mode
	 */
	private void changeCheck(int mode) {
		// If the tags were 0, 1 and 2, mode 1 would leave only the favourite-call button checked.
		mChkDirectDial.setChecked(mode == Integer.parseInt(mChkDirectDial.getTag().toString()));
		mChkFavoriteCall.setChecked(mode == Integer.parseInt(mChkFavoriteCall.getTag().toString()));
		mChkCallHistory.setChecked(mode == Integer.parseInt(mChkCallHistory.getTag().toString()));

		// When no tag equals the mode, no button is checked and this fallback still records the
		// call-history button.
		if (mChkDirectDial.isChecked()) {
			mSelectedCheckBox = mChkDirectDial;
		} else if (mChkFavoriteCall.isChecked()) {
			mSelectedCheckBox = mChkFavoriteCall;
		} else {
			mSelectedCheckBox = mChkCallHistory;
		}
		// Saved even when no button matched the mode.
		PreferenceHelper.instance(getApplicationContext()).putSpeedDialMode(mode);
	}

	/**
	 * Direct Contact save popup View Start
	 * 
	 */
	private void directCallContactedPopup() {
		Intent intent = new Intent(this, DirectCallActivity.class);
		startActivity(intent);
	}

	/**
	 * Favorite Contact save popup View Start
	 * 
	 */
	private void favoriteCallContactedPopup() {
		Intent intent = new Intent(this, FavoriteCallActivity.class);
		startActivity(intent);
	}
	
	@Override
	public void compoundButtonClick(View view) {
		if(view instanceof ViewGroup) {
			final ViewGroup parent = (ViewGroup) view;
			
			for (int i=0; i < parent.getChildCount(); i++) {
				View childView = parent.getChildAt(i);
				
				if(childView instanceof ViewGroup) {
					compoundButtonClick(childView);
				}
				
				if (childView instanceof CompoundButton) {
					CompoundButton child = (CompoundButton) childView;
					if (child instanceof RadioButton) {
						if ( !child.isChecked() ) {
							child.setChecked(true);
						}
					} else if (child instanceof CheckBox) {
						child.setChecked(!child.isChecked());
					}
				}
			}
		}
	}
}
