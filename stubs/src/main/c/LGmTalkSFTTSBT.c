/*
 * Stand-in for the native speech synthesiser libLGmTalkSFTTSBT, which can't be had. It speaks no
 * words: each character of the text becomes a short tone (its pitch from the character's code, a
 * space stays silent), as 16-bit mono PCM written into the buffer that LGmTalkSFService hands over,
 * for the service's playback loop to push into its AudioTrack.
 */
#include <jni.h>
#include <math.h>
#include <string.h>
#include <unistd.h>

#define FN(name) Java_com_lge_mtalk_sfbttts_engine_LGmTalkSFService_##name

#define LANG_KOREAN 6
#define LANG_COUNT 14
#define SAMPLING_RATE_22K 3

static jbyteArray g_buffer;
static jintArray g_position;
static int g_language = LANG_KOREAN;
static int g_rate, g_pitch, g_actor, g_emotion, g_application;
static int g_samplingRate = SAMPLING_RATE_22K;
static int g_total, g_played, g_stopped;

JNIEXPORT void JNICALL FN(nativeTTSAllocateBuffer)(JNIEnv *env, jclass cls, jbyteArray buffer, jintArray position) {
    g_buffer = (*env)->NewGlobalRef(env, buffer);
    g_position = (*env)->NewGlobalRef(env, position);
}

JNIEXPORT jint JNICALL FN(nativeSetDBPath)(JNIEnv *env, jclass cls, jbyteArray path) {
    char dir[4096] = {0};
    jsize n = (*env)->GetArrayLength(env, path);
    (*env)->GetByteArrayRegion(env, path, 0, n < (jsize) sizeof(dir) ? n : (jsize) sizeof(dir) - 1, (jbyte *) dir);
    return access(dir, R_OK) == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL FN(nativeTTSLanguageSetting)(JNIEnv *env, jclass cls, jint language) {
    if (language < 0 || language >= LANG_COUNT) return -1;
    g_language = language;
    return 1;
}

/* Next character's code: KS C 5601 (Korean) takes two bytes for a non-ASCII character, UTF-8 lead and continuation bytes. */
static int next_char(const unsigned char *t, int n, int *i) {
    int c = t[(*i)++];
    if (g_language == LANG_KOREAN) {
        if (c >= 0x80 && *i < n) c = (c << 8) | t[(*i)++];
    } else {
        while (*i < n && (t[*i] & 0xC0) == 0x80) c = (c << 6) | (t[(*i)++] & 0x3F);
    }
    return c;
}

JNIEXPORT jint JNICALL FN(nativePlayTTS)(JNIEnv *env, jclass cls, jbyteArray text) {
    if (text == NULL || g_buffer == NULL) return 0;
    int n = (*env)->GetArrayLength(env, text);
    if (n == 0) return 0;

    int size = (*env)->GetArrayLength(env, g_buffer) & ~1;
    int rate = g_samplingRate == SAMPLING_RATE_22K ? 22050 : 16000;
    int samples = rate * (8 + g_rate) / 80;          /* 0.1 s a character at normal rate; slower rates have higher indexes */
    unsigned char *t = (unsigned char *) (*env)->GetByteArrayElements(env, text, NULL);
    jbyte *pcm = (*env)->GetByteArrayElements(env, g_buffer, NULL);
    int i = 0, pos = 0;

    memset(pcm, 0, size);
    while (i < n && pos + 2 * samples <= size) {
        int c = next_char(t, n, &i);
        double freq = (300 + (c % 24) * 25) * (10 + g_pitch) / 10.0;
        for (int s = 0; c != ' ' && s < samples * 3 / 4; s++) {
            short v = (short) (8000 * sin(2 * M_PI * freq * s / rate));
            pcm[pos + 2 * s] = (jbyte) (v & 0xFF);
            pcm[pos + 2 * s + 1] = (jbyte) ((v >> 8) & 0xFF);
        }
        pos += 2 * samples;
    }
    (*env)->ReleaseByteArrayElements(env, g_buffer, pcm, 0);
    (*env)->ReleaseByteArrayElements(env, text, (jbyte *) t, JNI_ABORT);

    jint zero = 0;
    (*env)->SetIntArrayRegion(env, g_position, 0, 1, &zero);
    g_total = pos;
    g_played = 0;
    g_stopped = 0;
    return 1;
}

JNIEXPORT jint JNICALL FN(nativeGetTTSTotalSize)(JNIEnv *env, jclass cls) {
    return g_total;
}

JNIEXPORT void JNICALL FN(nativeSetPlayTotalSize)(JNIEnv *env, jclass cls, jint playsize, jint playpos) {
    g_played = playsize;
}

JNIEXPORT jboolean JNICALL FN(nativeCMXCheckEnd)(JNIEnv *env, jclass cls) {
    return g_stopped || g_played >= g_total;
}

JNIEXPORT jint JNICALL FN(nativeStopTTS)(JNIEnv *env, jclass cls) {
    g_stopped = 1;
    return 1;
}

JNIEXPORT void JNICALL FN(nativeTTSPlayRateSetting)(JNIEnv *env, jclass cls, jint rate) {
    g_rate = rate;
}

JNIEXPORT jint JNICALL FN(nativeSetPitch)(JNIEnv *env, jclass cls, jint pitch) {
    g_pitch = pitch;
    return 1;
}

JNIEXPORT jint JNICALL FN(nativeSetVoiceActor)(JNIEnv *env, jclass cls, jint actor) {
    g_actor = actor;
    return 1;
}

JNIEXPORT jint JNICALL FN(nativeGetVoiceActor)(JNIEnv *env, jclass cls) {
    return g_actor;
}

JNIEXPORT jint JNICALL FN(nativeSetEmotion)(JNIEnv *env, jclass cls, jint emotion) {
    g_emotion = emotion;
    return 1;
}

JNIEXPORT jint JNICALL FN(nativeSetApplication)(JNIEnv *env, jclass cls, jint application) {
    g_application = application;
    return 1;
}

JNIEXPORT jint JNICALL FN(nativeGetApplication)(JNIEnv *env, jclass cls) {
    return g_application;
}

JNIEXPORT jint JNICALL FN(nativeSetSamplingRate)(JNIEnv *env, jclass cls, jint samplingRate) {
    g_samplingRate = samplingRate;
    return 1;
}

JNIEXPORT jint JNICALL FN(nativeGetSamplingRate)(JNIEnv *env, jclass cls) {
    return g_samplingRate;
}
