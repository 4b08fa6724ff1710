/*
 * Checks that NoticeDialogActivity shows its notice in a dialog fragment and finishes when OK is
 * pressed. This is tested once on a fresh screen and once after the screen is recreated.
 */
package kr.sylemex.btreader_common.activity.dialog;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import kr.sylemex.btreader_common.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoticeDialogActivityTest {

    @Test
    public void showsTheNoticeAndClosesOnOk() {
        NoticeDialogActivity activity = Robolectric.buildActivity(NoticeDialogActivity.class).setup().get();
        // The dialog fragment is committed asynchronously; idling lets it show before
        // getLatestDialog is read.
        shadowOf(getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        // These are the texts shown when the activity is built with an intent that has no extras.
        assertEquals("Note", ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString());
        assertEquals("hello", ((TextView) dialog.findViewById(R.id.txt_message)).getText().toString());

        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRecreatedScreenShowsOneNoticeThatStillCloses() {
        ActivityController<NoticeDialogActivity> screen = Robolectric.buildActivity(NoticeDialogActivity.class).setup();
        // recreate destroys the activity and builds a new one from the saved state, and the
        // fragment manager brings back the old dialog fragment.
        NoticeDialogActivity activity = screen.recreate().get();
        shadowOf(getMainLooper()).idle();

        DialogFragment notice = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // Exactly one fragment: the restored notice, with no second one added by the new
        // activity's onCreate.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        // OK on the restored dialog must still finish the new activity.
        notice.getDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(activity.isFinishing());
    }
}
