/*
 * Runs in the background and turns Bluetooth headset events, incoming-message broadcasts and
 * headset button commands into spoken output, headset vibration and phone actions. Every broadcast
 * from the receiver and every start intent goes through broadcastParse, which dispatches on the
 * action string to a handle method. Those methods share the TTS engine, the mGaiaManager link, the
 * notification helpers and a small amount of mode state. That state covers whether speed-dial mode
 * is active and which contact is selected, whether a call is ringing or off-hook, and the
 * voice-memo seconds counter. Three java.util.Timer objects drive the timed work: the speed-dial
 * auto-cancel, the headset connection polling and the recording clock. onCreate must run initData
 * before the receivers are registered, because the handlers use the objects that initData creates.
 */
package kr.sylemex.btreader_common.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.activity.ButtonFunctionActivity;
import kr.sylemex.btreader_common.activity.speedDial.ContactBean;
import kr.sylemex.btreader_common.activity.voiceMemo.DataBaseManager;
import kr.sylemex.btreader_common.activity.voiceMemo.VoiceRecorder;
import kr.sylemex.btreader_common.notification.NotificationHelper;
import kr.sylemex.btreader_common.notification.RecordNotificationHelper;
import kr.sylemex.btreader_common.preference.AppsBean;
import kr.sylemex.btreader_common.preference.PreferenceHelper;
import kr.sylemex.btreader_common.receiver.MediaButtonIntentReceiver;
import kr.sylemex.btreader_common.tts.OnTTSCompleteListener;
import kr.sylemex.btreader_common.tts.TTS;
import kr.sylemex.btreader_common.utils.AddressUtil;
import kr.sylemex.btreader_common.utils.BluetoothUtil;
import kr.sylemex.btreader_common.utils.DateFormatter;
import kr.sylemex.btreader_common.utils.GaiaComm;
import kr.sylemex.btreader_common.utils.GaiaManager;
import kr.sylemex.btreader_common.utils.Logging;
import kr.sylemex.btreader_common.utils.MediaSessionHelper;
import kr.sylemex.btreader_common.utils.SystemUtil;
import kr.sylemex.btreader_common.utils.TTSMessageUtil;
import kr.sylemex.btreader_common.utils.listener.OnCheckBluetoothHeadsetConnectedListener;

public class MainService extends Service {
    /**
     * Boolean extra on read-message intents that overrides, for that one message, the stored
     * read-service preference used as its default.
     */
    public static final String EXTRA_READ_MSG = "com.lge.tone_and_talk.extra_read_msg";

    //원키 헤드셋일 때 음악 재생 상태를 다시 확인하기 전 대기 시간
    private final int SLEEP_TIME_FOR_ONE_KEY_HEADSET = 1000;
    private TTS mTts;
    private AudioManager mAudioManager;
    private MediaSessionHelper mMediaSessionHelper;
    private GaiaManager mGaiaManager;
    private Timer mAutoCancelSpeedDialModeTimer;
    /**
     * Contacts stepped through in speed-dial mode, filled by startSpeedDialMode from either the
     * favorites list or the call history.
     */
    private ArrayList<ContactBean> mSpeedDialContacts;
    /**
     * Position in mSpeedDialContacts. increaseSpeedDialIndex wraps it into 0..size-1, and
     * cancelSpeedDialMode resets it to 0.
     */
    private int mSpeedDialIndex = 0;

    private NotificationHelper mNotificationHelper;
    private RecordNotificationHelper mRecordNotificationHelper;
    private DataBaseManager mDbManager;
    /**
     * Fires once a second while a voice memo is recording. Runs on its own Timer thread, so
     * mVoiceRecordSeconds is changed off the main thread.
     */
    private Timer mVoiceRecordTimer;
    private int mVoiceRecordSeconds = 0;
    /**
     * True only between a successful start of the favorites or history list and a selection or
     * cancel. handleSpeedDial, handlePrev and handleNext branch on it.
     */
    private boolean mIsSpeedDialMode = false;
    /**
     * Set by mPhoneStateListener while a call is ringing or off-hook. Every speak helper returns
     * early while it is true.
     */
    private boolean mIsCalling = false;
    /**
     * Polls the headset state every 2 s after an A2DP connect, until
     * checkConnectedBluetoothHeadset sees a matching headset and cancels it.
     */
    private Timer mBluetoothConnectionCheckTimer;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service or broadcast to it; they cannot
        // bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // initialize
        initData();

        // register receivers
        registReceiverFilters();

        // 서비스를 최초 시작할때 connected 된 블루투스 헤드셋이 있는지 체크 한다.
        checkConnectedBluetoothHeadset();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents delivered through startService take the same path as broadcasts. broadcastParse
        // ignores the null intent Android passes when it restarts a sticky service.
        broadcastParse(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown reverses onCreate: the receiver, the TTS engine, the notification, the
        // phone-state listener and the connection poller are released here.
        unregisterReceiver(mBroadcastReceiver);
        mTts.destroy();
        mTts = null;
        mNotificationHelper.hide();
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        if (mBluetoothConnectionCheckTimer != null) {
            mBluetoothConnectionCheckTimer.cancel();
        }
    }

    private void initData() {
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mGaiaManager = GaiaManager.instance(getApplicationContext());

        // initialize database
        mDbManager = new DataBaseManager(this);
        // The database is opened once here for the whole life of the service.
        mDbManager.open();

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Subscribing to call state here keeps mIsCalling current before any broadcast can ask for
        // speech.
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // notification
        mRecordNotificationHelper = new RecordNotificationHelper(this);
        // VoiceRecorder is a process-wide instance, so a recording started before this service was
        // recreated gets its notification back.
        if (VoiceRecorder.getInstance(getApplicationContext()).isRecording()) {
            mRecordNotificationHelper.putCanShow();
        }
        mNotificationHelper = new NotificationHelper(this);
        if (BluetoothUtil.isEnableBluetooth()) {
            // The status notification is only made showable while the Bluetooth adapter is on.
            // handleBluetoothConnectionStateChange adjusts it when the adapter state changes.
            mNotificationHelper.putCanShow();
        }

        mTts = TTS.instance(this);
        // init must be called on each newly obtained TTS before any speak call; handleLocaleChange
        // and handleInitTts repeat the same pair.
        mTts.init();
    }

    private void registReceiverFilters() {
        // filter collects this app's own command actions, while systemFilter holds the platform's
        // Bluetooth and locale broadcasts.
        IntentFilter filter = new IntentFilter();
        filter.addAction(getString(R.string.action_read_sms_mms_msg));
        filter.addAction(getString(R.string.action_read_sns_msg));
        filter.addAction(getString(R.string.action_read_messenger_msg));
        filter.addAction(getString(R.string.action_read_service_change));
        filter.addAction(getString(R.string.action_vibrate_service_change));
        IntentFilter systemFilter = new IntentFilter();
        systemFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        systemFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);

        filter.addAction(getString(R.string.action_init_mtalk_tts));
        filter.addAction(getString(R.string.action_init_system_tts));

        filter.addAction(getString(R.string.action_just_speak_for_voice_speed_changed));
        filter.addAction(getString(R.string.action_get_gaia_connection_state));
        filter.addAction(getString(R.string.action_speed_dial));
        filter.addAction(getString(R.string.action_next));
        filter.addAction(getString(R.string.action_prev));
        filter.addAction(getString(R.string.action_vol_ffrew));

        filter.addAction(getString(R.string.action_app_icon_display_option_changed));
        filter.addAction(getString(R.string.action_enable_all_headset_changed));
        filter.addAction(getString(R.string.action_just_vibrate));
        filter.addAction(getString(R.string.action_ignore));

        systemFilter.addAction(Intent.ACTION_LOCALE_CHANGED);

        // These four requests are forwarded to the headset as mGaiaManager commands in
        // broadcastParse.
        filter.addAction("com.lge.tone_n_talk.req_change_language");
        filter.addAction("com.lge.tone_n_talk.req_get_current_language");
        filter.addAction("com.lge.tone_n_talk.req_get_module_id");
        filter.addAction("com.lge.tone_n_talk.req_set_language");

        filter.addAction("com.lge.tone_n_talk.voice_memo_status");
        filter.addAction("com.lge.tone_n_talk.req_pedo_status");

        // The system's Bluetooth and locale broadcasts come from other processes; the app's own
        // actions (calls, headset commands) are taken from this app alone where Android can tell.
        registerReceiver(mBroadcastReceiver, systemFilter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, filter);
        }
    }

    //블루투스 헤드셋 Connection Check
    private void checkConnectedBluetoothHeadset() {
        // The listener receives the headset check result. Only a connected headset for which
        // isLGHeadsetConnected is true counts as connected here; any other device takes the
        // disconnected branch.
        BluetoothUtil.isHeadsetConnected(getApplicationContext(), new OnCheckBluetoothHeadsetConnectedListener() {
            @Override
            public void onCheckedConnectionState(int numOfHeadset, boolean isLGHeadsetConnected, boolean isSupportGaia, String name, String address) {
                if (isLGHeadsetConnected) {
                    Logging.d("Headset connected");
                    onBluetoothHeadsetConnected(address, isSupportGaia);
                    mNotificationHelper.putCanShow();
                    mNotificationHelper.putStatusDescription("Connected");

                    // Once the headset is confirmed, the 2 s polling started by
                    // handleA2dpConnectionStateChange is no longer needed, so it is stopped and
                    // cleared.
                    if (mBluetoothConnectionCheckTimer != null) {
                        mBluetoothConnectionCheckTimer.cancel();
                        mBluetoothConnectionCheckTimer = null;
                    }
                } else {
                    Logging.d("Headset disconnected");
                    mNotificationHelper.putStatusDescription("Not Connected");
                    // The disconnected branch hides the notification but leaves mGaiaManager
                    // connected; only an adapter STATE_OFF disconnects it.
                    mNotificationHelper.hide();
                }
            }
        });
    }

    private void onBluetoothHeadsetConnected(String address, boolean isSupportGaia) {
        mNotificationHelper.putStatusDescription("Connected");

        // A connection is attempted only when there is an address, the headset reports support,
        // and mGaiaManager is not already connected. This keeps the repeated checks from the
        // polling timer from reconnecting on every tick.
        if (!TextUtils.isEmpty(address) && isSupportGaia) {
            if (!mGaiaManager.isConnected) {
                mGaiaManager.connect(address);
            }
        }
    }

    //헤드셋이 연결된 상태에서만 비프음 처리
    private void beep() {
        // The beep only plays when the headset check reports a connected matching headset;
        // otherwise nothing is heard.
        BluetoothUtil.isHeadsetConnected(getApplicationContext(), new OnCheckBluetoothHeadsetConnectedListener() {
            @Override
            public void onCheckedConnectionState(int numOfHeadset, boolean isLGHeadsetConnected, boolean isSupportGaia, String name, String address) {
                if (isLGHeadsetConnected) {
                    mTts.justBeep();
                }
            }
        });
    }

    private void speak(final String msg) {
        //전화수신중에 TTS 나오지 않도록 막는다.
        if (mIsCalling) {
            return;
        }

        //읽어 주기 off 이면 아무 것도 하지 않고 리턴
        if (PreferenceHelper.instance(getApplicationContext()).isReadServiceOn()) {
            BluetoothUtil.isHeadsetConnected(getApplicationContext(), new OnCheckBluetoothHeadsetConnectedListener() {
                @Override
                public void onCheckedConnectionState(int numOfHeadset, boolean isLGHeadsetConnected, boolean isSupportGaia, String name, String address) {
                    if (isLGHeadsetConnected) {
                        mTts.speak(msg);
                    }
                }
            });
        }
    }

    /**
     * Unlike speak, this skips the read-service and headset checks. It is used for speed-dial
     * error prompts that must be heard even with reading turned off.
     */
    private void forceSpeak(String msg) {
        //전화수신중에 TTS 나오지 않도록 막는다.
        if (mIsCalling) {
            return;
        }

        mTts.speak(msg);
    }

    private void speakSpeedDialModeStart(String msg) {
        //전화수신중에 TTS 나오지 않도록 막는다.
        if (mIsCalling) {
            return;
        }

        mTts.speakWithSpeedDialMode(msg);
    }

    private void speakWithoutBeepSpeedMode(String msg) {
        //전화수신중에 TTS 나오지 않도록 막는다.
        if (mIsCalling) {
            return;
        }

        mTts.speakWithoutBeepSpeedDialMode(msg);
    }

    private void speakStoredMessage(final String msg) {
        //전화수신중에 TTS 나오지 않도록 막는다.
        if (mIsCalling) {
            return;
        }

        // The stored-message queue index moves forward by one only when playback completes. A stop
        // through the force-pause action leaves the index unchanged, assuming that stop does not
        // itself call onCompleted.
        mTts.speakStoredMessage(msg, new OnTTSCompleteListener() {
            @Override
            public void onCompleted() {
                PreferenceHelper.instance(getApplicationContext()).increaseTTSQueueIndex(1);
            }
        });
    }

    private void speakCurrentTime(String msg) {
        //전화수신중에 TTS 나오지 않도록 막는다.
        if (mIsCalling) {
            return;
        }

        mTts.speakCurrentTime(msg);
    }


    private void startSpeedDialMode() {
        // While speed-dial mode is active, headset buttons are captured through a media session on
        // API 21 and above, or through the legacy media button receiver below that.
        // cancelSpeedDialMode undoes whichever was set up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Logging.d("new MediaSession");
            mMediaSessionHelper = new MediaSessionHelper(getApplicationContext(), "ToneNTalk_MediaSession");
        } else {
            Logging.d("registerMediaButtonEvent");
            mAudioManager.registerMediaButtonEventReceiver(new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName()));
        }

        int mode = PreferenceHelper.instance(getApplicationContext()).speedDialMode();
        // In direct-dial mode there is no list to browse: the chosen contact is announced and
        // called at once. mIsSpeedDialMode stays false on this path, and the button capture set up
        // above is released when sendCall runs cancelSpeedDialMode.
        if (mode == getResources().getInteger(R.integer.speed_dial_direct_dial)) {
            final ContactBean contact = AddressUtil.directDialContact(getApplicationContext());
            if (contact == null) {
                // Cancelling before speaking releases the button capture and audio focus first, so
                // the error prompt is the last thing the user hears.
                cancelSpeedDialMode();
                forceSpeak(getString(R.string.tts_no_selected_contact)); // 다이렉트 다이얼링 선택한 멤버 없다고 말한다
                return;
            } else {
                callAfterTTS(contact);
            }
        } else {
            if (mode == getResources().getInteger(R.integer.speed_dial_favorite_call)) {
                mSpeedDialContacts = AddressUtil.favoriteCallContacts(getApplicationContext());
                if (mSpeedDialContacts.isEmpty()) {
                    cancelSpeedDialMode();
                    forceSpeak(getString(R.string.tts_no_selected_contact));  // 빠른전화모드에 선택한 멤버없다고 말한다.
                    return;
                }
            } else {
                mSpeedDialContacts = AddressUtil.callHistory(getApplicationContext());
                if (mSpeedDialContacts.isEmpty()) {
                    cancelSpeedDialMode();
                    forceSpeak(getString(R.string.tts_no_recent_call)); // 최근 통화기록이 없다고 말한다.
                    return;
                }

            }

            // Music is paused and the mode flag is set only after a non-empty list is known, so
            // prev and next never index an empty list.
            mTts.pauseMusic();
            mIsSpeedDialMode = true;
            mSpeedDialIndex = 0;
            ContactBean contact = mSpeedDialContacts.get(mSpeedDialIndex);

            speakSpeedDialModeStart(contact.getName());

            // Starts the 10 s window. Each prev or next calls this again, so the mode ends 10 s
            // after the last button press.
            autoCancelSpeedDialMode();
        }
    }

    private void selectSpeedDial() {
        // Calls the contact currently announced. Clearing the flag right after means prev and next
        // presses during the "call to" announcement no longer move the index.
        ContactBean contact = mSpeedDialContacts.get(mSpeedDialIndex);
        callAfterTTS(contact);

        mIsSpeedDialMode = false;
    }

    private void callAfterTTS(ContactBean bean) {
        final ContactBean contact = bean;
        // The call_to string resource carries a $name placeholder that is replaced with the
        // contact's name.
        String msg = getString(R.string.call_to).replace("$name", contact.getName());
        // The call is placed only from onCompleted, so the phone dials after the announcement has
        // finished.
        mTts.speakWithoutQueue(msg, new OnTTSCompleteListener() {
            @Override
            public void onCompleted() {
                sendCall(contact);
        }
        });
    }

    private void sendCall(ContactBean contact) {
        // Cancelling first releases audio focus and the media button capture before the dialer
        // takes over.
        cancelSpeedDialMode();

        Intent intent = new Intent(Intent.ACTION_CALL);
        // Uses ACTION_CALL, which dials directly without a confirmation screen and needs the
        // CALL_PHONE permission at runtime.
        intent.setData(Uri.parse("tel:" + contact.getPhoneNumber()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void prev() {
        Logging.i("MainService|prev|is dial mode? : " + mIsSpeedDialMode + "|");
        if (mIsSpeedDialMode) {
            // Moving back from index 0 wraps to the last contact.
            increaseSpeedDialIndex(-1);
            ContactBean contact = mSpeedDialContacts.get(mSpeedDialIndex);
            speakWithoutBeepSpeedMode(contact.getName());

            autoCancelSpeedDialMode();
        }
    }

    private void next() {
        Logging.i("MainService|next|is dial mode? : " + mIsSpeedDialMode + "|");

        if (mIsSpeedDialMode) {
            increaseSpeedDialIndex(1);
            ContactBean contact = mSpeedDialContacts.get(mSpeedDialIndex);
            speakWithoutBeepSpeedMode(contact.getName());

            autoCancelSpeedDialMode();
        }
    }

    /**
     * Wraps the index in both directions. For example, with 3 contacts, next at index 2 gives 3,
     * which is reset to 0; prev at index 0 gives -1, which becomes 2. This only handles steps of
     * plus or minus one.
     */
    private void increaseSpeedDialIndex(int add) {
        mSpeedDialIndex += add;
        if (mSpeedDialIndex >= mSpeedDialContacts.size()) mSpeedDialIndex = 0;
        if (mSpeedDialIndex < 0) mSpeedDialIndex = mSpeedDialContacts.size() - 1;
    }

    /**
     * Any earlier countdown is cancelled first, so only one auto-cancel is ever pending.
     */
    private void autoCancelSpeedDialMode() {
        if (mAutoCancelSpeedDialModeTimer != null) {
            mAutoCancelSpeedDialModeTimer.cancel();
            mAutoCancelSpeedDialModeTimer = null;
        }

        TimerTask autoCancelSpeedDialModeTask = new TimerTask() {
            @Override
            public void run() {
                // The Timer fires on its own thread, so the cancel is posted to the main looper,
                // where the broadcast handlers also run and change the same fields.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        cancelSpeedDialMode();
                    }
                });
            }
        };

        mAutoCancelSpeedDialModeTimer = new Timer();
        // 10 * 1000 ms, meaning speed-dial mode ends 10 s after the last announcement if no button
        // is pressed.
        mAutoCancelSpeedDialModeTimer.schedule(autoCancelSpeedDialModeTask, 10 * 1000);
    }

    private void cancelSpeedDialMode() {
        // Called from the start errors, from sendCall and from the auto-cancel timer. It must
        // return audio focus and stop capturing buttons in all three cases.
        mTts.releaseAudioFocus();
        mIsSpeedDialMode = false;
        mSpeedDialIndex = 0;

        if (mAutoCancelSpeedDialModeTimer != null) {
            mAutoCancelSpeedDialModeTimer.cancel();
            mAutoCancelSpeedDialModeTimer = null;
        }

        Logging.i("MainService|autoCancelSpeedDialMode|############# canceled speed dial mode ################|");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mMediaSessionHelper != null) {
                Logging.d("MediaSession.release");
                mMediaSessionHelper.release();
                mMediaSessionHelper = null;
            }
        } else {
            if (mAudioManager != null) {
                Logging.d("unregisterMediaButtonEvent");
                mAudioManager.unregisterMediaButtonEventReceiver(new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName()));
            }
        }
    }

    /**
     * Anonymous receiver that routes every registered broadcast into the same dispatcher used by
     * onStartCommand.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(android.content.Context context, Intent intent) {
            broadcastParse(intent);
        }
    };

    /**
     * Matches the action against each known string in turn and runs the first handler that fits;
     * unknown actions are ignored. getString is resolved on every call, so the comparison follows
     * the current resources.
     */
    private void broadcastParse(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Logging.d(">>>>>" + action);
            if (getString(R.string.action_read_sms_mms_msg).equals(action)) {
                handleReadSmsMmsMessage(intent);
            } else if (getString(R.string.action_read_messenger_msg).equals(action)) {
                handleReadMessanger(intent);
            } else if (getString(R.string.action_vibrate_service_change).equals(action)) {
                handleVibrateServiceChange();
            } else if (getString(R.string.action_read_service_change).equals(action)) {
                handleReadServiceChange();
            } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                handleA2dpConnectionStateChange(intent);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                handleBluetoothConnectionStateChange(intent);
            } else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                handleLocaleChange();
            } else if (getString(R.string.action_init_system_tts).equals(action) ) {
                handleInitTts();
            } else if ( getString(R.string.action_init_mtalk_tts).equals(action) ) {
                handleInitTts();
            } else if (getString(R.string.action_just_speak_for_voice_speed_changed).equals(action)) {
                handleVoiceSpeedChange(intent);
            } else if (getString(R.string.action_get_gaia_connection_state).equals(action)) {
                mGaiaManager.sendConnectionBroadcast();
            } else if (getString(R.string.action_speed_dial).equals(action)) {
                handleSpeedDial();
            } else if (getString(R.string.action_prev).equals(action)) {
                handlePrev();
            } else if (getString(R.string.action_next).equals(action)) {
                handleNext();
            } else if (getString(R.string.action_app_icon_display_option_changed).equals(action)) {
                handleIconDisplayOptionChange(intent);
            } else if (getString(R.string.action_enable_all_headset_changed).equals(action)) {
                checkConnectedBluetoothHeadset();
            } else if (getString(R.string.action_just_vibrate).equals(action)) {
                // An intent without a "vibrate" extra passes 0 to justVibrate.
                int vibrate = intent.getIntExtra("vibrate", 0);
                mGaiaManager.justVibrate(vibrate);
            } else if (getString(R.string.action_force_play_stored_message).equals(action)) {
                String message = intent.getStringExtra("message");
                speakStoredMessage(message);
            } else if (getString(R.string.action_force_pause_stored_message).equals(action)) {
                mTts.stop();
            } else if (getString(R.string.action_force_prev_stored_message).equals(action)) {
                // Stops the current speech and moves the stored-message index back by one, so the
                // next play starts from the earlier entry.
                mTts.stop();
                PreferenceHelper.instance(getApplicationContext()).increaseTTSQueueIndex(-1);
            } else if (getString(R.string.action_force_next_stored_message).equals(action)) {
                mTts.stop();
                PreferenceHelper.instance(getApplicationContext()).increaseTTSQueueIndex(1);
            } else if (getString(R.string.action_ignore).equals(action)) {
                // The Handler is tied to the thread running this branch. stopMusicForBlutoothKey
                // runs 200 ms later rather than at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mTts.stopMusicForBlutoothKey();
                    }
                }, 200);
            } else if ("com.lge.tone_n_talk.req_get_module_id".equals(action)) {
                mGaiaManager.sendCommand(771, null);
            } else if ("com.lge.tone_n_talk.req_get_current_language".equals(action)) {
                mGaiaManager.sendCommand(658, null);
            } else if ("com.lge.tone_n_talk.req_set_language".equals(action)) {
                byte payload[] = new byte[1];
                // A missing language_num extra gives -1, which is cast to byte and sent as the
                // single payload byte.
                payload[0] = (byte) intent.getIntExtra("language_num", -1);
                mGaiaManager.sendCommand(530, payload);
            } else if ("com.lge.tone_n_talk.req_change_language".equals(action)) {
                mGaiaManager.sendCommand(523, null);
            } else if (getString(R.string.action_vol_ffrew).equals(action)) {
                // The find-my-phone activity is only started when the new feature is supported and
                // no call is ringing or active.
                if(BluetoothUtil.isSupportNewFeature()) {
                    TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                    int callState = tm.getCallState();
                    if(callState != TelephonyManager.CALL_STATE_IDLE) {
                        Logging.d("ignore findMyPhone event, callStatpe="+callState);
                    } else {
                        Intent playIntent = new Intent("com.lge.tone_n_talk.find_my_phone_play_stop");
                        playIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(playIntent);
                    }
                }
            } else if ("com.lge.tone_n_talk.voice_memo_status".equals(action)) {
                boolean isRecording = intent.getBooleanExtra("is_recording", false);
                // Only a "not recording" status changes anything here: it stops the seconds
                // counter and hides the record notification. A true status is ignored.
                if (!isRecording) {
                    setOffRecordState();
                }
            } else if ("com.lge.tone_n_talk.req_pedo_status".equals(action)) {
                Logging.w("[Health] COMMAND_GET_PEDO_STATUS");
                mGaiaManager.sendCommand(GaiaComm.COMMAND_GET_PEDO_STATUS, null);
            }

        }
    }

    private void handleReadSmsMmsMessage(Intent intent) {
        // The message is pushed onto the stored TTS queue before any vibrate or speak decision, so
        // handlePrev can replay it even when it was not read aloud.
        final String appName = intent.getStringExtra("app_name");
        final String iconResName = intent.getStringExtra("icon_res_name");
        final String msg = intent.getStringExtra("message");
        boolean readMessage = intent.getBooleanExtra(EXTRA_READ_MSG, PreferenceHelper.instance(getApplicationContext()).isReadServiceOn());
        PreferenceHelper.instance(getApplicationContext()).pushTTSQueue(appName, iconResName, msg);

        // The per-app vibrate and read settings for SMS/MMS are looked up under the default SMS
        // app's package, falling back to com.android.mms when the system setting is empty.
        String defaultPackage = Settings.Secure.getString(getApplicationContext().getContentResolver(), "sms_default_application");
        if (TextUtils.isEmpty(defaultPackage)) {
            defaultPackage = "com.android.mms";
        }

        if (getIsVibrateChecked(getApplicationContext(), defaultPackage)) {
            int vibratePattern = PreferenceHelper.instance(getApplicationContext()).vibrateMessenger();

            // A stored pattern of 0 is raised to 1, so an enabled SMS vibration always sends a
            // non-zero pattern on this path.
            if (vibratePattern == 0) vibratePattern = 1;
            mGaiaManager.vibrate(vibratePattern);
        }

        if (TTSMessageUtil.getIsReadChecked(getApplicationContext(), defaultPackage) && readMessage) {
            Handler handler = new Handler();
            // Speech is delayed by the pause_term_after_vibrate resource, so it starts after the
            // vibration. The beep-only setting is read when the delay ends, not when the message
            // arrives.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (PreferenceHelper.instance(getApplicationContext()).isBeepOnly()) {
                        beep();
                    } else {
                        speak(msg);
                    }
                }
            }, getResources().getInteger(R.integer.pause_term_after_vibrate));
        }
    }

    private void handleReadMessanger(Intent intent) {
        // The sending app's package is the key for the per-app vibrate setting. Unlike the SMS
        // path, the stored pattern is passed to vibrate unchanged.
        String packageName = intent.getStringExtra("package");
        final String msg = intent.getStringExtra("message");
        boolean readMessage = intent.getBooleanExtra(EXTRA_READ_MSG, PreferenceHelper.instance(getApplicationContext()).isReadServiceOn());


        if (getIsVibrateChecked(getApplicationContext(), packageName)) {
            mGaiaManager.vibrate(PreferenceHelper.instance(getApplicationContext()).vibrateMessenger());
        }

        // if msg is text (string)
        if (!TextUtils.isEmpty(msg) && readMessage) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (PreferenceHelper.instance(getApplicationContext()).isBeepOnly()) {
                        beep();
                    } else {
                        speak(msg);
                    }
                }
            }, getResources().getInteger(R.integer.pause_term_after_vibrate));
        }
    }

    private void handleVibrateServiceChange() {
        // The toggle only takes effect when the app is registered as a notification listener, or
        // for accessibility on older releases. Otherwise the request is dropped without any
        // broadcast.
        if (isSetAccessbility()) {
            boolean isVibrateServiceOn = PreferenceHelper.instance(getApplicationContext()).isVibrateServiceOn();
            // Flips the stored flag and then broadcasts action_vibrate_service_changed, so other
            // screens can refresh from the new value.
            PreferenceHelper.instance(getApplicationContext()).putIsVibrateServiceOn(!isVibrateServiceOn);
            Intent read_on_intent = new Intent(getString(R.string.action_vibrate_service_changed));
            sendBroadcast(read_on_intent);
        }
    }

    private void handleReadServiceChange() {
        if (isSetAccessbility()) {
            boolean isReadServiceOn = PreferenceHelper.instance(getApplicationContext()).isReadServiceOn();
            PreferenceHelper.instance(getApplicationContext()).putIsReadServiceOn(!isReadServiceOn);
            Intent read_on_intent = new Intent(getString(R.string.action_read_service_changed));
            sendBroadcast(read_on_intent);

            //노티바 상태 문구 갱신
            final boolean isOn = !isReadServiceOn;
            // Status text after the toggle: turned on with a matching headset shows "Connected";
            // turned on without one shows "Not Connected", but only while Bluetooth is enabled;
            // turned off always shows "OFF".
            BluetoothUtil.isHeadsetConnected(getApplicationContext(), new OnCheckBluetoothHeadsetConnectedListener() {
                @Override
                public void onCheckedConnectionState(int numOfHeadset, boolean isLGHeadsetConnected, boolean isSupportGaia, String name, String address) {
                    if (isOn) {
                        if (isLGHeadsetConnected) {
                            mNotificationHelper.putStatusDescription("Connected");
                        } else {
                            if (BluetoothUtil.isEnableBluetooth()) {
                                mNotificationHelper.putStatusDescription("Not Connected");
                            }
                        }
                    } else {
                        mNotificationHelper.putStatusDescription("OFF");
                    }
                }
            });
        }
    }

    private void handleA2dpConnectionStateChange(Intent intent) {
        // Events without a device extra are ignored.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device != null) {
            int bluetoothState = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_DISCONNECTED);
            // On connect the headset profile may not be ready yet, so the check is repeated every
            // 2 s, first after 2 s, until checkConnectedBluetoothHeadset confirms it. The check
            // then runs on the Timer thread.
            if (bluetoothState == BluetoothA2dp.STATE_CONNECTED) {
                TimerTask bluetoothConnectionCheckTask = new TimerTask() {
                    @Override
                    public void run() {
                        checkConnectedBluetoothHeadset();
                    }
                };

                // A second connect event replaces the earlier poller, so two timers never poll at
                // the same time.
                if (mBluetoothConnectionCheckTimer != null) {
                    mBluetoothConnectionCheckTimer.cancel();
                }
                mBluetoothConnectionCheckTimer = new Timer();
                mBluetoothConnectionCheckTimer.scheduleAtFixedRate(bluetoothConnectionCheckTask, 2000, 2000);
            } else if (bluetoothState == BluetoothA2dp.STATE_DISCONNECTED) {
                // On disconnect the state is checked once, speech stops, any recording clock and
                // notification are cleared, and polling stops.
                checkConnectedBluetoothHeadset();
                mTts.stop();
                setOffRecordState();

                if (mBluetoothConnectionCheckTimer != null) {
                    mBluetoothConnectionCheckTimer.cancel();
                    mBluetoothConnectionCheckTimer = null;
                }

                if (BluetoothUtil.isEnableBluetooth()) {
                    mNotificationHelper.putStatusDescription("Not Connected");
                }
             }
         }
    }

    private void handleBluetoothConnectionStateChange(Intent intent) {
        // Integer.MIN_VALUE as the default means an intent without the extra matches neither
        // branch and changes nothing.
        int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);

        // With the adapter off, speech, the notification, the mGaiaManager link and any recording
        // clock are all shut down.
        if (bluetoothState == BluetoothAdapter.STATE_OFF) {
            mTts.stop();
            mNotificationHelper.hide();
            mGaiaManager.disconnect();
            setOffRecordState();
        } else if (bluetoothState == BluetoothAdapter.STATE_ON) {
            mNotificationHelper.putCanShow();
            // Turning the adapter on broadcasts action_auto_read_on and shows "Not Connected"
            // until an A2DP connect leads to a successful headset check.
            Intent read_on_intent = new Intent(getString(R.string.action_auto_read_on));
            sendBroadcast(read_on_intent);
            mNotificationHelper.putStatusDescription("Not Connected");
        }
    }

    private void handleLocaleChange() {
        // A locale change also switches the stored preference to the system TTS engine before the
        // engine is rebuilt. handleInitTts does the same rebuild without touching the preference.
        PreferenceHelper.instance(getApplicationContext()).putIsUseSystemTTS(true);
        if (mTts != null) {
            mTts.stop();
            mTts.destroy();
            mTts = null;
        }
        mTts = TTS.instance(this);
        mTts.init();
    }

    private void handleInitTts() {
        // The old engine is stopped and destroyed before a new one is obtained and initialised.
        if (mTts != null) {
            mTts.stop();
            mTts.destroy();
            mTts = null;
        }
        mTts = TTS.instance(this);
        mTts.init();
    }

    private void handleVoiceSpeedChange(Intent intent) {
        String msg = intent.getStringExtra("message");
        // Speaks a sample at the chosen speed. An intent without "speed" uses the
        // speed_normal_value resource. It has no call or headset checks.
        int speed = intent.getIntExtra("speed", getResources().getInteger(R.integer.speed_normal_value));

        mTts.speakWithSpeed(msg, speed);
    }

    private void handleSpeedDial() {
        // The speed-dial button both starts the mode and, while the mode is active, confirms the
        // announced contact.
        if (mIsSpeedDialMode) {
            selectSpeedDial();
        } else {
            startSpeedDialMode();
        }
    }

    private void handlePrev() {
        // Outside speed-dial mode, prev replays the last stored message, but only while no music
        // is playing. An empty result is replaced by the no_saved_sns_msg prompt.
        if (mIsSpeedDialMode) {
            prev();
        } else {
            if (!isMusicActive()) {
                String msg = PreferenceHelper.instance(getApplicationContext()).popLastTTSMsg();
                if (TextUtils.isEmpty(msg)) {
                    msg = getString(R.string.no_saved_sns_msg);
                }

                speakStoredMessage(msg);
            }
        }
    }

    private void handleNext() {
        if (mIsSpeedDialMode) {
            next();
        } else {
            int mode;
            // The configured button function only applies when the headset supports both the new
            // feature and recording. Otherwise the current-time mode is used.
            if(BluetoothUtil.isSupportNewFeature() && BluetoothUtil.isSupportRecording(getApplicationContext())) {
                //get button mode of settings
                mode = PreferenceHelper.instance(getApplicationContext()).getFFButtonMode();
            } else {
                //if newFeature is disabled, always speak the current time
                mode = ButtonFunctionActivity.MODE_CURRENT_TIME;
            }

            if (mode == ButtonFunctionActivity.MODE_VOICE_MEMO) {
                Logging.d("MODE_VOICE_MEMO, isRecording="+VoiceRecorder.getInstance(getApplicationContext()).isRecording());
                // The button toggles recording: when a recording is in progress it stops the
                // clock, hides the notification and stops the recorder.
                if(VoiceRecorder.getInstance(getApplicationContext()).isRecording()) {
                    Logging.d("stop recording");
                    setOffRecordState();
                    VoiceRecorder.getInstance(getApplicationContext()).stop();

                    registerTimerTask(false);
                } else {
                    Logging.d("start recording");

                    // Recording only starts when no music is playing and the phone is idle. Either
                    // condition leaves the press without effect.
                    if (!isMusicActive()) {
                        TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                        int callState = tm.getCallState();
                        if(callState != TelephonyManager.CALL_STATE_IDLE) {
                            Logging.d("ignore recording start event, callState="+callState);
                        } else {
                            // The notification is reset to a duration of 0 before the recorder
                            // starts, and the seconds clock starts last.
                            mRecordNotificationHelper.setDurationText(DateFormatter.getDurationTimeFormat(0));
                            mRecordNotificationHelper.putCanShow();
                            VoiceRecorder.getInstance(getApplicationContext()).start();

                            registerTimerTask(true);
                        }
                    }
                }
            } else if(mode == ButtonFunctionActivity.MODE_CURRENT_TIME) {
                if (!isMusicActive()) {
                    speakCurrentTime(TTSMessageUtil.currentTime(getApplicationContext()));
                }
            }
        }
    }

    private void handleIconDisplayOptionChange(Intent intent) {
        // A missing extra is treated as "show". Showing re-runs the headset check so the status
        // text is right again.
        boolean isShow = intent.getBooleanExtra("is_show_app_icon", true);
        if (isShow) {
            mNotificationHelper.putCanShowOnly();
            checkConnectedBluetoothHeadset();
        } else {
            mNotificationHelper.hide();
        }
    }

    /**
     *
     * If This Device is over android 4.3, This method checks SystemUtil.isContainedInNotificationListeners(context)
     * else This method checks SystemUtil.isContainedInAccessibility(context)
     */
    public boolean isSetAccessbility() {
        boolean isCheck = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (!SystemUtil.isContainedInAccessibility(getApplicationContext())) {
                isCheck = false;
            }
        } else {
            if (!SystemUtil.isContainedInNotificationListeners(getApplicationContext())) {
                isCheck = false;
            }
        }
        return isCheck;
    }

    /**
     * Resets the counter and cancels any running clock on both paths, so passing false is also the
     * stop operation. The first tick comes 1.5 s after start, and later ticks every second.
     */
    public void registerTimerTask(boolean isOn) {
        mVoiceRecordSeconds = 0;

        if (mVoiceRecordTimer != null) {
            mVoiceRecordTimer.cancel();
            mVoiceRecordTimer = null;
        }

        if (isOn) {
            TimerTask mSecondTask = new TimerTask() {
                @Override
                public void run() {
                    mVoiceRecordSeconds++;
                    // The duration is formatted from milliseconds. For example, tick 5 sets
                    // mVoiceRecordSeconds to 5 and passes 5000.
                    mRecordNotificationHelper.setDurationText(DateFormatter.getDurationTimeFormat(mVoiceRecordSeconds * 1000));
                    Intent record_intent = new Intent("com.lge.tone_n_talk.timer.update");
                    record_intent.putExtra("seconds", mVoiceRecordSeconds);
                    sendBroadcast(record_intent);

                    String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                    // On each tick, free space under external storage is checked. When it is not
                    // available, recording is stopped from this Timer thread, and the toast is
                    // handed to mToastHandler because Toast needs a looper thread.
                    if (!VoiceRecorder.getInstance(getApplicationContext()).isStorageAvailable(path)) {
                        setOffRecordState();
                        VoiceRecorder.getInstance(getApplicationContext()).stop();
                        // Cancelling this task's own Timer from inside run is allowed; this tick
                        // finishes and no further ticks are scheduled.
                        registerTimerTask(false);

                        Message msg = mToastHandler.obtainMessage();
                        // arg1 = 2 is the only message code that mToastHandler acts on.
                        msg.arg1 = 2;
                        mToastHandler.sendMessage(msg);
                    }
                }
            };

            mVoiceRecordTimer = new Timer();
            mVoiceRecordTimer.schedule(mSecondTask, 1500, 1000);
        }
    }

    /**
     * Stops the seconds clock and hides the record notification; it does not stop VoiceRecorder,
     * which callers do separately where needed.
     */
    public void setOffRecordState() {
        registerTimerTask(false);
        mRecordNotificationHelper.hide();
    }

    /**
     * Returns the flag of the first vibrate-apps entry whose package matches. No match, or a null
     * package name, gives false. The stored flag is a string, so only "true" in any letter case
     * counts as checked.
     */
    private static boolean getIsVibrateChecked(Context context, String packageName) {
        PreferenceHelper preferenceHelper = PreferenceHelper.instance(context);
        ArrayList<AppsBean> readApps = preferenceHelper.getVibrateApps();

        boolean isChecked = false;

        for (int i = 0; i < readApps.size(); i++) {
            if (readApps.get(i).getPackageName().equals(packageName)) {
                isChecked = Boolean.parseBoolean(readApps.get(i).getIsCheck());
                break;
            }
        }
        return isChecked;
    }


    private boolean isMusicActive() {
        // A single check is enough unless a one-key headset is connected. In that case the calling
        // thread sleeps 1 s and checks again, so music starting just after the key press still
        // counts as active.
        if (mAudioManager.isMusicActive()) {
            Logging.d("music activated");
            return true;
        } else {
            Logging.d("oneKeyHeadsetConnected="+BluetoothUtil.isOneKey() + " ("+ BluetoothUtil.getConnectedDeviceName()+")");
            if (BluetoothUtil.isOneKey()) {
                try {
                    Logging.d("[1000]");
                    Thread.sleep(SLEEP_TIME_FOR_ONE_KEY_HEADSET, 0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (mAudioManager.isMusicActive()) {
                    Logging.d("music activated (2nd check)");
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressLint("HandlerLeak")
    private final Handler mToastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 2) {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                Context context = getApplicationContext();
                // The storage_already_full string has a $storage placeholder, which is replaced
                // with the external storage path.
                Toast.makeText(context, context.getString(R.string.voice_memo_error_storage_already_full).replace("$storage", path), Toast.LENGTH_SHORT).show();
            }
        }
    };

    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing and off-hook both stop current speech and block new speech. Idle, and any
            // other state value, lifts the block.
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    // Any exception from stopping the TTS is logged, so mIsCalling is still set
                    // afterwards.
                    try {
                        mTts.stop();
                    } catch (Exception e) {
                        Logging.d(e.toString());
                    }

                    mIsCalling = true;
                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                default:
                    mIsCalling = false;
                    break;
            }
        }
    };
}
