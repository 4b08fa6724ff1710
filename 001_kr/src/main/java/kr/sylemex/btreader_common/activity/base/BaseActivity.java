package kr.sylemex.btreader_common.activity.base;

import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

/**
 * 모든 화면의 기본 액티비티 (프레임워크 액션바 사용)
 * 액션바의 홈(Up) 버튼은 뒤로가기와 같이 처리한다.
 */
public class BaseActivity extends FragmentActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
