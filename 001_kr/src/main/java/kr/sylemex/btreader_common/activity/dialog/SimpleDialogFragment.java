package kr.sylemex.btreader_common.activity.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

/**
 * 기본 다이얼로그를 띠워주기 위하여 사용하도록 만든 다이얼로그 프레그먼트<br>
 * 타이틀, 메세지 혹은 커스텀 뷰, 확인, 취소 버튼 커스터마이징이 가능함 <br>
 * 
 * 
 */
public class SimpleDialogFragment extends DialogFragment {

	private View mView;

	private String mTitle;
	private String mMessage;
	
	private SimpleDialogView mSimpleDialogView;
	
	private int mTitleIconResId = 0;

	private String mOkString;

	private View.OnClickListener mOnOkClickListener;

	private String mCancelString;
	private View.OnClickListener mOnCancelClickListener;
	
	private boolean mIsEditMode = false;
	
	private boolean mDisableCancleBtn = false;
	
	private View.OnClickListener mDismissListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The keyboard is hidden before dismissing, since edit mode may have shown it.
			mSimpleDialogView.setInputMethodManager(false);
			dismiss();
		}

	};

	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// Edit mode must be set before the dialog is created; later calls have no effect on the
		// shown view.
		mSimpleDialogView = new SimpleDialogView(getActivity(), mIsEditMode);
		mSimpleDialogView.setTitle(mTitle);
		mSimpleDialogView.setTitleIcon(mTitleIconResId);
		
		if (!TextUtils.isEmpty(mMessage)) {
			mSimpleDialogView.setMessage(mMessage);
		}
		
		if (mView != null) {
			mSimpleDialogView.setView(mView);
		}

		mSimpleDialogView.setOkClickListener(mOkString, mOnOkClickListener == null ? mDismissListener
				: mOnOkClickListener);

		//cancel string이 정의되지 않았으면
		if(mCancelString == null){
			if(mDisableCancleBtn){
				mSimpleDialogView.setCancelClickListener(null);
			}else{
				mSimpleDialogView.setCancelClickListener(mOnCancelClickListener == null ? mDismissListener
						: mOnCancelClickListener);
			}
		}else{
			mSimpleDialogView.setCancelClickListener(mCancelString, mOnCancelClickListener == null ? mDismissListener
					: mOnCancelClickListener);
		}
		
		
		AlertDialog myAlert = new AlertDialog.Builder(getActivity())
		.setView(mSimpleDialogView)
		.create();
		
	
		if(mIsEditMode){
			// Opens the soft keyboard as soon as the edit-mode dialog shows.
			myAlert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		
		return myAlert;
	}

	/**
	 * Set the title of the popup.
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		mTitle = title;
	}

	/**
	 * Set the title icon of the popup 
	 * 
	 * @param resId
	 */
	public void setTitleIcon(int resId) {
		mTitleIconResId = resId;
	}
	
	/**
	 * Set the message display on the dialog.
	 * 
	 * @param message
	 */
	public void setMessage(String message) {
		mMessage = message;
	}
	
	
	public void setIsEditMode(boolean isModify){
		mIsEditMode = isModify;
	}
	
	
	/**
	 * Only valid after onCreateDialog has created the view; earlier the view field is null.
	 */
	public String getRenameMessage(){
		return mSimpleDialogView.getRenameData();
	}
	

	/**
	 * Set a customized view to display if needed.
	 * 
	 * @param view
	 */
	public void setView(View view) {
		mView = view;
	}

	/**
	 * Set the Ok button string and listener, by default it will be "Ok".
	 * 
	 * @param okString
	 * @param onClickListener
	 */
	public void setOnOkClickLitener(String okString, View.OnClickListener onClickListener) {
		mOkString = okString;
		mOnOkClickListener = onClickListener;
	}

	/**
	 * Set the Cancel button listener, by default it will be "Cancel".
	 * 
	 * @param onClickListener
	 */
	public void setOnCancelClickLitener(View.OnClickListener onClickListener) {
		mOnCancelClickListener = onClickListener;
	}

	/**
	 * Set the Cancel button string and listener, by default it will display the
	 * "Cancel" string with the listener.
	 * 
	 * @param cancelString
	 * @param onClickListener
	 */
	public void setOnCancelClickLitener(String cancelString, View.OnClickListener onClickListener) {
		mCancelString = cancelString;
		mOnCancelClickListener = onClickListener;
	}

	/**
	 * Calling this method makes this panel not being able to cancel the operation.
	 */
	public void disableCancelButton() {
		mDisableCancleBtn = true;
	}
	
	public void setInputMethodManager(boolean isShow){
		mSimpleDialogView.setInputMethodManager(isShow);
	}
}
