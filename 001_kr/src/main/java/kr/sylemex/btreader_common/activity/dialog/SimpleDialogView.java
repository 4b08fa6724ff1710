/*
 * Builds a dialog body from an inflated layout with a title, an icon, a message, a content area
 * and OK/Cancel buttons, which callers fill through the setters. The edit-mode flag has to be
 * given to the constructor, because init runs initView and then setEditMode only once. In edit
 * mode a dummy text view and the real edit field swap visibility: a click on the dummy shows the
 * field and the keyboard, and a back press hides the field and copies the typed text back into the
 * dummy. getRenameData reads the edit field whenever it is called.
 */
package kr.sylemex.btreader_common.activity.dialog;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import kr.sylemex.btreader_common.R;

public class SimpleDialogView extends LinearLayout {
	private Context mContext;
	private LinearLayout mLayoutContent;
	private TextView mTxtTitle;
	private TextView mTxtMessage; //편집모드 아닌 일반 message
	private TextView mEditTxtMessage; //편집모드 메시지 dummy
	private BackPressEditText mEditMessage; //편집모드 메시지
	private ImageView mImgIcon;
	private Button mBtnOk;
	private Button mBtnCancel;
	/**
	 * Fixed at construction; the four-argument constructor sets it before init so setEditMode sees
	 * it.
	 */
	private boolean mIsEditMode = false;
	/**
	 * Lets the message become empty once with OK still enabled; after that an empty message
	 * disables OK.
	 */
	private boolean mIsFirst = true;
	/**
	 * Created on the first overflow and kept, so each later overflow shows the same Toast instance
	 * again.
	 */
	private Toast mToast = null;
	/**
	 * Limit checked after each edit; a length of 51 or more triggers trimming.
	 */
	private final static int MAX_CHARACTER_NUM = 50;
	
	public SimpleDialogView(Context context) {
		super(context);
		init(context);
	}
	
	public SimpleDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
 
    public SimpleDialogView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    public SimpleDialogView(Context context, boolean isEditMode) {
    	super(context);
    	mIsEditMode = isEditMode;
    	init(context);
    }
	
	private void init(Context context) {
		mContext = context;
		initView();
		setEditMode();
	}

	private void initView() {
		// Inflated with no parent, so layout params are set by hand below before the view is added
		// to this layout.
		View view = LayoutInflater.from(mContext).inflate(R.layout.popup_simple_dialog, null);
		
		mLayoutContent = (LinearLayout)view.findViewById(R.id.layout_content);
		mTxtTitle = (TextView)view.findViewById(R.id.txt_title);
		mTxtMessage = (TextView)view.findViewById(R.id.txt_message);
		mEditTxtMessage = (TextView)view.findViewById(R.id.edit_dummy_message);
		mEditMessage = (BackPressEditText)view.findViewById(R.id.edit_message);
		mImgIcon = (ImageView)view.findViewById(android.R.id.icon);
		mBtnOk = (Button)view.findViewById(R.id.btn_ok);
		mBtnCancel = (Button)view.findViewById(R.id.btn_cancel);

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(params);
		
		addView(view);
	}
	
	/**
	 * 메시지를 편집할 수 있도록 설정
	 * 편집모드에서는 dummy edittext를 만들어서 실제 edittext 영역을 클릭시 키패드가 나오도록 컨트롤
	 */
	private void setEditMode() {
		// Outside edit mode nothing is wired here, so the plain message view stays as the layout
		// defines it.
		if (mIsEditMode) {
			mTxtMessage.setVisibility(View.GONE);
			mEditMessage.setVisibility(View.VISIBLE);
			mEditMessage.setOnBackPressListener(new BackPressEditText.OnBackPressListener() {
				@Override
				public void onBackPress() {
					setEditModeFocusState(false);
				}
						
			});
			mEditMessage.addTextChangedListener(new TextWatcher() {
				// Holds the text reference given before the change; its length is what
				// afterTextChanged tests.
				private CharSequence mTemp;
				private int mSelectionStart;
				private int mSelectionEnd;
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					mTemp = s;
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					mSelectionStart = mEditMessage.getSelectionStart();
					mSelectionEnd = mEditMessage.getSelectionEnd();
					// OK is re-enabled on every change before the checks, so only the empty-text
					// branch can leave it disabled.
					mBtnOk.setEnabled(true);
					if (mTemp.length() > MAX_CHARACTER_NUM) {
						if (mToast == null) {
							mToast = Toast.makeText(mContext,
									R.string.voice_memo_error_too_may_chars,
									Toast.LENGTH_LONG);
						}
						mToast.show();
						// Removes the span from one character before the cursor up to the
						// selection end, so with no selection only the character before the cursor
						// is dropped; the text is then set again and the cursor is put back at its
						// earlier position.
						s.delete(mSelectionStart - 1, mSelectionEnd);
						int tempSelection = mSelectionStart;
						mEditMessage.setText(s);
						mEditMessage.setSelection(tempSelection);
					} else if (mTemp.length() <= 0) {
						if (mIsFirst) {
							mBtnOk.setEnabled(true);
							mIsFirst = false;
						} else {
							mBtnOk.setEnabled(false);
						}
					}
				}
			});
			
			// The dummy view is the tap target that reopens editing.
			mEditTxtMessage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setEditModeFocusState(true);
				}
			});
		}
	}
	
	/**
	 * 편집 상태인지 여부 설정
	 * @param isFocus 편집 상태일 경우 true
	 */
	private void setEditModeFocusState(boolean isFocus) {
		if (isFocus) {
			mEditMessage.setVisibility(View.VISIBLE);
			mEditTxtMessage.setVisibility(View.GONE);
			// The keyboard request is posted to the current thread's looper, so it runs after the
			// visibility change above and not in the same pass.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					setInputMethodManager(true);
				}
			});
			
		} else {
			mEditMessage.setVisibility(View.GONE);
			mEditTxtMessage.setVisibility(View.VISIBLE);
			// Copies the edited text into the dummy so the collapsed view shows what was typed.
			mEditTxtMessage.setText(mEditMessage.getText());
		}
	}

	/**
	 * input method manager설정 -> 키패드 설정(노출/비노출)
	 * @param isShow 노출 여부
	 */
	public void setInputMethodManager(boolean isShow) {
		InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		int mask = 0;
		if (isShow) {
			// SHOW_FORCED keeps the keyboard open for the edit field until it is hidden
			// explicitly.
			mask = InputMethodManager.SHOW_FORCED;
			imm.showSoftInput(mEditMessage, mask);
		} else {
			mask = 0;
			// Hiding goes through the edit field's window token, with no flags.
			imm.hideSoftInputFromWindow(mEditMessage.getWindowToken(), mask);
		}
	}
	
	public void setTitle(String title) {
		mTxtTitle.setText(title);
		// Every title call resets the icon to the info drawable, so a custom icon has to be set
		// after the title.
		setTitleIcon(android.R.drawable.ic_menu_info_details);
	}
	
	public void setTitleIcon(int resId) {
		// A resource id of 0 hides the icon instead of loading an image.
		if (resId == 0) {
			mImgIcon.setVisibility(View.GONE);
		} else {
			mImgIcon.setImageResource(resId);
			mImgIcon.setVisibility(View.VISIBLE);
		}
	}
	
	public void setMessage(String message) {
		mTxtMessage.setText(message);
		mEditMessage.setText(message);
		// Both message views get the same text, and the cursor moves to the end of the edit field.
		mEditMessage.setSelection(mEditMessage.length());
	}
	
    public void setView(View view) {
        // Replaces whatever was in the content area, so only the last view passed stays.
        mLayoutContent.removeAllViews();
        mLayoutContent.addView(view);
    }
    
    public String getRenameData() {
    	// String.valueOf turns the Editable into a String; the field holds setMessage's text until
    	// the user edits it.
    	return String.valueOf(mEditMessage.getText());
    }
	
	public void setOkClickListener(OnClickListener okListener) {
		setOkClickListener(null, okListener);
	}
	
	public void setOkClickListener(String okString, OnClickListener okListener) {
		// A null or empty label falls back to the platform's OK string.
		mBtnOk.setText(TextUtils.isEmpty(okString) ? getContext().getString(android.R.string.ok) : okString);
		mBtnOk.setOnClickListener(okListener);
	}
	
	public void setCancelClickListener(OnClickListener cancelListener) {
		// A null listener hides Cancel; the two-argument overload does not hide the button when
		// given null.
		if (cancelListener == null) {
			mBtnCancel.setVisibility(View.GONE);
		} else {
			setCancelClickListener(null, cancelListener);
		}
	}

	public void setCancelClickListener(String cancelString, OnClickListener cancelListener) {
		// A null or empty label falls back to the platform's Cancel string.
		mBtnCancel.setText(TextUtils.isEmpty(cancelString) ? getContext().getString(android.R.string.cancel) : cancelString);
		mBtnCancel.setOnClickListener(cancelListener);
	}
}
