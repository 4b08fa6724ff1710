/*
 * Decides which runtime permissions the app needs, checks which ones are granted, and starts
 * requests through either the system prompt or RequestPermissionsActivity, using
 * REQUEST_PERMISSIONS for both. getCorePermissions picks the base list or the list extended with
 * health-provider permissions, and the checking methods filter that list with checkSelfPermission.
 * Grant state is mirrored into PreferenceHelper: requestCorePermissions clears the stored denial
 * flag of each granted permission, and demandContactPermission reads that flag to choose between
 * the rationale screen and the system prompt. Below API 23, the has*, demand and request methods
 * return true without checking.
 */
package kr.sylemex.btreader_common.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import kr.sylemex.btreader_common.activity.RequestPermissionsActivity;
import kr.sylemex.btreader_common.preference.PreferenceHelper;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Permission Util
 */
public class RuntimePermissionUtil {

    /**
     * Request code shared by startActivityForResult and requestPermissions, so callers must handle
     * 50000 in both onActivityResult and onRequestPermissionsResult.
     */
    public static final int REQUEST_PERMISSIONS = 50000;

    /**
     * Eight permissions that form the core set. Missing ones are requested and reported in this
     * order.
     */
    private static final String[] CORE_PERMISSIONS = new String[]{
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.RECEIVE_MMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String[] HEALTH_PERMISSIONS = new String[]{
            "com.lge.lifetracker.provider.HealthDataProvider.READ_HEALTHPROVIDER",
            "com.lge.lifetracker.provider.HealthDataProvider.WRITE_HEALTHPROVIDER"
    };

    /**
     * Refers to the same array object as CORE_PERMISSIONS, not a copy.
     */
    private static final String[] CORE_PERMISSIONS_FOR_CHINESE = CORE_PERMISSIONS;

    /**
     * The base eight followed by the two health-provider permissions, ten entries in all, built
     * once when the class loads.
     */
    private static final String[] CORE_PERMISSIONS_FOR_HEALTH = ArrayUtils.addAll(CORE_PERMISSIONS, HEALTH_PERMISSIONS);

    public static final String[] CONTACTS_GROUP_PERMISSIONS = new String[]{
            Manifest.permission.READ_CONTACTS
    };

    public static boolean supportsRuntimePermission() {
        // Greater than LOLLIPOP_MR1 (22) means API 23 and above, the first level with runtime permissions.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasAllCorePermissions(Activity context) {
        // Below API 23, permissions are granted at install, so there is nothing to check.
        // Otherwise the method returns false at the first core permission that is not granted.
        if (!supportsRuntimePermission()) {
            return true;
        }

        for (String corePermission : getCorePermissions(context)) {
            if (context.checkSelfPermission(corePermission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasContactPermissions(Activity context) {
        if (!supportsRuntimePermission()) {
            return true;
        }

        for (String contactPermission : CONTACTS_GROUP_PERMISSIONS) {
            if (context.checkSelfPermission(contactPermission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean verifyRequestGranted(int[] grantResults) {
        // An empty array returns true, so a request whose results come back empty counts as
        // granted. Otherwise a single denial gives false.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static ArrayList<String> getNoGrantPermissions(Activity context, String[] requestPermissions) {
        ArrayList<String> noGrantedPermissions = new ArrayList<>();

        for (String requestPermission : requestPermissions) {
            if (context.checkSelfPermission(requestPermission) != PackageManager.PERMISSION_GRANTED) {
                noGrantedPermissions.add(requestPermission);
            }
        }
        return noGrantedPermissions;
    }


    public static String[] filterOutRequestPermissions(Activity context) {
        // Returns the core permissions not yet granted as an array, in list order. If all are
        // granted, the array is empty.
        ArrayList<String> noGrantedPermissions
                = getNoGrantPermissions(context, getCorePermissions(context));
        String[] requestPermissions = new String[noGrantedPermissions.size()];
        noGrantedPermissions.toArray(requestPermissions);
        return requestPermissions;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean demandContactPermission(Activity activity) {
        // Returns true when nothing needs asking. False means a request was started, and the
        // answer arrives later under REQUEST_PERMISSIONS.
        if (supportsRuntimePermission() && !RuntimePermissionUtil.hasContactPermissions(activity)) {
            // When the preference records a fixed denial for these permissions,
            // RequestPermissionsActivity is started with the array under the "onDemand" extra.
            // Otherwise the system prompt is requested directly.
            if (PreferenceHelper.instance(activity).hasUserDenyFixedPermissions(CONTACTS_GROUP_PERMISSIONS)) {
                Intent runtimePermissionRationaleActivity = new Intent(activity, RequestPermissionsActivity.class);
                runtimePermissionRationaleActivity.putExtra("onDemand", CONTACTS_GROUP_PERMISSIONS);
                activity.startActivityForResult(runtimePermissionRationaleActivity, REQUEST_PERMISSIONS);
            } else {
                if (activity.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }

                activity.requestPermissions(CONTACTS_GROUP_PERMISSIONS, REQUEST_PERMISSIONS);
            }
            return false;
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean requestCorePermissions(Activity context) {
        boolean hasAllPermission = true;
        if (!supportsRuntimePermission()) {
            return hasAllPermission;
        }

        // hasAllPermission is computed before the loop, so the return value reflects the grant
        // state at entry.
        hasAllPermission = RuntimePermissionUtil.hasAllCorePermissions(context);
        Logging.d("has all runtime permissions = " + hasAllPermission);

        String[] corePermissions = RuntimePermissionUtil.getCorePermissions(context);
        for (String permission : corePermissions) {
            boolean isGranted
                    = (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);

            Logging.d(permission + " is granted = " + isGranted);
            // Each granted permission has its stored denial flag reset to false, so a stored
            // denial does not outlive a grant. Denied permissions keep whatever flag is stored.
            if (isGranted) {
                PreferenceHelper.instance(context).setUserDenyFixedPermission(permission, false);
            }
        }

        if (!hasAllPermission) {
            // Unlike demandContactPermission, this puts no "onDemand" extra into the intent.
            Intent runtimePermissionRationaleActivity = new Intent(context, RequestPermissionsActivity.class);
            context.startActivityForResult(runtimePermissionRationaleActivity, REQUEST_PERMISSIONS);
        }
        return hasAllPermission;
    }

    public static String[] getCorePermissions(Context context) {
        boolean isChinese = false;
        String[] permissions;

        if (isChinese) {
            permissions = CORE_PERMISSIONS_FOR_CHINESE;
        } else if (context != null && HealthUtil.isSupportLGHealth(context.getApplicationContext())) {
            Logging.d("getCorePermissions health : " + CORE_PERMISSIONS_FOR_HEALTH.length);
            permissions = CORE_PERMISSIONS_FOR_HEALTH;
        } else {
            Logging.d("getCorePermissions :" + CORE_PERMISSIONS.length);
            permissions = CORE_PERMISSIONS;
        }
        return permissions;
    }

    private static CharSequence getPermissionGroupName(Context context, String permission) {
        final PackageManager pm = context.getPackageManager();
        final PermissionInfo permissionInfo;

        try {
            permissionInfo = pm.getPermissionInfo(permission, PackageManager.GET_META_DATA);
            final PermissionGroupInfo groupInfo = pm.getPermissionGroupInfo(
                    permissionInfo.group, PackageManager.GET_META_DATA);
            return groupInfo.loadLabel(pm);
        } catch (PackageManager.NameNotFoundException e) {
            // A permission or group the package manager does not know becomes an
            // IllegalArgumentException, which getNoGrantedPermissionGroups catches.
            throw new IllegalArgumentException(e);
        }
    }

    public static Set<String> getNoGrantedPermissionGroups(Activity activity, String[] requestPermissions) {
        ArrayList<String> noGrantedPermissions = getNoGrantPermissions(activity, requestPermissions);
        CharSequence groupName;
        // TreeSet sorts the labels and drops duplicates, so two missing permissions with the same
        // group label give one entry.
        Set<String> permissionGroups = new TreeSet<>();

        for (String requestPermission : noGrantedPermissions) {
            try {
                groupName = getPermissionGroupName(activity, requestPermission);
                // A label that is not a String instance throws ClassCastException on the cast. The
                // catch below handles that too, so the permission is skipped and only logged.
                permissionGroups.add((String) groupName);
            } catch (Exception e) {
                Logging.d("getNoGrantedPermissionGroups Exception  " + e);
            }

        }
        return permissionGroups;
    }
}
