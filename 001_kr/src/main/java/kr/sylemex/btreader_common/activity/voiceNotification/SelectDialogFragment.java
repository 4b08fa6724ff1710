/*
 * Shows a SelectPopupView inside an AlertDialog. The file info, name and value come from the
 * constructor, and the mode, radio flag and item listener come from setters. onCreateDialog hands
 * all of them to the view at once, so the setters take effect only when called before the dialog
 * is created. The inherited OK, cancel and dismiss listeners are attached to the view and the
 * dialog, and saveSetting forwards to the view.
 */
package kr.sylemex.btreader_common.activity.voiceNotification;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.AdapterView;

import kr.sylemex.btreader_common.activity.base.BaseSelectDialogFragment;
import kr.sylemex.btreader_common.activity.voiceMemo.FileInfo;

public class SelectDialogFragment extends BaseSelectDialogFragment{

	//--Members
	private SelectPopupView mSelectPopupView;
	private int mSettingMode = 0;
	private boolean mIsRadioMode = false;
	private AdapterView.OnItemClickListener mOnItemClickListener;
	private FileInfo mFilenfo;
	private int mCurrentValue;
	private String mCurrentName;
	
	public SelectDialogFragment() {
		
	}

	public SelectDialogFragment(FileInfo info, String name,int value) {
		super();
		mFilenfo = info;
		mCurrentName = name;
		mCurrentValue = value;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mSelectPopupView = new SelectPopupView(getActivity(),mSettingMode,mIsRadioMode,mCurrentName,mCurrentValue,mFilenfo);
		mSelectPopupView.setBtnClickListener(mOkClickListener, mCancelClickListener);
		mSelectPopupView.setListItemClickListenre(mOnItemClickListener);
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setView(mSelectPopupView)
		.create();
		dialog.setOnDismissListener(mOnDismissListener);
		return dialog;
	}
	
	@Override
	protected void saveSetting() {
		// Works only after onCreateDialog has built the view; before that the field is null.
		mSelectPopupView.saveSetting();
	}
	
	/**
	 * A null listener makes the view fall back to its own preview listener.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener OnItemClickListene) {
		mOnItemClickListener = OnItemClickListene;
	}
	
	public void setSettingMode(int mode){
		mSettingMode = mode;
	}
	public void setRadioMode(boolean radioButton){
		mIsRadioMode = radioButton;
	}
	
	/**
	 * Returns the value given to the constructor, not the row the user checked.
	 */
	public int getCurrentPosition(){
		return mCurrentValue;
	}
}
