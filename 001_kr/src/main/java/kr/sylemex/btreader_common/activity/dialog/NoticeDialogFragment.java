package kr.sylemex.btreader_common.activity.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;

/**
 * 공지사항 용 다이얼로그, 취소버튼 없이 확인 버튼만 가짐.
 *
 */
public class NoticeDialogFragment extends DialogFragment {

	private View mView;

	private String mTitle;
	private String mMessage;
	
	private int mTitleIconResId = 0;

	private String mOkString;
	private View.OnClickListener mOnOkClickListener;

	private View.OnClickListener mDismissListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismiss();
		}

	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		final NoticeDialogView noticeDialogView = new NoticeDialogView(getActivity());
		noticeDialogView.setTitle(mTitle);
		noticeDialogView.setTitleIcon(mTitleIconResId);
		// An empty or null message leaves the layout's default text untouched.
		if (!TextUtils.isEmpty(mMessage)) {
			noticeDialogView.setMessage(mMessage);
		}
		if (mView != null) {
			noticeDialogView.setView(mView);
		}

		// Without a custom listener, OK simply dismisses the dialog.
		noticeDialogView.setOkClickListener(mOkString, mOnOkClickListener == null ? mDismissListener
				: mOnOkClickListener);

		return new AlertDialog.Builder(getActivity()).setView(noticeDialogView).create();
	}

	/**
	 * Set the title of the popup.
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		mTitle = title;
	}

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

}
