/*
 * Plays a bundled raw sound on a loop at the stream's maximum volume from a daemon background
 * thread until stop is called. getInstance keeps one shared instance and a statically held
 * activity. play starts a thread whose run gets the AudioManager, picks the alarm or music stream,
 * requests transient audio focus, saves the current volume and raises it to maximum, then starts
 * the MediaPlayer and busy-waits on a volatile flag. stop clears that flag, abandons focus,
 * restores the saved volume, releases the player and clears both statics, so the next getInstance
 * builds a fresh instance. Any loss of audio focus finishes the held activity.
 */
package kr.sylemex.btreader_common.activity.FindMyPhone;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import java.io.IOException;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.utils.Logging;

public class FmpPlayerImp implements FmpPlayer, Runnable {

    /**
     * The activity is stored only when a new instance is created; while an instance exists, later
     * calls ignore the argument and keep the first activity.
     */
    public static FmpPlayerImp getInstance(Activity fmwMainActivity) {
        if (null == sPlayer) {
            sFmwMainActivity = fmwMainActivity;
            sPlayer = new FmpPlayerImp();
        }
        return sPlayer;
    }

    @Override
    public synchronized void play() {
        Logging.d("play() is called");
        // Set before the thread starts so the wait loop in run sees true; every call starts
        // another thread.
        mIsPlay = true;
        Thread t = new Thread(this, "FmpPlayer");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public synchronized void stop() {
        mIsPlay = false;

        Logging.d("stop() is called");

        // mAudioManager is assigned only inside run, so focus and volume are left alone if the
        // thread has not reached that point yet.
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(mAfChangeListener);
            setBackupVolume();
            mAudioManager = null;
        }
        stopRinging();
        // Clearing the statics means the next getInstance creates a new player bound to the
        // activity it is given.
        sFmwMainActivity = null;
        sPlayer = null;
    }

    @Override
    public boolean isPlaying() {
        // True from the moment startRinging creates the MediaPlayer until stopRinging releases it,
        // so it is still false while focus is being requested.
        return mMediaPlayer != null;
    }

    /**
     * Permanent and transient focus losses are handled alike by finishing the held activity; a
     * focus gain does nothing.
     */
    AudioManager.OnAudioFocusChangeListener mAfChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Logging.d("onAudioFocusChange() : " + focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // stop playback
                    sFmwMainActivity.finish();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    sFmwMainActivity.finish();
                    break;
            }
        }
    };

    private boolean requestAudioFocus() {
        boolean result = true;
        Logging.d("requestAudioFocus()");

        // Uses the stream chosen by setStreamType, so run must call setStreamType before this.
        int intResult = mAudioManager.requestAudioFocus(mAfChangeListener, mStreamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        if (intResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Logging.d("AudioManager.AUDIOFOCUS_REQUEST_GRANTED");
        } else {
            Logging.e("ERROR : " + intResult);
            result = false;
        }
        return result;
    }

    private void startRinging() {
        try {
            // An existing player is reset so it returns to the idle state and can take a new data
            // source.
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
            } else {
                mMediaPlayer.reset();
            }

            Resources res = sFmwMainActivity.getResources();
            AssetFileDescriptor afd = res.openRawResourceFd(R.raw.fmw_ring_my_phone);

            mMediaPlayer.setAudioStreamType(mStreamType);
            mMediaPlayer.setLooping(true);
            // The raw resource lies inside the APK file, so the offset and length pick out its
            // bytes from the shared descriptor.
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            afd.close();
        } catch (IllegalStateException ex) {
            Logging.e("startRinging() exception: " + ex.getMessage());
        } catch (IOException ex) {
            Logging.e("startRinging() exception: " + ex.getMessage());
        }
    }

    private void stopRinging() {
        if (null != mMediaPlayer) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void setBackupVolume() {
        // Restores the volume captured by setMaxVolume once; if that never ran, the volume is left
        // as it is.
        if (sBackupVolume >= 0) {
            mAudioManager.setStreamVolume(mStreamType, sBackupVolume, 0);
            sBackupVolume = -1;
        }
    }

    private void setMaxVolume() {
        // Saves the current level for setBackupVolume before overwriting it; flag 0 sets the
        // volume without showing the system volume UI.
        sBackupVolume = mAudioManager.getStreamVolume(mStreamType);
        int maxVolume = mAudioManager.getStreamMaxVolume(mStreamType);
        mAudioManager.setStreamVolume(mStreamType, maxVolume, 0);
    }

    @Override
    public void run() {
        try {
            mAudioManager = (AudioManager) sFmwMainActivity.getSystemService(Context.AUDIO_SERVICE);
            setStreamType();
            // During a call nothing plays and the thread ends at once with the volume untouched.
            if (AudioManager.MODE_IN_CALL == mAudioManager.getMode()) {
                Logging.e("do not play while calling & recording!!!");
            } else if (requestAudioFocus()) {
                setMaxVolume();
                startRinging();
                // Waits until stop() clears the volatile flag, then the thread ends.
                while (mIsPlay) {
                    // wait music stop
                }
            }
        }catch (Exception e){ Logging.e("Stop playing..."); }
    }

    private void setStreamType() {
        boolean isPlugged = false;
        boolean isSilentOverL = false;

        // A wired headset or A2DP output counts as plugged.
        isPlugged = isPlugged || mAudioManager.isWiredHeadsetOn() || mAudioManager.isBluetoothA2dpOn();

        // silent ringer mode is only checked on API 21+ and only logged
        if (isLollipopAndOver()) {
            int ringMode = mAudioManager.getRingerMode();
            if (AudioManager.RINGER_MODE_SILENT == ringMode) {
                isSilentOverL = true;
            }
        }

        // headset or A2DP output uses the alarm stream, otherwise the music stream
        mStreamType = (isPlugged ? AudioManager.STREAM_ALARM : AudioManager.STREAM_MUSIC);

        Logging.d("isPlugged:" + isPlugged + ", isSilentOverL:" + isSilentOverL + ", mStreamType:" + mStreamType);
    }

    private boolean isLollipopAndOver() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    private static FmpPlayerImp sPlayer = null;

    private static Activity sFmwMainActivity = null;
    /**
     * -1 means no volume is saved; the field is static, so the saved level survives the instance
     * being cleared by stop.
     */
    private static int sBackupVolume = -1;

    private MediaPlayer mMediaPlayer = null;
    private AudioManager mAudioManager = null;
    private int mStreamType = AudioManager.STREAM_MUSIC;
    /**
     * Written by play and stop on the caller's thread and read by the background thread in run.
     */
    private volatile boolean mIsPlay = false;
}
