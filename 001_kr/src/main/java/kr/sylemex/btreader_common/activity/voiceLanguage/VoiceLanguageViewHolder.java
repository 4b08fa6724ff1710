/*
 * Holds one language row's name TextView and RadioButton, found once in the inflated view so
 * VoiceLanguageAdapter.getView can reuse them on recycled rows.
 */
package kr.sylemex.btreader_common.activity.voiceLanguage;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import kr.sylemex.btreader_common.R;

public class VoiceLanguageViewHolder {

	private TextView mTextName;
	private RadioButton mRadioButton;
	
	public VoiceLanguageViewHolder(View $view) {
		mTextName = (TextView) $view.findViewById(R.id.text_name);
		mRadioButton = (RadioButton) $view.findViewById(R.id.language_button);
	}
	
	public TextView getTextName() {
		return mTextName;
	}
	
	public RadioButton getRadioButton() {
		return mRadioButton;
	}
}
