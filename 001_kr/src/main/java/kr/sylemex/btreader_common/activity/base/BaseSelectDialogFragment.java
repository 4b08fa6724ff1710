/*
 * Base for choice dialogs in which OK calls the subclass's saveSetting, then tells the optional
 * dismiss listener and closes. Cancel only tells the listener and closes. The listener is called
 * from these buttons before dismiss(), with the current dialog.
 */
package kr.sylemex.btreader_common.activity.base;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.View;

public abstract class BaseSelectDialogFragment extends DialogFragment {

	protected DialogInterface.OnDismissListener mOnDismissListener;
	
	protected View.OnClickListener mOkClickListener = new View.OnClickListener() {
		
		
		@Override
		public void onClick(View v) {
			// Runs before the listener, so the listener already sees the saved choice.
			saveSetting();
			if(mOnDismissListener != null){
				mOnDismissListener.onDismiss(getDialog());
			}
			dismiss();
		}

	};

	protected View.OnClickListener mCancelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(mOnDismissListener != null){
				mOnDismissListener.onDismiss(getDialog());
			}
			dismiss();
		}
		
	};
	
	public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener){
		mOnDismissListener = onDismissListener;
	}
	
	protected abstract void saveSetting();
	
	
}
