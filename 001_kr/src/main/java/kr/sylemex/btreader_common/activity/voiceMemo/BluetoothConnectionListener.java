/*
 * Callbacks BluetoothManager sends when headset SCO audio connects or disconnects.
 */
package kr.sylemex.btreader_common.activity.voiceMemo;

public interface BluetoothConnectionListener {
    public void OnScoConnected();
    public void OnScoDisconnected();
}
