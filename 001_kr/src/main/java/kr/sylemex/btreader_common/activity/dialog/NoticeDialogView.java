package kr.sylemex.btreader_common.activity.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.sylemex.btreader_common.R;

/**
 * 공지사항을 위한 메세지 다이얼로그 뷰<br>
 * 취소 버튼이 없음
 * 
 * 
 */
public class NoticeDialogView extends LinearLayout {

	private ImageView mIconImage;
	private TextView mTitleText;
	private TextView mMessageText;

	private LinearLayout mLayoutContent;
	private Button mOkButton;


	public NoticeDialogView(Context context) {
		super(context);
		init(context);
	}

	public NoticeDialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public NoticeDialogView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View view = inflater.inflate(R.layout.notice_dialog_view, null);
		
		mLayoutContent = (LinearLayout) view.findViewById(R.id.layout_content);
		mTitleText = (TextView) view.findViewById(R.id.txt_title);
		mMessageText = (TextView) view.findViewById(R.id.txt_message);
		mIconImage = (ImageView) view.findViewById(android.R.id.icon);
		mOkButton = (Button) view.findViewById(R.id.btn_ok);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(params);
		addView(view);
	}

	/**
	 * Set the title of the popup.
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		mTitleText.setText(title);
		// Setting the title also resets the icon to the default info icon, so setTitleIcon must be
		// called after setTitle to take effect.
		setTitleIcon(android.R.drawable.ic_menu_info_details);
	}

	
	/**
	 * Set icon of the title.
	 * 
	 * @param resId
	 */
	public void setTitleIcon(int resId) {
		// Resource id 0 means no icon, so the image is hidden.
		if(resId == 0){
			mIconImage.setVisibility(View.GONE);	
		}else{
			mIconImage.setImageResource(resId);
			mIconImage.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Set the message display on the dialog.
	 * 
	 * @param message
	 */
	public void setMessage(String message) {
		mMessageText.setText(message);
	}

	/**
	 * Set a customized view and listener to display if needed.
	 * 
	 * @param view
	 */
	public void setView(View view) {
		// Any earlier content is removed first, so only one custom view is shown.
		mLayoutContent.removeAllViews();
		mLayoutContent.addView(view);
	}

	/**
	 * Set the Ok button listener, by default it will be "Ok".
	 * 
	 * @param okListener
	 */
	public void setOkClickListener(View.OnClickListener okListener) {
		setOkClickListener(null, okListener);
	}
	
	/**
	 * Set the Ok button string and listener, by default it will be "Ok".
	 * 
	 * @param okString
	 * @param okListener
	 */
	public void setOkClickListener(String okString, View.OnClickListener okListener) {
		// A null or empty label falls back to the system "OK" string.
		mOkButton.setText(TextUtils.isEmpty(okString) ? getContext().getString(android.R.string.ok) : okString);
		mOkButton.setOnClickListener(okListener);
	}
	

}
