package kr.sylemex.btreader_common.activity.base;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

/**
 * 설정 화면의 기본 액티비티
 */
public class BaseSubActivity extends BaseActivity {

    /**
     * 설정 row 의 android:onClick: row 안의 CompoundButton 을 토글한다.
     */
    public void compoundButtonClick(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;

            for (int i = 0; i < parent.getChildCount(); i++) {
                View childView = parent.getChildAt(i);

                if (childView instanceof CompoundButton) {
                    ((CompoundButton) childView).toggle();
                } else {
                    compoundButtonClick(childView);
                }
            }
        }
    }
}
