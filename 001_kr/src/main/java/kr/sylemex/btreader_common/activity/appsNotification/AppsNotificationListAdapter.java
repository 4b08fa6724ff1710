/*
 * Binds AppsNotificationListItem data (icon, name and checked flag) into list rows through
 * BaseViewAdapter, keeping each row's view holder in the view's tag. Clicks on a row and on its
 * checkbox pass the row position to an optional OnClickAppsNotifiaction listener, which is
 * responsible for updating the data.
 */
package kr.sylemex.btreader_common.activity.appsNotification;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.activity.base.BaseViewAdapter;

public final class AppsNotificationListAdapter extends BaseViewAdapter<AppsNotificationListItem> {
    private static class AppsNotificationHolder implements Holder {
        public LinearLayout listViewItemLayout;
        public ImageView listViewIcon;
        public TextView listViewName;
        public CheckBox listViewCheck;
    }

    public AppsNotificationListAdapter(Context context, ArrayList<AppsNotificationListItem> items) {
        super(context, items);
    }

    @Override
    public int getResourceId(AppsNotificationListItem item) {
        // All items share one row layout.
        return R.layout.subview_apps_notifications_list_item;
    }

    @Override
    public Holder getViewHolder(int resourceId, View convertView) {
        // Returns null when convertView is null; otherwise a new holder is built and stored as the
        // view's tag.
        AppsNotificationHolder holder = null;
        if (null != convertView) {
            holder = new AppsNotificationHolder();
            holder.listViewItemLayout = (LinearLayout) convertView.findViewById(R.id.apps_notifiacations_item);
            holder.listViewIcon = (ImageView) convertView.findViewById(R.id.apps_notifiacations_icon);
            holder.listViewName = (TextView) convertView.findViewById(R.id.apps_notifiacations_name);
            holder.listViewCheck = (CheckBox) convertView.findViewById(R.id.apps_notifiacations_check);
            convertView.setTag(holder);
        }
        return holder;
    }

    @Override
    public void setViewData(Holder holder, final int position, AppsNotificationListItem dataSource, ViewGroup parent) {
        if (holder instanceof AppsNotificationHolder) {
            final AppsNotificationHolder appsHolder = (AppsNotificationHolder) holder;
            appsHolder.listViewIcon.setImageDrawable(dataSource.getAppsIcon());
            appsHolder.listViewName.setText(dataSource.getAppsName());
            // The checkbox is set from the item on every bind, so a recycled view never keeps the
            // previous row's state.
            appsHolder.listViewCheck.setChecked(dataSource.getIsCheck());

            // Listeners are replaced on every bind so the captured position matches the row
            // currently shown.
            appsHolder.listViewItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(null != mOnClickApps){
                        mOnClickApps.onClickAppsNotifiacationItem(position);
                    }
                }
            });

            // Only the position is reported; the item's flag is not changed here, so the listener
            // must update it, or the next bind resets the box.
            appsHolder.listViewCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(null != mOnClickApps){
                        mOnClickApps.onClickCheck(position);
                    }
                }
            });
        }
    }

    public interface OnClickAppsNotifiaction{
        void onClickAppsNotifiacationItem(int position);
        void onClickCheck(int position);
    }

    /**
     * Passing null turns off click forwarding, because both handlers check for null first.
     */
    public void setOnClickAppsListener(OnClickAppsNotifiaction onClickApps){
        mOnClickApps = onClickApps;
    }

    private OnClickAppsNotifiaction mOnClickApps;
}
