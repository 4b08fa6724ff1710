/*
 * Wraps a bound remote speech engine. The constructor binds at once, onServiceConnected stores the
 * remote interface and registers the callback, and each public call forwards to that interface.
 * mService is null until the binding connects, after it drops and after shutdown, and then each
 * forwarding method returns ERROR without calling out; a RemoteException also becomes ERROR.
 * Engine callbacks are reposted to the main looper before they reach the OnSpeakListener, so
 * onInit and onComplete run on the main thread.
 */
package com.lge.mtalk.sfbttts;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.Locale;

/**
 * Client of the engine service LGmTalkSFService: binds to it, forwards the calls and hands its
 * callbacks to an OnSpeakListener on the main thread.
 */
public class LGSFTextToSpeech {

    /**
     * The bind intent is limited to this package.
     */
    public static final String ENGINE_PACKAGE = "com.lge.mtalk.sfbttts";

    /**
     * Result codes. The play states below use different values, so getString can name each one.
     */
    public static final int SUCCESS = 0;
    public static final int ERROR = -1;
    public static final int ERROR_STREAM = -105;

    public static final int PLAYSTATE_STOPPED = 1;
    public static final int PLAYSTATE_PAUSED = 2;
    public static final int PLAYSTATE_PLAYING = 3;

    public interface OnSpeakListener {
        void onInit(int status);

        void onComplete(int message);
    }

    private Context mContext;
    private OnSpeakListener mListener;
    /**
     * Set only in onServiceConnected; cleared on disconnect and in shutdown.
     */
    private IRemoteService mService = null;
    /**
     * Tied to the main looper, so listener calls run on the main thread whatever thread the
     * callback arrived on.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public LGSFTextToSpeech(Context context, OnSpeakListener listener) {
        mContext = context;
        mListener = listener;

        // The action is the remote interface's class name.
        Intent intent = new Intent(IRemoteService.class.getName());
        intent.setPackage(ENGINE_PACKAGE);
        // BIND_AUTO_CREATE starts the engine service if it is not running. onInit arrives only
        // later through the callback, and calls made before the connection return ERROR.
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IRemoteService.Stub.asInterface(service);
            try {
                // Without this registration the engine cannot deliver initTTS and completeTTS; a
                // failure is only logged, and the binding stays up.
                mService.registerCallback(mCallback);
            }
            catch (RemoteException e) {
                Log.e("LGSFTextToSpeech", "registerCallback: " + e);
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            // Calls return ERROR until the service connects again.
            mService = null;
        }
    };

    private IRemoteServiceCallback mCallback = new IRemoteServiceCallback.Stub() {
        // status is final so the posted Runnable can carry it to the main thread.
        public void initTTS(final int status) {
            mHandler.post(new Runnable() {
                public void run() {
                    mListener.onInit(status);
                }
            });
        }

        public void completeTTS(final int message) {
            mHandler.post(new Runnable() {
                public void run() {
                    mListener.onComplete(message);
                }
            });
        }
    };

    public int setSpeechRate(float fSpeechRate) {
        try {
            // Each forwarding method follows this pattern: it returns the engine's result, or
            // ERROR when unbound or when the remote call throws.
            return mService != null ? mService.setSpeechRate(fSpeechRate) : ERROR;
        }
        catch (RemoteException e) {
            return ERROR;
        }
    }

    public int speak(String text) {
        try {
            return mService != null ? mService.speak(text) : ERROR;
        }
        catch (RemoteException e) {
            return ERROR;
        }
    }

    public int stop() {
        try {
            return mService != null ? mService.stop() : ERROR;
        }
        catch (RemoteException e) {
            return ERROR;
        }
    }

    /**
     * Unregisters first so the engine stops calling back, then unbinds; afterwards each call
     * returns ERROR.
     */
    public void shutdown() {
        try {
            if (mService != null) {
                mService.unregisterCallback(mCallback);
            }
        }
        catch (RemoteException e) {
            Log.e("LGSFTextToSpeech", "unregisterCallback: " + e);
        }
        mContext.unbindService(mConnection);
        mService = null;
    }

    public int getPlayState() {
        try {
            return mService != null ? mService.getPlayState() : ERROR;
        }
        catch (RemoteException e) {
            return ERROR;
        }
    }

    public int setLanguage(Locale locale) {
        try {
            // The Locale is split into language and country, so Locale.CHINA becomes "zh" and
            // "CN". locale must not be null, because only RemoteException is caught.
            return mService != null ? mService.setLanguage(locale.getLanguage(), locale.getCountry()) : ERROR;
        }
        catch (RemoteException e) {
            return ERROR;
        }
    }

    public int setVoiceActor(int nVoiceActor) {
        try {
            return mService != null ? mService.setVoiceActor(nVoiceActor) : ERROR;
        }
        catch (RemoteException e) {
            return ERROR;
        }
    }

    public int setStreamType(int nStreamType) {
        try {
            return mService != null ? mService.setStreamType(nStreamType) : ERROR;
        }
        catch (RemoteException e) {
            return ERROR;
        }
    }

    public int setApplication(int nApplication) {
        try {
            return mService != null ? mService.setApplication(nApplication) : ERROR;
        }
        catch (RemoteException e) {
            return ERROR;
        }
    }

    /**
     * Names a play state or a result code for the logs.
     */
    public static String getString(int nCode) {
        // Values outside the six named codes come back as their number, so -2 gives "-2".
        switch (nCode) {
            case SUCCESS:
                return "SUCCESS";
            case ERROR:
                return "ERROR";
            case ERROR_STREAM:
                return "ERROR_STREAM";
            case PLAYSTATE_STOPPED:
                return "PLAYSTATE_STOPPED";
            case PLAYSTATE_PAUSED:
                return "PLAYSTATE_PAUSED";
            case PLAYSTATE_PLAYING:
                return "PLAYSTATE_PLAYING";
            default:
                return String.valueOf(nCode);
        }
    }
}
