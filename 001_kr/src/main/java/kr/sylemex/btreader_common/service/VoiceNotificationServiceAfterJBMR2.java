/*
 * Listens for posted status-bar notifications and forwards their text to be read aloud. It first
 * requires the enabled flag and at least one checked app. It then skips this app, the "android"
 * package and the default SMS app. The text comes from the ticker or the EXTRA_TEXT extra, with
 * per-package overrides. TTSMessageUtil builds the spoken message, which is broadcast under the
 * read-messenger action. Removed notifications are ignored.
 */
package kr.sylemex.btreader_common.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.widget.RemoteViews;

import java.lang.reflect.Field;
import java.util.ArrayList;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.preference.AppsBean;
import kr.sylemex.btreader_common.preference.PreferenceHelper;
import kr.sylemex.btreader_common.utils.Logging;
import kr.sylemex.btreader_common.utils.SystemUtil;
import kr.sylemex.btreader_common.utils.TTSMessageUtil;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class VoiceNotificationServiceAfterJBMR2 extends NotificationListenerService {
    @Override
    public void onNotificationRemoved(StatusBarNotification arg0) {
    }

    @Override
    public void onNotificationPosted(StatusBarNotification event) {
        PreferenceHelper phelper = PreferenceHelper.instance(getApplicationContext());
        ArrayList<AppsBean> appsdata = phelper.getReadApps();

        boolean enableService = PreferenceHelper.instance(getApplicationContext()).toggleAppStop();
        if (!enableService) {
            return;
        }

        // readMessage only travels as an extra; the notification is still forwarded when the
        // screen is on.
        boolean readMessage = true;

        if(PreferenceHelper.instance(getApplicationContext()).isReadWhenDisplayOff()){
            if(SystemUtil.isScreenOn(getApplicationContext()))
                readMessage = false;
        }

        Logging.d("readMessage=" + readMessage);

        boolean notificationOpenApps = false;
        // Asks only whether any entry is checked, not whether the posting package is. getIsCheck()
        // is a string parsed case-insensitively, so "TRUE" counts and "yes" does not. An empty
        // list stops here.
        for(int i = 0; i < appsdata.size(); i++){
            if(Boolean.parseBoolean(appsdata.get(i).getIsCheck())){
                notificationOpenApps = true;
                break;
            }
        }
        if(!notificationOpenApps)
            return;

        String pkg = event.getPackageName().toString();

        // Notifications from this app or from the "android" system package are dropped, so the app
        // never reads its own or system notices.
        String androidSystemPkg = "android";
        if(getApplicationContext().getPackageName().equals(pkg)
                || androidSystemPkg.equals(pkg)){
            return;
        }

        Logging.d(">>>>>>>>>> packageName=" + pkg);

        // ignore the default SMS app
        if(SystemUtil.isDefaultSmsApp(getApplicationContext(),pkg)) {
            Logging.d("  Ignore default SMS app: " + pkg);
            return;
        }

        String tickerTxt = null;
        String extraText  = null;
        String forceTxt = null;

        CharSequence tickerCs = event.getNotification().tickerText;
        if (!TextUtils.isEmpty(tickerCs)) {
            tickerTxt = tickerCs.toString();
        }

        try {
            forceTxt = getText(event);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The EXTRA_TEXT extra is read only from API 19, so on API 18 the ticker is the only
        // source of text.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            CharSequence temp = event.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
            if (!TextUtils.isEmpty(temp)) {
                extraText = temp.toString();
            }
        }

        Logging.d("    [p] " + pkg);
        Logging.d("    [T] " + tickerTxt);
        Logging.d("    [E] " + extraText);
        Logging.d("    [F] " + forceTxt);
        if(!TextUtils.isEmpty(pkg)){
            // For this package a missing ticker drops the notification, even when EXTRA_TEXT is
            // set.
            if(pkg.equals("com.kakao.talk")){
                if(tickerTxt == null){
                    Logging.d("[kakao.talk]tickerText=" + tickerTxt);
                    return;
                }
            }
        } else {
            return;
        }

        // Ticker text wins over EXTRA_TEXT; with neither, nothing is read. Example: ticker "A: hi"
        // and extra "hi" give text "A: hi".
        String text = null;
        if(!TextUtils.isEmpty(tickerTxt)){
            text = tickerTxt;
        }else if(!TextUtils.isEmpty(extraText)){
            tickerTxt = extraText;
            text = tickerTxt;
        }else{
            return;
        }

        // The overrides replace that choice. Three packages use EXTRA_TEXT, which may be null and
        // then stops at the empty check. Three use the ticker, which already holds EXTRA_TEXT
        // whenever the ticker was empty.
        if(pkg.equals("com.nhn.android.band"))
            text = extraText;

        if(pkg.equals("com.kakao.story"))
            text = extraText;

        if(pkg.equals("kr.co.vcnc.android.couple"))
            text = extraText;

        if(pkg.equals("com.bbm"))
            text = tickerTxt;


        if(pkg.equals("com.kakao.talk"))
            text = tickerTxt;

        if(pkg.equals("org.telegram.messenger"))
            text = tickerTxt;

        if(TextUtils.isEmpty(text))
            return;

        String ttsMsg = TTSMessageUtil.makeTTSMsg(getApplicationContext(), pkg, text);

        Logging.d("ttsMsg=" + ttsMsg);

        String action = getString(R.string.action_read_messenger_msg);
        Intent intent = new Intent(action);
        intent.putExtra("package", pkg);
        intent.putExtra("message", ttsMsg);
        intent.putExtra("com.lge.tone_and_talk.extra_read_msg", readMessage);
        // Only this app's own service receives the message text.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

    }
    /**
     * Reads text from the notification's RemoteViews by reflection. It finds the mActions list,
     * reads each action's value and type fields, and keeps the value of the last action whose type
     * is 10. Any exception, including a null contentView, is caught, and the text found so far
     * (possibly null) is returned.
     */
    private String getText(StatusBarNotification event){
        String str = null;
        try {

            Notification notification = event.getNotification();
            RemoteViews views = notification.contentView;
            Class<?> secretClass = views.getClass();

            Field[] outerFields = secretClass.getDeclaredFields();
            for (int i = 0; i < outerFields.length; i++) {
                // Lookup goes by private field name. If the framework uses other names, no field
                // matches and null is returned.
                if (!outerFields[i].getName().equals("mActions"))
                    continue;

                outerFields[i].setAccessible(true);

                @SuppressWarnings("unchecked")
                ArrayList<Object> actions = (ArrayList<Object>) outerFields[i].get(views);
                for (Object action : actions) {
                    Field[] innerFields = action.getClass().getDeclaredFields();

                    Object value = null;
                    Integer type = null;
                    for (Field field : innerFields) {
                        field.setAccessible(true);
                        if (field.getName().equals("value")) {
                            value = field.get(action);
                        } else if (field.getName().equals("type")) {
                            type = field.getInt(action);
                        }
                    }
                    // If value is null here, toString throws and the catch returns the text found
                    // before it.
                    if (type != null && type == 10) {
                        str = value.toString();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            //ignore
        }

        return str;
    }
}
