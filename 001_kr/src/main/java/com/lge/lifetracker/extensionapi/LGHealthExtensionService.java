/*
 * Turns requests from the extension app and from LG Health into work on the IntentService worker
 * thread, where each intent arrives one at a time through onHandleIntent and is dispatched by its
 * action. Subscribe intents record which LG Health components may receive data and responses,
 * storing them in SharedPreferences so that onCreate can restore them in later instances. Transfer
 * requests queue data in a process-wide cache, bind to the remote service through AgentConnector,
 * send each cached item and schedule an alarm retry when sending fails. Notification and
 * info-request intents call overridable callbacks, and info requests send an answer back by
 * starting the subscribed response handler.
 */
package com.lge.lifetracker.extensionapi;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import com.lge.lifetracker.extensionapi.data.ExtensionData;
import com.lge.lifetracker.extensionapi.data.GoalData;
import com.lge.lifetracker.extensionapi.data.Transferable;
import com.lge.lifetracker.extensionapi.internal.ProtocolConstants;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * LG Health 의 Api 를 이용하기위한 Service 이다.
 * Extension 앱 마다 하나의 Service를 가져야 하며 외부에서 접근 가능해야하도록 Manifests 에 등록해야한다.
 * 이 클래스는 기본적으로 {@link IntentService} 를 구현하기 때문에 {@link #onHandleIntent(Intent)} 함수 외에는 메인
 * 쓰레드를 block 하는 동작을 넣지 않는다.
 */
public class LGHealthExtensionService extends IntentService {

    private static final String TAG = LGHealthExtensionService.class.getSimpleName();

    /**
     * 다음 재시도 시간을 저장하기 위한 키
     */
    private static final String KEY_RETRY_TIME = "key_retry_time";

    /**
     * 응답을 받을 response handler 의 ComponentName
     */
    private static final String KEY_REMOTE_RESP_HANDLER = "key_remote_resp_handler";

    /**
     * 데이터를 전송할 remote service 의 ComponentName
     */
    private static final String KEY_REMOTE_SERVICE = "key_remote_service";

    /**
     * Reporting period
     */
    private static final String KEY_REPORTING_PERIOD = "key_reporting_period";

    /**
     * 마지막 도달 goal 의 시간
     */
    private static final String KEY_LAST_GOAL_ACHIEVED_TIME = "key_last_goal_achieved_time";

    /**
     * 유저가 변경한 프로필의 시간
     */
    private static final String KEY_LAST_PROFILE_CHANGED_TIME = "key_last_profile_changed_time";

    /**
     * 마지막 Reporting period 가 변경된 시간
     */
    private static final String KEY_LAST_REPORTING_CHANGED_TIME = "key_last_reporting_changed_time";

    /**
     * 마지막 APP_NOT_STANDBY 알림을 받은시간
     */
    private static final String KEY_LAST_APP_NOT_STANDBY_TIME = "key_last_app_not_standby_time";

    /**
     * Null until a subscribe intent names an LG Health handler or one was saved before;
     * sendResponse drops replies while it is null.
     */
    private ComponentName remoteResponseHandler;
    /**
     * Null until subscribed; transferData keeps cached data and does nothing while it is null.
     */
    private ComponentName remoteServiceComponent;

    private SharedPreferences mSharedPrefs;

    /**
     * Delay passed to setRetryAlarm after a failed bind or transfer: the retry fires about five
     * seconds after the failure.
     */
    private static final int RETRY_DELAY_MS = 5000;

    /**
     * Static, so pending data outlives a single service instance for as long as the process lives.
     * With the default entry size of 1, the limit of 1024 * 1024 is a count of 1,048,576 items,
     * after which the least recently used item is evicted.
     */
    private static LruCache<String, Transferable> sLruCache = new LruCache<>(1024 * 1024);

    @Override
    public void onCreate() {
        super.onCreate();

        // Both the instance and static helpers read the same "lghealthservice" file, so values
        // saved by one are seen by the other.
        mSharedPrefs = getSharedPreferences();
        // Restoring here lets a new instance transfer and respond without waiting for another
        // subscribe intent.
        remoteResponseHandler = getComponent(mSharedPrefs, KEY_REMOTE_RESP_HANDLER);
        remoteServiceComponent = getComponent(mSharedPrefs, KEY_REMOTE_SERVICE);
    }

    /**
     * 익스텐션 앱은 자기 자신의 {@link SharedPreferences} 를 받는 함수이다.
     * @return intentService 에서 사용할 {@link SharedPreferences}
     */
    protected final SharedPreferences getSharedPreferences() {
        return getSharedPreferences(this);
    }

    /**
     * 익스텐션 앱은 자기 자신의 {@link SharedPreferences} 를 받는 함수이다.
     * @param context Call함수의 Context
     * @return intentService 에서 사용할 {@link SharedPreferences}
     */
    protected static SharedPreferences getSharedPreferences(Context context) {
        // The fixed file name is shared with getMyServiceComponent, which caches the concrete
        // service name under "concrete_component" in it.
        return context.getSharedPreferences("lghealthservice", Context.MODE_PRIVATE);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Log.i(TAG, "onHandleIntent: " + intent);

        // An intent without an action still flushes whatever data is left in the cache.
        if (intent == null || intent.getAction() == null) {
            Log.i(TAG, "onHandleIntent: intent or getAction is null");
            transferData();
            return;
        }

        // Alarm-fired retries carry this flag; the saved next retry time is cleared before the
        // retried transfer runs and may set it again.
        if (intent.getBooleanExtra("com.lge.lifetracker.api.extra.RETRY", false)) {
            clearRetryAlarm();
        }

        switch (intent.getAction()) {
            case "com.lge.lifetracker.api.action.SUBSCRIBE":
                handleSubscribe(intent);
                break;
            case "com.lge.lifetracker.api.action.NOTIFY":
                handleNotification(intent);
                break;
            case "com.lge.lifetracker.api.action.REQUIRE_INFO":
                handleRequireInfo(intent);
                break;
            case "com.lge.lifetracker.api.action.TRANSFER_DATA":
                handleTransferData((Transferable) intent.getParcelableExtra("com.lge.lifetracker.api.extra.DATA"));
                break;
            // Any action outside these four throws, so callers must use one of the listed action
            // strings.
            default:
                throw new IllegalArgumentException("no handler for " + intent.getAction());
        }
    }

    private void handleSubscribe(@NonNull Intent intent) {
        if (intent != null) {

            // Each component is only accepted when its package is LG Health, and the preference is
            // only rewritten when it differs from the stored one. It is stored in short form, for
            // example "com.lge.lifetracker/.X", which getComponent turns back with
            // unflattenFromString.
            ComponentName rsp = intent.getParcelableExtra("com.lge.lifetracker.api.extra.EXTRA_RESP_HANDLER_COMPONENT");

            if (rsp != null && LGHealthApi.PACKAGE_NAME.equals(rsp.getPackageName())
                    && !rsp.equals(getComponent(mSharedPrefs, KEY_REMOTE_RESP_HANDLER))) {
                mSharedPrefs.edit()
                        .putString(KEY_REMOTE_RESP_HANDLER, rsp.flattenToShortString())
                        .apply();
                this.remoteResponseHandler = rsp;
            }

            ComponentName service = intent.getParcelableExtra("com.lge.lifetracker.api.extra.EXTRA_REMOTE_SERVICE_COMPONENT");
            if (service != null && LGHealthApi.PACKAGE_NAME.equals(service.getPackageName())
                    && !service.equals(getComponent(mSharedPrefs, KEY_REMOTE_SERVICE))) {
                mSharedPrefs.edit()
                        .putString(KEY_REMOTE_SERVICE, service.flattenToShortString())
                        .apply();
                this.remoteServiceComponent = service;
            }
        }
    }

    @Nullable
    private ComponentName getComponent(SharedPreferences sharedPrefs, String key) {
        String strComponent = sharedPrefs.getString(key, "");

        // The empty default marks a key that was never saved and yields null; a stored string with
        // no '/' also gives null from unflattenFromString.
        return "".equals(strComponent) ? null : ComponentName.unflattenFromString(strComponent);
    }


    /**
     * Transfer data with current state to LG Health
     * @param transferable {@link Transferable}
     */
    private void handleTransferData(@NonNull Transferable transferable) {
        Log.i(TAG, "handleTransferData: start");
        // The key is the item's hashCode, so a later item with the same hash replaces the earlier
        // one still waiting in the cache.
        sLruCache.put(String.valueOf(transferable.hashCode()), transferable);

        transferData();

    }

    /**
     * Sends every cached item to the remote service in one binding. connectAndBind blocks until
     * the service connects, which is acceptable because this runs on the IntentService worker
     * thread.
     */
    private void transferData() {
        if (sLruCache.size() <= 0) {
            Log.w(TAG, "transferData: sLruCache is empty, do nothing...");
            return;
        }

        if (remoteServiceComponent == null) {
            Log.w(TAG, "transferData: remoteServiceComponent is null. need to subscribe");
            return;
        }

        AgentConnector serviceConnection;
        try {
            serviceConnection = AgentConnector.connectAndBind(getApplicationContext(), remoteServiceComponent);

        } catch (InterruptedException e) {
            e.printStackTrace();
            setRetryAlarm(RETRY_DELAY_MS);
            return;
        }

        Log.i(TAG, "handleTransferData: start transfer");

        // snapshot returns a copy ordered from least to most recently used, so the loop can remove
        // entries from the live cache while iterating and sends the oldest items first.
        Map<String, Transferable> remainingData = sLruCache.snapshot();

        for (String key : remainingData.keySet()) {
            Transferable transferableData = remainingData.get(key);
            try {
                transferableData.transfer(serviceConnection);
                // Only a successful transfer removes an item; on a RemoteException the loop stops,
                // so the failed item and every later one stay cached for the retry.
                sLruCache.remove(key);
            } catch (RemoteException e) {
                e.printStackTrace();
                setRetryAlarm(RETRY_DELAY_MS);

                break;
            }
        }

        // The binding is released on both the success and the failure path, as AgentConnector
        // requires.
        serviceConnection.unBind();
        Log.i(TAG, "handleTransferData: end transfer");
    }

    /**
     * Does nothing when the cache is empty. Otherwise it schedules one alarm that restarts this
     * service with a TRANSFER_DATA intent carrying the oldest cached item; that retry also flushes
     * everything else still cached.
     */
    private void setRetryAlarm(long delayMS) {

        if (sLruCache.size() > 0) {
            Transferable transferable = sLruCache.snapshot().values().iterator().next();

            // For example, a failure at time T with the 5000 ms delay stores T + 5000 and sets the
            // alarm for that wall-clock time.
            long nextRetryTime = System.currentTimeMillis() + delayMS;
            mSharedPrefs.edit()
                    .putLong(KEY_RETRY_TIME, nextRetryTime)
                    .apply();
            AlarmManager am = (AlarmManager)
                    getSystemService(Context.ALARM_SERVICE);
            // RTC uses wall-clock time and does not wake the device, so a retry may wait until the
            // device wakes.
            am.set(AlarmManager.RTC, nextRetryTime, getHandleNextCommandPendingIntent(this, transferable));
            Log.i(TAG, "Scheduling next retry at " + new Date(nextRetryTime));
        }
    }

    /**
     * The request code is always 0 and the intent has a fixed action and component, so
     * FLAG_UPDATE_CURRENT reuses one PendingIntent and a new alarm replaces an earlier pending
     * one.
     */
    private PendingIntent getHandleNextCommandPendingIntent(Context context, Transferable transferable) {
        Intent nextIntent = new Intent("com.lge.lifetracker.api.action.TRANSFER_DATA")
                .setComponent(new ComponentName(context, getClass()))
                .putExtra("com.lge.lifetracker.api.extra.RETRY", true)
                .putExtra("com.lge.lifetracker.api.extra.DATA", transferable);

        // The retry intent gets its component from getClass(), so it targets the concrete subclass
        // that is running.
        return PendingIntent.getService(context, 0, nextIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }



    private void clearRetryAlarm() {
        mSharedPrefs.edit()
                .remove(KEY_RETRY_TIME)
                .apply();
    }


    private void handleNotification(@NonNull Intent intent) {

        // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
        // when the TYPE extra is missing.
        ProtocolConstants.NotificationType type = ProtocolConstants.NotificationType.valueOf(intent.getStringExtra("com.lge.lifetracker.api.extra.TYPE"));
        switch (type) {
            case GOAL_ACHIEVED:
                // The GOAL_ACHIEVED bundle holds each goal value as a string under its own key;
                // the builder receives null for any key the bundle lacks.
                Bundle bundle = intent.getBundleExtra("com.lge.lifetracker.api.extra.DATA");
                GoalData goalData = new GoalData.Builder()
                        .calories(bundle.getString("com.lge.lifetracker.api.extra.EXTRA_DATA_GOAL_CALORIGAE"))
                        .steps(bundle.getString("com.lge.lifetracker.api.extra.EXTRA_DATA_GOAL_STEP"))
                        .distances(bundle.getString("com.lge.lifetracker.api.extra.EXTRA_DATA_GOAL_DISTANCE"))
                        .type(GoalData.getGoalTypeConverter(bundle.getString("com.lge.lifetracker.api.extra.EXTRA_DATA_GOAL_TYPE")))
                        .build();
                onActivityGoalAchieved(goalData);
                break;
            case PROFILE_CHANGED:
                onUserProfileChanged();
                break;
            case REPORTING_PERIOD_CHANGED:
                // When the extra is missing, the period defaults to 10 * 60 * 1000 = 600000 ms,
                // which is ten minutes.
                onReportingPeriodChanged(intent.getLongExtra("com.lge.lifetracker.api.extra.REPORTING_PERIOD", 10*60*1000L));
                break;

            case APP_NOT_STANDBY:
                onAppNotStandBy();
                break;

            default:
                throw new IllegalArgumentException("type error " + intent.getStringExtra("com.lge.lifetracker.api.extra.TYPE"));
        }
    }

    /**
     * LG Health App 의 Goal 도달 Callback 함수
     * {@link GoalData} 에 해당 데이터가 포함되어 있으며 각 해당하는 필드에 데이터가 존재 하지 않을 경우 null 이 설정되어 있다.
     * @param goalData {@link GoalData}
     */
    protected void onActivityGoalAchieved(GoalData goalData) {
        // Subclasses that override these callbacks without calling super skip the debug timestamps
        // written here.
        Log.d(TAG, "onActivityGoalAchieved : " + goalData.toString());
        saveLastChangedTimeForDebug(KEY_LAST_GOAL_ACHIEVED_TIME);
    }

    /**
     * LG Health App 의 사용자 프로필 변경 이벤트시 Callback
     */
    protected void onUserProfileChanged() {
        saveLastChangedTimeForDebug(KEY_LAST_PROFILE_CHANGED_TIME);
    }

    /**
     * LG Health App 의 ReportingPeriod 변경 이벤트시 Callback
     * @param period 변경된 Reporting Period
     */
    protected void onReportingPeriodChanged(long period) {
        saveLastChangedTimeForDebug(KEY_LAST_REPORTING_CHANGED_TIME);
        // The new period is stored under KEY_REPORTING_PERIOD, separate from the timestamp of when
        // it changed.
        mSharedPrefs.edit()
                .putLong(KEY_REPORTING_PERIOD, period)
                .apply();
    }
    
    private void saveLastChangedTimeForDebug(String key) {
        // Stores Date.toString text, not milliseconds, so the value is only meant to be read by a
        // person.
        mSharedPrefs.edit()
                .putString(key, new Date(System.currentTimeMillis()).toString())
                .apply();
    }

    /**
     * LG Health App 의 APP_NOT_STANDBY 알림 Callback
     */
    protected void onAppNotStandBy() {
        Log.d(TAG, "appNotStandby ");
        saveLastChangedTimeForDebug(KEY_LAST_APP_NOT_STANDBY_TIME);
    }

    private void handleRequireInfo(@NonNull Intent intent) {
        // The same valueOf rules as for notifications apply: an unknown or missing TYPE throws
        // before the switch is reached.
        ProtocolConstants.RequireInfoType type  = ProtocolConstants.RequireInfoType.valueOf(intent.getStringExtra("com.lge.lifetracker.api.extra.TYPE"));

        switch (type) {
            case EXTENSION_INFO:
                List<ExtensionData> accessory = onDeviceInfoRequired();
                Intent resultIntent = new Intent();
                resultIntent.putExtra("com.lge.lifetracker.api.extra.TYPE", ProtocolConstants.RequireInfoType.EXTENSION_INFO.name());
                // The list is copied into an ArrayList because putParcelableArrayListExtra takes
                // only that type; with the base implementation it is empty.
                resultIntent.putParcelableArrayListExtra("com.lge.lifetracker.api.extra.ACCESSORIES", new ArrayList<>(accessory));
                sendResponse(resultIntent);
                break;

            case DEBUG_INFO:
                String info = onDebugInfoRequired();
                Intent resultIntentForDebug = new Intent();
                resultIntentForDebug.putExtra("com.lge.lifetracker.api.extra.TYPE", ProtocolConstants.RequireInfoType.DEBUG_INFO.name());
                resultIntentForDebug.putExtra("com.lge.lifetracker.api.extra.EXTRA_DEBUG_MSG", info);
                sendResponse(resultIntentForDebug);
                break;

            case DURATION_INFO:

                // A duration response carries only its type, with no further data.
                Intent resultIntentForDuration = new Intent();
                resultIntentForDuration.putExtra("com.lge.lifetracker.api.extra.TYPE", ProtocolConstants.RequireInfoType.DURATION_INFO.name());
                sendResponse(resultIntentForDuration);
                break;

            default:
                throw new IllegalArgumentException("type error " + intent.getStringExtra("com.lge.lifetracker.api.extra.TYPE"));
        }

    }

    /**
     * Return List of {@link ExtensionData}
     * @return List of connected {@link ExtensionData}
     * @see ExtensionData
     */
    protected List<ExtensionData> onDeviceInfoRequired() {
        return new ArrayList<>();
    }

    /**
     * Replies are sent by starting the subscribed LG Health handler as a service, tagged with this
     * app's package name so the receiver can tell extensions apart.
     */
    private void sendResponse(Intent resultIntent) {
        if (remoteResponseHandler == null) {
            Log.w(TAG, "sendResponse: remoteResponseHandler is null. need to subscribe");
            return;
        }

        Intent intent = new Intent("com.lge.lifetracker.api.action.RESPONSE_INFO");
        intent.putExtra("com.lge.lifetracker.api.extra.PACKAGE", this.getPackageName());
        intent.setComponent(remoteResponseHandler);
        // The reply's extras are copied in after the package name.
        intent.putExtras(resultIntent);

        startService(intent);
    }

    /**
     * return Debug string
     * @return String for debugging
     */
    protected String onDebugInfoRequired() {
        StringBuilder sb = new StringBuilder();

        // The empty PackageInfo is a fallback: if the lookup fails, the version name prints as
        // "null" and the version code as 0.
        PackageInfo thisPackage = new PackageInfo();
        try {
            thisPackage = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        sb.append("LGHealthApi Version: ").append(LGHealthApi.VERSION).append('\n');

        sb.append("App Version: ").append(thisPackage.versionName).append('\n');
        sb.append("App Version code: ").append(thisPackage.versionCode).append('\n');

        sb.append("Make: ").append(Build.MANUFACTURER).append('\n');
        sb.append("Model: ").append(Build.MODEL).append('\n');

        sb.append("Release: ").append(Build.VERSION.RELEASE).append('\n');
        sb.append("API: ").append(Build.VERSION.SDK_INT).append('\n');

        sb.append("Subscriber Service : ").append(remoteResponseHandler).append('\n');
        sb.append("RemoteService : ").append(remoteServiceComponent).append('\n');

        // This reads the component that getMyServiceComponent cached, or "unknown" if no static
        // start helper has run yet.
        sb.append("MyService : ").append(mSharedPrefs.getString("concrete_component", "unknown")).append('\n');

        Log.i(TAG, sb.toString());

        return sb.toString();
    }

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public LGHealthExtensionService(String name) {
        // Subclasses must call this with a worker-thread name, because IntentService has no
        // no-argument constructor.
        super(name);
    }

    /**
     * Extension Service 를 호출하고 ActivityData 를 전송하는 함수이다.
     * @param context 해당 함수를 호출하는 context
     * @param intent 전송할 ActivityData 를 담은 intent
     * @see #KEY_RETRY_TIME
     * @see #getSharedPreferences(Context)
     * @see #KEY_REMOTE_SERVICE
     * @see #KEY_REMOTE_RESP_HANDLER
     */
    public static void startTransfer(Context context, Intent intent) {
        startAction(context, "com.lge.lifetracker.api.action.TRANSFER_DATA", intent);
    }

    /**
     * Extension Service 를 호출하고 LG Health Application 에 정보를 요청하는 함수이다.
     * @param context 해당 함수를 호출하는 context
     * @param intent 전송할 정보
     * @see #KEY_RETRY_TIME
     * @see #getSharedPreferences(Context)
     * @see #KEY_REMOTE_SERVICE
     * @see #KEY_REMOTE_RESP_HANDLER
     */
    public static void startRequireInfo(Context context, Intent intent) {
        startAction(context, "com.lge.lifetracker.api.action.REQUIRE_INFO", intent);
    }

    /**
     * Builds an explicit intent for this app's own concrete service and copies the caller's extras
     * onto it, so LGHealthApi calls end up in onHandleIntent with the given action.
     */
    private static void startAction(Context context, String action, Intent intent) {
        Intent i = new Intent(action);
        i.setComponent(getMyServiceComponent(context));
        i.putExtras(intent);
        context.startService(i);
    }

    /**
     * Finds the service once and caches it under "concrete_component"; later calls only parse the
     * cached string.
     */
    private static ComponentName getMyServiceComponent(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        String strComponent = sharedPreferences.getString("concrete_component", "");
        ComponentName component;

        if (!TextUtils.isEmpty(strComponent)) {
            component = ComponentName.unflattenFromString(strComponent);
        } else {
            // The lookup needs the subclass declared in the manifest with an intent filter for
            // this action. Services from other packages are skipped, and the first one from this
            // package is used.
            Intent fetchIntent = new Intent("com.lge.lifetracker.api.LGHEALTH_EXTENSION_SERVICE");
            List<ResolveInfo> resolveList = context.getPackageManager().queryIntentServices(fetchIntent, 0);
            for (ResolveInfo ri : resolveList) {
                if (context.getPackageName().equals(ri.serviceInfo.packageName)) {
                    component = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
                    getSharedPreferences(context).edit().putString("concrete_component", component.flattenToShortString()).apply();
                    Log.d(TAG, "getMyServiceComponent: " + component);
                    return component;
                }
            }

            // Reached when no matching service is declared, so every static start helper fails
            // until the manifest entry exists.
            throw new RuntimeException("no service which extends LGHealthExtensionService");
        }

        return component;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it only works through startService
        // intents.
        return null;
    }

}
