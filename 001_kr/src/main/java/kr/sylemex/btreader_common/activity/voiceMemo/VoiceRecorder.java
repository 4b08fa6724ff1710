/*
 * Runs voice memo recording as a single shared instance that is also a broadcast receiver for
 * media unmount. start checks battery and free storage, moves to PREPARING, plays a start sound
 * and asks BluetoothManager for an SCO link. The recording itself begins only in the
 * OnScoConnected callback, which mutes streams, takes audio focus and sets up a MediaRecorder
 * writing a 3GP file. stop is the common exit: a phone call, focus loss, SCO drop, media unmount
 * or recorder info or error all lead to it. It tears down the recorder and SCO, restores audio,
 * and broadcasts the recording state. mState is shared by all of these paths, and isRecording
 * treats PREPARING the same as RECORDING.
 */
package kr.sylemex.btreader_common.activity.voiceMemo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.IOException;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.preference.PreferenceHelper;
import kr.sylemex.btreader_common.utils.Logging;

/**
 * VoiceRecorder manages whole Voice Memo action.
 */
public class VoiceRecorder extends BroadcastReceiver implements BluetoothConnectionListener,
        MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {
    //VoiceMemo status Broadcast Action ID
    public static final String INTENT_VOICE_MEMO_STATUS
            = "com.lge.tone_n_talk.voice_memo_status";
    /**
     * Boolean extra holding isRecording() at the moment the status broadcast is sent.
     */
    public static final String EXTRA_IS_RECORDING
            = "is_recording";

    /**
     * Created once by getInstance and kept, together with the first Context it was given, for the
     * life of the process.
     */
    private static VoiceRecorder sInstance;

    private MediaRecorder mMediaRecorder;
    private BluetoothManager mBluetoothManager;
    private FileManager mFileManager;

    //Voice Memo status
    private final int STATE_PREPARING = 0;
    private final int STATE_RECORDING = 1;
    private final int STATE_STOPPED = 2;

    /**
     * Free space must be strictly greater than this value, in FileManager.getFreeSize's units,
     * before a recording may start.
     */
    private final int MIN_STORAGE_SIZE = 10000000;

    /**
     * Indexed by mState for logging only; its order must stay in step with the values 0, 1 and 2
     * of the state constants above.
     */
    private final String[] mStateArray = {
            "STATE_PREPARING",
            "STATE_RECORDING",
            "STATE_STOPPED"
    };

    private int mState = STATE_STOPPED;
    private Context mContext;

    //Start/Stop notification sound Effect
    SoundPool mEffectSound;
    int mStartEffectId;
    int mStopEffectId;
    /**
     * SoundPool.load works asynchronously, so a sound only plays if its load-complete callback has
     * fired; until then start and stop stay silent.
     */
    boolean mIsStartSoundLoaded = false;
    boolean mIsStopSoundLoaded = false;

    // Battery level
    int mBatteryLevel = 100;

    AudioManager mAudioManager;


    BroadcastReceiver mBatteryLevelReceiver;

    TelephonyManager mTelephonyManager;
    PhoneStateListener mPhoneStateListener;


    public VoiceRecorder(Context context) {
        Logging.d("context=" + context);

        mContext = context;


        // Android Lollipop and later use the builder; older versions use the legacy constructor
        // with one stream on STREAM_MUSIC.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //버전이 롤리팝 이상일때만 실행
            mEffectSound = new SoundPool.Builder().build();
        } else
            mEffectSound = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

        mEffectSound.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                if (sampleId == mStartEffectId)
                    mIsStartSoundLoaded = true;
                else if (sampleId == mStopEffectId)
                    mIsStopSoundLoaded = true;
            }

        });
        mStartEffectId = mEffectSound.load(mContext, R.raw.camstart, 1);
        mStopEffectId = mEffectSound.load(mContext, R.raw.camstop, 1);

        // Battery level
        IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current value at once. The
        // raw "level" extra is stored without scaling, and a missing extra gives 0, which makes
        // start refuse.
        mBatteryLevelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String action = intent.getAction();

                    if (action.equals(Intent.ACTION_BATTERY_CHANGED))
                        mBatteryLevel = intent.getIntExtra("level", 0);
                }
            }
        };
        mContext.registerReceiver(mBatteryLevelReceiver, batteryFilter);

        // Stop recording when a phone call starts
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                Logging.d("CallState=" + state);
                // Ringing or an active call stops only a running recording; a recording still in
                // PREPARING is not stopped here.
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (mState == STATE_RECORDING)
                            stop();
                        break;

                    case TelephonyManager.CALL_STATE_IDLE:
                        break;
                }
            }
        };
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        mBluetoothManager = BluetoothManager.getInstance(mContext);
        mFileManager = new FileManager(mContext);


        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Synchronized so that concurrent first calls build a single instance; the receiver
     * registration in initFilter happens only on that first build.
     */
    public synchronized static VoiceRecorder getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VoiceRecorder(context);
            sInstance.initFilter();
        }

        Logging.d("instance=" + sInstance);
        return sInstance;
    }

    /**
     * The first registration has no actions. The second needs the "file" data scheme, because
     * media mount broadcasts carry a file URI and a filter without a scheme would not match them.
     */
    private void initFilter() {
        IntentFilter intentFilter = new IntentFilter();
        mContext.registerReceiver(this, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addDataScheme("file");
        mContext.registerReceiver(this, intentFilter);
    }

    /**
     * Has three outcomes. Low battery or low storage shows a toast and broadcasts the unchanged
     * state. An idle recorder begins preparing. A call made while already preparing or recording
     * does nothing.
     */
    public void start() {
        if (mBatteryLevel <= 5) {
            Logging.d("batteryLevel=" + mBatteryLevel);

            Toast.makeText(mContext, mContext.getString(R.string.voice_memo_error_battery_low), Toast.LENGTH_SHORT).show();

            // Notify recording status
            Intent intent = new Intent(INTENT_VOICE_MEMO_STATUS);
            intent.putExtra(EXTRA_IS_RECORDING, isRecording());
            mContext.sendBroadcast(intent);
        } else {
            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath();

            if (!isStorageAvailable(filePath)) {
                // The "$storage" placeholder in the message is replaced with the storage path that
                // was checked.
                CharSequence text = mContext.getString(
                        R.string.voice_memo_error_storage_already_full).replace("$storage", filePath);

                Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();

                // Notify recording status
                Intent intent = new Intent(INTENT_VOICE_MEMO_STATUS);
                intent.putExtra(EXTRA_IS_RECORDING, isRecording());

                mContext.sendBroadcast(intent);

            } else if (!isRecording()) {

                Logging.d("[state] " + mStateArray[mState] + " -> STATE_PREPARING");
                // The state is set before the broadcast below, so that broadcast reports true even
                // though no audio is being captured yet.
                mState = STATE_PREPARING;
                Logging.d(">>>>>>>>>>");

                if (mIsStartSoundLoaded) {
                    Logging.d("Start effect sound");

                    // Blocks the calling thread for about 0.3 s before the start sound and 0.5 s
                    // after it, so the SCO request and recording begin only after the effect.
                    try {
                        Thread.sleep(300, 0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mEffectSound.play(mStartEffectId, 1.0f, 1.0f, 1, 0, 1.0f);
                    try {
                        Thread.sleep(500, 0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Notify recording status
                Intent intent = new Intent(INTENT_VOICE_MEMO_STATUS);
                intent.putExtra(EXTRA_IS_RECORDING, isRecording());
                mContext.sendBroadcast(intent);

                //BLUETOOTH CONNECTION
                if (!mBluetoothManager.startBluetoothSco(this)) {
                    stop();
                    CharSequence msg_err_connect = mContext.getString(R.string.voice_memo_error_connect_again);
                    Toast.makeText(mContext, msg_err_connect, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * A null path falls back to the external storage root; the free space must exceed
     * MIN_STORAGE_SIZE.
     */
    public boolean isStorageAvailable(String filePath) {

        if(filePath == null) {
            filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        long freeSize = mFileManager.getFreeSize(filePath);

        if (freeSize > MIN_STORAGE_SIZE)
            return true;

        return false;
    }

    private void startRecording() {
        // The guard means a late SCO connection that arrives after stop() has already reset the
        // state does not start a recorder.
        if (mState == STATE_PREPARING) {
            FileResult result = mFileManager.createNextFile();

            // createNextFile failed
            int errorCode = result.errorCode;
            // Each failure path calls stop() first, so the SCO link, mutes and audio focus taken
            // in OnScoConnected are released.
            if (errorCode != FileResult.ERROR_SUCCESS) {
                stop();
                Toast.makeText(mContext, R.string.voice_memo_error_unknown, Toast.LENGTH_SHORT).show();
            } else {
                String filePath = result.filePath;

                Logging.d(">>>>> FilePath=" + filePath);

                if (filePath == null) {
                    stop();
                    Toast.makeText(mContext, "Recording failure(1)", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        mMediaRecorder = new MediaRecorder();
                        mMediaRecorder.setOnInfoListener(this);
                        mMediaRecorder.setOnErrorListener(this);
                        // MediaRecorder needs these setters in this order: source, then output
                        // format, then output file and encoder, then prepare, then start.
                        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
                        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                        mMediaRecorder.setOutputFile(filePath);
                        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);

                        mMediaRecorder.prepare();
                        mMediaRecorder.start();

                        Logging.d("[state] " + mStateArray[mState] + " -> STATE_RECORDING");
                        // RECORDING is set only after start() returns, so a failure leaves the
                        // state at PREPARING for stop() to clean up.
                        mState = STATE_RECORDING;
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        stop();
                        deleteErrorFile(filePath);
                        Toast.makeText(mContext, mContext.getString(R.string.voice_memo_error_unknown), Toast.LENGTH_SHORT).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                        stop();
                        deleteErrorFile(filePath);
                        Toast.makeText(mContext, mContext.getString(R.string.voice_memo_error_unknown), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Lowers the stored last file number by one and then deletes the file that failed to record.
     */
    private void deleteErrorFile(String filePath) {
        PreferenceHelper preferenceHelper = PreferenceHelper.instance(mContext);
        preferenceHelper.putLastFileNum(preferenceHelper.getLastFileNum() - 1);
        mFileManager.deleteFile(filePath);
    }

    /**
     * Does nothing when idle. From either active state it releases the recorder and SCO, sets the
     * state to STOPPED, waits 100 ms, restores audio, plays the stop sound if loaded and
     * broadcasts false.
     */
    public void stop() {
        Logging.d(">>>>>>>>>>");

        if (!isRecording()) {
            Logging.d("isRecording=" + isRecording());
        } else {
            // Stopping from PREPARING skips the "saved" toast, but still releases the recorder and
            // the SCO link that a failed start leaves, resets the state, restores audio, and
            // broadcasts.
            if (mState == STATE_RECORDING) {
                stopRecording();
                mBluetoothManager.stopBluetoothSco();

                Logging.d("Saved");
                // Show the toast message that the recording completed.
                Message msg = mToastHandler.obtainMessage();
                msg.arg1 = 1;
                mToastHandler.sendMessage(msg);

            } else {
                stopRecording();
                mBluetoothManager.stopBluetoothSco();
            }

            Logging.d("[state] " + mStateArray[mState] + " -> STATE_STOPPED");
            mState = STATE_STOPPED;

            try {
                Thread.sleep(100, 0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Streams are unmuted here, before the stop effect plays, so the effect is not played
            // into a muted stream.
            abandonAudioFocus();

            if (mIsStopSoundLoaded) {
                Logging.d("Stop effect sound");
                mEffectSound.play(mStopEffectId, 1.0f, 1.0f, 1, 0, 1.0f);
            }

            // Notify recording status
            Intent intent = new Intent(INTENT_VOICE_MEMO_STATUS);
            intent.putExtra(EXTRA_IS_RECORDING, isRecording());
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * The state is set to STOPPED first. A RuntimeException from MediaRecorder.stop, which is
     * thrown when nothing was captured, is caught so that release still runs. Clearing the field
     * makes later onInfo and onError calls from the old recorder fail the identity check.
     */
    private void stopRecording() {
        Logging.d(">>>>>");

        Logging.d("[state] " + mStateArray[mState] + " -> STATE_STOPPED");
        mState = STATE_STOPPED;

        if (mMediaRecorder != null) {

            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    public boolean isRecording() {
        Logging.d("currentState=" + mStateArray[mState]);
        // PREPARING counts as recording, so start refuses a second request and stop cleans up
        // during the SCO wait.
        return (mState == STATE_PREPARING || mState == STATE_RECORDING);
    }

    private final Handler mToastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // arg1 equal to 1 is the only message kind, posted by stop after a real recording.
            switch (msg.arg1) {
                case 1:
                    Toast.makeText(mContext, R.string.saved, Toast.LENGTH_SHORT).show();
            }
        }
    };

    void requestAudioFocus() {
        Logging.d();

        // The system, music and notification streams are muted before focus is requested, and
        // abandonAudioFocus unmutes them after releasing focus.
        setAudioStreamMute(true);

        if (mAudioManager != null && mAfChangeListener != null) {
            int result = mAudioManager.requestAudioFocus(mAfChangeListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            Logging.d("result=" + result);
        }
    }

    void abandonAudioFocus() {
        Logging.d();
        if (mAudioManager != null && mAfChangeListener != null) {
            mAudioManager.abandonAudioFocus(mAfChangeListener);
        }

        setAudioStreamMute(false);

    }

    void setAudioStreamMute(boolean isMuting) {
        // Android M and later mute through adjustStreamVolume with ADJUST_MUTE or ADJUST_UNMUTE;
        // older versions use setStreamMute with the same flag.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int ADJUST_BY = AudioManager.ADJUST_MUTE;
            if (!isMuting) {
                ADJUST_BY = AudioManager.ADJUST_UNMUTE;
            }
            if (mAudioManager != null) {
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, ADJUST_BY, 0);
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, ADJUST_BY, 0);
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, ADJUST_BY, 0);
            }
        } else {
            if (mAudioManager != null) {
                mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, isMuting);
                mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, isMuting);
                mAudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, isMuting);
            }
        }
    }

    AudioManager.OnAudioFocusChangeListener mAfChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            // Only a permanent focus loss ends the recording; gains, ducking and transient losses
            // are ignored.
            switch (focusChange) {
                case (AudioManager.AUDIOFOCUS_GAIN):
                case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK): {
                    break;
                }

                case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT): {
                    break;
                }

                case (AudioManager.AUDIOFOCUS_LOSS): {
                    if (isRecording()) {
                        stop();
                    }
                }
            }
        }
    };

    @Override
    public void OnScoConnected() {
        Logging.d("");

        requestAudioFocus();
        startRecording();
    }

    @Override
    public void OnScoDisconnected() {
        Logging.d("");

        if (mState == STATE_RECORDING) {
            Toast.makeText(mContext, R.string.voice_memo_error_disconnected, Toast.LENGTH_SHORT).show();
            stop();
        } else if (mState == STATE_PREPARING) {
            Toast.makeText(mContext, R.string.voice_memo_error_unknown, Toast.LENGTH_SHORT).show();
            stop();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Logging.d("action=" + action);

            // Only a media unmount during PREPARING or RECORDING stops; any other action is logged
            // and ignored.
            if (Intent.ACTION_MEDIA_UNMOUNTED.equalsIgnoreCase(action)
                    && isRecording()) {
                Logging.d("SD card unmounted");
                Toast.makeText(mContext, R.string.voice_memo_error_sd_carad_unmounted, Toast.LENGTH_SHORT).show();
                stop();
            }
        }
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        Logging.w("what=" + what + ", extra=" + extra);
        // Events from an earlier recorder that has already been released are ignored; any other
        // info event, such as a size or duration limit, ends the recording.
        if (mMediaRecorder != mr) return;
        if (isRecording()) {
            stop();
        }
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        Logging.w("what=" + what + ", extra=" + extra);
        if (mMediaRecorder != mr) return;

        // The stop happens before the toast so that cleanup is not delayed; the toast shows the
        // raw error code.
        if (isRecording()) {
            stop();
        }
        Toast.makeText(mContext, "err=" + what, Toast.LENGTH_LONG).show();
    }
}
