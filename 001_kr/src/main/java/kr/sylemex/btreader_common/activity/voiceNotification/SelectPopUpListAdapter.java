/*
 * List adapter for the selection popup, holding SelectDialogBean rows. In radio mode each row
 * shows only the bean's name. Otherwise the row shows the name and, when a FileInfo is set, a
 * second line with the file detail chosen by the row's position. addAll replaces the rows and
 * refreshes the list, while add and clear leave the refresh to the caller.
 */
package kr.sylemex.btreader_common.activity.voiceNotification;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.activity.voiceMemo.FileInfo;
import kr.sylemex.btreader_common.utils.DateFormatter;
import kr.sylemex.btreader_common.utils.DialogUtil;

public class SelectPopUpListAdapter extends BaseAdapter{

	private ArrayList<SelectDialogBean> mDataArray;
	private boolean mIsRadioMode = false;
	private FileInfo mFilenfo;

	public SelectPopUpListAdapter(boolean isRadioMode) {
		mDataArray = new ArrayList<SelectDialogBean>();
		mIsRadioMode = isRadioMode;
	}

	public void addAll(ArrayList<SelectDialogBean> items){
		mDataArray.clear();
		mDataArray.addAll(items);
		notifyDataSetChanged();
	}
	
	public void clear(){
		mDataArray.clear();
	}
	
	/**
	 * Does not notify the list, so callers call notifyDataSetChanged after adding.
	 */
	public void add(SelectDialogBean item){
		mDataArray.add(item);
	}
	
	public void setFileInfo(FileInfo info){
		mFilenfo = info;
	}
	
	@Override
	public int getCount() {
		return mDataArray.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataArray.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Rows have no stable ids, so the position serves as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row view is inflated on every call, and convertView is never reused.
		SelectDialogBean bean = mDataArray.get(position);
		if(mIsRadioMode){
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.subview_select_dialog_list_item, null);
			TextView name = (TextView) convertView.findViewById(android.R.id.text1);
			name.setText(bean.mName);
		}else{
			String subMesssage = "";
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.subview_select_dialog_list_item_no_radio, null);
			TextView name = (TextView) convertView.findViewById(R.id.dialog_list_text);
			TextView subText = (TextView) convertView.findViewById(R.id.dialog_list_sub_text);
			
			// The row position selects the field; for example, the row at index
			// VOICE_MEMO_INFO_SIZE shows the file size as a number. A position that matches no
			// case leaves the sub text empty but still visible.
			if(mFilenfo != null){
				switch (position) {
				case DialogUtil.VoiceMemoFileInfo.VOICE_MEMO_INFO_TITLE:
					subMesssage = mFilenfo.getTitle();
					break;
				case DialogUtil.VoiceMemoFileInfo.VOICE_MEMO_INFO_SIZE:
					subMesssage = String.valueOf(mFilenfo.getSize());
					break;
				case DialogUtil.VoiceMemoFileInfo.VOICE_MEMO_INFO_DATE:
					subMesssage = DateFormatter.getDateTimeFormat(mFilenfo.getDate());
					break;
				case DialogUtil.VoiceMemoFileInfo.VOICE_MEMO_INFO_TYPE:
					subMesssage = mFilenfo.getType();
					break;
				case DialogUtil.VoiceMemoFileInfo.VOICE_MEMO_INFO_DURATION:
					subMesssage = DateFormatter.getDurationTimeFormat(mFilenfo.getDuration());
					break;
				case DialogUtil.VoiceMemoFileInfo.VOICE_MEMO_INFO_PATH:
					subMesssage = mFilenfo.getPath();
					break;

				default:
					break;
				}
				subText.setVisibility(View.VISIBLE);
				subText.setText(subMesssage);
			}
			
			name.setText(bean.mName);
		}
		
		return convertView;
	}

}
