/*
 * Builds a wrapper around an LGSFTextToSpeech engine and configures it only after the engine
 * reports a successful init. speak hands text to the engine only from inside the BluetoothUtil
 * headset callback. Engine completion events go to whichever OnTTSCompleteListener was set most
 * recently. stop and destroy tolerate a null engine, and destroy shuts the engine down and clears
 * the field.
 */
package kr.sylemex.btreader_common.tts;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import com.lge.mtalk.sfbttts.LGSFTextToSpeech;

import java.util.Locale;

import kr.sylemex.btreader_common.R;
import kr.sylemex.btreader_common.preference.PreferenceHelper;
import kr.sylemex.btreader_common.utils.BluetoothUtil;
import kr.sylemex.btreader_common.utils.Logging;
import kr.sylemex.btreader_common.utils.listener.OnCheckBluetoothHeadsetConnectedListener;

/**
 * Wraps the LG TTS engine; every speak is gated on an LG headset connected over A2DP, and completion is
 * forwarded to one replaceable listener.
 */
public class MTalkTTS {

    private Context mContext;
    private LGSFTextToSpeech mTts;
    /**
     * This is a single slot that setTTSCompleteListener replaces, and onComplete reads it at
     * callback time, so a listener swapped in mid-utterance receives that utterance's completion.
     */
    private OnTTSCompleteListener mTtsCompleteListener;

    /**
     * Returns a new wrapper, and so a new engine, on every call, so callers must keep the
     * reference themselves.
     */
    public static MTalkTTS instance(Context context) {
        return new MTalkTTS(context);
    }

    private MTalkTTS(Context context) {
        mContext = context;
        init();
    }

    private void init() {
        // mTtsListener is a field initializer, which Java runs before the constructor body, so it
        // is already assigned when the constructor calls init.
        mTts = new LGSFTextToSpeech(mContext, mTtsListener);
    }

    public void setTTSCompleteListener(OnTTSCompleteListener listener) {
        mTtsCompleteListener = listener;
    }

    /**
     * Maps the saved voiceSpeed preference to one of three rates, and a value matching neither the
     * slow nor the fast resource integer falls through to 1.0f; for example, an unknown stored
     * value gives normal speed.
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
     * Uses the same mapping as restoreSpeechRate but reads the argument instead of the preference,
     * so the saved setting is unchanged and restoreSpeechRate can return to it later.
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

    /**
     * Speaks only after the headset check reports an LG headset connected; if not, nothing is
     * spoken and no completion callback fires.
     */
    public void speak(final String msg) {

        Logging.i("MTalkTTS|speak|LG TTS speak|" + msg + "|");
        try {
            BluetoothUtil.isHeadsetConnected(mContext, new OnCheckBluetoothHeadsetConnectedListener() {
                @Override
                public void onCheckedConnectionState(int numOfHeadset, boolean isLGHeadsetConnected, boolean isSupportGaia, String name, String address) {
                    // Only isLGHeadsetConnected is consulted; the count, name, address and
                    // isSupportGaia arguments are ignored.
                    if (isLGHeadsetConnected) {
                        mTts.speak(msg);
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
        // Compares against the engine's play state PLAYSTATE_PLAYING; isSpeaking throws if called after
        // destroy.
        return mTts.getPlayState() == LGSFTextToSpeech.PLAYSTATE_PLAYING;
    }

    private LGSFTextToSpeech.OnSpeakListener mTtsListener = new LGSFTextToSpeech.OnSpeakListener() {

        public void onInit(int status) {
            Logging.i("MTalkTTS|onInit|LG tts init : " + status + "|(success : " + TextToSpeech.SUCCESS + ")");
            if (status == TextToSpeech.SUCCESS) {
                // Language, voice, stream and rate are applied only on success, so a failed init
                // is logged and the engine is left unconfigured with no retry.
                mTts.setLanguage(new Locale("zh", "CN"));
                mTts.setVoiceActor(0);
                mTts.setStreamType(AudioManager.STREAM_MUSIC);
                mTts.setApplication(0);

                // The saved rate is applied here rather than in init() because this is where the
                // engine reports it is ready.
                restoreSpeechRate();
            }
        }


        public void onComplete(int message) {
            Logging.i("MTalkTTS|onComplete|mTalk TTS speak complete|");
            if (mTtsCompleteListener != null) mTtsCompleteListener.onCompleted();
        }
    };
}
