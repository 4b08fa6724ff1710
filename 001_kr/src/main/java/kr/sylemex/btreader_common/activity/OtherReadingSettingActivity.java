/*
 * Binds three reading options to checkboxes backed by PreferenceHelper: reading while the display
 * is off, beep only, and lowering the volume while music plays. onCreate loads each box from its
 * stored value and then attaches one shared listener. From then on each toggle writes the new
 * state straight back to its own preference, so the screen needs no save step.
 */
package kr.sylemex.btreader_common.activity;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.activity.base.BaseSubActivity;
import kr.sylemex.btreader_common.preference.PreferenceHelper;
import kr.sylemex.btreader_common.utils.Logging;

public class OtherReadingSettingActivity extends BaseSubActivity {

	private CheckBox mChkReadWhenDisplayOff;
	private CheckBox mChkBeepOnly;
	private CheckBox mCheckReduceVolume;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_etc_read_setting);

		mChkReadWhenDisplayOff = (CheckBox) findViewById(R.id.chk_read_when_display_off);
		mChkBeepOnly = (CheckBox) findViewById(R.id.chk_beep_only);
		mCheckReduceVolume = (CheckBox) findViewById(R.id.chk_reduce_volume);

		// States are loaded before the listener is attached, so setting them here does not write
		// them back to preferences.
		mChkReadWhenDisplayOff.setChecked(PreferenceHelper.instance(getApplicationContext()).isReadWhenDisplayOff());
		mChkBeepOnly.setChecked(PreferenceHelper.instance(getApplicationContext()).isBeepOnly());
		mCheckReduceVolume.setChecked(PreferenceHelper.instance(getApplicationContext()).isReduceVolumeWhenMusicPlaying());
		
		mChkReadWhenDisplayOff.setOnCheckedChangeListener(mCheckedChangeListener);
		mChkBeepOnly.setOnCheckedChangeListener(mCheckedChangeListener);
		mCheckReduceVolume.setOnCheckedChangeListener(mCheckedChangeListener);

	}

	private CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The toggled box is found by id; its isChecked() equals the isChecked argument, so
			// either would give the same stored value.
			if(buttonView.getId() == mChkReadWhenDisplayOff.getId()) {
				Logging.d("ChkReadWhenDisplayOff=" + mChkReadWhenDisplayOff.isChecked());
				PreferenceHelper.instance(getApplicationContext()).putReadWhenDisplayOff(mChkReadWhenDisplayOff.isChecked());
			}else if (buttonView.getId() == mChkBeepOnly.getId()) {
				Logging.d("ChkBeepOnly=" + mChkBeepOnly.isChecked());
				PreferenceHelper.instance(getApplicationContext()).putBeepOnly(mChkBeepOnly.isChecked());
			}else if (buttonView.getId() == mCheckReduceVolume.getId()) {
				Logging.d("CheckReduceVolume=" + mCheckReduceVolume.isChecked());
				PreferenceHelper.instance(getApplicationContext()).putReduceVolumeWhenMusicPlaying(mCheckReduceVolume.isChecked());
			}
		}
	};
}
