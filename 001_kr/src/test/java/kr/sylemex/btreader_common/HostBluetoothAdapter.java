package kr.sylemex.btreader_common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Android's Bluetooth adapter as the app sees it: closing a profile proxy leaves the headset
 * connected, so the next getProfileProxy reaches the profile again (Robolectric's adapter forgets
 * the profile on close).
 */
@Implements(BluetoothAdapter.class)
public class HostBluetoothAdapter extends ShadowBluetoothAdapter {
    @Implementation
    @Override
    protected void closeProfileProxy(int profile, BluetoothProfile proxy) {
    }
}
