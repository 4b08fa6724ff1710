/*
 * Shows a notice dialog over its own layout with a fixed message, and the activity finishes when
 * OK is pressed. The fragment cannot be cancelled, so OK is the only way out. Its handler closes
 * the dialog and then ends the activity.
 */
package kr.sylemex.btreader_common.activity.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;

import kr.sylemex.btreader_common.R;

/**
 * 공지 다이얼로그를 띄워주기 위한 액티비티
 * 
 *
 */
public class NoticeDialogActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notice_dialog_activity);
		
		String message =  "hello";
		
		showNoticeDialog(this, message);

	}

	private void showNoticeDialog(Context context, String message) {
		final NoticeDialogFragment fragment = new NoticeDialogFragment();
		fragment.setTitle(context.getString(R.string.note));
		fragment.setMessage(message);
		fragment.setTitleIcon(android.R.drawable.ic_menu_info_details);
		// Passing null text makes the view show the platform's OK string.
		fragment.setOnOkClickLitener(null, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fragment.getDialog().dismiss();
				// Ends the host activity as well, since it only exists to show this notice.
				finish();
			}

		});
		fragment.setCancelable(false);
		final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// A dialog restored after a recreation has lost its texts and listener: the new one
		// replaces it.
		Fragment restored = getSupportFragmentManager().findFragmentByTag("dialog");
		if (restored != null) {
			ft.remove(restored);
		}
		fragment.show(ft, "dialog");
	}
}
