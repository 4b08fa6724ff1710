package com.lge.lifetracker.extensionapi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lge.lifetracker.extensionapi.data.ActivityData;
import com.lge.lifetracker.extensionapi.internal.ProtocolConstants;

/**
 * LG Health Api 모음
 */
public class LGHealthApi {

    static final String PACKAGE_NAME = "com.lge.lifetracker";
    /**
     * Api Current Version
     */
    public static final int VERSION = 1;

    /**
     * LG Health 를 실행하는 API
     * @param context 해당 함수를 호출하는 context
     */
    public static boolean launchLGHealth(Context context) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(PACKAGE_NAME);

        boolean isInstalled;
        if (launchIntent == null) {
            isInstalled = false;
        } else {
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
            isInstalled = true;
        }


        return isInstalled;
    }

    /**
     * LG Health 설치 여부를 확인하는 API
     * @param context 해당 함수를 호출하는 context
     */
    public static boolean isInstalledLGHealth(Context context) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(PACKAGE_NAME);

        return  launchIntent != null;
    }

    /**
     * 설치되어 있는 경우 앱 실행, 설치되어 있지 않은 경우 앱 스토어 매뉴 실행 하는 함수
     * @param context 해당 함수를 호출하는 context
     */
    public static void launchOrDownloadLGHealth(Context context) {
        boolean launched = launchLGHealth(context);

        if (!launched) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + PACKAGE_NAME));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Activity Data Setter
     * @param context 해당 함수를 호출하는 context
     * @param data 변경할 ActivityData
     * @see ActivityData
     */
    public static void setActivity(Context context, ActivityData data) {
        Intent transferIntent = new Intent();
        transferIntent.putExtra("com.lge.lifetracker.api.extra.DATA", data);
        LGHealthExtensionService.startTransfer(context, transferIntent);
    }

    /**
     * Set Extension App Information To LG Health App
     * @param context 해당 함수를 호출하는 context
     */
    public static void updateExtensionAppInfo(Context context) {
        Intent requireInfoIntent = new Intent();
        requireInfoIntent.putExtra("com.lge.lifetracker.api.extra.TYPE",
                ProtocolConstants.RequireInfoType.EXTENSION_INFO.name());
        LGHealthExtensionService.startRequireInfo(context, requireInfoIntent);
    }

    /**
     * {@link LGHealthExtensionService} 를 통해 LG Health 에 DURATION_INFO 응답을 전송하는 함수
     * @param context 해당 함수를 호출하는 context
     */
    public static void updateDuration(Context context) {
        Intent requireInfoIntent = new Intent();
        requireInfoIntent.putExtra("com.lge.lifetracker.api.extra.TYPE",
                ProtocolConstants.RequireInfoType.DURATION_INFO.name());
        LGHealthExtensionService.startRequireInfo(context, requireInfoIntent);
    }
}
