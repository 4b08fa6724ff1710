/*
 * Shows recorded voice memos as a list backed by a database cursor whose "name" column holds each
 * memo's file path. newView builds a row and caches its child views in a holder; bindView reads
 * the path, asks FileManager for duration and date, and sets text, visibility and click listeners.
 * Record mode and edit mode are flags that callers set and that take effect on the next bind. In
 * edit mode, checked rows are tracked by cursor position in a shared list. select, selectAll and
 * deselectAll change that list, and deleteSelectedMemos removes those files and then requeries
 * through DataBaseManager.
 */
package kr.sylemex.btreader_common.activity.voiceMemo;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.activity.VoiceMemoActivity;
import kr.sylemex.btreader_common.activity.base.BaseViewAdapter;
import kr.sylemex.btreader_common.utils.DateFormatter;

public class VoiceMemoListAdapter extends CursorAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private FileManager mFileManager;
    private DataBaseManager mDbManager;

    private boolean mIsRecordeMode = false;

    private boolean mIsEditMode = false;
    /**
     * Cursor row positions, not database ids, so they only match the cursor that was current when
     * they were added; toggleChoiceMode and deselectAll empty the list, and selectAll rebuilds it.
     */
    private ArrayList<Integer> mWillBeDeletePosition;
    private OnClickVoiceMemoList mOnClickVoicieMemo;

    VoiceMemoActivity.OnSelectItemListener mSelectListener;

    /**
     * The DataBaseManager is opened here and stays open, because deleteSelectedMemos uses it later
     * to fetch a fresh cursor.
     */
    public VoiceMemoListAdapter(Context context, Cursor cursor, VoiceMemoActivity.OnSelectItemListener listener) {
        super(context, cursor, 0);
        mContext = context;
        mInflater = LayoutInflater.from(context);

        mFileManager = new FileManager(context);
        mDbManager = new DataBaseManager(context);
        mDbManager.open();
        mSelectListener = listener;
        mWillBeDeletePosition = new ArrayList<>();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the ListView attaches the returned row itself.
        View itemLayout = mInflater.inflate(R.layout.subview_voicememo_list_item, parent, false);

        if (itemLayout != null) {
            VoiceMemoHolder holder = new VoiceMemoHolder();
            holder.listViewItemLayout = (RelativeLayout) itemLayout.findViewById(R.id.voice_memo_item);
            holder.voiceMemoName = (TextView) itemLayout.findViewById(R.id.text_voice_memo_name);
            holder.voiceMemoDuration = (TextView) itemLayout.findViewById(R.id.text_voice_memo_duration);
            holder.voiceMemoDate = (TextView) itemLayout.findViewById(R.id.text_voice_memo_date);
            holder.voiceMemoCheck = (CheckBox) itemLayout.findViewById(R.id.text_voice_memo_check);

            itemLayout.setTag(holder);
        }

        return itemLayout;
    }

    @Override
    public void bindView(View view, Context context, final Cursor cursor) {
        VoiceMemoHolder holder = (VoiceMemoHolder) view.getTag();

        // Captured as final so that the three listeners below report this bind's position; a
        // recycled row is rebound and gets new listeners.
        final int position = cursor.getPosition();

        String filePath = cursor.getString(cursor.getColumnIndex("name"));
        FileInfo fileInfo = mFileManager.getFileInfo(filePath);
        // The display name is the file name without ".3gp": for example, a path ending in "Memo
        // 3.3gp" shows as "Memo 3".
        String fileName = new File(filePath).getName().replace(".3gp", "");
        holder.voiceMemoName.setText(fileName);
        holder.voiceMemoDuration.setText(DateFormatter.getDurationTimeFormat(fileInfo.getDuration()));
        holder.voiceMemoDate.setText(DateFormatter.getDateTimeFormat(fileInfo.getDate()));


        // Every visibility and enabled state is reset on each bind, because a recycled row keeps
        // whatever the previous bind left behind.
        holder.voiceMemoCheck.setChecked(mWillBeDeletePosition.contains(position));
        holder.voiceMemoCheck.setVisibility(View.GONE);

        holder.voiceMemoName.setVisibility(View.VISIBLE);
        holder.voiceMemoDuration.setVisibility(View.VISIBLE);
        holder.voiceMemoDate.setVisibility(View.VISIBLE);
        toggleView(holder, true);

        // The else pairs with the inner if. In record mode row 0 keeps its place but shows no
        // text, and every other row is disabled.
        if (mIsRecordeMode)
            if (position == 0) {
                holder.voiceMemoName.setVisibility(View.GONE);
                holder.voiceMemoDuration.setVisibility(View.GONE);
                holder.voiceMemoDate.setVisibility(View.GONE);
            } else
                toggleView(holder, false);

        if (mIsEditMode)
            holder.voiceMemoCheck.setVisibility(View.VISIBLE);

        holder.listViewItemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mOnClickVoicieMemo != null)
                    mOnClickVoicieMemo.onLongClickVoiceMemoListItem(position);
                return true;
            }
        });

        holder.listViewItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickVoicieMemo != null)
                    mOnClickVoicieMemo.onClickVoiceMemoListItem(position);
            }
        });

        // A checkbox click goes to the same callback as a row click, so the listener handles both
        // in one place.
        holder.voiceMemoCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickVoicieMemo != null)
                    mOnClickVoicieMemo.onClickVoiceMemoListItem(position);
            }
        });
    }

    @Override
    public int getCount() {
        // Returns 0 while no cursor is set, so callers such as selectAll and isSelectAll can run
        // before data arrives.
        return getCursor() == null ? 0 : super.getCount();
    }

    public void setIsRecordMode(boolean is) {
        mIsRecordeMode = is;
    }

    public void setIsEditMode(boolean is) {
        mIsEditMode = is;
    }

    public boolean getIsEditMode() {
        return mIsEditMode;
    }

    /**
     * Switching mode in either direction drops the current selection and redraws so that
     * checkboxes appear or disappear.
     */
    public void toggleChoiceMode() {
        mIsEditMode = !mIsEditMode;
        mWillBeDeletePosition.clear();

        notifyDataSetChanged();
    }


    /**
     * Toggles one position while keeping the order of the others. For example, with [1, 3],
     * select(3) leaves [1] and select(2) gives [1, 3, 2]. Only this method notifies
     * mSelectListener; selectAll and deselectAll do not.
     */
    public void select(int position) {
        ArrayList<String> temp = new ArrayList<>();

        String value = Integer.valueOf(position).toString();
        for (Integer index : mWillBeDeletePosition)
            temp.add(index.toString());

        if (!temp.contains(value))
            temp.add(value);
        else
            temp.remove(value);

        mWillBeDeletePosition.clear();
        for (String string : temp)
            mWillBeDeletePosition.add(Integer.valueOf(string));

        notifyDataSetChanged();

        if (mSelectListener != null)
            mSelectListener.onSelect();
    }

    public void selectAll() {
        mWillBeDeletePosition.clear();
        for (int i = 0; i < getCount(); i++)
            mWillBeDeletePosition.add(i);

        notifyDataSetChanged();
    }

    public void deselectAll() {
        mWillBeDeletePosition.clear();
        notifyDataSetChanged();
    }


    public int selectedCount() {
        return mWillBeDeletePosition.size();
    }

    /**
     * Only the sizes are compared, so an empty cursor with an empty selection counts as all
     * selected.
     */
    public boolean isSelectAll() {
        return getCount() == mWillBeDeletePosition.size();
    }

    /**
     * Positions are sorted high to low first, for example [2, 0, 5] becomes [5, 2, 0]. Then each
     * row's file path is read from the current cursor before the cursor is closed and replaced by
     * a new query.
     */
    public void deleteSelectedMemos() {

        Collections.sort(mWillBeDeletePosition);
        Collections.reverse(mWillBeDeletePosition);

        Cursor cursor = getCursor();
        for (Integer position : mWillBeDeletePosition) {
            cursor.moveToPosition(position);
            String filePath = cursor.getString(cursor.getColumnIndex("name"));
            mFileManager.deleteFile(filePath);
        }

        cursor.close();
        changeCursor(mDbManager.getAllColumns());
        Toast.makeText(mContext, R.string.voice_memo_deleted, Toast.LENGTH_LONG).show();
        notifyDataSetChanged();
    }


    /**
     * Enables or disables the row and all of its children together; bindView calls it with true
     * and then with false for non-first rows in record mode.
     */
    public void toggleView(VoiceMemoHolder holder, boolean is) {
        holder.listViewItemLayout.setEnabled(is);
        holder.voiceMemoName.setEnabled(is);
        holder.voiceMemoDuration.setEnabled(is);
        holder.voiceMemoDate.setEnabled(is);
        holder.voiceMemoCheck.setEnabled(is);
    }


    /**
     * Kept in the row's tag by newView so that bindView can skip findViewById.
     */
    private static class VoiceMemoHolder implements BaseViewAdapter.Holder {
        public RelativeLayout listViewItemLayout;
        public TextView voiceMemoName;
        public TextView voiceMemoDuration;
        public TextView voiceMemoDate;
        public CheckBox voiceMemoCheck;
    }


    /**
     * Both callbacks receive the cursor position that bindView captured for the row.
     */
    public interface OnClickVoiceMemoList {
        public void onClickVoiceMemoListItem(int position);

        public void onLongClickVoiceMemoListItem(int position);
    }

    public void setOnClickVoiceMemoListener(OnClickVoiceMemoList listener) {
        mOnClickVoicieMemo = listener;
    }
}
