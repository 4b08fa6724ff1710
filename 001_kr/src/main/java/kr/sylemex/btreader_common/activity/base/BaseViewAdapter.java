package kr.sylemex.btreader_common.activity.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 리스트, 그리드 액티비티에 보이는 어댑터를 위한 베이스 클래스 <br>
 * 장점 : <br>
 * - view holder pattern 자동 지원 <br>
 * - out of memory 가 발생하였을 때 재시도 메소드 지원하여 OOM 방지 <br>
 * - 생성한 View를 WeakReference로 보관하여 view drawable 재활용을 지원<br>
 * <br> 
 * 단, 리스트, 그리드 아이템 리스트를 쓰레드 상에서 조작하지 않았는지 확인 해야함 <br>
 * : view holder에서 쓰레드 상에서 사용하는 리스트, 그리드에서 아이템이 빠져나가면 <br>
 * view holder lock되어있는 동안 원본 리스트는 빠져나갔으므로 공간이 존재하지 않아 <br>
 * array index out of range exception 발생
 * 
 *
 * @param <L>
 */
public abstract class BaseViewAdapter<L> extends BaseAdapter {

	protected ArrayList<L> mItemList = null;

	private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();

	private Context mContext;

	public BaseViewAdapter(Context context, ArrayList<L> list) {
		mContext = context;
		mItemList = list;
	}

	@Override
	public int getCount() {
		// A null list is treated as empty.
		return mItemList != null ? mItemList.size() : 0;
	}

	@Override
	public L getItem(int position) {
		// Positions past the end give null instead of throwing, so getResourceId and setViewData
		// may receive a null item.
		return mItemList != null && mItemList.size() > position ? mItemList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		L item = getItem(position);
		if (convertView == null || convertView.getTag() == null) {
			final int resourceId = getResourceId(item);
			convertView = LayoutInflater.from(mContext).inflate(resourceId, null);

			try {
				// view holder pattern을 유도
				Holder holder = getViewHolder(resourceId, convertView);
				setViewData(holder, position, item, parent);
			} catch (OutOfMemoryError e) {
				
				int size = mRecycleList.size();
				// Retry only makes sense when more views are tracked than the parent is showing;
				// otherwise the error is rethrown.
				if(size <= parent.getChildCount()){
					throw e;
				}
				
				// 메모리를 재활용 한 후에 다시 재시도
				recycleAdapterHalf();
				// Retries with the same freshly inflated view; recursion stops when the tracked
				// list shrinks to the parent's child count.
				return getView(position, convertView, parent);
			}

			// Only newly inflated views are tracked; reused views are already in the list.
			mRecycleList.add(new WeakReference<View>(convertView));

		} else {
			Holder holder = (Holder) convertView.getTag();
			setViewData(holder, position, item, parent);
		}

		return convertView;
	}

	public void changeItemList(ArrayList<L> list) {
		mItemList = list;
	}

	public ArrayList<L> getList() {
		return mItemList;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Recycles the oldest half of tracked views that are not shown, e.g. 9 tracked gives 4 removed
	 * from the head.
	 */
	private void recycleAdapterHalf() {
		
		
		int recycleListSize = mRecycleList.size() / 2;
		List<WeakReference<View>> recycleHalfList = mRecycleList.subList(0, recycleListSize);

		for (WeakReference<View> weakRefView : recycleHalfList) {
			View view = weakRefView.get();
			// Rows still shown are spared; a recycled row loses its holder, so getView inflates
			// a new row when the list hands it back for reuse.
			if (view != null && view.getParent() == null) {
				recursiveRecycle(view);
				view.setTag(null);
			}
		}

		// Each remove(0) shifts the list, so removing index 0 recycleListSize times drops exactly
		// the first half.
		for (int i=0; i<recycleListSize; i++) {
			mRecycleList.remove(0);
		}
	}
	
	
	/**
	 * 어댑터를 반드시 직접 recycle해야하는 context에서 사용한다. <br>
	 * ex)dialog <br> : dismiss하고 dialog 내부 어댑터를 반드시 recycle해야
	 * dialog 내부에 사용했던 아이템들을 garbage collector가 처리함
	 */
	public void recycleAdapterAll() {
		for (WeakReference<View> weakRefView : mRecycleList) {
			recursiveRecycle(weakRefView.get());
		}
	}
	
	
	@SuppressLint("NewApi") 
	private static void recursiveRecycle(View root) {
		if (root == null)
			return;

		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;

			// Adapter views are not emptied directly; their own BaseViewAdapter recycles its
			// tracked views.
			if (root instanceof AdapterView<?>) {
				Adapter adapter = ((AdapterView<?>) root).getAdapter();
				if (adapter instanceof BaseViewAdapter<?>) {
					((BaseViewAdapter<?>) adapter).recycleAdapterAll();
				}
			} else {
				// The count is taken before recursing, and children are removed only after all of
				// them are recycled.
				int count = group.getChildCount(); // 일단 group의 children 수를 구해놓고
				for (int i = 0; i < count; i++) {
					recursiveRecycle(group.getChildAt(i)); 
				}
				group.removeAllViews();
			}
		}

		root.destroyDrawingCache();
		
		if (root instanceof ImageView) {
			Drawable d = ((ImageView) root).getDrawable();
			if (d != null) {
				// Clearing the callback detaches the drawable from the view so neither keeps the
				// other alive.
				d.setCallback(null);
				((ImageView) root).setImageDrawable(null);
			}
		}

		Drawable d = root.getBackground();
		if (d != null) {
			d.setCallback(null);
			root.setBackground(null);
		}
		
	}
	
	public interface Holder{
		
	}

	public abstract int getResourceId(L item);

	public abstract Holder getViewHolder(int resourceId, View convertView);

	public abstract void setViewData(Holder holder, int position, L item, ViewGroup parent);



	

}
