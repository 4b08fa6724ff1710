/*
 * Mutable data for one app's row in the notification list, holding a name, icon, index and checked
 * flag that default to an empty name, no icon, index 0 and unchecked.
 */
package kr.sylemex.btreader_common.activity.appsNotification;

import android.graphics.drawable.Drawable;

public class AppsNotificationListItem {

    public void setAppsName(String appsName) {
        mAppsName = appsName;
    }

    public String getAppsName() {
        return mAppsName;
    }

    public void setAppsIcon(Drawable icon) {
        mDrawable = icon;
    }

    public Drawable getAppsIcon() {
        return mDrawable;
    }

    public void setAppsIndex(int index){ mIndex = index; }

    public int getAppsIndex(){ return mIndex; }

    /**
     * The adapter reads this flag on every bind to set the row's checkbox.
     */
    public void setIsCheck(boolean isCheck){ mIsCheck = isCheck; }

    public boolean getIsCheck(){ return mIsCheck; }

    private String mAppsName = "";
    private Drawable mDrawable = null;
    private int mIndex = 0;
    private boolean mIsCheck = false;
}
