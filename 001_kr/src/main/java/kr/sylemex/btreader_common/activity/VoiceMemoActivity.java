/*
 * Shows the voice memos recorded in a database, lets the user play, rename, inspect or delete
 * them, and mirrors recording progress that other components announce by broadcast. onCreate opens
 * the database manager, registers the receiver, and then builds the views and the cursor-backed
 * list. onResume and every database-update broadcast go through setNoMessageInfo, which picks the
 * info panel or the list from the saved button mode and the memo count. The mCursor field feeds
 * the adapter and is closed and replaced on each refresh, while getCursor hands out short-lived
 * cursors that callers close. Recording state is read from the recorder singleton each time, and
 * list actions are ignored while it reports recording.
 */
package kr.sylemex.btreader_common.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.activity.base.BaseActivity;
import kr.sylemex.btreader_common.activity.dialog.SimpleDialogFragment;
import kr.sylemex.btreader_common.activity.voiceMemo.DataBaseManager;
import kr.sylemex.btreader_common.activity.voiceMemo.FileInfo;
import kr.sylemex.btreader_common.activity.voiceMemo.FileManager;
import kr.sylemex.btreader_common.activity.voiceMemo.VoiceMemoListAdapter;
import kr.sylemex.btreader_common.activity.voiceMemo.VoiceRecorder;
import kr.sylemex.btreader_common.activity.voiceNotification.SelectDialogFragment;
import kr.sylemex.btreader_common.preference.PreferenceHelper;
import kr.sylemex.btreader_common.utils.BluetoothUtil;
import kr.sylemex.btreader_common.utils.DateFormatter;
import kr.sylemex.btreader_common.utils.DialogUtil;
import kr.sylemex.btreader_common.utils.Logging;

public class VoiceMemoActivity extends BaseActivity {
    private TextView mInfoText;
    private TextView mTimerTextView;
    private Button mChangeButton;
    private ViewGroup mLayoutButton;
    private ListView mListView;
    private ImageView mRecordStopButton;
    private ImageView mOverlayLayout;
    private RelativeLayout mInfoLayout;
    private RelativeLayout mRecordLayout;
    private VoiceMemoListAdapter mVoiceMemoListAdapter;
    private DataBaseManager mDbManager;
    private FileManager mFileManager;
    /**
     * Cursor currently given to the adapter. setDataVoiceMemoList replaces it and onDestroy closes
     * it, so other code must not close it while the adapter still reads from it.
     */
    private Cursor mCursor;
    /**
     * Taken from the launching intent's "seconds" extra, default 0. It is only used to seed the
     * timer text before any timer broadcast arrives.
     */
    private int mVoiceRecordSeconds = 0;
    private TextView mTextSelectedCount;
    private CheckBox mCheckSelectAll;
    private View mActionBarSelectAllView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_voice_memo);
        onInit();
    }

    @Override
    public void onResume() {
        super.onResume();
        setNoMessageInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initData. The cursor closed here is the last one handed
        // to the adapter.
        unregisterReceiver(mBroadcastReceiver);
        mCursor.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is
        // present.
        getMenuInflater().inflate(R.menu.voice_memo_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The first menu item is visible only when all four hold: not in choice mode, mode is not
        // current-time, nothing is recording, and the adapter has rows. For example, 3 memos while
        // idle shows it, and 0 memos hides it.
        int mode = PreferenceHelper.instance(getApplicationContext()).getFFButtonMode();
        if (!mVoiceMemoListAdapter.getIsEditMode() && mode != ButtonFunctionActivity.MODE_CURRENT_TIME
                && !VoiceRecorder.getInstance(getApplicationContext()).isRecording()) {
            menu.getItem(0).setVisible(!(mVoiceMemoListAdapter.getCount() == 0));
        } else {
            menu.getItem(0).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While recording, menu taps are dropped, but the super call below still runs.
        if (!VoiceRecorder.getInstance(getApplicationContext()).isRecording()) {
            if (item.getItemId() == R.id.menu_delete_record) {
                toggleDeleteMode();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void onInit() {
        initData();
        initView();
    }

    private void initData() {
        mVoiceRecordSeconds = getIntent().getIntExtra("seconds", 0);

        mDbManager = new DataBaseManager(this);
        // Opened before initView because initListView and setNoMessageInfo query it.
        mDbManager.open();

        mFileManager = new FileManager(this);

        // BroadCast 등록
        IntentFilter filter = new IntentFilter();
        // The three actions here are the ones mBroadcastReceiver dispatches on: recording status,
        // database change and timer tick.
        filter.addAction("com.lge.tone_n_talk.voice_memo_status");
        filter.addAction("com.lge.tone_n_talk.db.update");
        filter.addAction("com.lge.tone_n_talk.timer.update");
        registerReceiver(mBroadcastReceiver, filter);

    }

    private void initView() {
        // Without recording support the info image and text are hidden. mInfoText later points to
        // this same view, so text set on it in setNoMessageInfo stays invisible.
        if (!BluetoothUtil.isSupportRecording(getApplicationContext())) {
            ImageView infoImage = (ImageView) findViewById(R.id.voice_memo_info_image);
            TextView infoText = (TextView) findViewById(R.id.voice_memo_info_txt);

            infoImage.setVisibility(View.GONE);
            infoText.setVisibility(View.GONE);
        }

        mLayoutButton = (ViewGroup) findViewById(R.id.voic_memo_layout_button);
        mInfoLayout = (RelativeLayout) findViewById(R.id.voice_memo_info_layout);
        mRecordLayout = (RelativeLayout) findViewById(R.id.voice_memo_record_layout);
        mInfoText = (TextView) findViewById(R.id.voice_memo_info_txt);
        mTimerTextView = (TextView) findViewById(R.id.voice_memo_timer_text);
        mRecordStopButton = (ImageView) findViewById(R.id.voice_memo_record_stop);
        mOverlayLayout = (ImageView) findViewById(R.id.voice_memo_record_overlay);

        mChangeButton = (Button) findViewById(R.id.voice_memo_setting_button);
        Button btnOk = (Button) findViewById(R.id.voic_memo_btn_ok);
        Button btnCancel = (Button) findViewById(R.id.voic_memo_btn_cancel);

        mChangeButton.setOnClickListener(mClickListener);
        btnOk.setOnClickListener(mClickListener);
        btnCancel.setOnClickListener(mClickListener);
        mRecordStopButton.setOnClickListener(mClickListener);

        // Swallow touches so the list underneath cannot be used while recording
        mOverlayLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Inflated once with no parent and reused each time toggleDeleteMode enters choice mode.
        mActionBarSelectAllView = getLayoutInflater().inflate(R.layout.menu_actionbar_select_all, null);
        mTextSelectedCount = (TextView) mActionBarSelectAllView.findViewById(R.id.text_selected);
        mTextSelectedCount.setText(String.format(getString(R.string.selected), 0));
        mCheckSelectAll = (CheckBox) mActionBarSelectAllView.findViewById(R.id.check_all);

        // Shows the launch-time seconds so an ongoing recording displays a time before the first
        // tick broadcast.
        updateRecordTimer(mVoiceRecordSeconds);

        initListView();
    }

    private void initListView() {
        mListView = (ListView) findViewById(R.id.voice_memo_list);
        // First cursor for the adapter. onResume soon closes and replaces it through
        // setNoMessageInfo when the list is shown.
        mCursor = mDbManager.getAllColumns();
        mVoiceMemoListAdapter = new VoiceMemoListAdapter(this, mCursor, new OnSelectItemListener() {
            @Override
            public void onSelect() {
                Logging.d("select all? " + mVoiceMemoListAdapter.isSelectAll());
                // Keeps the header checkbox in step with the adapter after every selection change,
                // including single taps that complete or break a full selection.
                if (mVoiceMemoListAdapter.isSelectAll()) {
                    mCheckSelectAll.setChecked(true);
                } else {
                    mCheckSelectAll.setChecked(false);
                }
            }
        });

        mVoiceMemoListAdapter.setOnClickVoiceMemoListener(new VoiceMemoListAdapter.OnClickVoiceMemoList() {

            @Override
            public void onLongClickVoiceMemoListItem(int position) {
                // A long press opens the edit dialog only outside choice mode and while not
                // recording.
                if (!mVoiceMemoListAdapter.getIsEditMode()
                        && !VoiceRecorder.getInstance(getApplicationContext()).isRecording()) {
                    Cursor cursor = getCursor(position);
                    // The "name" column holds a file path. The dialog title is the base name with
                    // ".3gp" removed, e.g. "/a/memo1.3gp" becomes "memo1"; replace removes every
                    // occurrence of ".3gp", not just a trailing one.
                    String outFilename = new File(cursor.getString(cursor.getColumnIndex("name")))
                            .getName().replace(".3gp", "");

                    selectEditMode(outFilename, position);
                    cursor.close();
                }
            }

            @Override
            public void onClickVoiceMemoListItem(int position) {
                if (!VoiceRecorder.getInstance(getApplicationContext()).isRecording()) {
                    // In choice mode a tap goes to the adapter's select, then the count label and
                    // the OK button are refreshed. OK is enabled only with at least one selected
                    // row.
                    if (mVoiceMemoListAdapter.getIsEditMode()) { // edit mode
                        mVoiceMemoListAdapter.select(position);

                        if (mTextSelectedCount != null) {
                            mTextSelectedCount.setText(String.format(getString(R.string.selected),
                                    mVoiceMemoListAdapter.selectedCount()));
                            Button btnOk = (Button) findViewById(R.id.voic_memo_btn_ok);
                            btnOk.setEnabled(mVoiceMemoListAdapter.selectedCount() > 0);
                        }

                    } else {
                        // Outside choice mode a tap hands the file to an external player.
                        startMusicPlayer(position);
                    }
                }
            }
        });
        mListView.setAdapter(mVoiceMemoListAdapter);
    }

    /**
     * Called by the adapter when its selection changes, so the activity can update the select-all
     * checkbox.
     */
    public interface OnSelectItemListener {
        void onSelect();
    }

    /**
     * Starts with the info panel shown and the list hidden. Only voice-memo mode with at least one
     * row swaps them. Other modes keep the info panel and its current text.
     */
    private void setNoMessageInfo() {
        int mode = PreferenceHelper.instance(getApplicationContext()).getFFButtonMode();
        mInfoLayout.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);

        // In current-time mode the change button is offered, and the hint text follows the
        // hardware variant: jog switch first, then one-key, else the default.
        if (mode == ButtonFunctionActivity.MODE_CURRENT_TIME) {
            mChangeButton.setVisibility(View.VISIBLE);
            if (BluetoothUtil.isJogSwitch()) {
                mInfoText.setText(getString(R.string.voice_memo_setting_info_jog));
            } else if (BluetoothUtil.isOneKey()) {
                mInfoText.setText(getString(R.string.voice_memo_setting_info_onekey));
            } else {
                mInfoText.setText(getString(R.string.voice_memo_setting_info));
            }
        } else if (mode == ButtonFunctionActivity.MODE_VOICE_MEMO) {
            // This cursor is only used to count rows. It is closed below, whichever branch ran.
            Cursor cursor = mDbManager.getAllColumns();
            if (cursor.getCount() == 0) { // no file
                mChangeButton.setVisibility(View.GONE);
                if (BluetoothUtil.isJogSwitch()) {
                    mInfoText.setText(getString(R.string.voice_memo_no_file_info_jog));
                } else if (BluetoothUtil.isOneKey()) {
                    mInfoText.setText(getString(R.string.voice_memo_no_file_info_onekey));
                } else {
                    mInfoText.setText(getString(R.string.voice_memo_no_file_info));
                }
            } else {
                mInfoLayout.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                // Besides toggling the recording overlay, this reloads the list cursor so newly
                // added rows appear.
                settingVoiceMemoRecordState(VoiceRecorder.getInstance(getApplicationContext()).isRecording());
            }

            cursor.close();
        }

        // Menu visibility depends on mode, row count and recording state, so it is recomputed
        // after every layout change.
        invalidateOptionsMenu();
    }

    private void settingVoiceMemoRecordState(boolean isRecording) {
        mVoiceMemoListAdapter.setIsRecordMode(isRecording);
        setDataVoiceMemoList();

        if (isRecording) {
            // While recording, the list jumps to its first row. The overlay then covers the list,
            // and the record panel with timer and stop button is shown.
            mListView.setSelection(0);
            mOverlayLayout.setVisibility(View.VISIBLE);
            mRecordLayout.setVisibility(View.VISIBLE);
        } else {
            mOverlayLayout.setVisibility(View.GONE);
            mRecordLayout.setVisibility(View.GONE);
        }
    }

    private void setDataVoiceMemoList() {
        // The old cursor is closed before the new query is handed to the adapter. The adapter must
        // not draw rows between these two steps.
        mCursor.close();
        mCursor = mDbManager.getAllColumns();
        mVoiceMemoListAdapter.changeCursor(mCursor);
        mVoiceMemoListAdapter.notifyDataSetChanged();
    }

    private void updateRecordTimer(int seconds) {
        // The formatter takes milliseconds, so seconds are scaled, e.g. 75 becomes 75000.
        mTimerTextView.setText(DateFormatter.getDurationTimeFormat(seconds * 1000));
    }

    private void startMusicPlayer(int position) {

        Cursor cursor = getCursor(position);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(new File(cursor.getString(cursor.getColumnIndex("name"))));

        intent.setDataAndType(uri, "audio/*");
        startActivity(intent);

        cursor.close();
    }

    @SuppressLint("InflateParams")
    private void toggleDeleteMode() {
        // Flips the adapter's choice mode. The OK/Cancel bar is visible only in choice mode, and
        // OK starts disabled unless something is already selected.
        mVoiceMemoListAdapter.toggleChoiceMode();
        mLayoutButton.setVisibility(mVoiceMemoListAdapter.getIsEditMode() ? View.VISIBLE : View.GONE);

        Button btnOk = (Button) findViewById(R.id.voic_memo_btn_ok);
        btnOk.setEnabled(mVoiceMemoListAdapter.selectedCount() > 0);

        ActionBar bar = getActionBar();

        if (mVoiceMemoListAdapter.getIsEditMode()) { // Show custom view with select-all checkbox
            // The listener is reassigned on each entry into choice mode. A checked box selects
            // all, and an unchecked box deselects all, then the count and OK state are refreshed.
            mCheckSelectAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logging.d("isChecked=" + mCheckSelectAll.isChecked());
                    if (mCheckSelectAll.isChecked()) {
                        mVoiceMemoListAdapter.selectAll();
                    } else {
                        mVoiceMemoListAdapter.deselectAll();
                    }

                    mTextSelectedCount.setText(String.format(getString(R.string.selected),
                            mVoiceMemoListAdapter.selectedCount()));
                    Button btnOk = (Button) findViewById(R.id.voic_memo_btn_ok);
                    btnOk.setEnabled(mVoiceMemoListAdapter.selectedCount() > 0);
                }
            });

            bar.setCustomView(mActionBarSelectAllView, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            // Passing only DISPLAY_SHOW_CUSTOM clears the other display flags, so the title and up
            // arrow give way to the select-all header.
            bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        } else {
            // Leaving choice mode restores up navigation in place of the custom header.
            bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
            bar.setDisplayHomeAsUpEnabled(true);
        }

        // Re-runs the layout choice and menu refresh, so the menu item hidden during choice mode
        // can return.
        setNoMessageInfo();
    }

    /**
     * isToggle is true from the OK button, where the user is in choice mode and must leave it
     * after deleting. It is false from the long-press menu, where only a refresh is needed. More
     * than one selected row uses the plural confirmation text.
     */
    private void deleteSelectedMemo(final boolean isToggle) {
        String message = "";

        if (mVoiceMemoListAdapter.selectedCount() > 1) {
            message = getString(R.string.voice_memo_selected_delete_confirm);
        } else {
            message = getString(R.string.voice_memo_delete_confirm);
        }

        final SimpleDialogFragment fragment = setSimpleDialogMode(getString(R.string.delete), message, false);
        fragment.setOnOkClickLitener(getString(R.string.yes), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion happens only after the user confirms. Choosing No, whose listener is
                // null, leaves the selection and files untouched.
                mVoiceMemoListAdapter.deleteSelectedMemos();
                if (isToggle) {
                    toggleDeleteMode();
                } else {
                    setNoMessageInfo();
                }
                fragment.getDialog().dismiss();
            }
        });
        fragment.setOnCancelClickLitener(getString(R.string.no), null);
        showDialogFragment(fragment);
    }

    private void renameSelectedMemo(int position) {
        Cursor cursor = getCursor(position);
        final String srcPath = cursor.getString(cursor.getColumnIndex("name"));
        // The rename field is prefilled with the base name minus ".3gp". The extension is added
        // back when saving.
        String outFilename = new File(srcPath).getName().replace(".3gp", "");
        final SimpleDialogFragment fragment = setSimpleDialogMode(getString(R.string.voice_memo_rename), outFilename,
                true);

        fragment.setOnOkClickLitener(getString(R.string.voice_memo_save), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is refreshed and the dialog closed only when renameFile reports
                // success. On failure the dialog stays open with the typed name.
                boolean ret = mFileManager.renameFile(srcPath, fragment.getRenameMessage()
                        + ".3gp");
                if (ret) {
                    setDataVoiceMemoList();
                    fragment.setInputMethodManager(false);
                    fragment.getDialog().dismiss();
                }
            }
        });
        showDialogFragment(fragment);

        // Closing here is fine because the click handler uses only srcPath, a String captured
        // before the cursor closes.
        cursor.close();
    }

    private void selectDetailsMemo(int position) {
        Cursor cursor = getCursor(position);
        String fullFilename = cursor.getString(cursor.getColumnIndex("name"));

        // File details for the selected path are shown in the details mode of the select dialog.
        // Position 0 is passed since no row position is needed there.
        FileInfo fileInfo = mFileManager.getFileInfo(fullFilename);
        SelectDialogFragment fragment = setSelectDialogMode(fileInfo, getString(R.string.voice_memo_details),
                0, DialogUtil.VOICE_MEMO_DETAIL, false);
        showDialogFragment(fragment);

        cursor.close();
    }

    /**
     * The memo's list position is stored in the fragment and read back with getCurrentPosition
     * when an action row is tapped.
     */
    private void selectEditMode(String title, final int voiceMemoPosition) {
        final SelectDialogFragment fragment = setSelectDialogMode(null, title,
                voiceMemoPosition, DialogUtil.VOICE_MEMO_EDIT, false);

        fragment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Delete first clears every selection and selects only this memo, because
                // deleteSelectedMemo acts on the whole selection set.
                if (position == DialogUtil.VoiceMemeEdit.VOICE_MEMO_EDIT_DELETE) { // delete
                    mVoiceMemoListAdapter.deselectAll();
                    mVoiceMemoListAdapter.select(fragment.getCurrentPosition());
                    deleteSelectedMemo(false);
                } else if (position == DialogUtil.VoiceMemeEdit.VOICE_MEMO_EDIT_RENAME) { // rename
                    renameSelectedMemo(fragment.getCurrentPosition());
                } else if (position == DialogUtil.VoiceMemeEdit.VOICE_MEMO_EDIT_DETAILS) { // details
                    selectDetailsMemo(fragment.getCurrentPosition());
                }
                // The action dialog closes after any row tap. Delete and rename have already
                // opened their own follow-up dialog.
                fragment.getDialog().dismiss();
            }
        });
        showDialogFragment(fragment);
    }

    private SimpleDialogFragment setSimpleDialogMode(String title, String message, boolean isEditMode) {
        SimpleDialogFragment fragment = new SimpleDialogFragment();
        fragment.setTitle(title);
        fragment.setMessage(message);
        fragment.setIsEditMode(isEditMode);
        return fragment;
    }

    private SelectDialogFragment setSelectDialogMode(FileInfo fileInfo, String title,
            int voiceMemoPosition, int mode, boolean isRadioMode) {
        SelectDialogFragment fragment = new SelectDialogFragment(fileInfo, title, voiceMemoPosition);
        fragment.setSettingMode(mode);
        fragment.setRadioMode(isRadioMode);
        return fragment;
    }

    /**
     * Every dialog uses the tag "dialog" in a new transaction on the support fragment manager.
     */
    private void showDialogFragment(DialogFragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        fragment.show(ft, "dialog");
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action except the timer tick is logged.
            if (!"com.lge.tone_n_talk.timer.update".equals(action)) {
                Logging.d("action=" + action);
            }

            if ("com.lge.tone_n_talk.voice_memo_status".equals(action)) {
                boolean isRecording = intent.getBooleanExtra("is_recording", false);
                // Only a stop report is acted on: the overlay is removed, the timer resets to zero
                // and the menu is recomputed. A true value is ignored here.
                if (!isRecording) {
                    settingVoiceMemoRecordState(false);
                    updateRecordTimer(0);
                    invalidateOptionsMenu();
                }
            } else if ("com.lge.tone_n_talk.db.update".equals(action)) {
                // A database change re-runs the whole layout choice, which also reloads the list
                // when rows exist.
                setNoMessageInfo();
            } else if ("com.lge.tone_n_talk.timer.update".equals(action)) {
                // Tick payload is whole seconds, default 0 when the extra is absent.
                updateRecordTimer(intent.getIntExtra("seconds", 0));
            }
        }
    };

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.voice_memo_record_stop) {
                // The stop button does not call the recorder. It broadcasts the action named by a
                // string resource and waits for the status broadcast to update the screen.
                Intent intent = new Intent(getString(R.string.action_next));
                sendBroadcast(intent);
            } else if (v.getId() == R.id.voic_memo_btn_ok) {
                // OK deletes the current selection and then leaves choice mode. Cancel leaves
                // choice mode without deleting.
                deleteSelectedMemo(true);
            } else if (v.getId() == R.id.voic_memo_btn_cancel) {
                toggleDeleteMode();
            } else if (v.getId() == R.id.voice_memo_setting_button) {
                // Opens the button-function settings, where the mode read by setNoMessageInfo is
                // chosen.
                Intent intent = new Intent(getApplicationContext(), ButtonFunctionActivity.class);
                startActivity(intent);
            }

        }
    };

    /**
     * Runs a fresh query on each call and moves it to the row. The caller owns the cursor and must
     * close it, and position must be within the row count.
     */
    private Cursor getCursor(int position) {
        Cursor cursor = mDbManager.getAllColumns();
        cursor.moveToPosition(position);
        return cursor;
    }
}
