/*
 * Runs a bound Android service that turns text into speech through a native synthesis library and
 * streams the resulting 16-bit mono PCM to an AudioTrack. Clients use the binder to register
 * callbacks, choose language, rate, pitch, voice and sampling rate, and to speak or stop; speak
 * and stop only post messages, and mHandler then starts synthesis, stops it and broadcasts results
 * in posting order. The native engine is handed the static AudioBuffer ring, StreamPlay primes the
 * track with two chunks, and each periodic playback notification pushes the next chunk until the
 * native end check reports completion. Settings and playback counters are static fields shared by
 * the binder, the handler and the listener, and a change of stream, Bluetooth state, language or
 * sampling rate rebuilds the track through StreamInit once one exists. initialize, run from
 * onCreate, prepares engine data, buffer, language and track before clients bind.
 */
package com.lge.mtalk.sfbttts.engine;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.lge.mtalk.sfbttts.IRemoteService;
import com.lge.mtalk.sfbttts.IRemoteServiceCallback;
import com.lge.mtalk.sfbttts.LGSFTextToSpeech;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * All playback state is static, so every instance in the process shares one track, one ring buffer
 * and one set of settings.
 */
public class LGmTalkSFService extends Service {

    // /////////////////////////////////////////////////////////////////////////////////////////////////

    private enum TTS_LANGUAGE_TYPE {
        /* 0 */TTS_LANG_ENGLISH,
        /* 1 */TTS_LANG_FRENCH,
        /* 2 */TTS_LANG_UK_ENGLISH,
        /* 3 */TTS_LANG_SPANISH,
        /* 4 */TTS_LANG_GERMAN,
        /* 5 */TTS_LANG_ITALIAN,
        /* 6 */TTS_LANG_KOREAN,
        /* 7 */TTS_LANG_MEXICAN,
        /* 8 */TTS_LANG_PORTUGUESE,
        /* 9 */TTS_LANG_BRAZILIAN,
        /* 10 */TTS_LANG_RUSSIAN,
        /* 11 */TTS_LANG_MANDARIN,
        /* 12 */TTS_LANG_CANTONESE,
        /* 13 */TTS_LANG_JAPANESE
    }

    /**
     * Five rate levels listed slowest first; the binder's rate mapping works on its own signed
     * index from -4 to 4 rather than on these ordinals.
     */
    public enum TTS_PLAY_RATE_TYPE {
        /* 0 */TTS_PLAY_RATE_VERY_SLOW, 
        /* 1 */TTS_PLAY_RATE_SLOW, 
        /* 2 */TTS_PLAY_RATE_NORMAL, 
        /* 3 */TTS_PLAY_RATE_FAST, 
        /* 4 */TTS_PLAY_RATE_VERY_FAST,
    }

    /**
     * These mirror AudioTrack's play-state values, so m_nPlayState, which getPlayState reports to
     * clients, uses the same numbers as oTrack.getPlayState().
     */
    public static final int PLAYSTATE_STOPPED = AudioTrack.PLAYSTATE_STOPPED;
    public static final int PLAYSTATE_PAUSED = AudioTrack.PLAYSTATE_PAUSED;
    public static final int PLAYSTATE_PLAYING = AudioTrack.PLAYSTATE_PLAYING;

    // /////////////////////////////////////////////////////////////////////////////////////////////////

    private static int m_nSpeechRateIndex = 0; // normal
    /**
     * Signed pitch step from -3 to 3, set by setPitch and passed to nativeSetPitch; 0 is the band
     * around 1.0.
     */
    private static int m_nPitchIndex = 0;

    /**
     * Language ordinal handed to the native engine; it starts at Korean, and its values must
     * follow TTS_LANGUAGE_TYPE's order because getLanguageFromIndex switches on the raw numbers 0
     * to 13 and MSG_SPEAK picks the KSC5601 encoding only for the Korean ordinal.
     */
    private static int m_nLangueIndex = TTS_LANGUAGE_TYPE.TTS_LANG_KOREAN.ordinal();
    /**
     * Set in onCreate and used by setLanguage to reach shared preferences; it stays null until the
     * service has been created.
     */
    public static Context m_Context = null;

    /**
     * streamType is the stream the current track was built on; requestedStreamType holds the
     * client's choice, which StreamInit replaces with STREAM_VOICE_CALL while Bluetooth SCO is
     * connected.
     */
    private static int streamType = AudioManager.STREAM_MUSIC;
    private static int requestedStreamType = AudioManager.STREAM_MUSIC;
    /**
     * Last value given through setBluetoothState; StreamInit compares it with
     * AudioManager.SCO_AUDIO_STATE_CONNECTED.
     */
    private static int bluetoothState = 2;
    /**
     * Service-level play state: set to playing when MSG_SPEAK runs, and back to stopped on stop,
     * synthesis failure or the end of playback.
     */
    private static int m_nPlayState = PLAYSTATE_STOPPED;

    /**
     * Text queued by speak and read later by MSG_SPEAK; being static, a newer speak call replaces
     * it before the handler gets to it.
     */
    private static String m_TextString;

    static AudioTrack oTrack;
    static int nMinBufferSize;

    /**
     * Capacity of the shared PCM ring: 22050 * 30 = 661500 bytes, which at 22050 Hz 16-bit mono
     * (44100 bytes per second) holds 15 seconds.
     */
    static final int SOUND_BUFFER_SIZE = 22050 * 30;
    static byte[] AudioBuffer = new byte[SOUND_BUFFER_SIZE];
    /**
     * One-element array so the native side, which receives it with AudioBuffer, can hold a
     * reference and see the played byte count that is updated in place.
     */
    static int[] AudioBuffPosition = new int[1];
    /**
     * Default chunk size per push: 661500 / 50 = 13230 bytes, about 0.3 s at 22050 Hz; StreamInit
     * may double it to meet the track's minimum buffer size.
     */
    static final int PUSH_BYTE_SIZE = SOUND_BUFFER_SIZE / 50;
    static int pushByteSize = PUSH_BYTE_SIZE;
    /**
     * Two chunk-sized buffers used alternately through nSelectBuffer modulo NUMBER_OF_BUFFER;
     * StreamInit reallocates them to the current pushByteSize.
     */
    static byte[][] PushBuffer;
    static final int NUMBER_OF_BUFFER = 2;
    static int nSelectBuffer;
    /**
     * nBuffPos is the read offset inside AudioBuffer and wraps to 0 at its end; nPlayTotalSize
     * counts every byte written to the track since StreamPlay and is compared with the native
     * synthesized total to trim the last chunk.
     */
    static int nBuffPos;
    static int nPlayTotalSize;
    static boolean nSynthEndFlag;
    static boolean nCheckEndFlag;
    /**
     * Chosen in StreamInit from the native sampling-rate code: 22050 for code 3, 16000 otherwise.
     */
    static int nSampleRate = 22050;

    // /////////////////////////////////////////////////////////////////////////////////////////////////

    private static final int MSG_INIT = 1;
    /**
     * Message codes run by mHandler; arg1 carries the outcome for MSG_INIT and MSG_COMPLETE (0 on
     * a normal outcome, -1 or an error code otherwise), and for MSG_STOP a 1 asks for a completion
     * with -1 if playback was active.
     */
    private static final int MSG_COMPLETE = 2;
    private static final int MSG_SPEAK = 3;
    private static final int MSG_STOP = 4;

    // /////////////////////////////////////////////////////////////////////////////////////////////////

    final RemoteCallbackList<IRemoteServiceCallback> mCallbacks = new RemoteCallbackList<IRemoteServiceCallback>();

    private AudioManager mAudioManager = null;

    /**
     * Binder returned by onBind; its setters update the static settings directly, while speak and
     * stop only post messages so synthesis and playback happen on mHandler.
     */
    private final IRemoteService.Stub mBinder = new IRemoteService.Stub() {

        // Reports track readiness by posting MSG_INIT with 0 when oTrack is initialized and
        // ERROR_STREAM otherwise; the handler broadcasts it to every registered callback, so
        // earlier clients receive it again.
        public void registerCallback(IRemoteServiceCallback cb) throws RemoteException {
            if (cb != null) {
                mCallbacks.register(cb);

                int nResult = StreamState();
                if (nResult == AudioTrack.STATE_INITIALIZED) {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_INIT, 0, 0));
                }
                else {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_INIT, LGSFTextToSpeech.ERROR_STREAM,
                            0));
                }

                TTSLog.d("LGTTSBT", "[registerCallback] Registerd mCallbacks");
            }
        }

        public void unregisterCallback(IRemoteServiceCallback cb) throws RemoteException {
            if (cb != null) {
                mCallbacks.unregister(cb);

                TTSLog.d("LGTTSBT", "[unregisterCallback] Unregisterd mCallbacks");
            }
        }

        // Rebuilds the track only when the state actually changes and a track already exists,
        // letting StreamInit switch between the voice-call stream and the requested one; it always
        // returns 0.
        public int setBluetoothState(int bstate) throws RemoteException {
            int nResult = 0;

            TTSLog.e("LGTTSBT", "setBluetoothState :" + bstate);

            if (bluetoothState != bstate) {
                bluetoothState = bstate;
                if (oTrack != null)
                    StreamInit();
            }
            return nResult;
        }

        public int setStreamType(int stype) throws RemoteException {
            int nResult = 0;

            TTSLog.e("LGTTSBT", "[setStreamType] setStreamType :" + stype);

            // As with the Bluetooth state, only a real change with an existing track triggers a
            // rebuild; while SCO is connected the new value is stored but the voice-call stream
            // stays in use.
            if (requestedStreamType != stype) {
                requestedStreamType = stype;
                if (oTrack != null)
                    StreamInit();
            }
            return nResult;
        }

        // Maps language and country to a TTS_LANGUAGE_TYPE ordinal, falling back to the main
        // variant for other countries (en_CA gives US English, es_AR gives Spanish, zh_TW gives
        // Mandarin) and returning -1 with nothing changed for unsupported languages.
        public int setLanguage(String language, String country) throws RemoteException {
            int nResult;
            int nLanguageIndex = -1;

            TTSLog.d("LGTTSBT", "Language : " + language + "_" + country);

            // Locale lowercases the language and uppercases the country, so "EN" with "gb"
            // compares as en_GB.
            Locale loc = new Locale(language, country);
            if (loc.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
                // GB and AU -> UK English, other countries -> US English
                if (loc.getCountry().equals(Locale.UK.getCountry())) {
                    nLanguageIndex = TTS_LANGUAGE_TYPE.TTS_LANG_UK_ENGLISH.ordinal();
                }
                else if (loc.getCountry().equals(Locale.US.getCountry())) {
                    nLanguageIndex = TTS_LANGUAGE_TYPE.TTS_LANG_ENGLISH.ordinal();
                }
                else if (loc.getCountry().equals(new Locale("en", "AU").getCountry().toString())) {
                    nLanguageIndex = TTS_LANGUAGE_TYPE.TTS_LANG_UK_ENGLISH.ordinal();
                }
                else {
                    nLanguageIndex = TTS_LANGUAGE_TYPE.TTS_LANG_ENGLISH.ordinal();
                }
            }
            else if (loc.getLanguage().equals(Locale.GERMAN.getLanguage())) {
                // Germany
                nLanguageIndex = TTS_LANGUAGE_TYPE.TTS_LANG_GERMAN.ordinal();
            }
            else if (loc.getLanguage().equals(new Locale("es").getLanguage())) {
                // Spain, Mexico
                if (loc.getCountry().equals(new Locale("es", "ES").getCountry())) {
                    nLanguageIndex = TTS_LANGUAGE_TYPE.TTS_LANG_SPANISH.ordinal();
                }
                else if (loc.getCountry().equals(new Locale("es", "MX").getCountry())) {
                    nLanguageIndex = TTS_LANGUAGE_TYPE.TTS_LANG_MEXICAN.ordinal();
                }
                else {
                    nLanguageIndex = TTS_LANGUAGE_TYPE.TTS_LANG_SPANISH.ordinal();
                }
            }
            else if (loc.getLanguage().equals(Locale.FRENCH.getLanguage())) {
                // France
                nLanguageIndex = TTS_LANGUAGE_TYPE.TTS_LANG_FRENCH.ordinal();
            }
            else if (loc.getLanguage().equals(Locale.ITALIAN.getLanguage())) {
                // Italy
                nLanguageIndex = TTS_LANGUAGE_TYPE.TTS_LANG_ITALIAN.ordinal();
            }
            else if (loc.getLanguage().equals(Locale.KOREAN.getLanguage())) {
                // Korea
                nLanguageIndex = TTS_LANGUAGE_TYPE.TTS_LANG_KOREAN.ordinal();
            }
            else if (loc.getLanguage().equals(new Locale("pt").getLanguage())) {
                // Portugal, Brazil
                if (loc.getCountry().equals("PT")) {
                    nLanguageIndex = TTS_LANGUAGE_TYPE.TTS_LANG_PORTUGUESE.ordinal();
                }
                else if (loc.getCountry().equals("BR")) {
                    nLanguageIndex = TTS_LANGUAGE_TYPE.TTS_LANG_BRAZILIAN.ordinal();
                }
                else {
                    nLanguageIndex = TTS_LANGUAGE_TYPE.TTS_LANG_PORTUGUESE.ordinal();
                }
            }
            else if (loc.getLanguage().equals(new Locale("zh").getLanguage())) {
                // China
                if (loc.getCountry().equals("CN")) {
                    nLanguageIndex = TTS_LANGUAGE_TYPE.TTS_LANG_MANDARIN.ordinal();
                }
                else if (loc.getCountry().equals("HK")) {
                    nLanguageIndex = TTS_LANGUAGE_TYPE.TTS_LANG_CANTONESE.ordinal();
                }
                else {
                    nLanguageIndex = TTS_LANGUAGE_TYPE.TTS_LANG_MANDARIN.ordinal();
                }
            }
            else if (loc.getLanguage().equals(new Locale("ru").getLanguage())) {
                // Russia
                nLanguageIndex = TTS_LANGUAGE_TYPE.TTS_LANG_RUSSIAN.ordinal();
            }
            else if (loc.getLanguage().equals(Locale.JAPANESE.getLanguage())) {
                // Japan
                nLanguageIndex = TTS_LANGUAGE_TYPE.TTS_LANG_JAPANESE.ordinal();
            }
            else {
                return -1;
            }
            // The index is stored before the native call, so it changes even when the engine
            // result leads to -1.
            m_nLangueIndex = nLanguageIndex;

            nResult = nativeTTSLanguageSetting(nLanguageIndex);

            // Persists the ordinal under key language in the private preferences file named
            // version; m_Context must already be set by onCreate.
            SharedPreferences prefs = m_Context.getSharedPreferences("version", Context.MODE_PRIVATE);
            prefs.edit().putInt("language", m_nLangueIndex).commit();

            // Rebuilds the track whenever one exists; StreamInit rereads the native sampling rate
            // and reallocates the push buffers each time.
            if (oTrack != null)
                StreamInit();

            // A nonzero native result is reported as 0 and a zero result as -1.
            if (nResult != 0) {
                return 0;
            }
            return -1;
        }

        // Inverse of setLanguage's mapping by raw ordinal, returning Locale strings such as en_US
        // for 0 or zh_HK for 12.
        public String getLanguageFromIndex(int nLanguageIndex) throws RemoteException {
            String StringLanguage;
            Locale localeLanguage = null;

            switch (nLanguageIndex) {
                case 0: {
                    localeLanguage = Locale.US;
                }
                    break;
                case 1: {
                    localeLanguage = new Locale("fr", "FR");
                }
                    break;
                case 2: {
                    localeLanguage = Locale.UK;
                }
                    break;
                case 3: {
                    localeLanguage = new Locale("es", "ES");
                }
                    break;
                case 4: {
                    localeLanguage = new Locale("de", "DE");
                }
                    break;
                case 5: {
                    localeLanguage = new Locale("it", "IT");
                }
                    break;
                case 6: {
                    localeLanguage = Locale.KOREA;
                }
                    break;
                case 7: {
                    localeLanguage = new Locale("es", "MX");
                }
                    break;
                case 8: {
                    localeLanguage = new Locale("pt", "PT");
                }
                    break;
                case 9: {
                    localeLanguage = new Locale("pt", "BR");
                }
                    break;
                case 10: {
                    localeLanguage = new Locale("ru", "RU");
                }
                    break;
                case 11: {
                    localeLanguage = Locale.CHINA;
                }
                    break;
                case 12: {
                    localeLanguage = new Locale("zh", "HK");
                }
                    break;
                case 13: {
                    localeLanguage = Locale.JAPAN;
                }
                    break;
            }

            StringLanguage = localeLanguage.toString();

            return StringLanguage;
        }

        public String getLanguage() throws RemoteException {
            String StringLanguage;

            StringLanguage = getLanguageFromIndex(m_nLangueIndex);

            return StringLanguage;
        }

        public int getNumberOfAvailableLanguage() throws RemoteException {
            // Counts the enum constants, so adding a language there changes this answer and needs
            // a matching case in getLanguageFromIndex.
            int nLength = TTS_LANGUAGE_TYPE.values().length;

            return nLength;
        }

        // Maps a multiplier to a signed index where positive is slower and negative faster, using
        // the band edges in PLAY_RATE_LEVEL: 1.0 is below 1.125 and gives 0, 0.6 is below 0.6875
        // and gives 2, and 3.0 gives -4.
        public int setSpeechRate(float fSpeechRate) throws RemoteException {

            float[] PLAY_RATE_LEVEL = {0.5f, 0.5625f, 0.6875f, 0.8125f, 0.9375f, 1.125f, 1.375f, 1.625f, 1.875f, 2.0f};

            if (fSpeechRate < PLAY_RATE_LEVEL[1])
                m_nSpeechRateIndex = 4; /* 0.5 */
            else if (fSpeechRate < PLAY_RATE_LEVEL[2])
                m_nSpeechRateIndex = 3; /* 0.5625 */
            else if (fSpeechRate < PLAY_RATE_LEVEL[3])
                m_nSpeechRateIndex = 2; /* 0.6875 */
            else if (fSpeechRate < PLAY_RATE_LEVEL[4])
                m_nSpeechRateIndex = 1; /* 0.8125 */
            else if (fSpeechRate < PLAY_RATE_LEVEL[5])
                m_nSpeechRateIndex = 0; /* 0.9375 */
            else if (fSpeechRate < PLAY_RATE_LEVEL[6])
                m_nSpeechRateIndex = -1; /* 1.125 */
            else if (fSpeechRate < PLAY_RATE_LEVEL[7])
                m_nSpeechRateIndex = -2; /* 1.375 */
            else if (fSpeechRate < PLAY_RATE_LEVEL[8])
                m_nSpeechRateIndex = -3; /* 1.625 */
            else
                m_nSpeechRateIndex = -4; /* 1.875, 2.0 */

            nativeTTSPlayRateSetting(m_nSpeechRateIndex);

            return 0;
        }

        // Picks the signed step from the bands in PITCH_LEVEL: 1.0 is below 1.05 and gives 0, 0.8
        // is below 0.85 and gives -2, and 1.25 or more gives 3.
        public int setPitch(float fPitch) throws RemoteException {

            float[] PITCH_LEVEL = {0.75f, 0.85f, 0.95f, 1.05f, 1.15f, 1.25f};

            if (fPitch < PITCH_LEVEL[0])
                m_nPitchIndex = -3;
            else if (fPitch < PITCH_LEVEL[1])
                m_nPitchIndex = -2;
            else if (fPitch < PITCH_LEVEL[2])
                m_nPitchIndex = -1;
            else if (fPitch < PITCH_LEVEL[3])
                m_nPitchIndex = 0;
            else if (fPitch < PITCH_LEVEL[4])
                m_nPitchIndex = 1;
            else if (fPitch < PITCH_LEVEL[5])
                m_nPitchIndex = 2;
            else
                m_nPitchIndex = 3;

            nativeSetPitch(m_nPitchIndex);

            return 0;
        }

        // Returns one representative multiplier per index rather than the value given to
        // setSpeechRate: after setSpeechRate(0.6f) the index is 2, so this returns 0.75; an index
        // outside -4 to 4 would leave 0.
        public float getSpeechRate() throws RemoteException {
            float fSpeechRate = 0;

            switch (m_nSpeechRateIndex) {
                case -4:
                    fSpeechRate = 2.00f;
                    break;
                case -3:
                    fSpeechRate = 1.75f;
                    break;
                case -2:
                    fSpeechRate = 1.50f;
                    break;
                case -1:
                    fSpeechRate = 1.25f;
                    break;
                case 0:
                    fSpeechRate = 1.00f;
                    break;
                case 1:
                    fSpeechRate = 0.875f;
                    break;
                case 2:
                    fSpeechRate = 0.75f;
                    break;
                case 3:
                    fSpeechRate = 0.625f;
                    break;
                case 4:
                    fSpeechRate = 0.50f;
                    break;
            }

            return fSpeechRate;
        }

        public int getPlayState() throws RemoteException {
            return m_nPlayState;
        }

        public int setVoiceActor(int nVoiceActor) throws RemoteException {

            TTSLog.e("LGTTSBT", "setVoiceActor :" + nVoiceActor);

            int nResult = LGmTalkSFService.nativeSetVoiceActor(nVoiceActor);

            // The native result is shifted down by one, so a native 1 is reported as 0 and a
            // native 0 as -1; the emotion, application and sampling-rate setters follow the same
            // rule.
            return nResult - 1;
        }

        public int setVoiceEmotion(int nVoiceEmotion) throws RemoteException {
        	
        	TTSLog.e("LGTTSBT", "SetEmotion: "+nVoiceEmotion);
        	
            int nResult = LGmTalkSFService.nativeSetEmotion(nVoiceEmotion);

            return nResult - 1;
        }

        public int setApplication(int nApplication) throws RemoteException {

            TTSLog.e("LGTTSBT", "setApplication :" + nApplication);

            int nResult = LGmTalkSFService.nativeSetApplication(nApplication);

            return nResult - 1;
        }

        // Changes the engine rate and, when a track exists, rebuilds it so StreamInit picks 22050
        // or 16000 Hz from the new native code.
        public int setSamplingRate(int nSamplingRate) throws RemoteException {

            TTSLog.e("LGTTSBT", "setSamplingRate :" + nSamplingRate);

            int nResult = LGmTalkSFService.nativeSetSamplingRate(nSamplingRate);

            if (oTrack != null)
                StreamInit();

            return nResult - 1;
        }

        public int getVoiceActor() throws RemoteException {

            int nVoiceActor = LGmTalkSFService.nativeGetVoiceActor();

            return nVoiceActor;
        }

        public int getSamplingRate() throws RemoteException {

            int nSamplingRate = LGmTalkSFService.nativeGetSamplingRate();

            return nSamplingRate;
        }

        public int getApplication() throws RemoteException {

            int nApplication = LGmTalkSFService.nativeGetApplication();

            return nApplication;
        }

        // Stops first, which clears queued messages and posts MSG_STOP, then posts MSG_SPEAK; both
        // travel through the same handler queue, so the stop is processed before the new text
        // starts. Empty text returns -1 after the stop is still posted, and a null TextString
        // throws NullPointerException.
        public int speak(String TextString) throws RemoteException {
            int nResult = 0;

            stop();

            if (TextString.length() == 0) {
                nResult = -1;
            }
            else {
                m_TextString = TextString;
                TTSLog.d("LGTTSBT", "m_TextString(emotion)" + m_TextString);

                TTSLog.d("LGTTSBT", "sendEmptyMessage(MSG_SPEAK) [state = "
                        + LGSFTextToSpeech.getString(getPlayState()) + "]");
                mHandler.sendEmptyMessage(MSG_SPEAK);
            }

            return nResult;
        }

        // Removing pending MSG_COMPLETE, MSG_SPEAK and MSG_STOP drops queued completions and
        // speech ahead of the new stop; arg1 1 makes MSG_STOP report a completion with -1 if it
        // interrupts playback. Always returns 0.
        public int stop() throws RemoteException {
            int nResult = 0;

            mHandler.removeMessages(MSG_COMPLETE);
            mHandler.removeMessages(MSG_SPEAK);
            mHandler.removeMessages(MSG_STOP);

            TTSLog.d("LGTTSBT", "sendEmptyMessage(MSG_STOP) [state = "
                    + LGSFTextToSpeech.getString(getPlayState()) + "]");
            mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP, 1, 0));

            return nResult;
        }
    };

    // /////////////////////////////////////////////////////////////////////////////////////////////////

    private final Handler mHandler = new Handler() {

        // Runs every state change in queue order; MSG_INIT and MSG_COMPLETE fan arg1 out to each
        // registered callback, and a callback that throws RemoteException is logged and skipped so
        // the rest still receive it.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT:
                {
                    // beginBroadcast must be paired with finishBroadcast below before another
                    // broadcast can begin, which is why failures are caught inside the loop.
                    final int N = mCallbacks.beginBroadcast();
                    for (int i = 0; i < N; i++) {
                        try {
                            mCallbacks.getBroadcastItem(i).initTTS(msg.arg1);
                            TTSLog.d("LGTTSBT",
                                    "MSG_INIT:" + LGSFTextToSpeech.getString(msg.arg1));
                        }
                        catch (RemoteException e) {
                        	TTSLog.e("LGTTSBT", "[ERROR] MSG_INIT");
                        }
                    }
                    mCallbacks.finishBroadcast();
                }
                    break;
                case MSG_COMPLETE:
                {
                    final int N = mCallbacks.beginBroadcast();
                    for (int i = 0; i < N; i++) {
                        try {
                            mCallbacks.getBroadcastItem(i).completeTTS(msg.arg1);
                            TTSLog.d("LGTTSBT",
                                    "MSG_COMPLETE:" + LGSFTextToSpeech.getString(msg.arg1));
                        }
                        catch (RemoteException e) {
                        	TTSLog.e("LGTTSBT", "[ERROR] MSG_COMPLETE");
                        }
                    }
                    mCallbacks.finishBroadcast();
                }
                    break;
                case MSG_SPEAK:
                {
                    // State becomes playing before the checks below; synthesis only starts when
                    // there is no track or the track is stopped or paused.
                    m_nPlayState = PLAYSTATE_PLAYING;

                    TTSLog.d("LGTTSBT", "MSG_SPEAK [state = "
                            + (oTrack != null ? oTrack.getPlayState() : "no track") + "] " + m_nLangueIndex);

                    if ((oTrack == null) || (oTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED)
                            || (oTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED)) {
                        byte[] TextByte = null;

                        try {
                            // Korean text is encoded as KSC5601 and every other language as UTF-8;
                            // if the charset is unsupported, TextByte stays null and is still
                            // passed to nativePlayTTS.
                            if (m_nLangueIndex == TTS_LANGUAGE_TYPE.TTS_LANG_KOREAN.ordinal()) {
                                TextByte = m_TextString.getBytes("KSC5601");
                            }
                            else {
                                TextByte = m_TextString.getBytes("UTF-8");
                            }
                        }
                        catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // A native result of 1 starts playback; any other result resets the state
                        // and reports completion with -1.
                        if (nativePlayTTS(TextByte) == 1) { // success SynthPlay
                            TTSLog.d("LGTTSBT", "[nativePlayTTS] : SUCCESS");
                            StreamPlay();
                        }
                        else {
                            TTSLog.d("LGTTSBT", "[nativePlayTTS] : ERROR");
                            m_nPlayState = PLAYSTATE_STOPPED;
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_COMPLETE,
                                    -1, 0));
                        }
                    }
                }
                    break;
                case MSG_STOP:
                {
                    // Acts only while playing, so the stop that speak posts before speech has
                    // begun does nothing and sends no completion.
                    if (m_nPlayState == PLAYSTATE_PLAYING) {
                        TTSLog.d("LGTTSBT",
                                "MSG_STOP [state = " + oTrack.getPlayState() + "]");

                        int IsProgress = msg.arg1;
                        nativeStopTTS();
                        StreamStop();

                        if (IsProgress == 1) {
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_COMPLETE,
                                    -1, 0));
                        }
                        m_nPlayState = PLAYSTATE_STOPPED;
                    }
                }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Drives streaming: StreamInit sets the notification period to pushByteSize / 2 frames, which
     * for 2-byte mono frames equals one chunk, so each callback refills the track with the next
     * chunk from AudioBuffer.
     */
    public AudioTrack.OnPlaybackPositionUpdateListener mNotification = new AudioTrack.OnPlaybackPositionUpdateListener() {
        public void onMarkerReached(AudioTrack track) {
            TTSLog.d("LGTTSBT", "[onMarkerReached]:" + nBuffPos);
        }

        public void onPeriodicNotification(AudioTrack track) {
            int nPushSize = pushByteSize;
            // Compares bytes written so far plus one chunk with the native synthesized total, so
            // the last chunk ends where synthesized audio ends.
            int nSynthTotalEnd = nativeGetTTSTotalSize();
            int nPlayTotalEnd = nPlayTotalSize + pushByteSize;

            nCheckEndFlag = nativeCMXCheckEnd();

            if (nCheckEndFlag == false) {
                TTSLog.d("LGTTSBT", "[AudioTrack]: (" + nSynthTotalEnd + " - " + nPlayTotalSize
                        + ")");

                // Example: with pushByteSize 13230, nPlayTotalSize 26460 and a synthesized total
                // of 30000, the end would be 39690, so only 13230 - 9690 = 3540 bytes are pushed.
                if (nPlayTotalEnd > nSynthTotalEnd) {
                    nPushSize = pushByteSize - (nPlayTotalEnd - nSynthTotalEnd);
                    TTSLog.d("LGTTSBT", "[AudioTrack]:last push buffer(" + nPushSize + ")");
                }

                // Reducing the selector modulo 2 before use makes it alternate 0, 1, 0, 1 across
                // callbacks while it keeps counting up afterwards.
                nSelectBuffer %= NUMBER_OF_BUFFER;

                System.arraycopy(AudioBuffer, nBuffPos, PushBuffer[nSelectBuffer], 0, nPushSize);
                track.write(PushBuffer[nSelectBuffer], 0, nPushSize);

                nSelectBuffer++;
                nBuffPos += nPushSize;
                nPlayTotalSize += nPushSize;

                // Wraps only on an exact match with the ring size; 50 pushes of 13230 bytes reach
                // 661500 exactly.
                if (nBuffPos == SOUND_BUFFER_SIZE) {
                    nBuffPos = 0;
                }
                AudioBuffPosition[0] = nPlayTotalSize;

                // Reports the new played total and ring offset to the native engine, matching the
                // value just placed in AudioBuffPosition[0].
                nativeSetPlayTotalSize(nPlayTotalSize, nBuffPos);
            }
            else { // 다 읽었으면 끝내기
                if (nCheckEndFlag == true) {
                    TTSLog.d("LGTTSBT", "[[AudioTrack]] nCheckEndFlag = true");
                    // The stop and completion happen only while the track is still playing, so
                    // later notifications after the stop send no second completion.
                    if (oTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        StreamStop();

                        m_nPlayState = PLAYSTATE_STOPPED;

                        TTSLog.d("LGTTSBT", "[AudioTrack] sendMessage(MSG_COMPLETE)");
                        mHandler.sendMessage(mHandler
                                .obtainMessage(MSG_COMPLETE, 0, 0));
                    }
                }
            }
        }
    };

    // /////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        // The context is kept statically for setLanguage; initialize's result is ignored, and if
        // setup stops before StreamInit there is no track, which StreamState reports as
        // uninitialized.
        if (m_Context == null)
            m_Context = this;

        TTSLog.d("LGTTSBT", "[onCreate] Create Contructor LGmTAlkSFService..");

        initialize();
    }

    @Override
    public void onDestroy() {
        TTSLog.d("LGTTSBT", "[onDestroy] Destory LGmTAlkSFService..");

        // Releases the track, kills the callback list and drops queued messages, then System.exit
        // ends the whole process, discarding all static state.
        StreamRelease();

        mCallbacks.kill();
        mHandler.removeMessages(MSG_INIT);
        mHandler.removeMessages(MSG_COMPLETE);
        mHandler.removeMessages(MSG_SPEAK);
        mHandler.removeMessages(MSG_STOP);

        System.exit(0);    	
    }

    @Override
    public IBinder onBind(Intent intent) {
        IBinder result = null;

        // Only an intent whose action equals the IRemoteService class name gets the binder; any
        // other bind receives null.
        if (IRemoteService.class.getName().equals(intent.getAction())) {
            TTSLog.d("LGTTSBT", "[IBinder] Start onBind : return mBinder");
            result = mBinder;
        }
        else {
            TTSLog.e("LGTTSBT", "[IBinder] Fail onBind : return null");
        }

        return result;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        TTSLog.d("LGTTSBT", "[IBinder] Start onUnbind");
        return super.onUnbind(intent);
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////

    private int initialize() {
        // Each step runs only when the previous one returned a nonnegative value: copy engine data
        // from assets, pass its destination path to the engine, register the shared buffer arrays,
        // apply the current language index, then build the track. The first negative result is
        // returned.
        int nResult;

        nResult = MyDownloader.downloadTTSFromAsset(m_Context);

        if (nResult >= 0) {
            String StringDBPath = MyDownloader.getDstpath();
            nResult = setDBPath(StringDBPath);

            if (nResult >= 0) {

                /* TTS Buffer Allocation */
                nativeTTSAllocateBuffer(AudioBuffer, AudioBuffPosition);

                /* TTS Language Initialization */
                nResult = nativeTTSLanguageSetting(m_nLangueIndex);

                if (nResult >= 0) {
                    nResult = StreamInit();
                }
            }
        }

        return nResult;
    }

    private int setDBPath(String m_StringPathName) {
        int nResult;

        byte[] DBpath = null;
        try {
            // The path is handed to the engine as KSC5601 bytes; on an unsupported charset null is
            // passed on and the native result is returned as is.
            DBpath = m_StringPathName.getBytes("KSC5601");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        nResult = nativeSetDBPath(DBpath);
        return nResult;
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////

    private int StreamState() {
        // Reports STATE_UNINITIALIZED when no track exists, so registerCallback treats a missing
        // track like a failed one.
        int nFlag = (oTrack != null) ? oTrack.getState() : AudioTrack.STATE_UNINITIALIZED;
        TTSLog.d("LGTTSBT", "stream state = " + nFlag);

        return nFlag;
    }

    private int StreamRelease() {
        int nResult = 0;

        // Stopping is attempted only on an initialized, playing track, while release runs for any
        // existing track.
        if ((oTrack != null && oTrack.getState() == AudioTrack.STATE_INITIALIZED)
                && (oTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)) {
            TTSLog.d("LGTTSBT", "[AudioTrack] StreamRelease - oTrack.stop&release()");
            oTrack.stop();
        }
        else {
            TTSLog.d("LGTTSBT", "[AudioTrack] StreamRelease - not oTrack.stop()");
        }
        if (oTrack != null)
            oTrack.release();
        return nResult;
    }

    private int StreamInit() {
        int nResult = 0;

        // Native sampling-rate code 3 selects 22050 Hz; any other code selects 16000 Hz.
        if (nativeGetSamplingRate() == 3) {
            nSampleRate = 22050;
        }
        else {
            nSampleRate = 16000;
        }
        TTSLog.e("LGTTSBT", "nSampleRate:"+nSampleRate);

        nMinBufferSize = AudioTrack.getMinBufferSize(nSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        pushByteSize = PUSH_BYTE_SIZE;
        TTSLog.d("LGTTSBT", "nMinBufferSize:" + nMinBufferSize + ", pushByteSize:" + pushByteSize);

        // Doubles the chunk until it reaches the platform minimum: a minimum of 20000 bytes turns
        // 13230 into 26460; the track buffer and both push buffers then use this size.
        while (pushByteSize < nMinBufferSize) {
            pushByteSize = pushByteSize * 2;
            TTSLog.e("LGTTSBT", "Too small Push Buffer Size!!!");
            TTSLog.e("LGTTSBT", "nMinBufferSize:" + nMinBufferSize + ", pushByteSize:"
                    + pushByteSize);
        }
        PushBuffer = new byte[NUMBER_OF_BUFFER][pushByteSize];

        // route speech to the voice call stream while bluetooth SCO is connected
        if (bluetoothState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            streamType = AudioManager.STREAM_VOICE_CALL;
        }
        else {
            streamType = requestedStreamType;
        }

        TTSLog.e("LGTTSBT", "streamType = " + streamType);

        // The old track is stopped and released before the new one is built, so a rebuild during
        // speech ends the audio of the old track.
        StreamRelease();

        oTrack = new AudioTrack(streamType, nSampleRate,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                pushByteSize, AudioTrack.MODE_STREAM);

        oTrack.setPlaybackPositionUpdateListener(mNotification);
        // The period is counted in frames; with 2-byte mono frames pushByteSize / 2 frames equals
        // one chunk, so mNotification fires once per chunk played.
        oTrack.setPositionNotificationPeriod(pushByteSize / 2);

        return nResult;
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////

    private void StreamPlay() {
        TTSLog.d("LGTTSBT", "[AudioTrack] StreamPlay");

        // Resets the ring offset and counters for a new utterance, then either reports an empty
        // result, rebuilds a missing or failed track, or starts the track and primes it with two
        // chunks.
        nBuffPos = 0;
        nPlayTotalSize = 0;
        nSelectBuffer = 0;
        AudioBuffPosition[0] = 0;
        int nPushSize = pushByteSize;

        // If the engine already reports its end, there is no audio and completion is sent with 0.
        if (nativeCMXCheckEnd()) {
            TTSLog.d("LGTTSBT", "[[AudioTrack]] There is no Text!!!");
            mHandler.sendMessage(mHandler.obtainMessage(MSG_COMPLETE,
                    0, 0));
        }
        else {
            // A missing or uninitialized track aborts this utterance with completion -1 and is
            // rebuilt for the next speak.
            if ((oTrack == null) || (oTrack.getState() != AudioTrack.STATE_INITIALIZED)) {
                TTSLog.e("LGTTSBT", "[AudioTrack]]AudioTrack wasn't initialized!!!");
                nativeStopTTS();
                m_nPlayState = PLAYSTATE_STOPPED;
                mHandler.sendMessage(mHandler.obtainMessage(MSG_COMPLETE,
                        -1, 0));
                StreamInit();
            }
            else {
                oTrack.play(); // playstate : PlayState.PLAYSTATE_PLAYING
                
                // Two chunks are queued ahead of playback; the track buffer holds one chunk and a
                // stream-mode write waits until its data fits, so the second write waits for
                // playback to drain part of the first.
                for (int i = 0; i < NUMBER_OF_BUFFER; i++) {
                    System.arraycopy(AudioBuffer, nBuffPos, PushBuffer[i], 0, nPushSize);

                    oTrack.write(PushBuffer[i], 0, nPushSize);

                    nBuffPos += nPushSize;

                    nPlayTotalSize += nPushSize;
                    AudioBuffPosition[0] = nPlayTotalSize;

                    nativeSetPlayTotalSize(nPlayTotalSize, nBuffPos);
                }
            }
        }
    }

    private void StreamStop() {
        TTSLog.d("LGTTSBT", "[AudioTrack] StreamStop - getState: " + oTrack.getState());
        TTSLog.d("LGTTSBT", "[AudioTrack] StreamStop - getPlayState: " + oTrack.getPlayState());

        // Stops only an initialized track that is playing; otherwise it only logs.
        if ((oTrack != null && oTrack.getState() == AudioTrack.STATE_INITIALIZED)
                && (oTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)) {
            TTSLog.d("LGTTSBT", "[AudioTrack] StreamStop - oTrack.stop()");
            oTrack.stop();
        }
        else {
            TTSLog.d("LGTTSBT", "[AudioTrack] StreamStop - not oTrack.stop()");
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////

    private static native void nativeTTSAllocateBuffer(byte[] bTTSBufferData, int[] nBufPos);

    /**
     * Bindings into the library loaded in the static block below; if loading failed, calling any
     * of them throws UnsatisfiedLinkError.
     */
    private static native int nativeTTSLanguageSetting(int nLanguage);

    private static native int nativePlayTTS(byte[] bText);

    private static native int nativePlayTTSFile(byte[] bText, byte[] bFileName);

    private static native void nativeTTSPlayRateSetting(int nPlayRate);

    private static native boolean nativeCMXCheckEnd();

    private native static int nativeSetDBPath(byte[] nPath);

    private static native int nativeGetPlayTextPosition();

    private static native boolean nativeTTSGetSynthEndFlag();

    private static native int nativeGetTTSTotalSize();

    private static native void nativeSetPlayTotalSize(int playsize, int playpos);

    private static native int nativeStopTTS();

    private static native int nativeSetVoiceActor(int nVoiceActor);

    private static native int nativeGetVoiceActor();

    private static native int nativeSetEmotion(int nEmotion);

    private static native int nativeSetApplication(int nApplication);

    private static native int nativeGetApplication();

    private static native int nativeSetSamplingRate(int nSamplingRate);

    private static native int nativeGetSamplingRate();
    
    private static native int nativeSetPitch(int nPitchIndex);

    // Load TTS library.
    static {
        // A failed load is only logged, so the class still initializes; the buffer counters start
        // at zero here and StreamPlay resets them again for each utterance.
        try {
            TTSLog.d("LGTTSBT", "Trying to load libLGmTalkSFTTSBT.so");
            System.loadLibrary("LGmTalkSFTTSBT");
        }
        catch (UnsatisfiedLinkError ule) {
            TTSLog.e("LGTTSBT", "WARNING:Could not load libLGmTalkSFTTSBT.so");
        }
        
        nSelectBuffer = 0;
        nBuffPos = 0;
        nPlayTotalSize = 0;
    }
}
