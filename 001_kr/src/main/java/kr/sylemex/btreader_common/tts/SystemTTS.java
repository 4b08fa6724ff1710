/*
 * Builds an Android TextToSpeech bound to the engine package saved in preferences and finishes
 * setup in the init callback. On failure the callback rebuilds the engine once. On success it
 * registers a completion listener matching the API level, applies the default locale when
 * available and restores the saved rate. speak passes text to the engine only from inside the
 * BluetoothUtil headset callback. Completion, error and legacy utterance-completed events all end
 * in the single current OnTTSCompleteListener, so a caller gets one callback per utterance whether
 * it played or failed.
 */
package kr.sylemex.btreader_common.tts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.preference.PreferenceHelper;
import kr.sylemex.btreader_common.utils.BluetoothUtil;
import kr.sylemex.btreader_common.utils.Logging;
import kr.sylemex.btreader_common.utils.listener.OnCheckBluetoothHeadsetConnectedListener;

/**
 * Wraps the Android TextToSpeech engine chosen by the saved package name, with the same LG headset gate
 * as MTalkTTS.
 */
public class SystemTTS {

    private Context mContext;
    private TextToSpeech mTts;
    private OnTTSCompleteListener mTtsCompleteListener;
    /**
     * This flag is set on the first failed init and never cleared, so one object retries engine
     * creation at most once.
     */
    private boolean mIsInitRetried = false;

    public static synchronized SystemTTS instance(Context context) {
        return new SystemTTS(context);
    }

    private SystemTTS(Context context) {
        mContext = context;
        init();
    }

    /**
     * Shuts down any previous engine before creating a new one; on first construction mTts is null
     * and the teardown is skipped.
     */
    private void init() {

        try {
            if (mTts != null) {
                mTts.stop();
                mTts.shutdown();
                mTts = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // mTtsInitListener is a field initializer, so it is already assigned when the constructor
        // calls init.
        mTts = new TextToSpeech(mContext, mTtsInitListener, PreferenceHelper.instance(mContext).systemTTSPackageName());
    }

    public void setTTSCompleteListener(OnTTSCompleteListener listener) {
        mTtsCompleteListener = listener;
    }

    /**
     * Uses a three-way mapping in which only exact matches of the slow or fast resource integers
     * change the rate; any other value, including an unset one, gives 1.0f.
     */
    public void restoreSpeechRate() {
        int voiceSpeedValue = PreferenceHelper.instance(mContext).voiceSpeed();
        if (voiceSpeedValue == mContext.getResources().getInteger(R.integer.speed_slow_value)) {
            mTts.setSpeechRate(TTS.SPEECH_RATE_SLOW);
        } else if (voiceSpeedValue == mContext.getResources().getInteger(R.integer.speed_fast_value)) {
            mTts.setSpeechRate(TTS.SPEECH_RATE_FAST);
        } else {
            mTts.setSpeechRate(TTS.SPEECH_RATE_NORMAL);
        }
    }

    /**
     * Uses the argument rather than the saved preference, so restoreSpeechRate can still return to
     * the stored speed.
     */
    public void setSpeechRate(int voiceSpeedValue) {
        if (voiceSpeedValue == mContext.getResources().getInteger(R.integer.speed_slow_value)) {
            mTts.setSpeechRate(TTS.SPEECH_RATE_SLOW);
        } else if (voiceSpeedValue == mContext.getResources().getInteger(R.integer.speed_fast_value)) {
            mTts.setSpeechRate(TTS.SPEECH_RATE_FAST);
        } else {
            mTts.setSpeechRate(TTS.SPEECH_RATE_NORMAL);
        }
    }

    public void speak(final String msg) {

        Logging.i("SystemTTS|speak|System TTS speak|" + msg + "|");
        final HashMap<String, String> map = new HashMap<>();
        // The HashMap speak overload only reports utterance progress when an utterance id is
        // supplied. Every message shares the same id, so the callbacks cannot tell messages apart.
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "messageID");
        try {
            BluetoothUtil.isHeadsetConnected(mContext, new OnCheckBluetoothHeadsetConnectedListener() {
                @Override
                public void onCheckedConnectionState(int numOfHeadset, boolean isLGHeadsetConnected, boolean isSupportGaia, String name, String address) {
                    if (isLGHeadsetConnected) {
                        // QUEUE_FLUSH discards whatever the engine still holds, so the ordering of
                        // multiple messages is left to the caller.
                        mTts.speak(msg, TextToSpeech.QUEUE_FLUSH, map);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        if (mTts != null) mTts.stop();
    }

    public void destroy() {
        try {
            if (mTts != null) {
                mTts.stop();
                mTts.shutdown();
                mTts = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isSpeaking() {
        return mTts.isSpeaking();
    }

    private OnInitListener mTtsInitListener = new OnInitListener() {

        @SuppressLint("NewApi")
        public void onInit(int status) {
            // On init failure the engine is rebuilt once; a second failure leaves it as it is.
            if (status != TextToSpeech.SUCCESS) {
                Logging.d("TTS init error code=" + status + ", Try again");
                // The retry calls init again, and the new engine reports back to this same
                // listener; the flag stops an endless loop of rebuilds.
                if (!mIsInitRetried) {
                    mIsInitRetried = true;
                    SystemTTS.this.init();
                }
            } else {

                // UtteranceProgressListener exists from API 15, so API 14 registers the older
                // utterance-completed listener instead.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH) mTts.setOnUtteranceCompletedListener(mCompletedListener);
                else mTts.setOnUtteranceProgressListener(mProgressListener);

                Locale curLang = Locale.getDefault();
                // isLanguageAvailable returns zero or a positive code when the locale is usable
                // and negative codes for missing data or no support. Only usable locales are
                // applied; otherwise the engine keeps its own language.
                if (mTts.isLanguageAvailable(curLang) >= 0) mTts.setLanguage(curLang);

                if (PreferenceHelper.instance(mContext).isUseSystemTTS()) {
                    try {
                        int result = mTts.isLanguageAvailable(curLang);
                        // Only LANG_NOT_SUPPORTED raises the toast; LANG_MISSING_DATA is also
                        // negative but passes silently.
                        if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Toast.makeText(mContext, mContext.getString(R.string.msg_not_support_tts), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                restoreSpeechRate();
            }
        }
    };


    // SystemTTS 의 경우 API 14 이하(구형)와 이상(신형)의 Callback Listener 가 다르다
    @SuppressLint("NewApi")
    private UtteranceProgressListener mProgressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String id) {
        }

        @Override
        public void onError(String id) {
            Logging.d("id=" + id);

            // An error is reported as a completion so that a caller waiting to advance, such as
            // the TTS queue, does not stall.
            if (mTtsCompleteListener != null) {
                Logging.d("ERROR: Complete this progress for next one");
                mTtsCompleteListener.onCompleted();
            }
        }

        @Override
        public void onDone(String id) {

            Logging.i("SystemTTS | onDone", "|new system TTS speak complete|");
            if (mTtsCompleteListener != null) {
                mTtsCompleteListener.onCompleted();
            }
        }
    };

    private OnUtteranceCompletedListener mCompletedListener = new OnUtteranceCompletedListener() {
        @Override
        public void onUtteranceCompleted(String utteranceId) {
            Logging.i("SystemTTS | onUtteranceCompleted", "|old system TTS speak complete|");
            if (mTtsCompleteListener != null) {
                mTtsCompleteListener.onCompleted();
            }
        }
    };
}
