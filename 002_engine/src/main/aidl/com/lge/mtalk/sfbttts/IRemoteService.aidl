package com.lge.mtalk.sfbttts;

import com.lge.mtalk.sfbttts.IRemoteServiceCallback;

interface IRemoteService {
    void registerCallback(IRemoteServiceCallback cb);

    void unregisterCallback(IRemoteServiceCallback cb);

    int setBluetoothState(int bstate);

    int setStreamType(int stype);

    int setLanguage(String language, String country);

    String getLanguageFromIndex(int nLanguageIndex);

    String getLanguage();

    int getNumberOfAvailableLanguage();

    int setSpeechRate(float fSpeechRate);

    int setPitch(float fPitch);

    float getSpeechRate();

    int getPlayState();

    int setVoiceActor(int nVoiceActor);

    int setVoiceEmotion(int nVoiceEmotion);

    int setApplication(int nApplication);

    int setSamplingRate(int nSamplingRate);

    int getVoiceActor();

    int getSamplingRate();

    int getApplication();

    int speak(String TextString);

    int stop();
}
