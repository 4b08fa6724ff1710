package kr.sylemex.btreader_common.utils.listener;

/**
 * Reports a headset connection check: the number of connected headsets, whether the one
 * connected is an LG headset and supports GAIA, and its name and MAC.
 */
public interface OnCheckBluetoothHeadsetConnectedListener {
    void onCheckedConnectionState(int numOfHeadset, boolean isLGHeadsetConnected, boolean isSupportGaia,String name, String mac);
}
