/*
 * Backs a list of favorite-call contacts, loaded from AddressUtil.favoriteCallContacts, with a
 * normal mode that shows drag handles and a multiple-choice mode that shows checkboxes. The
 * selection is kept as row positions in mWillBeDeletePosition. select, selectAll and deselectAll
 * change it and redraw the list, and deleteSelectedContact drops those rows. In multiple mode, row
 * clicks report their position to the OnClickFavoriteCallList listener. select tells the
 * OnSelectItemListener after each toggle, and toggleChoiceMode switches modes.
 */
package kr.sylemex.btreader_common.activity.speedDial;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.activity.base.BaseViewAdapter;
import kr.sylemex.btreader_common.utils.AddressUtil;

public class FavoriteCallAdapter extends BaseAdapter{

	public static interface OnClickFavoriteCallList{
		void onFavoriteCallListItem(int position);
	}

	private OnClickFavoriteCallList mOnClickFavoriteCall;

	/**
	 * Holds either CHOICE_MODE_NONE or CHOICE_MODE_MULTIPLE; toggleChoiceMode flips between the
	 * two, and getView reads it to swap the drag handle for the checkbox.
	 */
	public int choiceMode = AbsListView.CHOICE_MODE_NONE;

	private Context mContext;
	private ArrayList<ContactBean> mDataArray = new ArrayList<ContactBean>();
	/**
	 * Selected row positions in mDataArray, with no duplicates as long as only select, selectAll
	 * and deselectAll change it.
	 */
	private ArrayList<Integer> mWillBeDeletePosition;

	private FavoriteCallActivity.OnSelectItemListener mSelectListener;

	public FavoriteCallAdapter(Context $context, FavoriteCallActivity.OnSelectItemListener $selectListener){
		mContext = $context;
		mDataArray.addAll(AddressUtil.favoriteCallContacts($context));

		mWillBeDeletePosition = new ArrayList<Integer>();

		mSelectListener = $selectListener;

		notifyDataSetChanged();
	}

	private static class FavoriteViewHoler implements BaseViewAdapter.Holder{
		public TextView listViewName, listViewNumber;
		public RelativeLayout listViewItemLayout, listViewMultiCheckLayout;
		public ImageView listViewHandle;
		public CheckBox listViewCheck;
	}

	@Override
	public int getCount() {
		return mDataArray.size();
	}

	@Override
	public Object getItem(int $position) {
		return mDataArray.get($position);
	}

	@Override
	public long getItemId(int $position) {
		// The row position doubles as the id, so ids shift when rows are inserted or removed.
		return $position;
	}

	@Override
	public View getView(final int position, View $convertView, ViewGroup $parent) {
		final ContactBean bean = mDataArray.get(position);
		final FavoriteViewHoler holder;

		// Only new rows inflate a view and build a holder; recycled rows reuse the holder stored
		// in their tag.
		if($convertView == null)
		{
			$convertView = LayoutInflater.from($parent.getContext()).inflate(R.layout.subview_favorite_call_list_item, null);
			holder = getFavoriteViewHolder($convertView);
			$convertView.setTag(holder);
		}else
		{
			holder = (FavoriteViewHoler)$convertView.getTag();
		}

		holder.listViewName.setText(bean.getName());
		holder.listViewNumber.setText(bean.getPhoneNumber());

		holder.listViewHandle.setVisibility(choiceMode == AbsListView.CHOICE_MODE_MULTIPLE ? View.GONE : View.VISIBLE);

		holder.listViewMultiCheckLayout.setVisibility(choiceMode == AbsListView.CHOICE_MODE_MULTIPLE ? View.VISIBLE : View.GONE);
		holder.listViewCheck.setVisibility(choiceMode == AbsListView.CHOICE_MODE_MULTIPLE ? View.VISIBLE : View.GONE);

		// The checked state comes from the selection list, not from the recycled view, so a reused
		// row never keeps another row's tick.
		holder.listViewCheck.setChecked(mWillBeDeletePosition.contains(position));

		// Both handlers capture this row's position and report it; the selection list itself
		// changes only when select is called.
		if(choiceMode == AbsListView.CHOICE_MODE_MULTIPLE){
			holder.listViewMultiCheckLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View $v) {
					holder.listViewCheck.setChecked(!holder.listViewCheck.isChecked());
					mOnClickFavoriteCall.onFavoriteCallListItem(position);
				}
			});

			holder.listViewCheck.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View $v) {
					if(mOnClickFavoriteCall != null){
						mOnClickFavoriteCall.onFavoriteCallListItem(position);
					}
				}
			});
		}

		return $convertView;
	}

	private FavoriteViewHoler getFavoriteViewHolder(View $convertView){
		FavoriteViewHoler holder = new FavoriteViewHoler();

		holder.listViewItemLayout = (RelativeLayout)$convertView.findViewById(R.id.favorite_item_layout);
		holder.listViewMultiCheckLayout = (RelativeLayout)$convertView.findViewById(R.id.favorite_item_multi_layout);
		holder.listViewHandle = (ImageView)$convertView.findViewById(R.id.drag_handle);
		holder.listViewName = (TextView)$convertView.findViewById(R.id.favorite_item_name);
		holder.listViewNumber = (TextView)$convertView.findViewById(R.id.favorite_itme_number);
		holder.listViewCheck = (CheckBox)$convertView.findViewById(R.id.favorite_item_check);

		return holder;
	}

	public void add(ContactBean $contact){
		mDataArray.add($contact);
		notifyDataSetChanged();
	}

	public void remove(ContactBean $contact){
		mDataArray.remove($contact);
	}

	public void insert(ContactBean $contact, int $position){
		mDataArray.add($position, $contact);

		notifyDataSetChanged();
	}

	/**
	 * Returns the backing list itself, so a caller that changes it changes the rows shown.
	 */
	public ArrayList<ContactBean> contacts(){
		return mDataArray;
	}

	// Multiple choice
	public void toggleChoiceMode() {
		choiceMode = (choiceMode == AbsListView.CHOICE_MODE_NONE ? AbsListView.CHOICE_MODE_MULTIPLE : AbsListView.CHOICE_MODE_NONE);

		// Switching in either direction drops the selection, so positions never carry over between
		// modes.
		mWillBeDeletePosition.clear();

		notifyDataSetChanged();
	}

	public void selectAll(){
		mWillBeDeletePosition.clear();

		for (int i = 0; i < mDataArray.size(); i++) {
			mWillBeDeletePosition.add(i);
		}

		notifyDataSetChanged();
	}

	public void deselectAll(){

		mWillBeDeletePosition.clear();

		notifyDataSetChanged();
	}

	/**
	 * Toggles $position only in multiple mode: it is added if absent and removed if present.
	 * Example: with selection [0, 2], select(2) leaves [0], and then select(1) gives [0, 1].
	 */
	public void select(int $position){

		if(choiceMode == AbsListView.CHOICE_MODE_MULTIPLE){
			ArrayList<String> temp = new ArrayList<String>();
			String value = Integer.valueOf($position).toString();

			for (Integer index : mWillBeDeletePosition) {
				temp.add(index.toString());
			}

			if(!temp.contains(value)){
				temp.add(value);
			}else{
				temp.remove(value);
			}

			mWillBeDeletePosition.clear();

			for (String string : temp) {
				mWillBeDeletePosition.add(Integer.valueOf(string));
			}

			notifyDataSetChanged();

			// Fires after the selection list is rebuilt, so selectedCount already reflects the
			// toggle.
			if(mSelectListener != null)
				mSelectListener.onSelect();
		}

	}

	public boolean isSelectAll(){
		// Compares counts only; with no rows and no selection it returns true.
		return mDataArray.size() == mWillBeDeletePosition.size();
	}

	public void deleteSelectedContact(){
		// Rows are removed in descending order so that earlier removals do not shift later
		// targets. Example: selection [1, 3] removes index 3 and then 1, whereas ascending order
		// would remove 1 and then hit the row that had moved into index 3. intValue makes remove
		// take an index rather than an object.
		Collections.sort(mWillBeDeletePosition);

		Collections.reverse(mWillBeDeletePosition);

		for (Integer $position : mWillBeDeletePosition) {
			mDataArray.remove($position.intValue());
		}

		Toast.makeText(mContext, R.string.removed, Toast.LENGTH_LONG).show();
	}

	public int selectedCount(){
		return mWillBeDeletePosition.size();
	}

	public void setOnClickFavoriteCallListener(OnClickFavoriteCallList $listener){
		mOnClickFavoriteCall = $listener;
	}
}
