/*
 * An accessibility service that receives notification-state-changed events and forwards their text
 * to be read aloud. It applies the enabled flag, display-off and checked-app rules, then skips
 * this app and the default SMS app. The event text, or text pulled by reflection from the
 * notification's views, goes through TTSMessageUtil and is broadcast to this app under the
 * read-messenger action. One package is throttled by a per-instance flag.
 */
package kr.sylemex.btreader_common.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;

import java.lang.reflect.Field;
import java.util.ArrayList;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.preference.AppsBean;
import kr.sylemex.btreader_common.preference.PreferenceHelper;
import kr.sylemex.btreader_common.utils.Logging;
import kr.sylemex.btreader_common.utils.SystemUtil;
import kr.sylemex.btreader_common.utils.TTSMessageUtil;

public class VoiceNotificationServiceBeforeJBMR2 extends AccessibilityService {
    /**
     * Cleared when a message from the throttled package is accepted and set again 500 ms later.
     * Further events from that package within the window are dropped.
     */
    private boolean _canReceiveKakaoTalk = true;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        PreferenceHelper phelper = PreferenceHelper.instance(getApplicationContext());
        ArrayList<AppsBean> appsdata = phelper.getReadApps();

        boolean enableService = PreferenceHelper.instance(getApplicationContext()).toggleAppStop();
        if(!enableService)
            return;

        boolean readMessage = true;

        if(PreferenceHelper.instance(getApplicationContext()).isReadWhenDisplayOff()){
            if(SystemUtil.isScreenOn(getApplicationContext()))
                readMessage = false;
        }

        Logging.d("readMessage=" + readMessage);

        boolean notificationOpenApps = false;
        for(int i = 0; i < appsdata.size(); i++){
            if(Boolean.parseBoolean(appsdata.get(i).getIsCheck())){
                notificationOpenApps = true;
                break;
            }
        }
        if(!notificationOpenApps)
            return;

        // Events without a package name cannot be matched against the rules below.
        if(TextUtils.isEmpty(event.getPackageName())) return;

        String pkg = event.getPackageName().toString();

        if(getApplicationContext().getPackageName().equals(pkg))
            return;

        // The last logged value is true when the event text is empty once the brackets added by
        // List.toString are stripped.
        Logging.i("NotificationServiceForBeforeJellybeanMR2|onAccessibilityEvent|"
                + pkg + "|"
                + event.getText().toString() + "|"
                + getText(event) + "|"
                + TextUtils.isEmpty(
                event.getText()
                        .toString()
                        .replace("[", "")
                        .replace("]", "")
                        .trim()));

        if(SystemUtil.isDefaultSmsApp(getApplicationContext(), pkg)) {
            Logging.d("  Ignore default SMS app: " + pkg);
            return;
        }

        if(pkg.equals("com.kakao.talk")){
            // getText() returns a list, so toString wraps it in brackets. An empty list prints as
            // "[]" and becomes empty after the replacements.
            boolean isText = !TextUtils.isEmpty(event.getText().toString().replace("[", "").replace("]", "").trim());
            if(!_canReceiveKakaoTalk || !isText)
                return;

            _canReceiveKakaoTalk = false;
            // The Handler binds to the calling thread's Looper, which is the main thread for
            // accessibility callbacks. The reset therefore runs on the same thread that reads the
            // flag.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {

                @Override
                public void run() {
                    _canReceiveKakaoTalk = true;
                }
            }, 500);
        }

        String text = null;
        // Three packages always take text from the notification views. The rest use the event text
        // unless it is empty after stripping brackets. Example: an event text list holding "A: hi"
        // is sent as "[A: hi]", brackets included.
        if(pkg.equals("com.nhn.android.band")
                || pkg.equals("com.kakao.story")
                || pkg.equals("kr.co.vcnc.android.couple")){
            text = getText(event);
        }else{
            if(TextUtils.isEmpty(event.getText().toString()
                    .replace("[", "")
                    .replace("]", "")
                    .trim())){
                text = getText(event);
            }else{
                text = event.getText().toString();
            }
        }

        if(!TextUtils.isEmpty(text)){
            String ttsMsg = TTSMessageUtil.makeTTSMsg(getApplicationContext(), pkg, text);
            String action = getString(R.string.action_read_messenger_msg);
            Intent intent = new Intent(action);
            intent.putExtra("message", ttsMsg);
            intent.putExtra("package", pkg);
            intent.putExtra("com.lge.tone_and_talk.extra_read_msg", readMessage);
            // Only this app's own service receives the message text.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }

    }

    /**
     * Walks the contentView's mActions list by reflection and returns the value of the second
     * action whose type field is 9 or 10. It returns null when fewer than two match, when the
     * parcelable data is missing or not a Notification, or when any step throws.
     */
    private String getText(AccessibilityEvent event){
        try {
            Notification notification = (Notification) event.getParcelableData();
            RemoteViews views = notification.contentView;
            Class<?> secretClass = views.getClass();

            Field[] outerFields = secretClass.getDeclaredFields();
            for (int i = 0; i < outerFields.length; i++) {
                if (!outerFields[i].getName().equals("mActions"))
                    continue;

                outerFields[i].setAccessible(true);

                @SuppressWarnings("unchecked")
                ArrayList<Object> actions = (ArrayList<Object>) outerFields[i].get(views);
                int count = 0;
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
                    // the second text action (type 9 or 10) holds the message
                    if (type != null && (type == 9 || type == 10)) {
                        count++;
                        // Example: actions typed 9, 9, 10 return the second type-9 value; the
                        // type-10 one is never reached.
                        if (count == 2)
                            return value.toString();
                    }
                }
            }
        } catch (Exception e) {
            //ignore
        }

        return null;
    }
    @Override
    public void onInterrupt() {
    }

    @Override
    protected void onServiceConnected() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        info.notificationTimeout = 0;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        setServiceInfo(info);
    }
}
