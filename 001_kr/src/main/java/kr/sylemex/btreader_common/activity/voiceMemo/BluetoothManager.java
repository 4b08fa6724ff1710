/*
 * Opens and closes a Bluetooth headset SCO audio link for one listener, which hears when the link
 * comes up or drops. startBluetoothSco(listener) stores the listener. If no headset proxy is held
 * yet, it requests one, and the work goes on in onServiceConnected. Then the private
 * startBluetoothSco registers this object for audio state broadcasts and asks the first connected
 * headset to start voice recognition. That opens the audio link, and onReceive passes the result
 * to the listener. stopBluetoothSco undoes each step, and a non-null mListener is the shared sign
 * that a session is running.
 */
package kr.sylemex.btreader_common.activity.voiceMemo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import kr.sylemex.btreader_common.utils.Logging;

/**
 * Bluetooth이용을 위한 Class(Singleton)
 */

public class BluetoothManager extends BroadcastReceiver implements BluetoothProfile.ServiceListener {

    /**
     * Used for getProfileProxy and for registering this receiver; through getInstance it is the
     * context of the first call.
     */
    private Context mContext;
    /**
     * Null until onServiceConnected delivers the proxy; releaseBluetoothProfile and
     * onServiceDisconnected set it back to null.
     */
    private BluetoothHeadset mBtHeadset;
    /**
     * Set from start until stop; stopBluetoothSco and onServiceConnected treat null as "not
     * started".
     */
    private BluetoothConnectionListener mListener;

    private static BluetoothManager sInstance;

    /**
     * Only the first call creates the instance, and the context passed to later calls is ignored.
     */
    public static synchronized BluetoothManager getInstance(Context activity) {
        if (null == sInstance) {
            sInstance = new BluetoothManager(activity);
        }
        return sInstance;
    }

    /**
     * Constructor
     *
     * @param context The application context.
     */
    public BluetoothManager(Context context) {
        mContext = context;
    }

    /**
     * Starts Bluetooth-enable mode
     */
    public boolean startBluetoothSco(BluetoothConnectionListener listener) {
        // Replaced on every start, so only the latest caller is notified.
        mListener = listener;
        // When a proxy is already held, this registers and starts voice recognition at once;
        // otherwise the result only reflects the proxy request.
        return mBtHeadset==null ? obtainBluetoothProfile() : startBluetoothSco();
    }

    private boolean obtainBluetoothProfile() {
        Logging.d(">>>>>");
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // Asynchronous: the proxy arrives through onServiceConnected, and a true return only means
        // the request was accepted. A device without Bluetooth has no adapter and gives false.
        return null != btAdapter && btAdapter.getProfileProxy(mContext, this, BluetoothProfile.HEADSET);
    }

    /**
     * Closes the proxy only if one is held, but always clears the field so the next start requests
     * a new one.
     */
    private void releaseBluetoothProfile() {
        Logging.d(">>>>> mBtHeadset="+mBtHeadset);
        if (mBtHeadset != null) {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if(null != btAdapter) {
                btAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBtHeadset);
            }
        }
        mBtHeadset = null;
    }

    /**
     * The receiver is registered before voice recognition starts so the audio state broadcast it
     * triggers is not missed.
     */
    private boolean startBluetoothSco() {
        // connect bluetooth
        mContext.registerReceiver(this, new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));
        Logging.d(">>>>> Starting bluetooth SCO");

        // START VOICE RECOGNITION
        return startVoiceRecognition();
    }

    /**
     * Only the first connected headset is used. If its audio is already connected, the listener is
     * told at once and true is returned. Otherwise true only means the headset accepted the voice
     * recognition request, and the connection arrives later through onReceive. It returns false
     * when no headset is connected.
     */
    private boolean startVoiceRecognition() {
        boolean ret = false;
        Logging.d(">>> BtHeadset="+mBtHeadset+", connectedDevices="+mBtHeadset.getConnectedDevices().size());
        if (mBtHeadset != null && mBtHeadset.getConnectedDevices().size() > 0) {
            BluetoothDevice btDevice = mBtHeadset.getConnectedDevices().get(0);
            if(mBtHeadset.isAudioConnected(btDevice)){
                Logging.d("Already Sco connected");
                mListener.OnScoConnected();
                ret = true;
            }else{
                ret = mBtHeadset.startVoiceRecognition(btDevice);
                if(!ret){
                    Logging.e("Device does not support BT VR.");
                }
            }
        }
        return ret;
    }

    /**
     * Stops Bluetooth-enable mode
     */
    public void stopBluetoothSco() {
        // Does nothing unless a session was started, so calling it twice is harmless.
        Logging.d(">>>>> Stop bluetooth SCO");
        if (null != mListener) {
            // Must run before releaseBluetoothProfile, which clears the proxy this call needs.
            stopVoiceRecognition();
            try {
                mContext.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                // Not registered: the stop came before the headset proxy connected.
            }
            releaseBluetoothProfile();
            // Cleared last; it also tells a late onServiceConnected to close the proxy instead of
            // starting.
            mListener = null;
        }
    }

    /**
     * Mirrors startVoiceRecognition by acting on the first connected headset only.
     */
    private void stopVoiceRecognition() {
        Logging.d(">>> BtHeadset="+mBtHeadset);
        if (mBtHeadset != null && mBtHeadset.getConnectedDevices().size() > 0) {
            BluetoothDevice btDevice = mBtHeadset.getConnectedDevices().get(0);
            mBtHeadset.stopVoiceRecognition(btDevice);
        }
    }
    //----------------------------------------------------------------------------------------------
    // Implements: BroadcastReceiver
    //----------------------------------------------------------------------------------------------
    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != intent) {
            String action = intent.getAction();
            Logging.d("action=" + action);
            if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
                // The extra comes back boxed, and equals with the int constants autoboxes them, so
                // states match by value.
                Object state = intent.getExtras().get(BluetoothProfile.EXTRA_STATE);
                // An intermediate state; the listener hears nothing until it connects or drops.
                if (state.equals(BluetoothHeadset.STATE_AUDIO_CONNECTING)) {
                    Logging.d(">>> STATE_AUDIO_CONNECTING...");
                    //State audio is Connecting
                } else if (state.equals(BluetoothHeadset.STATE_AUDIO_CONNECTED)) {
                    Logging.d(">>> STATE_AUDIO_CONNECTED!!!");
                    // Advise audio state - Audio Connect
                    mListener.OnScoConnected();
                } else if (state.equals(BluetoothHeadset.STATE_AUDIO_DISCONNECTED)) {
                    Logging.d(">>> STATE_AUDIO_DISCONNECTED");
                    // Advise audio state - Audio Disconnect
                    if(null!=mListener) {
                        // Guarded because the listener may already be cleared by stopBluetoothSco.
                        mListener.OnScoDisconnected();
                    }
                }else{
                    Logging.d(">>> STATE="+state);

                }
            }
        }
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile bluetoothProfile) {
        // The cast holds because only the HEADSET profile is requested in obtainBluetoothProfile.
        mBtHeadset = (BluetoothHeadset)bluetoothProfile;
        Logging.d(">>> bluetoothProfile="+bluetoothProfile);
        if (null == mListener) {
            // Stopped before the proxy connected: it is closed, and SCO is not started.
            releaseBluetoothProfile();
            return;
        }
        // Runs on every proxy connection while started and also registers the receiver here.
        if(!startBluetoothSco()) {
            // No connected headset or voice recognition failed: report a disconnection.
            if(null != mListener) {
                mListener.OnScoDisconnected();
            }
        }
    }

    @Override
    public void onServiceDisconnected(int profile) {
        Logging.d(">>> profile="+profile);
        // Only a headset disconnection drops the proxy, so the next start requests a fresh one.
        if(profile == BluetoothProfile.HEADSET) {
            mBtHeadset = null;
        }
    }
}
