package kr.sylemex.btreader_common.tts;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.sylemex.btreader_common.preference.PreferenceHelper;
import kr.sylemex.btreader_common.utils.BeepSoundUtil;
import kr.sylemex.btreader_common.utils.listener.OnBeepSoundListener;

/**
 * TTS 관련 클래스
 */
public class TTS {
    /**
     * Rate multipliers passed to both engines; 1.0f is the engine's normal speed.
     */
    public static final float SPEECH_RATE_SLOW = 0.8f;
    public static final float SPEECH_RATE_NORMAL = 1.0f;
    public static final float SPEECH_RATE_FAST = 1.2f;

    private Context mContext;
    // Engines report completion and the beep reports its end on other threads than the main one.
    private List<String> mTtsQueue = Collections.synchronizedList(new ArrayList<String>());
    private MTalkTTS mMtalkTTS;
    private SystemTTS mSystemTTS;

    private boolean mIsSpeaking = false;
    private boolean mIsReduceVolume = false;

    private Handler mHandler = new Handler();

    private AudioManager mAudioManager;

    /**
     * Single shared instance, created without synchronization, so first use should be on one
     * thread; init must run before any speak.
     */
    private static TTS sInstance = null;

    /**
     * 이 클래스는 싱글톤 클래스입니다.
     */
    public static TTS instance(Context context) {
        if (sInstance == null) sInstance = new TTS(context);
        return sInstance;
    }

    private TTS(Context context) {
        mContext = context;
    }

    /**
     * Only the engine matching the current preference is created; calling speak after switching
     * the preference without re-init hits a null engine.
     */
    public void init() {
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (PreferenceHelper.instance(mContext).isUseSystemTTS()) initSystemTTS();
        else initMTalkTTS();
    }

    public void initSystemTTS() {
        if (mSystemTTS != null) {
            mSystemTTS.destroy();
            mSystemTTS = null;
        }
        mSystemTTS = SystemTTS.instance(mContext);
    }

    public void initMTalkTTS() {
        if (mMtalkTTS != null) {
            mMtalkTTS.destroy();
            mMtalkTTS = null;
        }
        mMtalkTTS = MTalkTTS.instance(mContext);
    }

    public void stop() {
        mTtsQueue.clear();
        if (mSystemTTS != null) mSystemTTS.stop();
        if (mMtalkTTS != null) mMtalkTTS.stop();
    }

    public void destroy() {
        if (mSystemTTS != null) mSystemTTS.destroy();
        if (mMtalkTTS != null) mMtalkTTS.destroy();
        // AudioManager 핸들러 해제
        if (mAudioManager != null) {
            releaseAudioFocus();
            mAudioManager = null;
        }
    }


    /**
     * Lowers the music stream by 2 steps only when it sits at maximum, e.g. max 15 becomes 13, and
     * remembers that it did so.
     */
    private void reduceVolume() {
        try {
            int currentVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (currentVol == maxVol) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol - 2, 0);
                mIsReduceVolume = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores maximum only if the volume is still exactly max - 2, so a user change made while
     * speaking is kept.
     */
    private void rollBackVolme() {
        try {
            int currentVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (mIsReduceVolume) {
                if (currentVol == maxVol - 2) {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol, 0);
                }
                mIsReduceVolume = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 입력된 음성속도로 음성출력을 수행한다.
     *
     * @param msg   출력할 문자열을 입력한다.
     * @param speed 음성속도를 입력한다.
     */
    public void speakWithSpeed(final String msg, int speed) {

        // Uses a listener that restores the saved rate afterwards, so the preview speed does not
        // stick.
        setSpeekSetting(mTtsForVoiceSpeedChangeCompleteListener);
        if (PreferenceHelper.instance(mContext).isUseSystemTTS()) {
            mSystemTTS.setSpeechRate(speed);
            mSystemTTS.speak(msg);
        } else {
            mMtalkTTS.setSpeechRate(speed);
            mMtalkTTS.speak(msg);
        }
    }


    /**
     * 할게 없을 때 혼자 beep만 울린다.
     */
    public void justBeep() {
        pauseOrReduceMusic();
        BeepSoundUtil.beepAfterSlient(mContext, mBeepSoundOnlyListener);
    }

    /**
     * 큐에 음성메시지를 추가한다.<br/>
     * 큐에 다른 메시지가 없으면 바로 재생한다.
     *
     * @param msg 출력할 문자열을 입력한다.
     */
    public void speak(String msg) {

        // Null or empty messages are ignored. The queue head is the message currently being
        // spoken; playback is started only when the added message is the sole entry.
        if (!TextUtils.isEmpty(msg)) {
            mTtsQueue.add(msg);
            Log.i("TTS.java | speak", "|현재 쌓인 큐|" + mTtsQueue.toString() + "|");
            if (mTtsQueue.size() == 1) speakNext();
        }
    }

    /**
     * 큐의 다음 음성메시지를 재생한다.<br/>
     * 발성이 끝난 이후 이 메소드를 사용한다.
     *
     * @see #speakWithSpeed(String msg, int speed)
     * @see #justBeep()
     * @see #speak(String msg)
     * @see #speakWithoutQueue(String msg)
     */
    private void speakNext() {

        if (!mTtsQueue.isEmpty()) {
            // Does not call stop(), because stop clears the queue that is being played.
            setSpeekSettingWithoutStop(mTtsCompleteListener);
            BeepSoundUtil.beepAfterSlient(mContext, new OnBeepSoundListener() {
                @Override
                public void onFinish() {
                    speakWithDelay();
                }
            });
        }
    }

    private void speakWithDelay() {
        try {
            // Speaks the head without removing it; mTtsCompleteListener removes it on completion.
            String msg = mTtsQueue.get(0);
            if (PreferenceHelper.instance(mContext).isUseSystemTTS()) {
                Log.i("SystemTTS", "SystemTTS|msg " + msg);
                mSystemTTS.speak(msg);
            } else {
                mMtalkTTS.speak(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 큐 없이 발성이 끝났을 때 오디오 포커스를 반환하고 외부 리스너를 한 번 호출한다.
     */
    private OnTTSCompleteListener mTtsWithoutQueueCompleteListener = new OnTTSCompleteListener() {
        @Override
        public void onCompleted() {
            releaseAudioFocus();
            // The stop runnable is delayed 3 s so back-to-back utterances keep the reduced volume;
            // the next setSpeekSetting cancels it.
            mHandler.postDelayed(mStopSpeaking, 3000L);
            // The outside listener is one-shot: it is cleared after firing, and the queue is
            // cleared with it.
            if (mOutsideTTSCompleteListener != null) {
                mTtsQueue.clear();
                mOutsideTTSCompleteListener.onCompleted();
                mOutsideTTSCompleteListener = null;
            }
        }
    };

    /**
     * 큐 없이 발성한 후 완료 시 호출할 외부 리스너
     */
    private OnTTSCompleteListener mOutsideTTSCompleteListener = null;

    public void speakWithoutQueue(final String msg, OnTTSCompleteListener listener) {
        // Must be set before the overload, because setSpeekSetting there only swaps engine
        // listeners and does not reset this field.
        mOutsideTTSCompleteListener = listener;
        speakWithoutQueue(msg);
    }

    public void speakWithoutQueue(final String msg) {

        setSpeekSetting(mTtsWithoutQueueCompleteListener);
        BeepSoundUtil.beepAfterSlient(mContext, new OnBeepSoundListener() {
            @Override
            public void onFinish() {
                if (PreferenceHelper.instance(mContext).isUseSystemTTS()) mSystemTTS.speak(msg);
                else mMtalkTTS.speak(msg);
            }
        });
    }

    /**
     * 단축번호를 누르고 발성이 끝났을 경우에 사용하는 메소드
     *
     * @param msg 발성할 메시지
     */
    public void speakWithSpeedDialMode(final String msg) {

        setSpeekSetting(mTtsWithSpeedDialModeCompleteListener);
        BeepSoundUtil.beepAfterSlient(mContext, new OnBeepSoundListener() {
            @Override
            public void onFinish() {
                if (PreferenceHelper.instance(mContext).isUseSystemTTS()) mSystemTTS.speak(msg);
                else mMtalkTTS.speak(msg);
            }
        });
    }

    private OnTTSCompleteListener mTtsWithSpeedDialModeCompleteListener = new OnTTSCompleteListener() {
        @Override
        public void onCompleted() {
            // Speed-dial mode neither releases audio focus nor notifies anyone; it only schedules
            // the volume restore.
            mHandler.postDelayed(mStopSpeaking, 3000L);
        }
    };

    /**
     * 비프음 없이 단축번호를 누르고 발성이 끝났을 경우에 사용하는 메소드
     *
     * @param msg 발성할 메시지
     */
    public void speakWithoutBeepSpeedDialMode(final String msg) {

        setSpeekSetting(mTtsWithSpeedDialModeCompleteListener);
        if (PreferenceHelper.instance(mContext).isUseSystemTTS()) mSystemTTS.speak(msg);
        else mMtalkTTS.speak(msg);
    }

    public void speakWithoutBeep(final String msg) {

        setSpeekSetting(mTtsWithoutQueueCompleteListener);
        if (PreferenceHelper.instance(mContext).isUseSystemTTS()) mSystemTTS.speak(msg);
        else mMtalkTTS.speak(msg);
    }


    /**
     * 현재시각을 발성하는 메소드
     *
     * @param msg 발성할 메시지
     */
    public void speakCurrentTime(final String msg) {
        // A null listener means no outside callback; the queue is still not cleared, because
        // clearing happens only when a listener exists.
        speakStoredMessage(msg, null);
    }

    /**
     * 음성 출력 완료 후 Callback 을 받고 싶을 때에는 이 메소드를 사용한다.
     *
     * @param msg                출력할 문자열을 입력한다.
     * @param listener           TTS 완료 시 Callback 을 받기 위한 리스너를 입력한다.
     * @see #speakWithSpeed(String msg, int speed)
     * @see #justBeep()
     * @see #speak(String msg)
     * @see #speakWithoutQueue(String msg)
     */
    public void speakStoredMessage(final String msg, OnTTSCompleteListener listener) {
        mOutsideTTSCompleteListener = listener;
        setSpeekSetting(mTtsWithoutQueueCompleteListener);
        // Uses BeepSoundUtil.slient rather than beepAfterSlient, unlike the other paths.
        BeepSoundUtil.slient(mContext, new OnBeepSoundListener() {
            @Override
            public void onFinish() {
                if (PreferenceHelper.instance(mContext).isUseSystemTTS()) mSystemTTS.speak(msg);
                else mMtalkTTS.speak(msg);
            }
        });
    }

    /**
     * 큐의 메시지 발성이 끝났을 경우에 사용하는 리스너
     */
    private OnTTSCompleteListener mTtsCompleteListener = new OnTTSCompleteListener() {
        @Override
        public void onCompleted() {

            // 발성 완료된 메시지 큐에서 제거
            if (!mTtsQueue.isEmpty()) mTtsQueue.remove(0);

            if (mTtsQueue.isEmpty()) {
                // The volume restore is scheduled only when nothing is left; speakNext will cancel
                // it if a new message arrives meanwhile.
                mHandler.postDelayed(mStopSpeaking, 3000L);
            }
            releaseAudioFocus();

            // 0.5초 이후에 음성메시지 큐에서 다음 음성을 출력한다.
            final Runnable task = new Runnable() {
                @Override
                public void run() {
                    speakNext();
                }
            };
            // speakNext runs on the main thread.
            mHandler.postDelayed(task, 500);
        }
    };

    /**
     * 음성속도 변경 시 발성 완료가 된 후에 음성속도를 원래대로 복귀시키고 음악을 재생시킨다.
     */
    private OnTTSCompleteListener mTtsForVoiceSpeedChangeCompleteListener = new OnTTSCompleteListener() {
        @Override
        public void onCompleted() {
            releaseAudioFocus();
            mHandler.postDelayed(mStopSpeaking, 3000L);
            if (PreferenceHelper.instance(mContext).isUseSystemTTS()) mSystemTTS.restoreSpeechRate();
            else mMtalkTTS.restoreSpeechRate();
        }
    };

    private OnBeepSoundListener mBeepSoundOnlyListener = new OnBeepSoundListener() {
        @Override
        public void onFinish() {
            releaseAudioFocus();
        }
    };

    /**
     * 미디어 재생에 대한 오디오 포커스 change listener (빈 메소드)
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        // Intentionally empty: focus loss is not acted on, so speech continues even if another app
        // takes focus.
        @Override
        public void onAudioFocusChange(int focusChange) {

        }
    };

    /**
     * 재생 중이던 음악을 멈추기 위해<br/>
     * <code>AudioManager.requestAudioFocus(AUDIOFOCUS_GAIN_TRANSIENT)</code> 을 호출한다.
     *
     * @see AudioManager#requestAudioFocus(android.media.AudioManager.OnAudioFocusChangeListener, int, int)
     **/
    public void pauseMusic() {
        try {
            mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reduceMusic() {
        try {
            mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopMusicForBlutoothKey() {
        try {
            if (mIsSpeaking) {
                mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 오디오 포커스를 반환한다.<br/>
     * 발성이 완료된 후에 다시 음악을 재생시키기 위해 사용하는 메소드이다.
     *
     * @see #mTtsCompleteListener
     */
    public void releaseAudioFocus() {
        // Throws if called after destroy, because mAudioManager is null then.
        mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
    }

    private Runnable mStartSpeaking = new Runnable() {
        @Override
        public void run() {
            reduceVolume();
            mIsSpeaking = true;
        }
    };

    private Runnable mStopSpeaking = new Runnable() {
        @Override
        public void run() {
            rollBackVolme();
            mIsSpeaking = false;
        }
    };

    private void setSpeekSetting(OnTTSCompleteListener onTTSCompleteListener) {
        setSpeekSetting(onTTSCompleteListener, true);
    }

    private void setSpeekSettingWithoutStop(OnTTSCompleteListener onTTSCompleteListener) {
        setSpeekSetting(onTTSCompleteListener, false);
    }

    /**
     * Order matters: any pending volume restore is cancelled before marking speaking, so a delayed
     * stop cannot undo the new start. isStop clears the queue and halts current speech.
     */
    private void setSpeekSetting(OnTTSCompleteListener onTTSCompleteListener, boolean isStop) {
        mHandler.removeCallbacks(mStopSpeaking);
        mHandler.post(mStartSpeaking);
        pauseOrReduceMusic();
        if (isStop) stop();
        // Both engines get the listener, because either may be the active one.
        if (mMtalkTTS != null) mMtalkTTS.setTTSCompleteListener(onTTSCompleteListener);
        if (mSystemTTS != null) mSystemTTS.setTTSCompleteListener(onTTSCompleteListener);
    }

    private void pauseOrReduceMusic() {
        if (PreferenceHelper.instance(mContext).isReduceVolumeWhenMusicPlaying()) reduceMusic();
        else pauseMusic();
    }
}
