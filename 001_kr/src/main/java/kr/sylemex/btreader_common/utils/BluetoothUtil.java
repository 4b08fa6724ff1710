/*
 * Checks the A2DP connection state, classifies the connected headset by name, and offers helpers
 * to switch Bluetooth on, open its settings screen and unbond connected headset-profile devices.
 * isHeadsetConnected asks for an A2DP profile proxy and reports through the listener later: the
 * headset count, the LG_HEADSET and SUPPORT_GAIA_HEADSET matches, the name and the address. That
 * callback stores the device name in sConnectedBtName, and the static is* feature checks match
 * this stored name against their lists, so they reflect the last completed connection query. Names
 * are compared with spaces removed, through StringUtil.indexOfAny.
 */
package kr.sylemex.btreader_common.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import kr.sylemex.btreader_common.preference.PreferenceHelper;
import kr.sylemex.btreader_common.utils.listener.OnCheckBluetoothHeadsetConnectedListener;

public class BluetoothUtil {

    /**
     * Request code passed to startActivityForResult by showConnectBluetoothActivity, so the
     * caller's onActivityResult can recognise the return from the settings screen.
     */
    public static final int BLUETOOTH_SETTING = 3000;
    /**
     * Model name lists; each check strips spaces from the device name and matches it against one
     * list through StringUtil.indexOfAny.
     */
    private static final String[] LG_HEADSET = {"LGHBS", "LGHBM", "LGHFB", "LGMSB"};
    private static final String[] SUPPORT_GAIA_HEADSET = {"LGHBS750", "LGHBS900",
            "LGHBS760", "LGHBS801", "LGHBSA805", "LGHBS810", "LGHBS910", "LGHBS850",
            "LGHBS1100", "LGHBS770", "LGHBSA100"};

    private static final String[] SUPPORT_NEW_FEATURE = {"LGHBS1100", "LGHBS910", "LGHBS770", "LGHBS820", "LGHBSA100"};
    private static final String[] JOG_SWITCH_HEADSET = {"LGHBS900", "LGHBS760", "LGHBS810", "LGHBS1100", "LGHBS910", "LGHBS770"};
    private static final String[] ONE_KEY_HEADSET = {"LGHBS850"};
    private static final String[] GAIA_2_2 = {"LGHBS1100", "LGHBSA100"};
    private static final String[] PEDO_HEADSET = {"LGHBSA100"};
    /**
     * Name of the single connected A2DP device, set by the latest proxy callback; it is empty when
     * none or several are connected, and the feature checks and getConnectedDeviceName read it.
     */
    private static String sConnectedBtName = "";

    /**
     * With Bluetooth off, both branches end in a report of 0, false, false, null, null, because
     * isA2DPHeadsetConnected repeats the isEnableBluetooth check.
     */
    public static void isHeadsetConnected(Context context, OnCheckBluetoothHeadsetConnectedListener listener) {
        if (!isEnableBluetooth()) {
            if (PreferenceHelper.instance(context).isEnableAllHeadset()) {
                isA2DPHeadsetConnected(context, listener);
            } else {
                listener.onCheckedConnectionState(0, false, false, null, null);
            }
        } else {
            isA2DPHeadsetConnected(context, listener);
        }
    }

    private static void isA2DPHeadsetConnected(final Context context, final OnCheckBluetoothHeadsetConnectedListener listener) {
        if (!isEnableBluetooth()) {
            listener.onCheckedConnectionState(0, false, false, null, null);
        } else {
            // The result arrives later in onServiceConnected, not before this method returns.
            BluetoothAdapter.getDefaultAdapter().getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceDisconnected(int profile) {
                }

                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    int btHeadsetNum = 0;
                    boolean isLGHeadset = false;
                    boolean isSupportGaia = false;
                    String address = null;
                    sConnectedBtName = "";
                    List<BluetoothDevice> devices = proxy.getConnectedDevices();
                    for (BluetoothDevice device : devices) {
                        // Only devices in STATE_CONNECTED are counted; the flags, name and address
                        // end up describing the last such device in the list.
                        if (proxy.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
                            isLGHeadset = isLGHeadset(context, device.getName());
                            isSupportGaia = isSupportGaia(context, device.getName());
                            sConnectedBtName = TextUtils.isEmpty(device.getName()) ? "" : device.getName();
                            address = device.getAddress();
                            btHeadsetNum++;
                            Logging.d("connectedBtHeadset(A2DP)[" + btHeadsetNum + "] = " + sConnectedBtName);
                        }
                    }
                    // With two or more connected devices the result is treated as unidentified:
                    // both flags false and the name and address empty, while the count is kept,
                    // for example 2.
                    if (1 < btHeadsetNum) {
                        Logging.d("Multiple LG headset connected");
                        isLGHeadset = false;
                        isSupportGaia = false;
                        sConnectedBtName = "";
                        address = "";
                    }

                    // The proxy is released before reporting, so it is not held beyond this one
                    // query.
                    BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
                    listener.onCheckedConnectionState(btHeadsetNum, isLGHeadset, isSupportGaia, sConnectedBtName, address);
                }

            }, BluetoothProfile.A2DP);
        }
    }

    /**
     * With the enable-all-headset preference on, any device with a name counts as a match;
     * isSupportGaia does not consult that preference.
     */
    private static boolean isLGHeadset(Context context, String inputName) {
        if (TextUtils.isEmpty(inputName)) {
            return false;
        }
        if (PreferenceHelper.instance(context).isEnableAllHeadset()) {
            return true;
        }
        inputName = inputName.replace(" ", "");
        return StringUtil.indexOfAny(inputName, LG_HEADSET);
    }

    /**
     * A device whose name is not known yet supports nothing, as in isLGHeadset.
     */
    private static boolean isSupportGaia(Context context, String inputName) {
        if (TextUtils.isEmpty(inputName)) {
            return false;
        }
        inputName = inputName.replace(" ", "");
        return StringUtil.indexOfAny(inputName, SUPPORT_GAIA_HEADSET);
    }

    /**
     * These checks read sConnectedBtName, so they depend on a completed isHeadsetConnected query;
     * before one has run, the name is empty.
     */
    public static boolean isSupportNewFeature() {
        String tmpName = sConnectedBtName.replace(" ", "");
        return StringUtil.indexOfAny(tmpName, SUPPORT_NEW_FEATURE);
    }

    public static boolean isJogSwitch() {
        String tmpName = sConnectedBtName.replace(" ", "");
        return StringUtil.indexOfAny(tmpName, JOG_SWITCH_HEADSET);
    }

    public static boolean isOneKey() {
        String tmpName = sConnectedBtName.replace(" ", "");
        return StringUtil.indexOfAny(tmpName, ONE_KEY_HEADSET);
    }

    /**
     * Needs both a PEDO_HEADSET name match and API level 19 (KITKAT) or higher.
     */
    public static boolean isPedoSupport() {
        String tmpName = sConnectedBtName.replace(" ", "");
        boolean pedoSupportDevice = StringUtil.indexOfAny(tmpName, PEDO_HEADSET);
        boolean pedoSupportOS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        return pedoSupportOS && pedoSupportDevice;
    }

    /**
     * Requires a SUPPORT_NEW_FEATURE headset and a device with a voice radio, as judged by
     * isSupportCall.
     */
    public static boolean isSupportRecording(Context context) {
        return isSupportNewFeature() && isSupportCall(context);
    }

    public static boolean isGaia2_2() {
        String tmpName = sConnectedBtName.replace(" ", "");
        return StringUtil.indexOfAny(tmpName, GAIA_2_2);
    }

    /**
     * When the property cannot be read, the default NOT_TABLET is returned; it does not contain
     * lowercase "tablet", so the answer is false.
     */
    private static boolean isTablet() {
        return getFromSystemProperties("ro.build.characteristics", "NOT_TABLET").contains("tablet");
    }

    /**
     * android.os.SystemProperties is reached by reflection, and every caught failure leaves
     * defaultValue as the result. Because get is static, the Class object passed as the receiver
     * is ignored by invoke.
     */
    private static String getFromSystemProperties(String property, String defaultValue) {
        String value = defaultValue;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            value = (String) (get.invoke(c, property, defaultValue));
        } catch (ClassNotFoundException e) {

        } catch (LinkageError e) {

        } catch (NoSuchMethodException e) {

        } catch (IllegalAccessException e) {

        } catch (IllegalArgumentException e) {

        } catch (InvocationTargetException e) {

        } catch (ClassCastException e) {

        }
        return value;
    }

    /**
     * PHONE_TYPE_NONE marks a device with no voice radio, such as a Wi-Fi-only tablet.
     */
    private static boolean isSupportCall(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * False when the device has no adapter, in which case getDefaultAdapter returns null, or when
     * the adapter is switched off.
     */
    public static boolean isEnableBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * enable() starts turning the radio on asynchronously, so isEnabled may still be false right
     * after this returns.
     */
    public static void turnOnBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (!adapter.isEnabled()) {
            adapter.enable();
        }
    }

    /**
     * Bluetooth is switched on before the settings screen opens, and the result comes back under
     * BLUETOOTH_SETTING.
     */
    public static void showConnectBluetoothActivity(Activity activity) {
        turnOnBluetooth();
        Intent intentBluetooth = new Intent();
        intentBluetooth.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        activity.startActivityForResult(intentBluetooth, BLUETOOTH_SETTING);
    }

    /**
     * Uses the HEADSET profile, unlike the A2DP query, and removes the bond of every device in
     * STATE_CONNECTED; the proxy is closed after the loop.
     */
    public static void disconnectBluetooth(final Context context) {
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceDisconnected(int profile) {
            }

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                List<BluetoothDevice> devices = proxy.getConnectedDevices();
                for (BluetoothDevice device : devices) {
                    if (proxy.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
                        unpairDevice(device);
                    }
                }
                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
            }
        }, BluetoothProfile.HEADSET);
    }

    /**
     * removeBond is looked up by reflection on the device's class; any failure is printed and
     * ignored.
     */
    private static void unpairDevice(BluetoothDevice device) {
        try {
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored name without a new query.
     */
    public static String getConnectedDeviceName() {
        Logging.d("ConnectedDeviceName=" + sConnectedBtName);
        return sConnectedBtName;
    }

}
