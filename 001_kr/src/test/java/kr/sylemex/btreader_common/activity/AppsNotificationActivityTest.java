package kr.sylemex.btreader_common.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.preference.AppsBean;
import kr.sylemex.btreader_common.preference.PreferenceHelper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppsNotificationActivityTest {

    @Before
    public void installLauncherApps() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (String name : new String[]{"Chat", "Mail"}) {
            ResolveInfo info = new ResolveInfo();
            info.nonLocalizedLabel = name;
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.example." + name.toLowerCase();
            info.activityInfo.name = info.activityInfo.packageName + ".Main";
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = info.activityInfo.packageName;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, info);
        }
    }

    private AppsNotificationActivity open(boolean readList) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppsNotificationActivity.class)
                .putExtra("is_read_service_settings", readList);
        AppsNotificationActivity activity = Robolectric.buildActivity(AppsNotificationActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private void tapApp(AppsNotificationActivity activity, String name) {
        ListView list = (ListView) activity.findViewById(R.id.apps_notifiacations_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.apps_notifiacations_name)).getText().toString())) {
                row.findViewById(R.id.apps_notifiacations_item).performClick();
            }
        }
    }

    private static String checked(List<AppsBean> apps) {
        String result = "";
        for (AppsBean app : apps) {
            result += app.getPackageName() + "=" + app.getIsCheck() + " ";
        }
        return result.trim();
    }

    @Test
    public void listsTheLauncherAppsAndSavesACheckedAppInTheReadOrVibrateList() {
        AppsNotificationActivity reading = open(true);
        assertEquals(2, ((ListView) reading.findViewById(R.id.apps_notifiacations_list)).getChildCount());
        tapApp(reading, "Chat");

        tapApp(open(false), "Mail");

        PreferenceHelper preferences = PreferenceHelper.instance(reading);
        assertEquals("com.example.chat=true com.example.mail=false", checked(preferences.getReadApps()));
        assertEquals("com.example.chat=false com.example.mail=true", checked(preferences.getVibrateApps()));
    }

    @Test
    public void messengerVibrationRowVibratesAndOkSavesThePattern() {
        AppsNotificationActivity activity = open(false);
        shadowOf(activity).clickMenuItem(R.id.menu_notification_settings);
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView patterns = (ListView) dialog.findViewById(android.R.id.list);

        patterns.performItemClick(patterns.getChildAt(2), 2, 2);
        Intent vibrate = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(activity.getString(R.string.action_just_vibrate), vibrate.getAction());
        assertEquals(3, vibrate.getIntExtra("vibrate", 0));

        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(3, PreferenceHelper.instance(activity).vibrateMessenger());
    }
}
