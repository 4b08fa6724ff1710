/*
 * Lists voice languages with a radio button on the current one. The constructor asks the
 * VoiceLanguageUtil singleton for language info, with this adapter as listener. Replies arrive
 * later in OnResult, which replaces the list and the current index. select marks a row at once and
 * asks VoiceLanguageUtil to apply it, and the outcome comes back through OnResult as well.
 */
package kr.sylemex.btreader_common.activity.voiceLanguage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import kr.sylemex.btreader_common.R;

public class VoiceLanguageAdapter extends BaseAdapter implements OnGetLanguageInfoResult {
	private Context mContext;
	private ArrayList<String> mItemList = new ArrayList<String>();
	private int mCurrentIdx = -1;

	public VoiceLanguageAdapter(Context $context) {
		mContext = $context;

		// Registering here replaces VoiceLanguageUtil's single static listener, so only the newest
		// adapter receives results; the list stays empty until a reply arrives.
		VoiceLanguageUtil.getInstance(mContext).requestVoiceLanguageInfo(this);
	}

	public void add(String $language){

		mItemList.add($language);

		notifyDataSetChanged();
	}

	public ArrayList<String> languages(){
		return mItemList;
	}

	@Override
	public int getCount() {
		return mItemList.size();
	}

	@Override
	public Object getItem(int $position) {
		return mItemList.get($position);
	}

	@Override
	public long getItemId(int $position) {
		return $position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String language = mItemList.get(position);

		VoiceLanguageViewHolder holder;

		if(convertView == null)
		{
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.voice_language_item_view, null);
			holder = new VoiceLanguageViewHolder(convertView);
			convertView.setTag(holder);
		}else
		{
			holder = (VoiceLanguageViewHolder)convertView.getTag();
		}

		holder.getTextName().setText(language);

		holder.getRadioButton().setVisibility(View.VISIBLE);
		holder.getRadioButton().setChecked(mCurrentIdx == position);

		return convertView;
	}

	public void select(int $position){
		mCurrentIdx = $position;

		VoiceLanguageUtil.getInstance(mContext).setLanguage($position, this);

		notifyDataSetChanged();
	}

	@Override
	public void OnResult(String statusCode, ArrayList<String> languageStringList, int currentIndex) {
		// A null list or a negative index leaves the current value in place; a non-null list is
		// copied.
		if(languageStringList != null)
			mItemList = new ArrayList<String>(languageStringList);

		if(currentIndex >= 0)
		{
			mCurrentIdx = currentIndex;
		}
		notifyDataSetChanged();
	}
}
