/*
 * Static helpers that query the Android system about the running app and its device: whether a
 * package is installed, the app's own version name, whether the app is enabled as an accessibility
 * service or notification listener, screen state, system language, membership in package lists
 * read from resources, the default SMS app, and copying an asset into a directory. The methods
 * share no state; each reads what it needs from the Context it is given. The combined permission
 * check asks the accessibility manager first and reads the notification listener setting only when
 * that returns false.
 */
package kr.sylemex.btreader_common.utils;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

import kr.sylemex.btreader_common.R;

public class SystemUtil {

    /**
     * Reports true when the package manager resolves the package; the NameNotFoundException thrown
     * for an unknown package is turned into false, while other exceptions still propagate.
     */
    public static boolean isInstalled(Context context, String packageName) {
        boolean installed = false;
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SERVICES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static String versionName(Context context) {
        // Returned unchanged if the app's own package cannot be looked up; otherwise the
        // manifest's versionName replaces it, even when that is null.
        String version = "0.0.1";
        try {
            PackageInfo i = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            version = i.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }


    /**
     * Accessibility 권한 설정됬는지 체크
     */
    public static boolean isContainedInAccessibility(Context context) {
        boolean isContain = false;
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> list = manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        // Matching is a substring test on the list's string form, so any enabled service whose
        // description includes this package name counts as a match.
        isContain = list.toString().contains(context.getPackageName());
        return isContain;
    }

    /**
     * Notification 권한 설정됬는지 체크
     */
    public static boolean isContainedInNotificationListeners(Context context) {
        boolean isContain = false;

        // The setting holds the enabled listener component names as one string; when it is null or
        // empty the method returns false without searching.
        String enabledNotificationListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (!TextUtils.isEmpty(enabledNotificationListeners)) {
            if (enabledNotificationListeners.contains(context.getPackageName())) {
                isContain = true;
            }
        }
        return isContain;
    }


    /**
     * AccessibilityService, NotificationListeners 권한 설정됬는지 체크
     */
    public static boolean isContainInAccessibilityOrNotificationListeners(Context c) {
        boolean isContain = false;
        // Short-circuits, so the secure setting is read only when no accessibility service
        // matched.
        isContain = isContainedInAccessibility(c) || isContainedInNotificationListeners(c);
        return isContain;
    }


    /**
     * SrceenOn or Off
     */
    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    /**
     * 구버전 TTS 엔진 대상 패키지인지 체크
     */
    public static boolean isForOldVersionTTS(Context context) {
        boolean isForOldVersion = false;
        String[] oldTTSVersion = context.getResources().getStringArray(R.array.old_mtalk_tts_country);
        // The answer comes wholly from StringUtil.indexOfAny applied to this app's package name
        // and the resource array.
        isForOldVersion = StringUtil.indexOfAny(context.getPackageName(), oldTTSVersion);

        return isForOldVersion;
    }

    /**
     * 시스템에 설정된 언어가 중국어인지 체크
     */
    public static boolean isChineseSystemLanguage(Context context) {
        boolean isChineseSystemLanguage = false;
        Locale systemLocale = context.getResources().getConfiguration().locale;
        String strLanguage = systemLocale.getLanguage();

        // Only the language code is compared, so every Chinese locale matches whatever its region.
        if (strLanguage.equals(Locale.CHINESE.getLanguage())) {
            isChineseSystemLanguage = true;
        }

        return isChineseSystemLanguage;
    }

    /**
     * 패키지명으로 중국패키지 체크
     */
    public static boolean isChinesePackage(Context context) {
        boolean isChinese = false;

        String[] checkPackageNames = context.getResources().getStringArray(R.array.package_names_chinese);
        // Uses exact equality and keeps looping after a hit; the result is true if any entry
        // equals this app's package name.
        for (String packageName : checkPackageNames) {
            if (context.getPackageName().equals(packageName)) {
                isChinese = true;
            }
        }
        return isChinese;
    }

    /**
     * 문자 기본앱으로 설정 되었는지 체크
     */
    public static boolean isDefaultSmsApp(Context mContext, String appPackageName) {
        String defaultAppPackageName = "com.android.mms";
        // Before KitKat a fixed package name is assumed; from KitKat on the system value is used,
        // and if it is null the result is true only when appPackageName is null too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            defaultAppPackageName = Telephony.Sms.getDefaultSmsPackage(mContext);
        }

        Logging.d("defaultAppPackageName=" + defaultAppPackageName);
        return TextUtils.equals(defaultAppPackageName, appPackageName);
    }

    /**
     * Copy file to internal storage from asset
     */
    public static boolean copyFile(Context context, String targetPath, String fileName) {
        boolean result = false;

        // The asset name doubles as the output file name, e.g. targetPath "/data/x" with
        // "voice.dat" writes "/data/x/voice.dat".
        String filePath = targetPath + "/" + fileName;
        File saveDirPath = new File(targetPath);
        if (!saveDirPath.exists()) {
            saveDirPath.mkdirs();
        }

        File saveFile = new File(filePath);
        // Any existing file is removed first so the asset's content replaces it rather than mixing
        // with old bytes.
        if (saveFile.exists()) {
            saveFile.delete();
        }

        InputStream input = null;
        OutputStream output = null;
        try {
            input = context.getResources().getAssets().open(fileName);

            byte[] tempdata = new byte[1024];
            int dataSize = 0;

            saveFile.createNewFile();
            output = new FileOutputStream(saveFile);
            // Copies in 1024-byte chunks, writing only the dataSize bytes each read returned,
            // until read gives -1 at the end of the asset.
            while ((dataSize = input.read(tempdata)) != -1) {
                output.write(tempdata, 0, dataSize);
            }

            // Reached only after the whole asset was copied; an IOException while opening,
            // creating or writing leaves the result false.
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try so a failure closing one does not skip closing
            // the other.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

}
