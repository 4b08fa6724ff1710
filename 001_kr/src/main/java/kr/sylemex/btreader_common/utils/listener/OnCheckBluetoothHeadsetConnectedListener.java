package kr.sylemex.btreader_common.utils.listener;

/**
 * Reports a headset connection check: state code, connection flags, and the device's name and MAC.
 */
public interface OnCheckBluetoothHeadsetConnectedListener {
    void onCheckedConnectionState(int state, boolean isConnected, boolean isTryConnected,String name, String mac);
}
