package com.lge.mtalk.sfbttts;

interface IRemoteServiceCallback {
    void initTTS(int status);

    void completeTTS(int message);
}
