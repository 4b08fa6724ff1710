/*
 * Single-choice settings popup that inflates a title, a list and OK/cancel buttons, fills the list
 * according to the setting mode, and writes the checked row to preferences in saveSetting. The
 * mode, radio flag, name, value and file info must be set before init runs: initView builds the
 * adapter from the radio flag, and initData picks the title and loader from the mode. Unless an
 * outside listener is installed, clicking a row previews the choice through a broadcast or a beep.
 * The TTS engine list fills asynchronously in a TextToSpeech init callback, which also sets the
 * initial check.
 */
package kr.sylemex.btreader_common.activity.voiceNotification;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.speech.tts.TextToSpeech;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.activity.voiceMemo.FileInfo;
import kr.sylemex.btreader_common.preference.PreferenceHelper;
import kr.sylemex.btreader_common.utils.BeepSoundUtil;
import kr.sylemex.btreader_common.utils.DialogUtil;
import kr.sylemex.btreader_common.utils.SystemUtil;

public class SelectPopupView extends LinearLayout {

	//--Members
	private TextToSpeech mSystemTTS;
	private TextView mTitleText;
	private LinearLayout mBtnLayout;
	private Button mBtnOk;
	private Button mBtnCancel;
	private ListView mListview;
	private SelectPopUpListAdapter mAdapter;
	private PreferenceHelper mPreferenceHelper;
	private boolean mIsRadioMode = false;
	private int mSettingMode = 0;
	private FileInfo mFilenfo;
	private String mCurrentName;
	private int mCurrentValue;
	
	public SelectPopupView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Assigns the fields before init because init reads all of them; the other constructors keep
	 * the defaults.
	 */
	public SelectPopupView(Context context,int mode,boolean radioMode,String name,int value,FileInfo info) {
		super(context);
		mFilenfo = info;
		mSettingMode = mode;
		mIsRadioMode = radioMode;
		mCurrentName = name;
		mCurrentValue = value;
		init(context);
	}
	public SelectPopupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SelectPopupView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		initView(context);
		initData();
	}

	public void setBtnClickListener(OnClickListener okListener,OnClickListener cancelListener){
		mBtnOk.setOnClickListener(okListener);
		mBtnCancel.setOnClickListener(cancelListener);
	}
	
	/**
	 * A null listener installs the built-in preview listener, so rows still react to clicks.
	 */
	public void setListItemClickListenre(AdapterView.OnItemClickListener l){
		if(l != null){
			mListview.setOnItemClickListener(l);
		}else{
			mListview.setOnItemClickListener(mItemClickListener);
		}
		
	}

	private void initView(Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.subview_select_dialog, null);
		
		mTitleText = (TextView) view.findViewById(R.id.dialog_title_text);
		
		mBtnLayout = (LinearLayout) view.findViewById(R.id.dialog_btn_layout);
		mBtnOk = (Button) view.findViewById(R.id.btn_ok);
		mBtnCancel = (Button) view.findViewById(R.id.btn_cancel);
		
		mListview = (ListView) view.findViewById(android.R.id.list);

		mAdapter = new SelectPopUpListAdapter(mIsRadioMode);
		mListview.setAdapter(mAdapter);
		mListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(params);
		
		addView(view);
	}

	private void initData() {
		mPreferenceHelper = PreferenceHelper.instance(getContext());

		// 0: beep sound, 1: TTS engine, 2: voice speed, 3: vibrate pattern, 4: memo edit, 5: memo detail
		switch (mSettingMode) {
		case DialogUtil.SOUND_SETTING_MODE:
			mTitleText.setText(R.string.preference_title_beep);
			loadSoundData();
			break;
		case DialogUtil.TTS_ENGINE_SETTING_MODE:
			mTitleText.setText(R.string.voice_notification_tts_title);
			loadTTSEngines();
			break;
		case DialogUtil.VOICE_SPEED_SETTING_MODE:
			mTitleText.setText(R.string.preference_title_voice_speed);
			loadVoiceSpeedData();
			break;
		case DialogUtil.VIBRATION_FREQUENCY:
			mTitleText.setText(R.string.preference_title_vibrate_pattern);
			loadVibratePatternData();
			break;
		// Memo edit hides the button row, and saveSetting also skips this mode.
		case DialogUtil.VOICE_MEMO_EDIT:
			mTitleText.setText(mCurrentName);
			mBtnLayout.setVisibility(View.GONE);
			loadMemoEditData();
			break;
		// The file info must reach the adapter before the rows load so that each row can show its
		// file detail; the cancel button is hidden.
		case DialogUtil.VOICE_MEMO_DETAIL:
			mAdapter.setFileInfo(mFilenfo);
			mTitleText.setText(mCurrentName);
			mBtnCancel.setVisibility(View.GONE);
			mListview.setDividerHeight(0);
			loadMemoDetailData();
			break;
		default:
			break;
		}

	}
	
	/**
	 * Previews a row without saving anything. Speed mode broadcasts the row id, parsed as a speed,
	 * with a sample message. Vibration mode broadcasts the 1-based row number. Sound mode beeps
	 * the sound named after the row, so row 0 plays sound1. Other modes do nothing.
	 */
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			SelectDialogBean data = (SelectDialogBean) mAdapter.getItem(position);
			
			if (mSettingMode == DialogUtil.VOICE_SPEED_SETTING_MODE) {
				int speed = Integer.parseInt(data.mId);
				Intent intent = new Intent(getContext().getString(R.string.action_just_speak_for_voice_speed_changed));
				String msg = getContext().getString(R.string.tts_speech_synthesis_in_lan);
				intent.putExtra("message", msg);
				intent.putExtra("speed", speed);
				getContext().sendBroadcast(intent);
			}else if(mSettingMode == DialogUtil.VIBRATION_FREQUENCY){
				Intent intent = new Intent(getContext().getString(R.string.action_just_vibrate));
				intent.putExtra("vibrate", position+1);
				getContext().sendBroadcast(intent);
			}else if(mSettingMode == DialogUtil.SOUND_SETTING_MODE){
				BeepSoundUtil.justBeep(getContext(),"sound"+(position+1));
			} 		
		}
	};
	
	/**
	 * Pairs the name and id arrays by index, so the id array needs at least as many entries as the
	 * name array. Then it checks the row whose id equals the stored beep sound.
	 */
	private void loadSoundData() {
		
		String[] items = getResources().getStringArray(R.array.sound_name_array);
		String[] id = getResources().getStringArray(R.array.sound_id_array);
		
		int index = 0;
		for (String item : items) {
			SelectDialogBean bean = new SelectDialogBean(id[index],items[index]);
			mAdapter.add(bean);
			index++;
		}
		
		mAdapter.notifyDataSetChanged();
		changeCheck(mPreferenceHelper.beepSound());
	}
	
	private void loadVoiceSpeedData() {
		
		String[] items = getResources().getStringArray(R.array.voice_speed_array);
		String[] id = getResources().getStringArray(R.array.voice_id_array);
		
		int index = 0;
		for (String item : items) {
			SelectDialogBean bean = new SelectDialogBean(id[index],items[index]);
			mAdapter.add(bean);
			index++;
		}
		
		// The stored speed is compared as text, so speed 3 matches the row whose id is "3"; with
		// no match, nothing is checked.
		changeCheck(String.valueOf(mPreferenceHelper.voiceSpeed()));
	}
	
private void loadVibratePatternData() {
		
		String[] items = getResources().getStringArray(R.array.vibrate_pattern_name);
		String[] id = getResources().getStringArray(R.array.vibrate_pattern_id_array);
		
		int index = 0;
		for (String item : items) {
			SelectDialogBean bean = new SelectDialogBean(id[index],items[index]);
			mAdapter.add(bean);
			index++;
		}
		mAdapter.notifyDataSetChanged();
		
		// mCurrentValue is 1-based here: a value of 2 checks row 1.
		mListview.setItemChecked(mCurrentValue-1, true);
	}
	
	private void loadMemoEditData() {
		
		String[] items = getResources().getStringArray(R.array.voice_memo_edit_array);
		// Ids come from the voice speed id array, which needs at least as many entries as the edit
		// labels.
		String[] id = getResources().getStringArray(R.array.voice_id_array);
		
		int index = 0;
		for (String item : items) {
			SelectDialogBean bean = new SelectDialogBean(id[index],items[index]);
			mAdapter.add(bean);
			index++;
		}
		mAdapter.notifyDataSetChanged();
	}
	
	private void loadMemoDetailData() {
		
		String[] items = getResources().getStringArray(R.array.voice_memo_detail_array);
		// Name and id are read from the same array, so each detail row's id equals its label.
		String[] id = getResources().getStringArray(R.array.voice_memo_detail_array);
		
		int index = 0;
		for (String item : items) {
			SelectDialogBean bean = new SelectDialogBean(id[index],items[index]);
			mAdapter.add(bean);
			index++;
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Clears every check, then checks only the first row whose id equals the given id. With no
	 * match, no row stays checked, and saveSetting then has no checked row to read.
	 */
	private void changeCheck(String id){
		
		for (int i = 0; i < mAdapter.getCount(); i++) {
			mListview.setItemChecked(i, false);
		}
		
		
		for (int i = 0; i < mAdapter.getCount(); i++) {
			SelectDialogBean bean = (SelectDialogBean) mAdapter.getItem(i);
			if(id.equals(bean.mId)){
				mListview.setItemChecked(i, true);
				break;
			}
		}
	}
	/**
	 * Runs once the TextToSpeech instance is ready. That instance serves only to list the
	 * installed engines, so it is shut down on either outcome.
	 */
	private TextToSpeech.OnInitListener mInitListener = new TextToSpeech.OnInitListener() {
		@Override
		public void onInit(int status) {
			if (status == TextToSpeech.SUCCESS) {
				for (TextToSpeech.EngineInfo engine : mSystemTTS.getEngines()) {
					try {
						// Each engine's package name becomes the row id and its app label the row
						// name; an engine whose package lookup throws is logged and left out.
						ApplicationInfo ai = getContext().getPackageManager().getApplicationInfo(engine.name,0);
						String name = getContext().getPackageManager().getApplicationLabel(ai).toString();
						
						SelectDialogBean bean = new SelectDialogBean(engine.name,name);
						mAdapter.add(bean);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				mSystemTTS.shutdown();
				mSystemTTS = null;
				
				mAdapter.notifyDataSetChanged();
				// The initial check can only be set here, after the rows exist.
				selectTTS();
			} else {
				// On failure the list keeps only the LG row, if one was added, and nothing is
				// checked.
				mSystemTTS.shutdown();
				mSystemTTS = null;
			}
		}
	};
	
	private void loadTTSEngines() {
		try{
			if (mSystemTTS != null) {
				mSystemTTS.stop();
				mSystemTTS.shutdown();
				mSystemTTS = null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		//LG TTS Engine
		if (SystemUtil.isChineseSystemLanguage(getContext()) && SystemUtil.isChinesePackage(getContext())) {
			// The adapter is still empty at this point, so when the LG row is present it is row 0.
			SelectDialogBean bean = new SelectDialogBean(getContext().getString(R.string.mtalk_tts_package_name_new),getContext().getString(R.string.tts_lg));
			mAdapter.add(bean);
		}
		
		// Engine rows arrive later in mInitListener; the constructor returns before they are
		// listed.
		mSystemTTS = new TextToSpeech(getContext(), mInitListener);
	}
	
	private void selectTTS(){
		
		for (int i = 0; i < mAdapter.getCount(); i++) {
			mListview.setItemChecked(i, false);
		}
		
		// System engines are matched against the stored name by display label, not by package
		// name.
		if (PreferenceHelper.instance(getContext()).isUseSystemTTS()) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				SelectDialogBean bean = (SelectDialogBean) mAdapter.getItem(i);
				if(mPreferenceHelper.systemTTSName().equals(bean.mName)){
					mListview.setItemChecked(i, true);
					break;
				}
			}
			
			 if (mListview.getCheckedItemPosition() < 0) {
				 if (mAdapter.getCount() > 1 && getContext().getString(R.string.mtalk_tts_package_name_new).equals(((SelectDialogBean) mAdapter.getItem(0)).mId)) {
					 // Falls back to the first system engine: row 1 when row 0 is the LG entry added
					 // above, else row 0.
					 mListview.setItemChecked(1, true);
				} else {
					mListview.setItemChecked(0, true);
				}
			}
		}else{
			// With system TTS off, row 0 is checked; that row holds the LG entry when one was
			// added.
			mListview.setItemChecked(0, true);
		}
		
	
	}
	
	public void saveSetting(){
		
		// Memo modes carry no setting, so nothing is saved for them. Every other mode needs a
		// checked row, because getItem is called with the checked position.
		if (mSettingMode  != DialogUtil.VOICE_MEMO_EDIT && mSettingMode  != DialogUtil.VOICE_MEMO_DETAIL) {
			int row = mListview.getCheckedItemPosition();
			SelectDialogBean data = (SelectDialogBean) mAdapter.getItem(row);
			switch (mSettingMode ) {
			case DialogUtil.SOUND_SETTING_MODE:
				mPreferenceHelper.putBeepSound(data.mId);
				break;
	
			case DialogUtil.TTS_ENGINE_SETTING_MODE:
				settingTTSengine(data);
				break;
	
			case DialogUtil.VOICE_SPEED_SETTING_MODE:
				// Stores the row id as a number, the same value the preview broadcast sends.
				mPreferenceHelper.putVoiceSpeed(Integer.parseInt(data.mId));
				break;
	
			case DialogUtil.VIBRATION_FREQUENCY:
				settingVibration_Frequency();
				break;
	
			default:
				break;
			}
		}
	}
	
	private void settingVibration_Frequency(){
		int row = mListview.getCheckedItemPosition();
		 // mCurrentName selects the target. sms and sns store the 0-based row, while messenger
		 // stores row+1, so row 1 saves 1 for sms but 2 for messenger. Any other name saves
		 // nothing.
		 if (mCurrentName.equals("sms")) {
			PreferenceHelper.instance(getContext()).putVibrateSMS(row);
		} else if(mCurrentName.equals("messenger")){
			PreferenceHelper.instance(getContext()).putVibrateMessenger(row+1);
		} else if(mCurrentName.equals("sns")){
			PreferenceHelper.instance(getContext()).putVibrateSNS(row);
		}
	}
	
	
	private void settingTTSengine(SelectDialogBean data){
		Intent intent = new Intent();
		
		// The LG row is recognised by its label. Choosing it turns system TTS off, while any other
		// row stores the engine's label and package and turns system TTS on. Either way, a
		// broadcast asks for the chosen engine to be initialised.
		if(getContext().getString(R.string.tts_lg).equals(data.mName)){
			mPreferenceHelper.putIsUseSystemTTS(false);
			intent.setAction(getContext().getString(R.string.action_init_mtalk_tts));
		}else{
			mPreferenceHelper.putIsUseSystemTTS(true);
			mPreferenceHelper.putSystemTTSName(data.mName);
			mPreferenceHelper.putSystemTTSPackageName(data.mId);
			intent.setAction(getContext().getString(R.string.action_init_system_tts));
		}
		getContext().sendBroadcast(intent);
	}

}
