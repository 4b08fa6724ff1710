/*
 * Exercises the voice memo list. Memos are made with FileManager the way the recorder makes them,
 * then the activity is built and its list is driven through taps, long presses, the edit menu
 * dialogs and delete mode. The checks look at three places that must agree: the list rows, the
 * .3gp files in the ToneAndTalk folder on external storage, and the name column of the voicememo
 * table, read straight from DataBaseManager.sDB. longPress and edit stand in for the user's finger
 * and menu choice, and each action is followed by Hosts.idle before anything is checked.
 */
package kr.sylemex.btreader_common.activity;

import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import kr.sylemex.btreader_common.Hosts;
import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.activity.voiceMemo.DataBaseManager;
import kr.sylemex.btreader_common.activity.voiceMemo.FileManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceMemoActivityTest {
    /**
     * Folder where the memo files are expected; the tests check which file names exist in it.
     */
    private final File mFolder = new File(Environment.getExternalStorageDirectory(), "ToneAndTalk");
    private VoiceMemoActivity mActivity;
    private ListView mList;

    /** Memos as the recorder leaves them: a file each and its row, numbered in order. */
    private void open(int memos) {
        // open(2) leaves VoiceMemo_00001 and VoiceMemo_00002, each with its row.
        FileManager fileManager = new FileManager(Hosts.app());
        for (int i = 0; i < memos; i++) {
            fileManager.createNextFile();
        }
        mActivity = Robolectric.buildActivity(VoiceMemoActivity.class).setup().get();
        Hosts.idle();
        mList = (ListView) mActivity.findViewById(R.id.voice_memo_list);
    }

    /**
     * getChildAt returns only laid-out children, so position 0 is the top row on screen, and these
     * helpers rely on every memo fitting on screen.
     */
    private View row(int position) {
        return mList.getChildAt(position).findViewById(R.id.voice_memo_item);
    }

    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.text_voice_memo_name)).getText().toString();
    }

    /** The user's finger: down, held past the long-press timeout, up. */
    private void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Advancing the looper by twice the long-press timeout lets the view's posted long-press
        // check fire before the finger lifts.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2 * ViewConfiguration.getLongPressTimeout()));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        Hosts.idle();
    }

    /** Long-presses the memo and picks delete (0), rename (1) or details (2) from its edit menu. */
    private Dialog edit(int position, int item) {
        longPress(row(position));
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // performItemClick on the dialog's list stands in for touching a menu row; the latest
        // dialog after the idle is the one that choice opened.
        items.performItemClick(items.getChildAt(item), item, item);
        Hosts.idle();
        return ShadowDialog.getLatestDialog();
    }

    private String subText(ListView details, int position) {
        View row = details.getAdapter().getView(position, null, details);
        return ((TextView) row.findViewById(R.id.dialog_list_sub_text)).getText().toString();
    }

    private static String paths() {
        // group_concat joins every name with commas, so a single remaining memo gives just its
        // value; the asserts compare it with File.getPath, so the column holds full paths.
        return DatabaseUtils.stringForQuery(DataBaseManager.sDB, "select group_concat(name) from voicememo", null);
    }

    @Test
    public void listsMemosNewestFirstThenRenamesShowsDetailsAndDeletes() {
        open(2);
        // Newest first: the second memo made is on top.
        assertEquals("VoiceMemo_00002", name(0));
        assertEquals("VoiceMemo_00001", name(1));

        Dialog rename = edit(0, 1);
        ((EditText) rename.findViewById(R.id.edit_message)).setText("Shopping");
        rename.findViewById(R.id.btn_ok).performClick();
        Hosts.idle();
        // Rename changes both the file on disk, keeping the .3gp extension, and the name shown in
        // the row.
        File renamed = new File(mFolder, "Shopping.3gp");
        assertTrue(renamed.exists());
        assertFalse(new File(mFolder, "VoiceMemo_00002.3gp").exists());
        assertEquals("Shopping", name(0));

        ListView details = (ListView) edit(0, 2).findViewById(android.R.id.list);
        assertEquals("Shopping", subText(details, 0));
        // Row 0 of the details dialog shows the name and row 5 shows the full path of the renamed
        // file.
        assertEquals(renamed.getPath(), subText(details, 5));
        ShadowDialog.getLatestDialog().dismiss();

        // Deleting the older memo, now at position 1, asks for confirmation first; after OK its
        // file and its row go, leaving only the renamed path in the table.
        Dialog confirm = edit(1, 0);
        assertEquals(mActivity.getString(R.string.voice_memo_delete_confirm),
                ((TextView) confirm.findViewById(R.id.txt_message)).getText().toString());
        confirm.findViewById(R.id.btn_ok).performClick();
        Hosts.idle();
        assertFalse(new File(mFolder, "VoiceMemo_00001.3gp").exists());
        assertEquals(renamed.getPath(), paths());
        assertEquals(1, mList.getChildCount());
    }

    @Test
    public void deleteModeDeletesTheTappedMemos() {
        open(3);
        // The delete menu item turns on delete mode, where tapping a row selects it; the OK button
        // then asks for confirmation in a dialog.
        shadowOf(mActivity).clickMenuItem(R.id.menu_delete_record);
        row(0).performClick();
        row(2).performClick();
        mActivity.findViewById(R.id.voic_memo_btn_ok).performClick();
        Hosts.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Hosts.idle();

        // Rows 0 and 2 held VoiceMemo_00003 and VoiceMemo_00001, so only 00002 is left in both the
        // table and the folder, and the button bar is hidden again once delete mode ends.
        assertEquals(new File(mFolder, "VoiceMemo_00002.3gp").getPath(), paths());
        assertEquals(1, mFolder.list().length);
        assertEquals(View.GONE, mActivity.findViewById(R.id.voic_memo_layout_button).getVisibility());
    }

    @Test
    public void aTapPlaysTheMemoAndALongPressOnlyOpensTheEditMenu() {
        open(1);
        row(0).performClick();
        Intent play = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(new File(mFolder, "VoiceMemo_00001.3gp")), play.getData());
        assertEquals("audio/*", play.getType());

        longPress(row(0));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The long press must not also count as a tap, so no play intent is started.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }
}
